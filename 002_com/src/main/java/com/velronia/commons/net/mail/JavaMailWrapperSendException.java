/*
 * Exception that carries a severity level and SMTP return code alongside its message; server, port
 * and response can be attached afterwards through setters.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

/**
 * Exception object for errors encountered while using JavaMailWrapper
 */
public class JavaMailWrapperSendException extends VelroniaException {
	/**
	 * The defaults 2 and 1001 never survive construction, since every constructor assigns both
	 * fields.
	 */
	private int severityLevel = 2;
	private int smtpReturnCode = 1001;

	public JavaMailWrapperSendException(int iSeverityLevel, int iSmtpReturnCode, String strMessage) {
		super(strMessage);
		this.severityLevel = iSeverityLevel;
		this.smtpReturnCode = iSmtpReturnCode;
	}

	public JavaMailWrapperSendException(int iSeverityLevel, int iSmtpReturnCode, String strMessage, Throwable oExcep) {
		super(strMessage, oExcep);
		this.severityLevel = iSeverityLevel;
		this.smtpReturnCode = iSmtpReturnCode;
	}

	public JavaMailWrapperSendException(int iSeverityLevel, String strMessage) {
		super(strMessage);
		this.severityLevel = iSeverityLevel;
		// Without a return code the value is 0, not the field default 1001.
		this.smtpReturnCode = 0;
	}

	public final int getSeverityLevel() {
		return this.severityLevel;
	}

	public final int getSmtpReturnCode() {
		return this.smtpReturnCode;
	}
	
	private String server;
	private int port;
	private String response;
	public final void setPort(int port) {
		this.port = port;
	}

	public final void setServer(String server) {
		this.server = server;
	}

	public final void setResponse(String response) {
		this.response = response;
	}
	
}
