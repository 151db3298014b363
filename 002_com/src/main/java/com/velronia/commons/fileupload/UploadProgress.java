/*
 * Keeps the byte counts of one upload and turns them, with the start time taken at construction,
 * into text for elapsed time, transfer rate, remaining time and percent done. Whoever reads the
 * upload stream sets the counters. `complete` ends the in-progress state that the registry's
 * lookups and claims require.
 */
package com.velronia.commons.fileupload;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;

/**
 * Tracks the progress of a single file upload.
 */
public final class UploadProgress {
	private String error;
	private long startTime;
	private String fieldName;
	private long expectedSize;
	private String fileName;
	private long transferredBytes;
	private boolean inProgress;
	private boolean claimed;
	
	public UploadProgress(boolean inProgress) {
		// This start time is the reference point for every elapsed, rate and remaining-time
		// figure.
		this.startTime 		= 	System.currentTimeMillis();
		this.transferredBytes=	0;
		this.inProgress		=	true;
		this.claimed		=	false;
	}
	
	
	public final String getRemainingTime() {
		long courseTime = System.currentTimeMillis() - startTime;
		if (transferredBytes == 0 || expectedSize == 0) {
			return "";
		}
		// Total time is estimated as time per byte so far times the expected bytes. For example,
		// 10 s for 25 of 100 bytes gives 40 s in total, so 30 s remain.
		double d = (double) courseTime / (double) transferredBytes * (double) expectedSize;
		d = d - courseTime;
		return CommonUtils.formatDuration((long) d) + " approx.";
	}
	/**
	 * Returns the speed of the file transfer per second.
	 */
	public final String getTransferRate() {
		long now = System.currentTimeMillis();
		long diff = now - startTime;
		if (diff == 0) {
			return "";
		}
		// Bytes are multiplied by 1000 before being divided by milliseconds to keep integer
		// precision. For example, 5000 bytes in 2000 ms gives 2500 per second.
		long rate = (transferredBytes * 1000) / diff;
		return CommonUtils.formatBytes(rate) + "/second";
	}
	
	public final String getElapsedTime() {
		long courseTime = System.currentTimeMillis() - startTime;
		return CommonUtils.formatDuration(courseTime);
	}
	
	public final String getFieldName() {
		return fieldName;
	}
	
	public final long getExpectedSize() {
		return expectedSize;
	}

	public final double getPercentComplete() {
		
		// With a zero expected size the division would yield an infinite or NaN value, so 0 is
		// returned instead.
		if (expectedSize != 0) {		
			return 100.0 * ((double) transferredBytes / (double) expectedSize);
		}
		LoggingFW.log(30000, this, "File size for uploaded file is 0. Cannot compute percentage.");
		return 0;
	}

	public final String getFileName() {		
		return fileName;
	}

	public final long getTransferredBytes() {
		return transferredBytes;
	}
	
	public final boolean isInProgress() {
		return inProgress;
	}
	
	public final void complete(boolean success) {
		
		// When no error was recorded, the expected size is set to the bytes transferred. The
		// percentage then reads 100 and the remaining time works out to zero.
		if (error == null) {
			expectedSize = transferredBytes;
		} else {
			LoggingFW.log(30000, this, "Error occurred while transfering file. Expected length: " + expectedSize + ", transferred: " + transferredBytes +  ", Error: " + error);
		}
		inProgress	=	false;
	}
	
	public final void setError(String value) {
		error = value;
	}
	public final void setFieldName(String value) {
		fieldName = value;
	}
	
	public final void setExpectedSize(long value) {
		expectedSize = value;
	}
	
	public final void setFileName(String value) {
		fileName = value;
	}
	
	public final void setTransferredBytes(long value) {
		transferredBytes = value;
	}
	
	public final void setClaimed(boolean claimed) {
		this.claimed = claimed;
	}
	
	public final boolean isClaimed() {
		return this.claimed;
	}
	
}
