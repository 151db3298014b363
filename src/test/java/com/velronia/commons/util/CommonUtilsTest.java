package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;

public class CommonUtilsTest {

	@Test
	public void templateTokensAreReplacedWithTheirDelimiter() throws Exception {
		Hashtable values = new Hashtable();
		values.put("USERID", "ann");
		values.put("ExpDate", "2030-01-01");
		assertEquals("ann expires 2030-01-01, #USERID# stays",
				CommonUtils.replaceTokens("##USERID## expires ##ExpDate##, #USERID# stays", values, "##"));

		File template = File.createTempFile("ndr", ".txt");
		template.deleteOnExit();
		CommonUtils.writeTextFile(template, "To #USERID#: #Missing#");
		assertEquals("To ann: #Missing#", CommonUtils.fillTemplate(template.getPath(), values));
	}

	@Test
	public void sizesAreParsedAndFormatted() {
		assertEquals(5L * 1024 * 1024, CommonUtils.parseSize("5mb"));
		assertEquals(200L * 1024, CommonUtils.parseSize(" 200 KB "));
		assertEquals(512, CommonUtils.parseSize("512"));
		assertEquals(-1, CommonUtils.parseSize("five mb"));
		assertEquals("512 bytes", CommonUtils.formatSize(512));
		assertEquals("2 KB", CommonUtils.formatSize(2048));
		assertEquals("5 MB", CommonUtils.formatSize(5L * 1024 * 1024));
	}
}
