/*
 * Runs the installer's main with no arguments, with -dri and with -dru, and checks the printed
 * text: the usage line, the command line that installs the SynaMan service with ServerService as
 * its start class, and the one that deletes it.
 */
package com.velronia.wefmanager.installer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SynaManServiceInstallerTest {

	/**
	 * Sends System.out to an in-memory buffer while main runs, then returns what was printed. The
	 * finally block puts the real stream back even if main throws, so later tests print normally.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			SynaManServiceInstaller.main(args);
		} finally {
			System.setOut(out);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void printsTheUsageAndTheServiceCommandLines() {
		assertTrue(run().startsWith("Usage: "));
		String install = run("-dri");
		// The whole output is the assert message, so a failure shows what was printed.
		assertTrue(install, install.contains("//IS//SynaMan") && install.contains("--StartClass=" + ServerService.class.getName()));
		assertTrue(run("-dru").contains("//DS//SynaMan"));
	}
}
