/*
 * Click handler for the public link dialog. It reads every form field and passes them, with the
 * linkFlag fixed at construction, to the dialog's handler. It then copies the email, name, CC and
 * subject values into static fields of PublicLinkDialog and hides the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PublicLinkClickHandler implements ClickHandler
{
	private PublicLinkDialog dialog;
	private final boolean linkFlag;

	PublicLinkClickHandler( PublicLinkDialog dialog, boolean linkFlag)
	{
		this.dialog = dialog;
		this.linkFlag = linkFlag;
	}

	public final void onClick(ClickEvent event)
	{
		if ( dialog.endUserEmailBox.getText() == null || dialog.endUserEmailBox.getText().length() == 0)
			dialog.endUserEmailBox.setText("");
		if ( dialog.endUserNameBox.getText() == null || dialog.endUserNameBox.getText().length() == 0)
			dialog.endUserNameBox.setText("");
		// The selected numberList value is parsed as an int, so a non-numeric value makes parseInt
		// throw before the dialog hides. The mode argument is true only when the first modeList
		// entry is selected.
		dialog.handler.publicLinkDialogClosed(
				linkFlag,
				Integer.parseInt(dialog.numberList.getValue(dialog.numberList.getSelectedIndex())),
				dialog.modeList.getSelectedIndex() == 0,
				dialog.endUserNameBox.getText()   ,
				dialog.endUserEmailBox.getText()  , // End user email
				dialog.ccEmailBox.getText()       ,
				dialog.subjectBox.getText()       ,
				dialog.messageBox.getText()       ,
				dialog.passwordBox.getText()      ,
				dialog.optionCheck.getValue() );

		// Static fields are shared across all PublicLinkDialog instances, so these values outlive
		// this dialog.
		PublicLinkDialog.vEndUserEmail = dialog.endUserEmailBox.getText();
		PublicLinkDialog.vEndUserName  = dialog.endUserNameBox.getText();
		PublicLinkDialog.vCCEmail      = dialog.ccEmailBox.getText();
		PublicLinkDialog.vSubject      = dialog.subjectBox.getText();

		dialog.hide();
	}
}
