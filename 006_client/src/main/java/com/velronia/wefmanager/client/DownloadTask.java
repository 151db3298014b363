/*
 * Runnable that captures a download request and later calls the host MainPanel's download with the
 * same path, zip-extension flag and total size, on whichever thread runs it.
 */
package com.velronia.wefmanager.client;

final class DownloadTask implements Runnable {

	private MainPanel host;		// Host class
	private final String ppath;
	private final boolean addZipExtension;
	private final long totalSize;

	DownloadTask( MainPanel host, String ppath, boolean addZipExtension, long totalSize) {
		this.host = host;
		this.ppath = ppath;
		this.addZipExtension = addZipExtension;
		this.totalSize = totalSize;
	}

	public final void run() {
		host.download( ppath, addZipExtension, totalSize);
	}
}
