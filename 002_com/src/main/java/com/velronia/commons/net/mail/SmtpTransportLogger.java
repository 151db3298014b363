/*
 * Writes JavaMail connection and transport events to the SMTP_TRANSPORT log category at level
 * 10000. One instance serves as both connection and transport listener: each connection callback
 * goes to logConnectionEvent, which picks its tag from the event type rather than from the
 * callback. Each delivery callback goes to logTransportEvent, which logs the invalid, sent and
 * unsent address groups in that order. logSessionStart is static, so it can mark the start of a
 * new session without an instance.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Only for logging purposes
 *
 */
public final class SmtpTransportLogger implements ConnectionListener, TransportListener {

    public final void closed(ConnectionEvent e) {
	logConnectionEvent(e);
    }

    public final void disconnected(ConnectionEvent e) {
	logConnectionEvent(e);
    }

    private static void logConnectionEvent(ConnectionEvent e) {
	if (e.getType() == ConnectionEvent.CLOSED) {
	    LoggingFW.log(10000, "SMTP_TRANSPORT", "[CLOSED        ]");
	} else if (e.getType() == ConnectionEvent.DISCONNECTED) {
	    LoggingFW.log(10000, "SMTP_TRANSPORT", "[DISCONNECTED  ]");
	} else if (e.getType() == ConnectionEvent.OPENED) {
	    LoggingFW.log(10000, "SMTP_TRANSPORT", "[OPENED        ]");
	}
    }

    private void logTransportEvent(TransportEvent e) {
	logAddresses(e.getInvalidAddresses(), "[INVALID EMAIL ]");
	logAddresses(e.getValidSentAddresses(), "[MESSAGE SENT  ]");
	logAddresses(e.getValidUnsentAddresses(), "[MESSAGE UNSENT]");
    }

    /**
     * A null array logs nothing, while an empty array still logs the tag followed by a space.
     * Addresses A and B give the line "TAG A, B".
     */
    private static void logAddresses(Address addresses[], String message) {
	if (addresses != null) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < addresses.length; i++) {
		if (i == 0) {
		    sb.append(addresses[i].toString());
		} else {
		    sb.append(", ").append(addresses[i].toString());
		}
	    }
	    LoggingFW.log(10000, "SMTP_TRANSPORT", message + " " + sb.toString());
	}
    }

    public static void logSessionStart(String to) {
	LoggingFW.log(10000, "SMTP_TRANSPORT", "----------- New session to " + to + " -----------");
    }

    public final void messageDelivered(TransportEvent e) {
	logTransportEvent(e);
    }

    public final void messageNotDelivered(TransportEvent e) {
	logTransportEvent(e);
    }

    public final void messagePartiallyDelivered(TransportEvent e) {
	logTransportEvent(e);
    }

    public final void opened(ConnectionEvent e) {
	logConnectionEvent(e);
    }
}
