/*
 * Reads the smtp.bypass.magic.num system property once, defaulting to 53.
 */
package com.velronia.commons.net.mail;

public interface SmtpBypassConfig {
    public static final int bypassMagicNumber = Integer.parseInt(System.getProperty("smtp.bypass.magic.num", "53"));
}
