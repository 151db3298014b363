package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

/**
 * This window will pop up while a file is being uploaded. It will show real time
 * reports on how much of the file has already been uploaded 
 */
public class FileUploadStatusWindow extends PopupPanel {

	UploadAbortHandler abortHandler = null;	
	private int totalInvalids = 0; // Number of status updates that reported a completed transfer. See setFileSizeText
	Label fileNameLabel = new Label("Initializing..."); // We make this package level, so that others can easily read it
	private Label fileSizeLabel = new Label();
	private Label transferredLabel = new Label();
	private Label percentLabel = new Label();
	private Label elapsedLabel = new Label();
	private Label remainingLabel = new Label();
	private Label speedLabel = new Label();
	/**
	 * Its width is set from the percent done in setPercentCompleteText.
	 */
	private Image statusBar = new Image("images/memoryBlue.png");
	/**
	 * True from setRunning(true) until hide(). StatusPollTimer stops polling once it turns false.
	 */
	private boolean running = false;
	Button abortButton = new Button("Abort"); // Package level so that the abort handler can change its text

	/**
	 * Constructor
	 * @param abortHandler An object that will handle abort actions if the user hits the abort button
	 */
	public FileUploadStatusWindow(UploadAbortHandler abortHandler){
		this.abortHandler = abortHandler;
		// Style the popup
		addStyleName("uploadStatusWindow");
		statusBar.addStyleName("uploadStatusWindowStatusBar");
		
		// Not auto-hidden and modal, so clicks elsewhere neither close the window nor reach the
		// page during an upload.
		setAutoHideEnabled(false);
		setModal(true);
		
		// Labels
		Label fileNameLbl = new Label("File name:");
		Label fileSizeLbl = new Label("Size:");
		Label transferredLbl = new Label("Transferred:");
		Label elapsedLbl = new Label("Time elapsed:");
		Label remainingLbl = new Label("Time remaining:");
		Label speedLbl = new Label("Transfer speed:");
		Label percentLbl = new Label("Percent complete:");
		
		fileNameLbl.addStyleName("uploadStatusWindowLabel");
		fileSizeLbl.addStyleName("uploadStatusWindowLabel");
		transferredLbl.addStyleName("uploadStatusWindowLabel");
		percentLbl.addStyleName("uploadStatusWindowLabel");
		elapsedLbl.addStyleName("uploadStatusWindowLabel");
		remainingLbl.addStyleName("uploadStatusWindowLabel");
		speedLbl.addStyleName("uploadStatusWindowLabel");
		
		// Create the grid and add widgets to it
		Grid grid = new Grid(9, 3);
		// Column 0 holds the spinner, column 1 the captions and column 2 the values. The bar and
		// the button need rows 7 and 8, so the grid has 9 rows.
		grid.setWidget(0, 0, new Image("images/loading.gif"));
		grid.setWidget(0, 1, fileNameLbl);
		grid.setWidget(1, 1, fileSizeLbl);
		grid.setWidget(2, 1, transferredLbl);
		grid.setWidget(3, 1, elapsedLbl);
		grid.setWidget(4, 1, remainingLbl);
		grid.setWidget(5, 1, speedLbl);
		grid.setWidget(6, 1, percentLbl);
		grid.setWidget(0, 2, fileNameLabel);
		grid.setWidget(1, 2, fileSizeLabel);
		grid.setWidget(2, 2, transferredLabel);
		grid.setWidget(3, 2, elapsedLabel);
		grid.setWidget(4, 2, remainingLabel);
		grid.setWidget(5, 2, speedLabel);
		grid.setWidget(6, 2, percentLabel);
		grid.setWidget(7, 2, statusBar);
		grid.setWidget(8, 2, abortButton);
		
		percentLabel.setWidth("200px");

		setWidget(grid);
	    
		abortButton.addClickHandler(new AbortClickHandler(this));
		abortButton.setStyleName("dialogButton");
	}

	/**
	 * Reads the value of totalInvalids 
	 * @return the totalInvalids
	 */
	public int getTotalInvalids() {
		return totalInvalids;
	}

	/**
	 * Makes this window disappear from the user's view 
	 */
	@Override
	public void hide() {
		// Clearing running makes the poll timer cancel itself on its next run.
		super.hide();
		running = false;
	}
	
	/**
	 * Sets the file name value
	 * @param fileName The text to be set as file name
	 */
	public void setFileNameText(String fileName) {
		fileNameLabel.setText(fileName);	
	}
	
	/**
	 * Sets the File Size
	 * @param fileSize File Size
	 */
	public void setFileSizeText(String fileSize) {
		fileSizeLabel.setText(fileSize);

		// Count the updates in which the server reports the transfer as completed
		if (fileSize != null && fileSize.equalsIgnoreCase("transfer completed")){
			totalInvalids++;
		}
		
		// Close the window after five such updates
		if (totalInvalids >= 5) hide();
	}
	
	/**
	 * Sets the transferred value
	 * @param transferredText Transferred value
	 */
	public void setTransferredText(String transferredText) {
		transferredLabel.setText(transferredText);
	}

	/**
	 * Sets the percentage complete value
	 * @param percentageComplete Percentage Complete label value
	 */
	public void setPercentCompleteText(String percentageComplete, int percent, String elapsed, String remaining, String speed) {
		// Shifting left by one doubles the value, giving 2 px per percent. For example, 100
		// becomes 200 px wide and 45 becomes 90 px, always 12 px tall.
		statusBar.setPixelSize(percent << 1, 12);
		
		// Null or blank values from the server are shown as "Unknown".
		if (elapsed == null || elapsed.trim().length() == 0){
			elapsedLabel.setText("Unknown");
		} else elapsedLabel.setText(elapsed);
		if (remaining == null || remaining.trim().length() == 0){
			remainingLabel.setText("Unknown");
		} else remainingLabel.setText(remaining);
		if (speed == null || speed.trim().length() == 0){
			speedLabel.setText("Unknown");
		} else speedLabel.setText(speed);
		percentLabel.setText(percentageComplete);
	}	
	
	/**
	 * Sets the running value. 
	 * @param running
	 */
	public void setRunning(boolean running){
		// Resetting the counter and the button text lets the same window serve another upload.
		totalInvalids = 0;
		abortButton.setText("Abort");
		this.running = running;
	}
	
	/**
	 * Indicates if the the window is running or has been stopped
	 * @return true while the window is running
	 */
	public boolean isRunning(){
		return running;
	}
}
