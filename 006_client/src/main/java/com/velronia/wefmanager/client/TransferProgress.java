/*
 * Accumulates byte counts and timing for a file transfer and derives percent, rate and remaining
 * time from them. addBytes raises both the session counter and the total counter. start resets the
 * session count, the base count and the start time, but keeps bytesDone. Rate and remaining time
 * are measured from lastTime, which is set only when the object is created; getElapsed measures
 * from the latest start.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

/**
 * Stores data about the progress of file transfer.
 * 
 *
 */
public final class TransferProgress {

	/**
	 * Callers give state and mode their meaning; this class only stores the values.
	 */
	private int state;
	
	private long totalSize;

	private long startTime = System.currentTimeMillis();
	private long lastTime = System.currentTimeMillis();

	/**
	 * Expected number of bytes.
	 */
	private long expectedBytes;
	
	/**
	 * Number of bytes already counted before the current measurement.
	 */
	private long baseBytes;
	
	/** Progress mode */
	private int mode; 
	
	/** 
	 * Number of bytes transferred in the current session; reset by start().
	 **/
	private long sessionBytes = 0;
	
	/** 
	 * Number of bytes transferred so far; not reset by start().
	 **/
	private long bytesDone = 0;
	
	/* ================: accessors :================== */
	public final int getState() {
		return state;
	}

	public final long getTotalSize() {
		return totalSize;
	}

	public final long getExpectedBytes() {
		return expectedBytes;
	}
	
	public final int getPercent() {
		int percent = 0;
		if( expectedBytes > 0) {
			// Truncated and not clamped. For example, 250 of 1000 expected bytes gives 25, and the
			// result stays 0 while expectedBytes is 0.
			percent = (int) (((double) bytesDone * 100.0) / (double) expectedBytes);
		}
		return percent;
	}
	
	public final long getElapsed() {
		return System.currentTimeMillis() - startTime; 
	}
	
	/**
	 * Returns the number of milliseconds since this object was created.
	 */
	public final long getSinceLast() {
		return System.currentTimeMillis() - lastTime; 
	}

	/**
	 * Time remaining, estimated by using the average transfer speed and the 
	 * expected data.
	 */
	public final long getRemaining() {
		// Example: after 2000 ms, with 200 of 1000 bytes done and base 0, 2000*1000/200 - 2000
		// gives 8000 ms remaining.
		if( bytesDone == 0) {
			return 0;
		}
		long sl = getSinceLast();
		double d = sl * expectedBytes;
		
		// Bytes transferred since the base count
		double bytesThisTime = bytesDone - baseBytes;
		long remaining = (long) (d / bytesThisTime) - sl;
		return remaining;
	}
	
	public final int getMode() {
		return mode;
	}

	public final long getSessionBytes() {
		return sessionBytes;
	}

	public final long getBytesDone() {
		return bytesDone;
	}
	/* ================: end accessors :================== */

	public final String getRateText() {
		long sl = getSinceLast();
		// Counts bytes past baseBytes per second. For example, 5000 done, base 1000 and 2000 ms
		// give 2000 bytes per second before formatting.
		double rateInMilliSeconds = (bytesDone - baseBytes) * 1000.0 / sl;
		return MiscUtils.formatSize( (long) rateInMilliSeconds) + "/sec";
	}
	
	public final void addBytes( long numBytes) {
		this.sessionBytes += numBytes;
		this.bytesDone += numBytes;
	}

	/**
	 * Starts tracking a new operation.
	 * 
	 * @param state
	 * @param file is not used.
	 * @param totalSize
	 */
	public final void start( int state, String file, long totalSize) {
		this.state = state;
		this.totalSize = totalSize;
		this.startTime = System.currentTimeMillis();
		this.sessionBytes = 0;
		this.baseBytes = 0;
	}

	public final void setExpectedBytes(long expectedBytes) {
		this.expectedBytes = expectedBytes;
	}

	public final void setBaseBytes(long baseBytes) {
		this.baseBytes = baseBytes;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

}
