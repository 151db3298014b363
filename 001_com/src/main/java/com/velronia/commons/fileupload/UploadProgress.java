/*
 * Tracks one file upload whose state is pushed in from outside: the caller sets the file name,
 * expected length, content type and running byte count. Progress figures are computed from those
 * values and the milliseconds elapsed since construction. Each figure returns an empty string or 0
 * when a divisor would be zero. complete ends the upload: it marks it inactive, and either fixes
 * the expected length to the bytes received or logs the recorded error.
 */
package com.velronia.commons.fileupload;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

public final class UploadProgress {

	private String fileName;
	private long expectedLength;
	private long startTime = System.currentTimeMillis();
	private long bytesTransferred = 0;
	private String contentType;
	private String error;
	private boolean active = true;
	private boolean cancelled = false;

	// The flag is not used; the upload always starts active and not cancelled
	public UploadProgress( boolean flag ) {
	}
	
	public final String getEstimatedTimeRemaining() {
		long timeElapsed = System.currentTimeMillis() - startTime;
		if ( bytesTransferred == 0 || expectedLength == 0 ) {
			return "";
		}
		// Scales the time per byte so far up to the full length. For example, 500 of 2000 bytes in
		// 2000 ms gives a total of 8000 ms, leaving 6000 ms.
		double totalTime = (timeElapsed / (double)bytesTransferred) * expectedLength;
		long timeRemaining = (long)(totalTime - timeElapsed);
		return CommonUtils.formatDuration(timeRemaining) + " approx." ;

	}

	public final String getTransferRate() {
		long timeElapsed = System.currentTimeMillis() - startTime;
		if ( timeElapsed == 0 ) {
			return "";
		}
		// Multiplies before dividing to keep precision: 3,000,000 bytes in 1500 ms gives 2,000,000
		// bytes per second.
		long bytesPerSecond = (bytesTransferred * 1000) / timeElapsed;
		
		return CommonUtils.formatSize(bytesPerSecond) + "/second";
	}

	public final String getElapsedTime() {
		return CommonUtils.formatDuration(System.currentTimeMillis() - startTime);
	}

	public final  String getFileName() {
		return fileName;
	}
	public final long getExpectedLength() {
		return expectedLength;
	}
	
	public final double getPercentComplete() {
		// Guards the division below; this is also hit after complete when no bytes arrived.
		if ( expectedLength == 0 ) {
			LoggingFW.log(30000, this, "File size for uploaded file is 0. Cannot compute percentage.");
			return 0;
		}
		// For example, 250 of 1000 bytes gives 25.0.
		return ((double)bytesTransferred / expectedLength) * 100;
	}
	
	public final String getContentType() {
		return contentType;
	}
	public final long getBytesTransferred() {
		return bytesTransferred;
	}
	public final boolean isActive() {
		return active;
	}
	public final void complete( boolean active ) {
		if ( error == null ) {
			// On success the expected length becomes the bytes actually received, so the
			// percentage then reads 100.
			this.expectedLength = this.bytesTransferred;
		} else {
			final String err = "Error occurred while transfering file. " +
				"Expected length: " + expectedLength + ", transferred: " + bytesTransferred + ", Error: " + error;
			LoggingFW.log(30000, this, err );						
		}
		// The upload becomes inactive whether or not an error was recorded.
		this.active = false;
	}
	
	public final void setError(String error) {
		this.error = error;
	}
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public final void setExpectedLength(long expectedLength) {
		this.expectedLength = expectedLength;
	}
	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public final void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
	public final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public final boolean isCancelled() {
		return cancelled;
	}
	
}
