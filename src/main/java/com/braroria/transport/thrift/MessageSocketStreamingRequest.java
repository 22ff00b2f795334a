package com.braroria.transport.thrift;

import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageSocketInputStream;
import com.braroria.transport.MessageSocketOutputStream;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * A more normal use case for the streaming request is connecting to a
 * streaming server which supports the socket transport.  This class
 * simplifies that setup
 */
public
class MessageSocketStreamingRequest<Address,Request extends TBase,Response extends TBase>
	extends StreamingRequest<Request,Response>
{

	/**
	 * Create a streaming request object using the specified socket for I/O and
	 * using the TBinaryProtcol as the default protcol
	 * @param socket socket to use for I/O
	 */
	public MessageSocketStreamingRequest(MessageSocket<Address> socket)
	{
		// Both streams wrap the same socket, so the request and its reply share one connection.
		// The protocol is fixed to binary.
		super(
			new TBinaryProtocol.Factory(),
			new MessageSocketInputStream<Address>(socket),
			new MessageSocketOutputStream<Address>(socket)
		);
	}
}
