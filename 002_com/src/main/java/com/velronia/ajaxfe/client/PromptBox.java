/*
 * Modal prompt that shows a question with an input field and Ok/Cancel buttons, optionally masking
 * the input as a password. The Ok, Cancel and key-up handlers are each given the box itself.
 * submitAnswer hands the typed text, the flag and the prompt id to the PromptBoxHandler and then
 * hides the box.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class PromptBox extends DialogBox
{
  private DockPanel mainPanel;

  TextBox inputBox;
  /**
   * Holds the constructor's hasInputBox value and is passed back unchanged with the answer; the
   * input field is created either way.
   */
  boolean answerFlag;
  /**
   * Returned unchanged with each answer, so the handler can match the answer to its prompt.
   */
  int promptId;
  PromptBoxHandler handler;

  public PromptBox( PromptBoxHandler handler, boolean hasInputBox, int promptId, String title, String question, String defaultInput, boolean maskInput )
  {
    super( false, true);
    this.handler    = handler;
    this.answerFlag = hasInputBox;
    this.promptId   = promptId;

    mainPanel       = new DockPanel();
    HTML questionLabel      = new HTML( question);

    Button okButton         = new Button("Ok");
    Button cancelButton     = new Button("Cancel");

    okButton.addClickHandler(new OkClickHandler( this)  );
    cancelButton.addClickHandler(new CancelClickHandler( this)  );

    // PasswordTextBox extends TextBox, so inputBox can hold either and the rest of the code treats
    // both alike.
    if ( maskInput)
    	inputBox = new PasswordTextBox();
    else
    	inputBox = new TextBox();
    // A null default leaves the field empty.
    if (defaultInput != null)
      inputBox.setText(defaultInput);

    inputBox.addKeyUpHandler(new TextKeyUpHandler( this));

    VerticalPanel centerGrid = new VerticalPanel();
    centerGrid.setStyleName("ibCenterGrid");
    questionLabel.setStyleName("ibQuestionLabel");
    inputBox.setStyleName("ibQuestionText");
    okButton.setStyleName("dialogButton");
    cancelButton.setStyleName("dialogButton");

    centerGrid.add( questionLabel);
    centerGrid.add( inputBox);
    FlowPanel buttonPane = new FlowPanel();
    buttonPane.add(okButton);
    buttonPane.add(cancelButton);
    mainPanel.add( centerGrid, DockPanel.NORTH);
    mainPanel.add( buttonPane, DockPanel.SOUTH);
    setText(title);
    setWidget( mainPanel);
  }

  public void assignFocus()
  {
    inputBox.setFocus(true);
  }

  // Passes the entered text back to the handler and closes the prompt
  static void submitAnswer( PromptBox box)
  {
    // The text is read at submission time, so every edit up to the click or key press is included.
    box.handler.handlerAnswerAfterPrompt(box.inputBox.getText(), box.answerFlag, box.promptId);
    box.hide();
  }
}
