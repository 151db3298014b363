/*
 * Declares the two calls a transfer makes on its token; no implementation is given here.
 */
package com.velronia.common.task;

/**
 * Handed to a long transfer: it reports the bytes moved and asks whether to stop.
 */
public interface CancellationToken {
	public boolean isCancelled();
	public boolean onProgress(long bytes);
}
