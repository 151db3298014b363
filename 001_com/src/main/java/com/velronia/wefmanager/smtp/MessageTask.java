/*
 * Carries one received message's sender, user id, recipient list and stored file from
 * messageReceived to a new thread, where run calls processMessage on the given handler and
 * discards the error text it returns.
 */
package com.velronia.wefmanager.smtp;

import java.io.File;
import java.util.List;

/** Message processing task */
final class MessageTask implements Runnable {
        private final String from;
        private final String figId;
        private final List rcpList;
        private final File inMsg;
        private InboundSmtpHandler doIt;

        /** Message processing task */
        MessageTask(InboundSmtpHandler doIt, String from, String figId, List rcpList, File inMsg) {
            this.doIt = doIt;
            this.from = from;
            this.figId = figId;
            this.rcpList = rcpList;
            this.inMsg = inMsg;
        }

        /** Method enqueued into the thread */
        @Override
        public final void run() {
            doIt.processMessage(from, figId, rcpList, inMsg);
        }
    }
