/*
 * Mostly static helpers; only copyFile and moveFile need the shared instance from getInstance. The
 * pattern helpers compile their expression on every call and treat null text as no match. Copies
 * go through CommonUtils.copyFile and report failure as an unchecked VelroniaException. Moves go
 * through a fresh NioFileMover and report failure as false.
 */
package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.file.FileMover;
import com.velronia.commons.util.file.NioFileMover;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File and text helpers: regular expression look-ups, wildcard matching, copying and moving files.
 */
public final class AntUtils {
	private static final AntUtils instance = new AntUtils();

	private AntUtils() {
	}

	public static AntUtils getInstance() {
		return instance;
	}

	/**
	 * The given group of the first match of the expression in the text, or null without a match.
	 * @param flags java.util.regex.Pattern flags, e.g. 2 = case insensitive
	 */
	public static String findGroup(String text, String regex, int group, int flags) {
		if (text == null) {
			return null;
		}
		Matcher m = Pattern.compile(regex, flags).matcher(text);
		// Example: text "v=12", regex "v=(\\d+)", group 1 and flags 0 give "12". A group number
		// above the pattern's group count throws IndexOutOfBoundsException once a match is found.
		return m.find() ? m.group(group) : null;
	}

	/**
	 * True if the expression occurs anywhere in the text.
	 */
	public static boolean containsPattern(String text, String regex, boolean caseSensitive) {
		// Uses find rather than matches, so a match anywhere in the text is enough.
		return text != null && Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(text).find();
	}

	/**
	 * True if the whole text matches the pattern, where '*' stands for any characters and '?' for one.
	 */
	public static boolean matchesWildcard(String text, String wildcard, boolean caseSensitive) {
		if (text == null || wildcard == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		// Each '*' becomes ".*", each '?' becomes '.', and every other character is quoted. For
		// "*.txt" the dot is therefore literal, so "notes.txt" matches while "notes.txt.bak" and
		// "notesXtxt" do not.
		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets '*' and '?' also cover line breaks; matches() requires the whole text, not
		// just a part of it, to fit.
		return Pattern.compile(regex.toString(), caseSensitive ? Pattern.DOTALL : Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(text).matches();
	}

	public static FileMover getFileMover() {
		// A new mover is created on every call; none is cached.
		return new NioFileMover();
	}

	/**
	 * The host name of this server, as the users' browsers may reach it.
	 */
	public static String getServerHost() {
		// Returns the short name, not the canonical one, and "" when the local host cannot be
		// resolved.
		return HostInfo.getHostName(false);
	}

	public void copyFile(File source, File target) {
		try {
			CommonUtils.copyFile(source, target);
		} catch (IOException e) {
			// The IOException is kept as the cause of the unchecked VelroniaException, so callers
			// need no throws clause.
			throw new VelroniaException("Unable to copy " + source + " to " + target + ": " + e.getMessage(), e);
		}
	}

	public boolean moveFile(File source, File target) {
		return getFileMover().move(source, target);
	}
}
