package com.braroria.transport;

/**
 * The numeric values are the codes compared through getValue. Keep each constant's value and its
 * case in findByValue in step.
 */
public enum MessageStatus {
    OK(0),
    UNTRACKED_PACKET(1), // Packet with no registered incoming listener, can't stop sender
    LISTEN_UNSUPPORTED(2), // Immediate connection failure, no listening service avaliable
    OUT_OF_ORDER_PACKET(3),
    CONNECTION_CLOSED(4), // Sent once so listener/reader knows that the packet stream is closed.
    DROPPED_PACKET(5), // Mostly indicates queuing failure - send buffer too small?
    TRANSFORM_FAILED(6), // Failed to transform packet into message set. Rare, severe, shouldn't happen much.
    DESTINATION_UNREACHABLE(7),
    /**
     * MessageSocketManager treats this as a connect only with message id 0 and a server port set.
     */
    CONNECT(8), // Used for internal packets to notify the listening socket to spawn
    SYN(9),
    PROBE(10), // Used for probing a failed connection... to see if we can revive it
    PROBE_RESPONSE(11),
    UNKNOWN_PACKET_TYPE(12);

    private final int value;

    private MessageStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Values without a case, for example 13 or -1, return null.
     */
    public static MessageStatus findByValue(int value) {
        MessageStatus status = null;

        switch(value) {
        case 0:
            status = OK;
            break;
        case 1:
            status = UNTRACKED_PACKET;
            break;
        case 2:
            status = LISTEN_UNSUPPORTED;
            break;
        case 3:
            status = OUT_OF_ORDER_PACKET;
            break;
        case 4:
            status = CONNECTION_CLOSED;
            break;
        case 5:
            status = DROPPED_PACKET;
            break;
        case 6:
            status = TRANSFORM_FAILED;
            break;
        case 7:
            status = DESTINATION_UNREACHABLE;
            break;
        case 8:
            status = CONNECT;
            break;
        case 9:
            status = SYN;
            break;
        case 10:
            status = PROBE;
            break;
        case 11:
        	status = PROBE_RESPONSE;
        	break;
        case 12:
        	status = UNKNOWN_PACKET_TYPE;
        	break;
        }

        return status;
    }
}
