/*
 * Drives the desktop client's BrowserPanel against the running server as the fixture user "cl",
 * whose files live under base. Each test signs in a fresh panel and then checks the client's view
 * against the files on disk and against direct HTTP requests. Message boxes the panel opens are
 * found and closed by closeMessage, which polls the open windows. This lets a test step past a
 * dialog that would otherwise block it.
 */
package com.velronia.wefmanager.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.http.HttpClient;
import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.FileFixture;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop client's panel against the running server (Swing: run under xvfb-run).
 */
public class BrowserPanelTest {
	/**
	 * Set once in createUser and read by every test to look at the server's files directly.
	 */
	private static File base;

	@BeforeClass
	public static void createUser() {
		base = FileFixture.create("cl");
	}

	/**
	 * Builds connection settings for the fixture user against the test server and initializes a
	 * new panel with them.
	 */
	private static BrowserPanel signedIn() throws Exception {
		ConnectionSettings2 con = new ConnectionSettings2();
		con.setServerUrl(new URL(TestServer.url() + "/"));
		con.setUserId("cl");
		con.setPassword(FileFixture.PASSWORD);
		BrowserPanel panel = new BrowserPanel(new JPanel(), true);
		panel.initialize(con, false);
		return panel;
	}

	/** Waits for the panel's message box, closes it and returns its text. */
	private static Object closeMessage() throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, and returns null if no message box
		// appears.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// Only a showing dialog whose first content component is a JOptionPane counts, so
				// other windows are passed over.
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					Object message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
					return message;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void folderListIsAnEnterpriseFeature() throws Exception {
		BrowserPanel panel = signedIn();
		panel.loadAvailableFolders();
		// Listing folders is refused for this licence, so the list stays empty and the panel
		// reports the unexpected reply.
		assertTrue(panel.folders.isEmpty());
		assertEquals("Server did not respond expectedly", closeMessage());
		// the sign-in itself worked: later requests go with the session cookie
		assertTrue(panel.userName, panel.userName.startsWith("JSESSIONID="));
	}

	@Test
	public void uploadListAndDownloadAgreeWithTheServer() throws Exception {
		BrowserPanel panel = signedIn();
		// 1,500,000 bytes with a repeating pattern (byte of i*7), large enough to need more than
		// one upload chunk.
		byte[] data = new byte[1500000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		File local = File.createTempFile("client", ".bin");
		local.deleteOnExit();
		Files.write(local.toPath(), data);
		// the quick-edit save path, after an aborted transfer (Abort calls clear()): two chunks of the upload protocol
		panel.clear();
		assertTrue(panel.uploadFile(local, "clrw", "/sub", "up.bin"));
		assertArrayEquals(data, Files.readAllBytes(new File(base, "rw/sub/up.bin").toPath()));

		HttpClient http = new HttpClient();
		Map<String, String> form = new HashMap<String, String>();
		form.put("operation", "ws");
		form.put("s", "4");
		form.put("u", "cl");
		form.put("p", FileFixture.PASSWORD);
		// The mount point is the folder name followed by "$".
		form.put("mp", "clrw$");
		form.put("fp", "/sub");
		form.put("fs", "");
		ServerResponse reply = new ServerResponse(http.post(panel.connection.getBaseUrl(true), form, "UTF-8"));
		// The reply code matches the requested service 4, the folder listing.
		assertEquals(4, reply.getResponseCode());
		List entries = reply.listEntries();
		assertEquals(1, entries.size());
		RemoteFileEntry entry = (RemoteFileEntry) entries.get(0);
		assertEquals("up.bin", entry.getName());
		assertEquals(data.length, entry.getSize());

		File back = File.createTempFile("client", ".back");
		back.deleteOnExit();
		// Downloads through the same URL the panel builds, with the panel passed to the download
		// call.
		assertTrue(http.download(back, panel.connection.buildWsdnUrl("clrw", entry.getPath(), entry.getName()), panel, false));
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));

		// a dropped file whose upload into the sub-folder broke off: Upload with "Complete partial transfer" sends the rest
		Files.write(new File(base, "rw/sub/part.bin").toPath(), Arrays.copyOf(data, 1000));
		// The dropped file sits in its own temp folder so that its name is exactly part.bin,
		// matching the partial file on the server.
		File dir = Files.createTempDirectory("client").toFile();
		dir.deleteOnExit();
		File dropped = new File(dir, "part.bin");
		dropped.deleteOnExit();
		Files.write(dropped.toPath(), data);
		// Records an earlier upload of part.bin to this server, which is what makes the transfer
		// dialog offer to complete it.
		TransferMetaStore.getInstance().recordUpload("part.bin", panel.connection.getBaseUrl(false));
		panel.loadAvailableFolders(); // the client's sign-in at its start
		closeMessage();
		// The combo box, path field and refresh are Swing state, so they are changed on the event
		// thread and the test waits until that is done.
		SwingUtilities.invokeAndWait(() -> {
			panel.folderCombo.addItem("clrw");
			panel.pathField.setText("/sub");
			panel.refreshFolder();
		});
		panel.onFileDropped(dropped, 1, 1);
		// Waits up to about ten seconds for the transfer dialog to appear.
		for (int i = 0; i < 100 && (panel.transferDialog == null || !panel.transferDialog.isVisible()); i++) {
			Thread.sleep(100);
		}
		TransferDialog dialog = panel.transferDialog;
		assertTrue(dialog.completeCheck.isSelected());
		SwingUtilities.invokeAndWait(dialog.downloadButton::doClick);
		// Waits up to about thirty seconds for the transfer to finish and the dialog to close.
		for (int i = 0; i < 300 && dialog.isVisible(); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(data, Files.readAllBytes(new File(base, "rw/sub/part.bin").toPath()));
		// Only one file whose name starts with "part" exists, so the rest was appended rather than
		// saved as a second copy.
		assertEquals(1, new File(base, "rw/sub").list((d, n) -> n.startsWith("part")).length);

		// Quick edit after an aborted transfer: the copy opened in the editor is the whole file
		panel.clear();
		// Selects the row of up.bin so that quickEdit acts on it.
		for (int i = 0; i < panel.fileTable.getRowCount(); i++) {
			if (panel.fileTable.getFileName(i).equals("up.bin")) {
				panel.fileTable.setRowSelectionInterval(i, i);
			}
		}
		panel.quickEdit();
		closeMessage(); // no editor here: "Unable to open up.bin for quick edit"
		// The copy made for editing is written to the FileMonitor temp folder and must match the
		// whole upload.
		assertArrayEquals(data, Files.readAllBytes(new File(FileMonitor.getTempDir(), "up.bin").toPath()));
	}
}
