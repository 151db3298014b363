/*
 * Client side of file upload: it asks the server to create a folder and streams a local file to it
 * in 1 MiB chunks over HTTP. buildRequestParams builds the shared "ws" form fields, and
 * createRemoteFolder posts them with intent 12. uploadChunks opens a new connection for each
 * chunk, writes a binary header and then the chunk bytes, and reads the server's reply before
 * sending the next chunk.
 */
package com.velronia.wefmanager.upload;

import com.velronia.http.HttpClient;
import com.velronia.common.task.CancellationToken;
import com.velronia.utils.MiscUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.client.ServerResponse;
import com.velronia.wefmanager.client.StoredServerSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public final class RemoteUploader {

	/**
	 * With authenticate false, ss is never read, so null may be passed, as createRemoteFolder
	 * does.
	 */
	public static Map buildRequestParams(int intent, boolean authenticate, StoredServerSettings ss) {
		Map rp = new HashMap();

		if (authenticate) {
			rp.put("u", ss.getUserId());
			rp.put("p", ss.getPassword());
		}

		rp.put("operation", "ws");
		rp.put("s", String.valueOf(intent));

		return rp;
	}

	public final boolean createRemoteFolder(File localFile, String op_workspace_auth, String op_target, String op_folder, String nfs_url) {

		// if the target is this: C:\test\Tasks\OneFoot.html
		// then the default parent folder is C:\test\Tasks and the child folder is OneFoot.html
		// first we have to create OneFoot.html in C:\test\Tasks

		if (op_folder.endsWith(localFile.getName())) {
			// Removes the name plus one separator character: "C:\test\Tasks\OneFoot.html" with the
			// 12-character name "OneFoot.html" loses 13 characters and becomes "C:\test\Tasks".
			op_folder = op_folder.substring(0, op_folder.length() - localFile.getName().length() - 1);
		}

		HttpClient ci = new HttpClient(nfs_url);

		Map rp = RemoteUploader.buildRequestParams(12, false, null);
		rp.put("mp", op_workspace_auth + "$");
		rp.put("fp", op_folder);
		rp.put("foldername", localFile.getName());


		try {
			String p = ci.post(op_target, rp, "UTF-8");
			LoggingFW.log(10000, this, p);
			ServerResponse sr = new ServerResponse(p);
			// Only response code 12 counts as success; any other code, or an IOException, is
			// logged and gives false.
			if (sr.getResponseCode() == 12) {
				return true;
			} else {
				LoggingFW.log(40000, this, "Unable to create remote folder. Error: " + sr.getErrorMessage());
				return false;
			}
		} catch (IOException ioe1) {
			LoggingFW.log(40000, this, "Unable to create remote folder. " + ioe1.getMessage());
			return false;
		}
	}

	public final boolean uploadChunks(CancellationToken ah, File localFile, String op_target, String op_remoteFileName, long offset, StringBuffer instructions, String nfs_url) {

		int numBlocks = 0;
		int CHUNK_SIZE = 1024 * 1024;
		long localFileSize = localFile.length();
		long remaining = localFile.length();
		if (offset > 0) {
			remaining = remaining - offset;
		}
		long fileSize = remaining;
		// The chunk count is rounded up: 2,621,440 bytes from offset 0 give 2 full chunks plus a
		// remainder, so 3. A zero-length remainder gives 0 chunks, and the method returns true
		// without sending anything.
		long x = fileSize / CHUNK_SIZE;
		if (fileSize % CHUNK_SIZE > 0) {
			x++;
		}

		if (x > Integer.MAX_VALUE) {
			LoggingFW.log(30000, this, "File is too big to handle.");
			numBlocks = -1;
		} else {
			numBlocks = (int) x;
		}

		// Reducing localFileSize by the offset lets the last-chunk formula work on the bytes left
		// to send: with 3 chunks, i=2 gives 2,621,440 − 2,097,152 = 524,288.
		if (offset > 0) {
			localFileSize = localFileSize - offset;
		}

		if (numBlocks < 0) {
			LoggingFW.log(40000, this, "Number of chunks is less then 0");
			return false;
		}

		for (int i = 0; i < numBlocks; i++) {

			// A cancellation between chunks ends the loop, and the method still returns true.
			if (ah.isCancelled()) {
				break;
			}

			HttpClient ci = new HttpClient(nfs_url);

			try {
				int myChunkSize = CHUNK_SIZE;
				if (i == (numBlocks - 1)) { // last block
					myChunkSize = (int) (localFileSize - (long) i * CHUNK_SIZE);
				}

				HttpURLConnection urlConn = ci.openConnection2(op_target, 1);

				// The header is six ints in order: 1, the 1-based chunk number, the total chunk
				// count, this chunk's size, the name's byte length, and then the UTF-8 name bytes.
				OutputStream dos = urlConn.getOutputStream();
				// here do not use Data Output Stream to send local info in binary form.

				HttpClient.writeInt(dos, 1);
				HttpClient.writeInt(dos, (i + 1));
				HttpClient.writeInt(dos, numBlocks);
				HttpClient.writeInt(dos, myChunkSize);

				byte[] ba = op_remoteFileName.getBytes("UTF-8");
				HttpClient.writeInt(dos, ba.length);
				dos.write(ba);

				// The chunk covers bytes from offset + i·CHUNK_SIZE up to, but not including, that
				// position plus myChunkSize in the local file.
				long startPos = (long) i * CHUNK_SIZE + offset;
				long remfile_bytes_written = MiscUtils.copyRange(localFile, dos, startPos, startPos + myChunkSize, ah);
				LoggingFW.log(10000, this, "Sent " + remfile_bytes_written + " bytes");

				String inData = MiscUtils.readString(urlConn.getInputStream());
				ServerResponse sr = new ServerResponse(inData);
				if (sr.getResponseCode() == -4)
				{
					String errorMessage = sr.getResponseMessage();
					LoggingFW.log(40000, this, "Unable to upload " + localFile.getAbsolutePath() + ", " + errorMessage);
					// A "300-" message is not treated as a failure: the path and the text after
					// those four characters are added to instructions as a CRLF-terminated line,
					// and true is returned.
					if (errorMessage.startsWith("300-")) {
						instructions.append(localFile.getAbsolutePath()).append(". ").append(errorMessage.substring(4)).append("\r\n");
						return true;
					}
					dos.close();
					return false;
				}

				// Any code other than −4 or 2 moves on to the next chunk; code 2 logs the response
				// message and stops with false.
				if (sr.getResponseCode() != 2) {
					dos.flush();
					dos.close();
					continue;
				}

				String errorMessage = sr.getResponseMessage();
				LoggingFW.log(40000, this, "Unable to upload " + localFile.getAbsolutePath() + ", " + errorMessage);
				dos.close();
				return false;

			} catch (IOException ioe) {
				// An IOException on any chunk stops the whole upload and returns false.
				LoggingFW.log(40000, this, ioe.getMessage());
				return false;
			}
		}

		return true;
	}
}
