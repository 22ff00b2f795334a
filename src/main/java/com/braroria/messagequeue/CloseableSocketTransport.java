package com.braroria.messagequeue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A transport over a socket whose close() closes the socket itself, so any thread can end a
 * blocked read or write (TSocket closes its buffered streams first, which can block).
 *
 * Between startBuffer() and finishBuffer() every byte read is also kept. If a read fails before
 * finishBuffer(), for example on a socket timeout in the middle of a frame, the next
 * startBuffer() serves the kept bytes again before reading on, so the frame is read from its
 * start and the stream stays in sync.
 */
public class CloseableSocketTransport extends TTransport {
  private final Socket mSocket;
  private final InputStream mInput;
  private final OutputStream mOutput;

  private byte[] mBuffer = new byte[1024];
  /** Bytes kept since the frame started */
  private int mBuffered;
  /** Next kept byte to serve again */
  private int mReplay;
  private boolean mBuffering;

  public CloseableSocketTransport(Socket socket) throws TTransportException {
    mSocket = socket;
    try {
      mInput = new BufferedInputStream(socket.getInputStream(), 1024);
      mOutput = new BufferedOutputStream(socket.getOutputStream(), 1024);
    } catch (IOException e) {
      throw new TTransportException(TTransportException.NOT_OPEN, e);
    }
  }

  public Socket getSocket() {
    return mSocket;
  }

  /**
   * Starts keeping the bytes of a frame, after first serving again those of a frame that was
   * not finished.
   */
  public void startBuffer() {
    mBuffering = true;
    mReplay = 0;
  }

  /**
   * The frame was read whole: its bytes are dropped.
   */
  public void finishBuffer() {
    mBuffering = false;
    mBuffered = 0;
    mReplay = 0;
  }

  @Override
  public boolean isOpen() {
    return !mSocket.isClosed();
  }

  @Override
  public void open() {
  }

  @Override
  public void close() {
    try {
      mSocket.close();
    } catch (IOException e) {
      // Closed anyway
    }
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TTransportException {
    if (mBuffering && mReplay < mBuffered) {
      int n = Math.min(len, mBuffered - mReplay);
      System.arraycopy(mBuffer, mReplay, buf, off, n);
      mReplay += n;
      return n;
    }
    int n;
    try {
      n = mInput.read(buf, off, len);
    } catch (IOException e) {
      throw new TTransportException(TTransportException.UNKNOWN, e);
    }
    if (n < 0) {
      throw new TTransportException(TTransportException.END_OF_FILE);
    }
    if (mBuffering) {
      if (mBuffered + n > mBuffer.length) {
        mBuffer = Arrays.copyOf(mBuffer, Math.max(2 * mBuffer.length, mBuffered + n));
      }
      System.arraycopy(buf, off, mBuffer, mBuffered, n);
      mBuffered += n;
      mReplay = mBuffered;
    }
    return n;
  }

  @Override
  public void write(byte[] buf, int off, int len) throws TTransportException {
    try {
      mOutput.write(buf, off, len);
    } catch (IOException e) {
      throw new TTransportException(TTransportException.UNKNOWN, e);
    }
  }

  @Override
  public void flush() throws TTransportException {
    try {
      mOutput.flush();
    } catch (IOException e) {
      throw new TTransportException(TTransportException.UNKNOWN, e);
    }
  }
}
