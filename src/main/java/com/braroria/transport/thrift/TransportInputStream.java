/*
 * Adapts a Thrift TTransport to java.io.InputStream so stream-based readers can pull bytes from a
 * transport; reads pass through unchanged, and transport failures are rethrown as IOException
 * carrying the original cause.
 */
package com.braroria.transport.thrift;

import java.io.IOException;
import java.io.InputStream;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TransportInputStream extends InputStream {

	private TTransport mIn;
	private byte[] mBuf;

	public TransportInputStream(TTransport in) {
		mIn = in;
		// One-byte scratch buffer reused by every read() call, so single-byte reads allocate
		// nothing.
		mBuf = new byte[1];
	}

	@Override
	public int read() throws IOException {
		try {
			mIn.read(mBuf, 0, 1);
			// Return the byte as an unsigned value so it is not mistaken for end of stream
			return mBuf[0] & 0xFF;
		} catch (TTransportException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return mIn.read(b, off, len);
		} catch (TTransportException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() {
		mIn.close();
	}

}
