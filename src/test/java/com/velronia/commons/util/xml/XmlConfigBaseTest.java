package com.velronia.commons.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlConfigBaseTest {

	static class Config extends XmlConfigBase {
		void save(String path, String login) {
			document = createNewDocument();
			Node root = document.createElement("Configuration");
			document.appendChild(root);
			Node users = document.createElement("users");
			Element user = document.createElement("user");
			Node name = document.createElement("login");
			name.appendChild(document.createTextNode(login));
			user.appendChild(name);
			users.appendChild(extraPadding(2));
			users.appendChild(user);
			root.appendChild(users);
			root.appendChild(extraPadding(0));
			saveDocumentWithBackup(path);
		}

		String load(String path) {
			restoreLastBackup(path);
			assertTrue(readConfigFile(path));
			Node users = goDeepAndGetElementNode("users", 2);
			return getEmbeddedNodeValue(users, "login") + "/" + getEmbeddedNodeValue(users, "email", "none");
		}
	}

	@Test
	public void savedConfigReadsBackAndBackupRestoresIt() throws Exception {
		File dir = Files.createTempDirectory("xmlcfg").toFile();
		String path = new File(dir, "UserMappings.xml").getPath();
		Config c = new Config();
		c.save(path, "ann");
		c.save(path, "bob");
		assertEquals("bob/none", new Config().load(path));

		// The backup holds the previous version and takes the file's place when it is gone.
		new File(path).delete();
		assertEquals("ann/none", new Config().load(path));
	}
}
