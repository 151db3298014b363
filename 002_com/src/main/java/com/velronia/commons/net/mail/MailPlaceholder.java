/*
 * An empty final class with no fields or methods.
 */
package com.velronia.commons.net.mail;

public final class MailPlaceholder {
}
