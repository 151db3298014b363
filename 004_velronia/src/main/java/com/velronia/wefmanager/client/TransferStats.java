/*
 * Tracks the progress of a transfer. start sets the type and size and resets the chunk counter and
 * baseline. addTransferred grows both byte counters, and setters supply the total, baseline and
 * thread count. Percent, rate and remaining time are derived from transferred, total and baseline;
 * start never resets transferred, so it accumulates across transfers.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

public final class TransferStats
{
	private int transferType;
	private long startTime = System.currentTimeMillis();
	private long lastTime = System.currentTimeMillis();
	private long size;
	private long total;

	private long baseline;

	private int threads;

	/** bytes transferred since the last start() */
	private long chunkBytes = 0;

	/** total counter of bytes transferred */
	private long transferred = 0;

	public final int getTransferType()
	{
		return this.transferType;
	}

	public final long getSize()
	{
		return this.size;
	}

	public final long getTotal()
	{
		return this.total;
	}

	public final int getPercent()
	{
		// Whole percent of total, truncated: 50 of 200 bytes gives 25, and a total of 0 or less
		// gives 0.
		if (this.total > 0)
			return (int) (this.transferred * 100d / this.total);

		return 0;
	}

	public final long getElapsedTime()
	{
		return System.currentTimeMillis() - this.startTime;
	}

	public final long getTimeSinceUpdate()
	{
		return System.currentTimeMillis() - this.lastTime;
	}

	public final long getRemainingTime()
	{
		if (this.transferred == 0)
			return 0L;

		// estimated total time = elapsed * total / bytes transferred;
		// remaining time = estimated total time - elapsed
		final long elapsed = getTimeSinceUpdate();
		// Example: 1000 ms since lastTime, a total of 400 and 100 bytes past baseline give 4000 -
		// 1000 = 3000 ms.
		return (long)(elapsed * this.total / (double) (this.transferred - this.baseline)) - elapsed;
	}

	public final int getThreads()
	{
		return this.threads;
	}

	public final long getChunkBytes()
	{
		return this.chunkBytes;
	}

	public final long getTransferred()
	{
		return this.transferred;
	}

	public final String getRateText()
	{
		final long elapsed = getTimeSinceUpdate();
		// Bytes past baseline per second, so 2048 bytes over 1000 ms gives 2048 before formatSize.
		final double rate = (this.transferred - this.baseline) * 1000.0 / elapsed;
		return MiscUtils.formatSize((long) rate) + "/sec";
	}

	/** adds the given number of bytes to both counters */
	public final void addTransferred(final long bytes)
	{
		this.chunkBytes += bytes;
		this.transferred += bytes;
	}

	public final void start(final int transferType, final String displayName, final long size)
	{
		this.transferType = transferType;
		this.size = size;
		this.startTime = System.currentTimeMillis();
		this.chunkBytes = 0;
		this.baseline = 0;
	}

	public final void setTotal(final long total)
	{
		this.total = total;
	}

	public final void setBaseline(final long baseline)
	{
		this.baseline = baseline;
	}

	public final void setThreads(final int threads)
	{
		this.threads = threads;
	}
}
