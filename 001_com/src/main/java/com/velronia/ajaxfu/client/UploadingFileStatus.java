package com.velronia.ajaxfu.client;

import java.io.Serializable;

/**
 * Contains the status of a file that is being uploaded.
 */
public class UploadingFileStatus implements Serializable{
	/**
	 * Every text field arrives already formatted by the server and is shown unchanged in
	 * FileUploadStatusWindow.
	 */
	private String fileName; // The name of the file being uploaded currently
	/**
	 * The status window closes after it receives "transfer completed" here five times.
	 */
	private String approximateSize; // More readable form of the file length
	private String transferredSoFar; // String description of how much has already been transferred
	/**
	 * StatusPollCallback truncates this to an int for the bar width. For example, 57.9 becomes 57
	 * and then 114 px.
	 */
	private double percentDone;
	/**
	 * Shown as sent, so it can differ from the numeric percentDone.
	 */
	private String percentDoneString; // The percent done in string form
	private String timeElapsed;
	private String timeRemaining;
	private String speed;
	/**
	 * @return the approximateSize
	 */
	public String getApproximateSize() {
		return approximateSize;
	}
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * @return the percentDone
	 */
	public double getPercentDone() {
		return percentDone;
	}
	/**
	 * @return the percentDoneString
	 */
	public String getPercentDoneString() {
		return percentDoneString;
	}
	/**
	 * @return the speed
	 */
	public String getSpeed() {
		return speed;
	}
	/**
	 * @return the timeElapsed
	 */
	public String getTimeElapsed() {
		return timeElapsed;
	}
	/**
	 * @return the timeRemaining
	 */
	public String getTimeRemaining() {
		return timeRemaining;
	}
	/**
	 * @return the transferredSoFar
	 */
	public String getTransferredSoFar() {
		return transferredSoFar;
	}
	/**
	 * @param approximateSize the approximateSize to set
	 */
	public void setApproximateSize(String approximateSize) {
		this.approximateSize = approximateSize;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * @param percentDone the percentDone to set
	 */
	public void setPercentDone(double percentDone) {
		this.percentDone = percentDone;
	}
	/**
	 * @param percentDoneString the percentDoneString to set
	 */
	public void setPercentDoneString(String percentDoneString) {
		this.percentDoneString = percentDoneString;
	}
	/**
	 * @param speed the speed to set
	 */
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	/**
	 * @param timeElapsed the timeElapsed to set
	 */
	public void setTimeElapsed(String timeElapsed) {
		this.timeElapsed = timeElapsed;
	}
	/**
	 * @param timeRemaining the timeRemaining to set
	 */
	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}
	/**
	 * @param transferredSoFar the transferredSoFar to set
	 */
	public void setTransferredSoFar(String transferredSoFar) {
		this.transferredSoFar = transferredSoFar;
	}
}
