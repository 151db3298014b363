package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A dialog that prompts the user to enter a text value
 */
public class InputBox extends DialogBox {

	private DockPanel layout;
	private HTML messageLabel;
	/**
	 * Package level so the Ok, Cancel and Enter handlers can call it.
	 */
	InputBoxHandler handler;
	/**
	 * Package level so those handlers can read the entered text.
	 */
	TextBox textBox;
	
	/**
	 * The Input Box
	 * 
	 * @param handler The handler object that will take care of events 
	 * @param valueToReturn The value to return along with callback method, to distinguish what operation this refers to
	 * @param title Not used; the dialog always shows a fixed title
	 * @param question The question/message to be displayed
	 * @param initialText If not null, then this text will be populated in the text box control
	 */
	public InputBox(InputBoxHandler handler, int valueToReturn, String title, String question, String initialText) {
		// autoHide is false and modal is true, so a click outside neither closes the dialog nor
		// reaches the page.
		super(false, true);
		this.handler = handler;

		setText("File replace confirmation");

		layout = new DockPanel();
		
		messageLabel = new HTML(question);
		textBox = new TextBox();
		
		Button okButton = new Button("Ok");
		Button cancelButton = new Button("Cancel");
		// All three handlers get valueToReturn, so the caller can tell which request a reply
		// answers.
		okButton.addClickHandler(new OkClickHandler(this, valueToReturn));
		cancelButton.addClickHandler(new CancelClickHandler(this, valueToReturn));
		textBox.addKeyUpHandler(new EnterKeyHandler(this, valueToReturn));

		// With null the box starts empty, and the user must type something before Ok is accepted.
		if (initialText != null) textBox.setText(initialText);
		
		VerticalPanel centerPanel = new VerticalPanel();
		centerPanel.setStyleName("ibCenterGrid");
		messageLabel.setStyleName("ibQuestionLabel");
		textBox.setStyleName("ibQuestionText");
		okButton.setStyleName("dialogButton");
		cancelButton.setStyleName("dialogButton");
		
		centerPanel.add(messageLabel);
		centerPanel.add(textBox);
		
		FlowPanel buttonPanel = new FlowPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		layout.add(centerPanel, DockPanel.NORTH);
		layout.add(buttonPanel, DockPanel.SOUTH);
		
		setWidget(layout);
	}
}
