/*
 * Sends a file, or the part after sparseOffset, to the server in 1 MB chunks, one HTTP connection
 * per chunk. Each chunk carries a header of chunk number, total and size plus the remote
 * parameters, then the file bytes. The server's XML reply is checked before the next chunk is
 * sent. Rejections with a "300-" message and IO failures are added to restrictedFiles; the boolean
 * return tells callers whether to go on.
 */
package com.velronia.wefmanager.upload;

import com.velronia.common.task.CancellationToken;
import com.velronia.http.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.utils.MiscUtils;
import com.velronia.wefmanager.client.ServerResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final class ChunkedUploader {

	public final boolean upload(CancellationToken cancellationToken, File srcFile, String targetPath, String remoteParams, long sparseOffset, StringBuffer restrictedFiles, String serverUrl) {

		// The file is sent in chunks of 1 MB (1048576 bytes)
		long srcFileLen = srcFile.length();
		// A positive sparseOffset means the bytes before it are skipped, so only the remainder is
		// counted.
		if (sparseOffset > 0) 
			srcFileLen -= sparseOffset;
		// Rounds up: 2,621,440 bytes gives 2 full chunks plus a remainder of 524,288, so 3 chunks.
		// A 0-byte file gives 0 chunks and the loop sends nothing.
		long numberOfChunks = srcFileLen/1048576;
		if ((srcFileLen % 1048576) > 0)
			numberOfChunks++;
		int chunksInFile = 0;
		// A chunk count above Integer.MAX_VALUE cannot fit the int header fields, so it is flagged
		// with -1 and the upload fails below.
		if (numberOfChunks > Integer.MAX_VALUE) {
			LoggingFW.log(30000, this, "File is too big to handle.");
			chunksInFile = -1;
		} else 
			chunksInFile = (int)numberOfChunks;
		
		
		long fileSize = srcFile.length();
		if (sparseOffset > 0) 
			fileSize -= sparseOffset;
		
		if (chunksInFile < 0) {
			LoggingFW.log(40000, this, "Number of chunks is less then 0");
			return false;
		} else {		
			for (int i=0; i< chunksInFile; i++) {
				// Cancellation is checked only between chunks and returns true.
				if (cancellationToken.isCancelled()) 
					return true;
					
				// A new client and connection is opened for each chunk.
				HttpClient httpClient = new HttpClient(serverUrl);
				try {
					HttpURLConnection httpConn;
					int numBytes = 1048576;
					// The last chunk carries only what remains: for 2,621,440 bytes, chunk index 2
					// sends 2,621,440 - 2 * 1,048,576 = 524,288 bytes.
					if (i == chunksInFile-1)
						numBytes = (int)(fileSize-((long)i*1048576));
							
					httpConn = httpClient.openConnection2(targetPath, 1);
					OutputStream outStream = httpConn.getOutputStream();
					// The header is written as five ints in this order: 1, the 1-based chunk
					// number, the total, the chunk size and the params length. The UTF-8 params
					// and the file bytes follow.
					HttpClient.writeInt(outStream, 1);
					HttpClient.writeInt(outStream, i+1); // current chunk 
					HttpClient.writeInt(outStream, chunksInFile); // total chunks
					HttpClient.writeInt(outStream, numBytes); // chunk size
					byte[] remoteBuf = remoteParams.getBytes("UTF-8");
					HttpClient.writeInt(outStream, remoteBuf.length);// remote params size
					outStream.write(remoteBuf);
					// The offset is added back so reads come from the real file position; with an
					// offset of 1,048,576, chunk 0 reads from byte 1,048,576.
					long start = (long)i*1048576L + (long)sparseOffset;
					long end = (long)start + (long)numBytes;
					long bytesSent = MiscUtils.copyRange(srcFile, outStream, start, end, cancellationToken);
					LoggingFW.log(10000, this, "Sent " + bytesSent + " bytes");
					// Reading the reply after the data is written completes this chunk's request
					// before the next one starts.
					InputStream responseStream = httpConn.getInputStream();
					String xml = MiscUtils.readString(responseStream);
					ServerResponse serverResponse = new ServerResponse(xml);
					if (serverResponse.getResponseCode() == -4) {						
						String errorMessage = serverResponse.getResponseMessage();
						LoggingFW.log(40000, this, "Unable to upload " + srcFile.getAbsolutePath() + ", " + errorMessage);
						// A "300-" message records the file with the prefix stripped and counts as
						// partial success, so true is returned. Any other -4 reply returns false.
						if (errorMessage.startsWith("300-")) {
							restrictedFiles.append(srcFile.getAbsolutePath()).append(". ").append(errorMessage.substring(4)).append("\r\n");
							return true;	// This is partial success.
						}
						return false;
					}
					outStream.flush();
					outStream.close();
				} catch (IOException ioe) {					
					LoggingFW.log(40000, this, ioe.getMessage());
					restrictedFiles.append(srcFile.getAbsolutePath()).append(". ").append(ioe.getMessage()).append("\r\n");
					return false;
				}
			}
			return true;
		}	
	}
}
