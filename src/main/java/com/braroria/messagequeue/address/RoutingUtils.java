/*
 * Tests whether a message is a SYN packet; a null message or a null packet type gives false.
 */
package com.braroria.messagequeue.address;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.PacketType;

public class RoutingUtils {

    public static boolean isSyn(Message m) {
        return m != null && m.getPacketType() != null && m.getPacketType().equals(PacketType.SYN);
    }
}
