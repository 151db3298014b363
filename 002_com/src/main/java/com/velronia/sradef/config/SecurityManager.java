/*
 * Keeps the user store in memory as a Properties map from lower-cased login to one tab-separated
 * line: level, IP restriction, SHA-256 hash and the AES-GCM-encrypted password. The single
 * instance reads the file once, on the first getInstance call, and every public method
 * synchronizes on it. checkUser hands two kinds of login to the security delegate: those not in
 * the map, and those whose password decrypts to the directory marker. Changes stay in memory until
 * saveConfig writes the whole map back.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.ByteEncoder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.auth.AppSecurityDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

/**
 * The user store: login, access level (1 user, 2 admin), IP restriction ("localhost" allows log-ins from this
 * machine only), the password's hash and the password itself, encrypted with this install's key so that a lost
 * password can be mailed. Kept in config/Security.properties; the key in config/Security.key.
 * Users that are not in the store, and users of the directory, are checked by the security delegate, if one is set.
 */
public final class SecurityManager {
	/** The password kept for a user of the directory, whose log-ins the security delegate checks. */
	private static final String DIRECTORY_PASSWORD = AppSecurityDelegate.DIRECTORY_PASSWORD;
	private static SecurityManager instance = null;

	private final File file = new File(StaticConfig.getInstance().getConfigFolder(), "Security.properties");
	private final File keyFile = new File(StaticConfig.getInstance().getConfigFolder(), "Security.key");
	private final Properties users = new Properties();
	private AppSecurityDelegate securityDelegate;
	/**
	 * Set when the file exists but cannot be read. saveConfig then writes nothing, so the unread
	 * file is kept instead of being replaced by an empty or partial store.
	 */
	private boolean loadFailed;

	private SecurityManager() {
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					users.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				loadFailed = true;
				LoggingFW.log(40000, this, "Unable to read " + file + ": " + e.getMessage(), e);
			}
		}
	}

	public static synchronized SecurityManager getInstance() {
		if (instance == null) {
			instance = new SecurityManager();
		}
		return instance;
	}

	public synchronized void setSecurityDelegate(AppSecurityDelegate delegate) {
		this.securityDelegate = delegate;
	}

	// level, ip restriction, hash, encrypted password
	private String[] entry(String login) {
		if (login == null) {
			return null;
		}
		String v = users.getProperty(login.toLowerCase());
		// The limit -1 keeps trailing empty fields, so an entry whose encrypted password is empty
		// still gives four elements. For example "1", tab, "localhost", tab, "H", tab gives {"1",
		// "localhost", "H", ""}.
		return v == null ? null : v.split("\t", -1);
	}

	private void store(String login, int level, String ipRestriction, String password) {
		// Always rewrites the whole line with a new hash and a new ciphertext. A null restriction
		// is stored as an empty field. login must not be null, as it is lower-cased.
		users.setProperty(login.toLowerCase(), level + "\t" + (ipRestriction == null ? "" : ipRestriction) + "\t" + hash(password) + "\t" + encrypt(password));
	}

	static String hash(String password) {
		try {
			return ByteEncoder.toText(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private SecretKeySpec key() throws Exception {
		// The key is made on first use: 16 random bytes, written Base64-encoded. Later calls read
		// it back, and trim drops surrounding whitespace such as a trailing newline. If this file
		// is replaced, every stored ciphertext fails to decrypt, but the hashes, and so local
		// log-ins, still work.
		if (!keyFile.exists()) {
			byte[] k = new byte[16];
			new SecureRandom().nextBytes(k);
			keyFile.getParentFile().mkdirs();
			Files.write(keyFile.toPath(), Base64.getEncoder().encode(k));
		}
		return new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim()), "AES");
	}

	private String encrypt(String password) {
		try {
			// A fresh 12-byte IV for every encryption, so the same password encrypts differently
			// each time. GCM needs a unique IV per key.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] enc = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
			// Stored form: Base64 IV, a colon, then Base64 of the ciphertext with its 128-bit tag.
			// Base64 contains no colon, so decrypt can split on it.
			return Base64.getEncoder().encodeToString(iv) + ":" + Base64.getEncoder().encodeToString(enc);
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to encrypt a password: " + e.getMessage(), e);
			return "";
		}
	}

	private String decrypt(String stored) {
		try {
			// Any failure gives null after logging: a changed key, altered text, or an empty field
			// as written when encrypt failed. checkUser then does not treat the entry as a
			// directory user.
			String[] parts = stored.split(":");
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])));
			return new String(c.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to decrypt a password: " + e.getMessage(), e);
			return null;
		}
	}

	private static boolean isLocal(HttpServletRequest request) {
		try {
			InetAddress a = InetAddress.getByName(request.getRemoteAddr());
			return a.isLoopbackAddress();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the user's access level, 0 if the login or password is wrong or the user may not log in from there
	 */
	public synchronized int checkUser(String login, String password, HttpServletRequest request) {
		if (login == null || password == null) {
			return 0;
		}
		String[] e = entry(login);
		// A login not in the store goes to the delegate, and so does one whose stored password
		// decrypts to the directory marker; the delegate's result is returned as is. Without a
		// delegate both get 0.
		if (e == null || DIRECTORY_PASSWORD.equals(decrypt(e[3]))) {
			return securityDelegate == null ? 0 : securityDelegate.checkUser(login, password, request);
		}
		if (!hash(password).equals(e[2])) {
			return 0;
		}
		// A correct password still yields 0 for a localhost-restricted user logging in from
		// another address.
		if (!isAllowedFrom(login, request)) {
			return 0;
		}
		return Integer.parseInt(e[0]);
	}

	/** @return false if the user may log in from this machine only and the request comes from another address */
	public synchronized boolean isAllowedFrom(String login, HttpServletRequest request) {
		// Only the exact value "localhost" restricts. Any other text, including the empty string
		// of an unknown user, allows every address. A null request is allowed too.
		return !"localhost".equals(getIPRestriction(login)) || request == null || isLocal(request);
	}

	public synchronized int getUserLevel(String login) {
		String[] e = entry(login);
		return e == null ? 0 : Integer.parseInt(e[0]);
	}

	public synchronized void addUser(String login, String password, String ipRestriction, int level) {
		// A null password is stored as the hash and ciphertext of the empty string. An existing
		// entry is overwritten, and logins that differ only in case are the same user.
		store(login, level, ipRestriction, password == null ? "" : password);
	}

	public synchronized void removeUser(String login) {
		if (login != null) {
			users.remove(login.toLowerCase());
		}
	}

	/**
	 * Sets a new password. When the old password is given, it must match.
	 */
	public synchronized void alterPwd(String login, String newPassword, String oldPassword) {
		String[] e = entry(login);
		if (e == null || newPassword == null) {
			return;
		}
		// A null or empty old password skips the check. A wrong one returns without any change or
		// signal.
		if (oldPassword != null && oldPassword.length() > 0 && !hash(oldPassword).equals(e[2])) {
			return;
		}
		// Level and restriction are kept. The new hash is the key that SimpleLoginHandler signs
		// its codes with, so codes made before this call stop working.
		store(login, Integer.parseInt(e[0]), e[1], newPassword);
	}

	public synchronized void alterUserId(String oldLogin, String newLogin) {
		String v = oldLogin == null ? null : users.getProperty(oldLogin.toLowerCase());
		if (v != null && newLogin != null && newLogin.trim().length() > 0) {
			users.remove(oldLogin.toLowerCase());
			// The value moves unchanged, keeping hash and ciphertext, and any entry already under
			// newLogin is overwritten. Only the new login is trimmed.
			users.setProperty(newLogin.trim().toLowerCase(), v);
		}
	}

	public synchronized String getIPRestriction(String login) {
		String[] e = entry(login);
		return e == null ? "" : e[1];
	}

	public synchronized void alterIPRestriction(String login, String ipRestriction) {
		String[] e = entry(login);
		if (e != null) {
			users.setProperty(login.toLowerCase(), e[0] + "\t" + (ipRestriction == null ? "" : ipRestriction) + "\t" + e[2] + "\t" + e[3]);
		}
	}

	public synchronized String[] getAllUsers() {
		return new TreeSet<String>(users.stringPropertyNames()).toArray(new String[0]);
	}

	/** The stored hash of the user's password, null for an unknown user. */
	public synchronized String getPassword(String login) {
		return getPassword(login, true);
	}

	/**
	 * @param hashed true for the stored hash, false for the password itself
	 * @return null for an unknown user; "AD_PWD" for a user of the directory, whose password is not kept here
	 */
	public synchronized String getPassword(String login, boolean hashed) {
		String[] e = entry(login);
		if (e == null) {
			return null;
		}
		// The unhashed form is decrypted on each call, so it is null when the key file changed or
		// the field is empty.
		return hashed ? e[2] : decrypt(e[3]);
	}

	public synchronized void saveConfig() {
		if (loadFailed) {
			LoggingFW.log(40000, this, "Not saving " + file + " because it could not be read at startup", new IllegalStateException("user file not loaded"));
			return;
		}
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				users.store(out, "users");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to save " + file + ": " + e.getMessage(), e);
		}
	}
}
