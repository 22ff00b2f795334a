package com.braroria.transport.thrift;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * A utility class for making a streaming request to the server
 */
public class StreamingRequest<Request extends TBase,Response extends TBase>
{

	/** Protocol (binary) */
	private TProtocol  mProtocol;

	/** Transport */
	private TIOStreamTransport mTransport;

	/**
	 * Create a streaming request object using the specified protocol, input
	 * and output streams. While the protocol being used is typically the binary
	 * protocol, any appropriate protocol that allows for concurrent I/O in
	 * both directions (located in the transport) can be used
	 * @param protocolFactory protocol to use for message passing
	 * @param inputStream for streaming data to server
	 * @param outputStream  for streaming data from server
	 */
	public StreamingRequest(
		TProtocolFactory protocolFactory,
		InputStream inputStream,
		OutputStream outputStream
	)
	{
		// One transport carries both directions. The protocol is built on top of it.
		mTransport = new TIOStreamTransport(inputStream,outputStream);
		mProtocol = protocolFactory.getProtocol(mTransport);
	}

	/**
	 * Start an upload request to the server. This method write the request
	 * message, upload the data to the server, read the response message
	 * from the server, and stop immediately (allowing for I/O occur outside
	 * of the scope of this method). The caller is then responsible for
	 * calling finishRequest manually. There are cases where the response
	 * message will indicate to the caller to no longer proceed with finishing
	 * the request. So after this method only the response message has been
	 * decoded by the protocol.
	 * @param req request message to send
	 * @param resp response message to be filled in
	 * @param uploadStream stream to be transmitted to server
	 * @param uploadBytes number of bytes to send (available from the stream)
	 * @throws TException on Thrift protocol/transport error
	 * @throws IOException if error occurs reading data from stream
	 */
	public void startRequest(
		Request req, Response resp,InputStream uploadStream,long uploadBytes
	) throws TException, IOException
	{
		// initial send
		req.write(mProtocol);
		mProtocol.writeI64(uploadBytes);
		// stream to push data to the server
		InputStream bis = new BoundedInputStream(uploadStream,uploadBytes);
		// For a download, the stream is null with a limit of 0. The bound makes the copy end at
		// once without reading it.
		OutputStream tos = new TransportOutputStream(mProtocol.getTransport());
		// Raw bytes follow the request message and its i64 length. At most uploadBytes are sent, and
		// fewer if the stream ends first.
		IOUtils.copyLarge(bis,tos);
		// Flushes before reading, so the server has the request and data before the response is
		// awaited.
		mProtocol.getTransport().flush();
		// read the response
		resp.read(mProtocol);
	}

	/**
	 * Complete a streaming request to the server. This method should be called
	 * after startRequest has been called and it was determined that it was
	 * ok to call the finish method. This method read any I/O from the server
	 * and writes that data to the specified output stream.  If the protocol
	 * fails at any point (I/O) the transport will be closed by this request
	 * and can not be re-used.  If finishRequest is not called, then the
	 * caller is responsible for calling closing the transport themselves.
	 * @param output output stream for data from server
	 * @throws TException on Thrift protocol/transport error
	 * @throws IOException if error occurs reading data from stream
	 */
	public void finishRequest(OutputStream output)
		throws TException, IOException
	{
		if (output != null)
		{
			try
			{
				// read the response (from server)
				long dataLen = mProtocol.readI64();
				// A length of zero or less means no data follows.
				if (dataLen > 0)
				{
					InputStream fromServer = new BoundedInputStream(
						new TransportInputStream(mProtocol.getTransport()),
						dataLen
					);
					IOUtils.copyLarge(fromServer,output);
				}
				mProtocol.getTransport().flush();
			}
			catch (Throwable e)
			{
				// On any failure the transport is closed before rethrowing, so this request cannot
				// be reused.
				mProtocol.getTransport().close();
				throw e;
			}
		}
		// The transport is always closed here. A null output skips reading the trailing length and
		// data entirely.
		mProtocol.getTransport().close();
	}

	/**
	 * Start the download from the server
	 * @param req requst to set to server
	 * @param resp response message
	 * @throws TException
	 */
	public void startDownload(Request req,Response resp)
		throws TException, IOException
	{
		// A download is a request with no upload data.
		startRequest(req,resp,null,0);
	}

	/**
	 * Finish the download
	 * @param output
	 * @throws IOException
	 * @throws TException
	 */
	public void finishDownload(OutputStream output)
		throws IOException, TException
	{
		finishRequest(output);
	}

	/**
	 * Download for server
	 * @param req request message to send
	 * @param resp response message to be filled in
	 * @param output output stream for data from server
	 */
	public void download(
		Request req, Response resp, OutputStream output
	) throws IOException, TException
	{
		startDownload(req,resp);
		finishDownload(output);
	}

	/**
	 * Upload data to the server
	 * @param req request message to send
	 * @param resp response message to be filled in
	 * @param uploadLen number of bytes to upload to server
	 * @param uploadStream stream to be transmitted to server
	 */
	public void upload(
		Request req,Response resp,long uploadLen,InputStream uploadStream
	) throws TException, IOException
	{
		startRequest(req,resp,uploadStream,uploadLen);
		// A null output closes the transport without reading any data section from the server.
		finishRequest(null);
	}
}
