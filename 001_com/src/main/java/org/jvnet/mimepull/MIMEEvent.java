/*
 * Base of MIME parse events; each subclass reports its EVENT_TYPE, and four shared constants cover
 * message and part start and end.
 */
package org.jvnet.mimepull;

abstract class MIMEEvent {

    abstract EVENT_TYPE eventType();

    static final StartMessage START_MESSAGE = new StartMessage();
    static final StartPart START_PART = new StartPart();
    static final EndPart END_PART = new EndPart();
    static final EndMessage END_MESSAGE = new EndMessage();
    
}
