/*
 * Collects bytes written one at a time into an in-memory buffer and sends them to a MessageSocket
 * as a single write. A write happens when the count reaches the socket's packet maximum or when
 * flush is called. Closing closes the socket without sending what is still buffered.
 */
package com.braroria.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MessageSocketOutputStream<Address> extends OutputStream {
	private MessageSocket<Address> mSocket;
	private ByteArrayOutputStream mBuffer;
	private int mByteCounter;
	
	public MessageSocketOutputStream(MessageSocket<Address> socket) {
		mSocket = socket;
		mBuffer = new ByteArrayOutputStream(socket.getPacketMaxSize());
		mByteCounter = 0;
	}
	
	/**
	 * This does NOT flush the underlying stream!
	 */
	public void close() throws IOException {
		super.close();
		mSocket.close();
	}
	
	public void write(int b) throws IOException {
		mBuffer.write(b);
		mByteCounter++;
		// With a packet maximum of 4, the fourth write sends exactly 4 bytes. flush also resets
		// the counter, so each packet is at most the maximum.
		if (mByteCounter == mSocket.getPacketMaxSize())
			flush();
	}
	
    public void flush() throws IOException {
    	mBuffer.flush();
    	byte[] data = mBuffer.toByteArray();
    	
    	mBuffer.reset();
    	mByteCounter = 0;
    	
		// The buffer is reset before the socket write. If the write throws, the bytes are lost and
		// are not retried.
		mSocket.write(data, 0, data.length);
    }

}
