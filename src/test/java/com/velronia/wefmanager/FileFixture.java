/*
 * Lays out files under "files-<login>" in the working directory and registers the matching user
 * and two shared folders with the running server's UserManager. Tests call create once per login
 * and then use write and read to set up and check file contents. create is synchronized, so two
 * tests building fixtures at the same time do not interleave their user and folder registrations.
 */
package com.velronia.wefmanager;

import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A user of the running test server with two shared folders: "&lt;login&gt;rw" (read and write,
 * sub-folders) holding a.txt and sub/, and "&lt;login&gt;ro" (read only) holding r.txt.
 */
public final class FileFixture {
	public static final String PASSWORD = "User-pw1";

	private FileFixture() {
	}

	/** @return the folder that holds the user's two folders, rw and ro */
	public static synchronized File create(String login) {
		// Ensures the shared server is up before UserManager is used.
		TestServer.url();
		File base = new File("files-" + login).getAbsoluteFile();
		write(new File(base, "rw/a.txt"), "hello");
		// Created on its own because it holds no file, so no write call would create it.
		new File(base, "rw/sub").mkdirs();
		write(new File(base, "ro/r.txt"), "readonly");
		UserManager um = UserManager.getInstance();
		um.addOrModifyUser(login, login, login, PASSWORD, login + "@example.com", 0, "");
		UserHolder user = um.fetchUserByLogin(login);
		um.addSharedFolder(login + "rw", new File(base, "rw").getPath(), false, false);
		um.addSharedFolder(login + "ro", new File(base, "ro").getPath(), false, false);
		// The two addFolder calls differ only in their second flag: rw gets true and ro gets
		// false, which gives ro its read-only access.
		user.addFolder(um.fetchFolderByPk(login + "rw", user), true, true, true);
		user.addFolder(um.fetchFolderByPk(login + "ro", user), true, false, true);
		return base;
	}

	public static void write(File f, String text) {
		try {
			// Creates any missing parent folders first, so a write into a new sub-folder works;
			// IOException is rethrown unchecked.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
