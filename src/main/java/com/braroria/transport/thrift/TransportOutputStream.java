/*
 * Adapts a Thrift TTransport to java.io.OutputStream; writes and flush pass straight through,
 * transport failures are rethrown as IOException, and close closes the transport itself.
 */
package com.braroria.transport.thrift;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TransportOutputStream extends OutputStream {

	private TTransport mOut;
	private byte[] mBuf;
	
	public TransportOutputStream(TTransport out) {
		mOut = out;
		mBuf = new byte[1];
	}
	
	@Override
	public void write(int b) throws IOException {
		try {
			// The cast keeps only the low eight bits of b, as OutputStream.write(int) requires;
			// for example 0x1FF is sent as 0xFF.
			mBuf[0] = (byte) b;
			mOut.write(mBuf);
		} catch (TTransportException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			mOut.write(b, off, len);
		} catch (TTransportException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void flush() throws IOException {
		try {
			mOut.flush();			
		} catch (TTransportException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() {
		mOut.close();
	}
	
}
