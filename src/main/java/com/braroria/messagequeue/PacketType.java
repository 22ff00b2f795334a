package com.braroria.messagequeue;

import org.apache.thrift.TEnum;

/**
 * Packet kinds as wire numbers from the Thrift IDL. Peers decode by number, so existing values
 * must not be renumbered.
 */
public enum PacketType implements TEnum {
    DATA(1),
    ERROR(2),
    ACK(3),
    KEEPALIVE(4),
    KEEPALIVE_ACK(5),
    SYN(6),
    KEY_REQ(7),
    KEY_RESP(8),
    FIN(9),
    ROUTER_METADATA_REQUEST(10),
    ROUTER_METADATA_RESPONSE(11),
    /**
     * UNKNOWN is a real wire value (12). It is not the same as the null that findByValue returns.
     */
    UNKNOWN(12),
    ;

    private final int value;

    private PacketType(int value) {
        this.value = value;
    }

    /**
     * Get the integer value of this enum value, as defined in the Thrift IDL.
     */
    public int getValue() {
        return value;
    }

    /**
     * Find a the enum type by its integer value, as defined in the Thrift IDL.
     *
     * @return null if the value is not found.
     */
    public static PacketType findByValue(int value) {
        switch (value) {
            case 1:
                return DATA;
            case 2:
                return ERROR;
            case 3:
                return ACK;
            case 4:
                return KEEPALIVE;
            case 5:
                return KEEPALIVE_ACK;
            case 6:
                return SYN;
            case 7:
                return KEY_REQ;
            case 8:
                return KEY_RESP;
            case 9:
                return FIN;
            case 10:
                return ROUTER_METADATA_REQUEST;
            case 11:
                return ROUTER_METADATA_RESPONSE;
            case 12:
                return UNKNOWN;
            // Numbers outside 1 to 12, such as 0 or 13, give null rather than UNKNOWN.
            default:
                return null;
        }
    }
}
