/*
 * Callback a view implements so it can be cleared, shown messages and marked busy.
 */
package com.velronia.wefmanager.client;

public interface ViewCallback
{
	public void clear();

	public void showMessage(final String message, final boolean isError);

	public void setBusy(final boolean flag);
}
