/*
 * Exercises the connector end to end: it boots the application, then uses SynaManClient and
 * HttpConnector against a local server on port 6060. It sends a sample email expecting a modified
 * result, reads the status XML, and expects errors from an HTTPS host and from a different local
 * port.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.ant.AntUtils;
import com.velronia.commons.integration.synaman.CommResult;
import com.velronia.commons.integration.synaman.CommResult.CommResultState;
import com.velronia.commons.integration.synaman.SynaManClient;
import com.velronia.commons.net.HttpConnector;
import com.velronia.sradef.BootLoader;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;

public class XeamsConnectorTest {
	public void setUp() {
		BootLoader.main(new String[0]);
	}

	public void tearDown() {
	}

	public void test() {
		//	Basic test
		{
			SynaManClient shc = new SynaManClient();
			// The third argument is sent as the sender IP, which the handler reads from the header
			// XML.
			CommResult ret = shc.sendFile("http://localhost:6060", new File("testData/Sample1.eml"), "192.168.1.30");
			Assert.assertEquals(CommResultState.MODIFIED, ret.getState());
			Assert.assertTrue(ret.getMinEmailSize() > 0);
			
			File destFile = ret.getFile();
			File desiredFile = new File("testData/Sample1Result.eml");
			AntUtils.getInstance().copyFile(destFile, desiredFile);
		}
		
		//	Read status information
		{
			HttpConnector hc = new HttpConnector();
			try {
				// A plain GET carries no octet-stream content type, so the handler answers with
				// the status XML only.
				String response = hc.readResponse("http://localhost:6060/app?operation=xc");
				System.out.println(response);
			} catch (IOException e) {
				Assert.fail(e.getMessage());
			}
		}

		//	Test SSL
		{
			SynaManClient shc = new SynaManClient();
			CommResult ret = shc.sendFile("https://server5.example", new File("testData/Sample1.eml"), "192.168.1.30");
			Assert.assertEquals(CommResultState.ERROR, ret.getState());
			System.out.println(ret.getMessage());
		}

		//	Get an error
		{
			SynaManClient shc = new SynaManClient();
			// The booted server is reached on port 6060, so a request to 6050 is expected to fail.
			CommResult ret = shc.sendFile("http://localhost:6050", new File("testData/Sample1.eml"), "192.168.1.30");
			Assert.assertEquals(CommResultState.ERROR, ret.getState());
		}
	}
}
