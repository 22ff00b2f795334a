/*
 * Signals a missing routing address by fixing the type code of each exception it creates to
 * ROUTING_ADDRESS_MISSING.
 */
package com.braroria.messagequeue;

public class RoutingAddressMissingException extends RoutingException {
    private static final long serialVersionUID = -5676088123728250078L;

    public RoutingAddressMissingException(String message) {
        super(ROUTING_ADDRESS_MISSING, message);
    }

    public RoutingAddressMissingException(String message, Throwable t) {
        super(ROUTING_ADDRESS_MISSING, message, t);
    }
}
