/*
 * Downloads a URL with an HTTP GET into a local file and reports success as a boolean. Both public
 * static methods funnel into downloadResource, which builds a one-shot instance, lets fetchUrl run
 * the request and follow redirects, then streams the body of whatever response the method field
 * holds afterwards into the file. A download counts only when the status is 2xx and the bytes
 * written reach the Content-Length; fetch and I/O failures are logged and become false.
 */
package com.velronia.commons.net.httpclient;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.profile.UserProfile;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Web client which downloads a url to a local file.
 */
public final class HttpFileDownloader {
	
	private InputStream inputStream = null;
	private HttpClient httpClient = new HttpClient();
	/**
	 * Replaced on every fetchUrl call, so after a redirect chain it refers to the last request
	 * made, which is the response downloadResource reads.
	 */
	private HttpMethod method;
	
	private HttpFileDownloader(int iTimeOut) {
		
		// Both the connection and read timeouts are fixed at 60000 ms for every instance.
		httpClient.setConnectionTimeout(60000);
		httpClient.setTimeout(60000);
		
	}	

	public static boolean download(File file, String urlStr) {
		return downloadResource(file, urlStr, null, null);
	}
	
	/**
	 * Downloads the url into the given file. <p>
	 * 
	 * WARNING: There is no guarantee that the data written to the file is complete.
	 * 
	 * @return true if the server answered with a 2xx status and at least Content-Length bytes were written.
	 */
	@SuppressWarnings("deprecation")
	private static boolean downloadResource(File file, String urlStr, StringBuffer sbStats, UserProfile oUserProfile) {
		
		try {

			HttpFileDownloader hc = new HttpFileDownloader( 60 * 1000  );
			hc.fetchUrl(urlStr,0);

			// A null method yields 0, which fails the 2xx test and makes the call return false.
			int iStatusCode = hc.method==null? 0:hc.method.getStatusCode();
			if(iStatusCode >= 200 && iStatusCode < 300) {

				// A missing or negative Content-Length becomes 0, so any body length then passes
				// the final check; with a header of 10000, reads of 4096, 4096 and 1808 bytes
				// total 10000 and the call returns true.
				int iContentLength = (hc.method != null && hc.method.getResponseHeader("Content-Length") != null) 
					? Integer.parseInt(hc.method.getResponseHeader("Content-Length").getValue()) : 0;

				if(iContentLength < 0)
					iContentLength = 0;

				InputStream is = hc.method.getResponseBodyAsStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bfos = new BufferedOutputStream(fos);

				// Total bytes that are read from the webserver
				int iTotBytesRead = 0;
				byte bData[] = new byte[4*1024];
				int iBytesRead;
				while((iBytesRead = bis.read(bData)) != -1) {

					iTotBytesRead += iBytesRead;
					bfos.write(bData, 0, iBytesRead);
				}

				LoggingFW.log(10000,"HttpAgent","Total bytes download: " + iTotBytesRead);
				
				// Flushing writes the last partial buffer to the file before the streams are
				// closed.
				bfos.flush();
				bfos.close();
				fos.close();

				if(hc.method != null)
					hc.method.releaseConnection();

				// Fewer bytes than announced fall through to return false even though the file was
				// written.
				if(iTotBytesRead >= iContentLength)
					return true;
				
			}
			
		} catch (VelroniaException e) {
			LoggingFW.log(30000,"HttpAgent","Could not download resource: " + file.getName() + ". Error detail: " + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(30000,"HttpAgent","Could not download resource: " + file.getName() + ". Error detail: " + e.getMessage());
		}

		return false;
	}
	
	public static boolean downloadToPath(String sPath, String urlStr) {
		
		File file = new File(sPath);
		return downloadResource(file, urlStr, null, null);
		
	}
	
	/**
	 * Fetches the given url. This method is called recursively when the server answers with a redirect, 
	 * giving up after 5 redirects.
	 */
	private void fetchUrl(String utlStr, int iFetchAttemptCounter ) throws VelroniaException {
		
		// The first call passes 0 and each redirect adds 1, so up to five redirects are followed
		// and a sixth one throws.
		if (iFetchAttemptCounter > 5)
			throw new VelroniaException ("Unable to fetch url after 5 redirects. Giving up.");
		
		method = new GetMethod(utlStr);
		
		method.setFollowRedirects(true);
		method.setStrictMode(false);
		
		try {
			
			if (!method.getHostConfiguration().isHostSet()) {
				method.getHostConfiguration().setHost(utlStr);
			}
			
			LoggingFW.log(10000, httpClient, "enter HttpClient.executeMethod(HttpMethod)");
			httpClient.executeMethod(method.getHostConfiguration() != null ? method.getHostConfiguration() : httpClient.getHostConfiguration(), method, null );

			// Any 3xx with a non-empty location header triggers a recursive fetch that overwrites
			// method; without a location the 3xx response stays in method and fails the caller's
			// 2xx test.
			if (method.getStatusCode() / 100 == 3) {
				Header location = method.getResponseHeader("location");
				if (location != null) {
					String sRedirectUrl = location.getValue();
					
					if (sRedirectUrl != null && sRedirectUrl.length() > 0)
						fetchUrl(sRedirectUrl,iFetchAttemptCounter+1);
					
				}
				
			}
		
		} catch (HttpException e) {
			// All three failure types are rewrapped as VelroniaException, which downloadResource
			// catches and logs.
			throw new VelroniaException(e.getMessage(), e);
		} catch (java.net.UnknownHostException e) {
			throw new VelroniaException("Unknown host " + e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		
	}

}
