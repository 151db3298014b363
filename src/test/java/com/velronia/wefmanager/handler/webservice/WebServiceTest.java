/*
 * Drives the web service as the desktop client does. It sends form posts to /app with operation
 * ws, the command number in s, and the user's name and password in u and p. Each reply is parsed
 * as XML whose response element carries a code and child elements. Uploads use a separate binary
 * protocol, command 11, built by chunk(). Every test gets a fresh anonymous client, but all tests
 * work in the same fixture folders created once, so files one test leaves in rw are there for the
 * next.
 */
package com.velronia.wefmanager.handler.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.FileFixture;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The web service as the desktop client uses it: form posts to /app?operation=ws, XML replies.
 */
public class WebServiceTest {
	private static final String U = "wsuser";
	private static final String RW = U + "rw$";
	private static File base;
	private TestServer.Client c;

	@BeforeClass
	public static void createUser() {
		base = FileFixture.create(U);
	}

	@Before
	public void newClient() {
		c = TestServer.anonymous();
	}

	/** The reply's response element; fails unless the reply is well-formed XML */
	private static Element reply(String xml) {
		// Returns the first response element; when there is none, item(0) is null and the later
		// code() or text() call fails.
		try {
			return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName("response").item(0);
		} catch (Exception e) {
			throw new AssertionError("Not well-formed: " + xml, e);
		}
	}

	private Element ws(String s, String... fields) {
		// Copies the eight fixed entries (operation, s, u and p with their values) into an array
		// long enough for the extra fields, which are then appended from index 8. For ws("12",
		// "mp", RW, "fp", "", "foldername", "x"), the post carries 14 entries, that is, seven
		// name-value pairs.
		String[] all = Arrays.copyOf(new String[] {"operation", "ws", "s", s, "u", U, "p", FileFixture.PASSWORD}, 8 + fields.length);
		System.arraycopy(fields, 0, all, 8, fields.length);
		return reply(c.post("/app", all));
	}

	private static int code(Element r) {
		return Integer.parseInt(r.getAttribute("code"));
	}

	private static String text(Element r, String tag) {
		// Gives the text of the first element with the tag; a missing tag makes item(0) null and
		// the call throw.
		return r.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** One chunk of the client's upload protocol (command 11) */
	private static Element chunk(String folder, String name, String fsPosition, int chunk, int chunks, byte[] data) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		// The body is big-endian ints written by DataOutputStream: a 1, the 1-based chunk number,
		// the chunk count, the data length and the name length, followed by the UTF-8 name and the
		// data. For example, chunk 1 of 2 of sub/up.bin with 1000 bytes is 20 + 10 + 1000 = 1030
		// bytes.
		out.writeInt(1);
		out.writeInt(chunk);
		out.writeInt(chunks);
		out.writeInt(data.length);
		out.writeInt(n.length);
		out.write(n);
		out.write(data);
		// Credentials and the target folder travel in the query because the body is binary;
		// fsPosition, when given, is the offset at which the chunk's data starts.
		String url = TestServer.url() + "/app?operation=ws&s=11&u=" + U + "&p=" + FileFixture.PASSWORD + "&fn=" + enc(folder)
				+ (fsPosition == null ? "" : "&fsPosition=" + fsPosition);
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString());
		return reply(r.body());
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	public void listsMountingPointsAndFolders() {
		Element r = ws("3", "src", "id");
		assertEquals(3, code(r));
		String all = "";
		// Each mounting point is reduced to name:allowReadallowWrite, so the read-write folder
		// reads truetrue and the read-only one reads truefalse.
		for (int i = 0; i < r.getElementsByTagName("mountingPoint").getLength(); i++) {
			Element mp = (Element) r.getElementsByTagName("mountingPoint").item(i);
			all += mp.getTextContent() + ":" + mp.getAttribute("allowRead") + mp.getAttribute("allowWrite") + " ";
		}
		assertTrue(all, all.contains(U + "rw:truetrue") && all.contains(U + "ro:truefalse"));
		// other sources are an Enterprise feature, refused by the licence check
		assertEquals(-5, code(ws("3")));

		r = ws("4", "mp", RW, "fp", "", "fs", "");
		assertEquals(4, code(r));
		String names = "";
		for (int i = 0; i < r.getElementsByTagName("file").getLength(); i++) {
			Element f = (Element) r.getElementsByTagName("file").item(i);
			names += f.getTextContent() + ":" + f.getAttribute("id") + ":" + f.getAttribute("size") + " ";
		}
		// The id attribute is true for a folder and false for a file; sizes are in bytes, so a.txt
		// holding hello is 5.
		assertTrue(names, names.contains("sub:true:0 ") && names.contains("a.txt:false:5 "));
		r = ws("4", "mp", RW, "fp", "", "fs", "*.TXT");
		// Every name returned for the *.TXT filter must end in .txt, so the folder sub must not
		// appear.
		for (int i = 0; i < r.getElementsByTagName("file").getLength(); i++) {
			assertTrue(r.getElementsByTagName("file").item(i).getTextContent().endsWith(".txt"));
		}
	}

	@Test
	public void wrongPasswordPathsOutsideAndReadOnlyFoldersAreRefused() throws Exception {
		// Code 2 answers a wrong password and an unwritable or unknown upload target. Code -1
		// answers a listing path that leaves the mounting point or a folder that is not the
		// user's. Code -4 answers an upload name with a .. step.
		assertEquals(2, code(reply(c.post("/app", "operation", "ws", "s", "4", "u", U, "p", "wrong", "mp", RW, "fp", "", "fs", ""))));
		assertEquals(-1, code(ws("4", "mp", RW, "fp", "/../" + U + "ro", "fs", "")));
		assertEquals(-1, code(ws("4", "mp", "nobodysfolder$", "fp", "", "fs", "")));
		// A delete (14) of ../a.txt and a note (18) on a path through .. both answer ERROR, and
		// a.txt must still exist afterwards.
		assertEquals("ERROR", text(ws("14", "mp", RW, "fp", "/sub", "flist", "../a.txt"), "message"));
		assertEquals("ERROR", text(ws("18", "mp", RW, "fp", "/../" + U + "ro/r.txt", "nt", "x"), "message"));
		assertTrue(new File(base, "rw/a.txt").exists());

		assertEquals("ERROR", text(ws("12", "mp", U + "ro$", "fp", "", "foldername", "x"), "message"));
		assertFalse(new File(base, "ro/x").exists());
		assertEquals(2, code(chunk(U + "ro$", "w.txt", null, 1, 1, "w".getBytes())));
		assertEquals(2, code(chunk("nobodysfolder$", "w.txt", null, 1, 1, "w".getBytes())));
		assertEquals(-4, code(chunk(RW, "../w.txt", null, 1, 1, "w".getBytes())));
		assertFalse(new File(base, "ro/w.txt").exists() || new File(base, "w.txt").exists());
	}

	@Test
	public void uploadsInChunksResumesAndDownloadsBack() throws Exception {
		// Each byte holds its index mod 256, so any misplaced or missing range changes the file
		// content.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		assertEquals(11, code(chunk(RW, "sub/up.bin", null, 1, 2, Arrays.copyOfRange(data, 0, 1000))));
		assertEquals(11, code(chunk(RW, "sub/up.bin", null, 2, 2, Arrays.copyOfRange(data, 1000, 3000))));
		assertArrayEquals(data, Files.readAllBytes(new File(base, "rw/sub/up.bin").toPath()));

		// an interrupted upload: the client asks for the size on the server and sends the rest from there
		chunk(RW, "res.bin", null, 1, 1, Arrays.copyOfRange(data, 0, 1200));
		Element info = (Element) ws("15", "mp", RW, "fp", "/res.bin").getElementsByTagName("file").item(0);
		assertEquals("1200", info.getAttribute("size"));
		// The resumed chunk carries fsPosition 1200, the size command 15 reported, along with the
		// remaining 1800 bytes; the file must then equal all 3000.
		assertEquals(11, code(chunk(RW, "res.bin", "1200", 1, 1, Arrays.copyOfRange(data, 1200, 3000))));
		assertArrayEquals(data, Files.readAllBytes(new File(base, "rw/res.bin").toPath()));

		ws("4", "mp", RW, "fp", "/sub", "fs", "");
		// wsdn carries no u and p; it goes on client c after that client's ws calls. With
		// sfPosition 1000, the file comes back from byte 1000, which is its last 2000 bytes.
		assertArrayEquals(data, c.bytes("/app?operation=wsdn&fn=" + enc(RW + "/sub/up.bin")));
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 3000), c.bytes("/app?operation=wsdn&fn=" + enc(RW + "/sub/up.bin") + "&sfPosition=1000"));
	}

	@Test
	public void folderCopyPasteDeleteZipAndUnzip() {
		assertEquals("OK", text(ws("12", "mp", RW, "fp", "", "foldername", "new"), "message"));
		assertEquals("OK", text(ws("13", "mp", RW, "fp", "", "oldn", "new", "newn", "ops"), "message"));
		assertTrue(new File(base, "rw/ops").isDirectory());

		// Command 7 marks a.txt for copying and command 9 pastes into fp. A second paste of the
		// same selection finds a.txt already there and answers ASK, naming it in aFile, until
		// override true replaces it.
		assertEquals("OK", text(ws("7", "mp", RW, "fp", "", "flist", "a.txt"), "message"));
		assertEquals("OK", text(ws("9", "mp", RW, "fp", "/ops"), "message"));
		Element ask = ws("9", "mp", RW, "fp", "/ops");
		assertEquals("ASK", text(ask, "message"));
		assertEquals("a.txt", text(ask, "aFile"));
		assertEquals("OK", text(ws("9", "mp", RW, "fp", "/ops", "override", "true"), "message"));
		assertEquals("OK", text(ws("12", "mp", RW, "fp", "/ops", "foldername", "in"), "message"));
		// Command 8 marks a.txt in /ops so that the paste into /ops/in moves it, leaving /ops
		// without it.
		assertEquals("OK", text(ws("8", "mp", RW, "fp", "/ops", "flist", "a.txt"), "message"));
		assertEquals("OK", text(ws("9", "mp", RW, "fp", "/ops/in"), "message"));
		assertFalse(new File(base, "rw/ops/a.txt").exists());

		// Zipping (5) in into in.zip, deleting (14) in and unzipping (6) in.zip must restore
		// in/a.txt with its hello.
		assertEquals("OK", text(ws("5", "mp", RW, "fp", "/ops", "flist", "in", "zfn", "in.zip"), "message"));
		assertEquals("OK", text(ws("14", "mp", RW, "fp", "/ops", "flist", "in"), "message"));
		assertFalse(new File(base, "rw/ops/in").exists());
		assertEquals("OK", text(ws("6", "mp", RW, "fp", "/ops", "zfn", "in.zip"), "message"));
		assertEquals("hello", FileFixture.read(new File(base, "rw/ops/in/a.txt")));
	}

	@Test
	public void notesSettingsLinksAndStatus() {
		assertEquals("OK", text(ws("18", "mp", RW, "fp", "/a.txt", "nt", "my note"), "message"));
		// With formatted set to false, the note comes back as entered; a folder with no note
		// answers NF.
		Element note = ws("17", "mp", RW, "fp", "/a.txt", "formatted", "false");
		assertEquals("my note", text(note, "comment"));
		assertEquals("NF", text(ws("17", "mp", RW, "fp", "/sub", "formatted", "false"), "message"));

		Element settings = ws("16");
		assertEquals(16, code(settings));
		assertEquals("true", text(settings, "enableNotes"));
		assertEquals(1, settings.getElementsByTagName("pbUploadSubject").getLength());

		Element link = ws("10", "mp", RW, "fp", "", "flist", "a.txt", "isupload", "false", "expiration", "7", "isinternet", "false",
				"endUserName", "Bob", "endUserEmail", "", "ccEmail", "", "subject", "s", "comments", "c", "notify", "false");
		assertEquals(10, code(link));
		assertTrue(text(link, "message"), text(link, "message").contains("operation=pubopp"));

		// a batch of downloads: one notification at its end
		assertEquals(19, code(ws("19", "mp", RW, "fp", "", "fl", "a.txt", "dir", "d", "start", "y", "eo", "n", "time", "0")));
		assertEquals(19, code(ws("19", "mp", RW, "fp", "", "fl", "a.txt", "dir", "d", "start", "n", "eo", "n", "time", "0")));

		// a shutdown request with a wrong token only answers the status
		assertEquals(1, code(reply(c.post("/app", "operation", "ws", "s", "r", "t", "5", "u", "7"))));
		// A plain status request answers the same code 1 as the refused shutdown request.
		assertEquals(1, code(reply(c.post("/app", "operation", "ws", "s", "status"))));
	}
}
