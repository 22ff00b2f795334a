/*
 * Extends the transport exception with an integer type code that callers read through getType to
 * tell routing failures apart. The codes are the eight constants declared here, numbered 1 to 8,
 * though both constructors accept any int without checking it.
 */
package com.braroria.messagequeue;

import com.braroria.transport.MessageTransportException;

public class RoutingException extends MessageTransportException {
    public final static int MALFORMED_ADDRESS           = 1;
    public final static int ADDRESS_OUT_OF_BOUNDS       = 2;
    public final static int MISSING_CONFIGURATION       = 3;
    public final static int MALFORMED_PACKET            = 4;
    public final static int ROUTING_ADDRESS_MISSING     = 5;
    public final static int UNAUTHORIZED                = 6;
    public final static int TRANSIENT_ERROR             = 7;

    public final static int UNEXPECTED_ADDRESS_TYPE = 8;

    private final int type;

    /**
     * Returns the type code this exception was created with.
     */
    public int getType() {
        return type;
    }

    /**
     * Shortcut for a TRANSIENT_ERROR exception that carries no cause.
     */
    public static RoutingException newTransientErrorException(String message) {
        return new RoutingException(TRANSIENT_ERROR, message);
    }

    public RoutingException(int type, String message) {
        super(message);
        this.type = type;
    }

    public RoutingException(int type, String message, Throwable t) {
        super(message, t);
        this.type = type;
    }
}
