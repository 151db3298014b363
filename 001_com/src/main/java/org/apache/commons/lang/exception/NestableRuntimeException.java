/*
 * Runtime exception that keeps its cause in its own field. It sends the three printStackTrace
 * overloads to a NestableDelegate built over itself, while printPartialStackTrace prints only this
 * exception's trace through the superclass.
 */
package org.apache.commons.lang.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class NestableRuntimeException
    extends RuntimeException
    implements Nestable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the cause is set; the superclass message stays null, so getMessage falls back to the
     * cause.
     */
    public NestableRuntimeException(Throwable throwable) {
        cause = null;
        delegate = new NestableDelegate(this);
        cause = throwable;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * The exception's own message comes first; without one the cause's toString is returned, and
     * null when there is no cause either.
     */
    public String getMessage() {
        if (super.getMessage() != null) {
            return super.getMessage();
        }
        if (cause != null) {
            return cause.toString();
        } else {
            return null;
        }
    }

    public void printStackTrace() {
        delegate.printStackTrace();
    }

    public void printStackTrace(PrintStream printstream) {
        delegate.printStackTrace(printstream);
    }

    public void printStackTrace(PrintWriter printwriter) {
        delegate.printStackTrace(printwriter);
    }

    public final void printPartialStackTrace(PrintWriter printwriter) {
        super.printStackTrace(printwriter);
    }

    protected NestableDelegate delegate;

    private Throwable cause;
    
}
