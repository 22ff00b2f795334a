/*
 * Frames Thrift Messages on one transport: write sends a magic number, a protocol version and the
 * body length, then the serialized body. read checks that header and decodes the Message from the
 * same protocol. Reads on a CloseableSocketTransport can be wrapped in startBuffer and
 * finishBuffer calls, depending on mUseBuffer.
 */
package com.braroria.messagequeue.protocol;

import com.braroria.messagequeue.CloseableSocketTransport;
import com.braroria.messagequeue.Message;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * This takes a "thin" Message class and makes it a "fat" thrift class.
 */
public class WireProtocol {
  public static short MAGIC_NUMBER = 0x24ED;
  public static short PROTOCOL_VERSION_1 = 0x01;
  public static short CURRENT_PROTOCOL_VERSION = PROTOCOL_VERSION_1;

  /**
   * The header has two bytes of magic number, two of version and four of length: 2 + 2 + 4 = 8.
   */
  private static short HEADER_SIZE = 8;
  private TSerializer mSerializer;
  private TProtocol mProtocol;
  private boolean mUseBuffer;

  public WireProtocol(TTransport transport) {
    if (transport instanceof CloseableSocketTransport) {
      mUseBuffer = true;
    } else {
      mUseBuffer = false;
    }
    mProtocol = new TBinaryProtocol(transport, true, true);
    mSerializer = new TSerializer(new TBinaryProtocol.Factory(true, true));
  }

  /**
   * Has no effect if this is not a CloseableSocketTransport
   */
  public boolean setUseBuffer(boolean useBuffer) {
    // Returns the setting that took effect, so any other transport always gets false.
    if (mProtocol.getTransport() instanceof CloseableSocketTransport) {
      mUseBuffer = useBuffer;
    } else {
      mUseBuffer = false;
    }
    return mUseBuffer;
  }

  public boolean getUseBuffer() {
    return mUseBuffer;
  }

  public void write(Message m) throws TException {
    // Serializing first gives the length that the header must carry.
    byte[] serialized = mSerializer.serialize(m);
    mProtocol.writeI16(MAGIC_NUMBER);
    mProtocol.writeI16(CURRENT_PROTOCOL_VERSION);
    mProtocol.writeI32(serialized.length);
    mProtocol.getTransport().write(serialized);
    mProtocol.getTransport().flush();
  }

  public Message read(Message recycledMessage, boolean checkBytesAvail, int bytesAvailable) throws TException {
   // With checkBytesAvail, null means too few bytes. Under 8 returns before any read, and once the
   // header is read, a size of 100 needs at least 108.
   if (checkBytesAvail && bytesAvailable < HEADER_SIZE) {
      return null;
    }
    if (mUseBuffer) {
      ((CloseableSocketTransport) mProtocol.getTransport()).startBuffer();
    }
    // The version is read only after the magic number matches, because each read consumes bytes in
    // order.
    if(mProtocol.readI16() != MAGIC_NUMBER){
      throw new TException("Invalid routing packet magic number");
    } else if ( mProtocol.readI16() != PROTOCOL_VERSION_1 ) {
      throw new TException("Unsupported routing protocol version");
    }
    int size = mProtocol.readI32();
    if (checkBytesAvail && bytesAvailable < (HEADER_SIZE + size)) {
      return null;
    }   
    // A passed-in Message is filled in place, and only null makes a new one.
    if (recycledMessage == null) {
      recycledMessage = new Message();
    }    
    recycledMessage.read(mProtocol);
    if (mUseBuffer) {
      ((CloseableSocketTransport) mProtocol.getTransport()).finishBuffer();
    }
    return recycledMessage;
  }
}
