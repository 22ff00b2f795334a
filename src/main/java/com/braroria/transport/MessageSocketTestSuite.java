/*
 * Runs end-to-end scenarios between two MessageSocketManager instances, a client and a server. The
 * server listens through a MessageServerSocket, the client connects, and the two sides exchange
 * strings, close, and check the error statuses that arrive. MessageSocketListenHandler hands each
 * accepted server socket to the test thread through a queue. ReadHandler splits everything a
 * socket receives into a data queue and a status queue, which TestSocket reads back and asserts
 * on. Assertions go through a static ITestInterface, which must be set with setTestInterface
 * before any scenario runs.
 */
package com.braroria.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test suite for the general messaging stuff.
 */
public class MessageSocketTestSuite<Address> {
    /**
     * Lets the hosting test framework supply assertions. The helpers below pass the expected value
     * first and the actual value second.
     */
    public static interface ITestInterface {
        void assertEquals(Object x, Object y);
        void fail(String s);
    }
    
    /**
     * Static, so it is shared by every suite instance. Until setTestInterface is called it is
     * null, and any assertion or fail call throws NullPointerException.
     */
    private static ITestInterface test;
    private static final Logger logger = LoggerFactory.getLogger(MessageSocketTestSuite.class);
    private MessageSocketManager<Address> client;
    private MessageSocketManager<Address> server;
    private short mServerPort;
    private boolean mVerbose;
    private long mTimeoutMs;

    public static void setTestInterface(ITestInterface t) {
        MessageSocketTestSuite.test = t;
    }

    public MessageSocketTestSuite(MessageSocketManager<Address> client,
            MessageSocketManager<Address> server,
            short serverPort) {
        this.client = client;
        this.server = server;
        mServerPort = serverPort;
        mVerbose = false;
        // Default of 100 ms. connect uses it both to wait for router connectivity and as the
        // socket timeout.
        mTimeoutMs = 100; 
    }

    public void setTimeoutMs(long timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    public void setVerbose(boolean verbose) {
        mVerbose = verbose;
    }

    private void verbose(String message) {
        if (mVerbose) {
            logger.debug(message);
        }
    }

    /**
     * Called for each connection the server socket accepts. It makes that socket available to the
     * test thread, which blocks on the queue until a connect arrives.
     */
    public static class MessageSocketListenHandler<Address> implements MessageServerSocket.ISocketHandler<Address> {
        public LinkedBlockingQueue<MessageSocket<Address>> sockets = new LinkedBlockingQueue<MessageSocket<Address>>();

        @Override
        public void receive(MessageSocket<Address> socket) {
            // The handler is installed before the socket is queued. This means data arriving right
            // after accept is already captured, and TestSocket's cast to ReadHandler holds for
            // server-side sockets.
            socket.setHandler(new ReadHandler<Address>());
            sockets.offer(socket);
        }
    }

    /**
     * The expect methods cast the socket's handler to ReadHandler. Any wrapped socket must
     * therefore have been created with one, either by connect here or by the listen handler.
     */
    public static class TestSocket<Address> {
        public MessageSocket<Address> s;

        public TestSocket(MessageSocket<Address> socket) {
            s = socket;
        }

        public void expectData(String expected) throws InterruptedException {
            // Decodes the whole backing array of the buffer with the platform default charset.
            // This is the same charset that write uses to encode.
            String actual = new String(((ReadHandler<Address>)s.getMessageHandler()).expectData().array());
            MessageSocketTestSuite.test.assertEquals(expected, actual);
        }

        public void expectError(MessageStatus expected) throws InterruptedException {
            MessageStatus actual = ((ReadHandler<Address>)s.getMessageHandler()).expectError();
            MessageSocketTestSuite.test.assertEquals(expected, actual);
        }

        public void write(String data) throws ClosedChannelException, MessageTransportException {
            // Encoded with the platform default charset, so the reading side's decoding matches.
            byte[] bytes = data.getBytes();
            s.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Sorts incoming buffers by content. Non-null data goes to the data queue even if a status is
     * also set, a non-OK status without data goes to the error queue, and anything else fails the
     * test.
     */
    public static class ReadHandler<Address> implements IMessageSocketReadHandler<Address> {
        private LinkedBlockingQueue<ByteBuffer> mData = new LinkedBlockingQueue<ByteBuffer>();
        private LinkedBlockingQueue<MessageStatus> mErrors = new LinkedBlockingQueue<MessageStatus>();

        public void handleMessage(MessageBuffer<Address> buffer) {
            ByteBuffer data;
            try {
                data = buffer.getData();
            } catch (MessageTransportException e) {
                e.printStackTrace();
                MessageSocketTestSuite.test.fail("Failed to get data!");
                return;
            }
            MessageStatus status = buffer.getStatus();
            if (data != null) {
                mData.offer(data);
            } else if (status != null && (status.getValue() != MessageStatus.OK.getValue())) {
                mErrors.offer(status);
            } else {
                MessageSocketTestSuite.test.fail("Missing data on a non-error packet!");
            }
        }

        /**
         * take blocks with no timeout. A packet that never arrives hangs the scenario instead of
         * failing it.
         */
        public ByteBuffer expectData() throws InterruptedException {
            return mData.take();
        }

        public MessageStatus expectError() throws InterruptedException {
            return mErrors.take();
        }
    };

    /**
     * Two writes must arrive as two separate data buffers, in order. After the client closes its
     * own socket, the client's handler must receive CONNECTION_CLOSED.
     */
    public void TestUntrackedErrorPacket() throws Exception {
        MessageSocketListenHandler<Address> listener = new MessageSocketListenHandler<Address>();
        MessageServerSocket<Address> listenSocket = new MessageServerSocket<Address>(server, listener, mServerPort);
        listenSocket.listen();

        ReadHandler<Address> clientRead = new ReadHandler<Address>();
        TestSocket<Address> clientSocket = new TestSocket<Address>(client.connect(server.getLocalAddress(), mServerPort, mTimeoutMs, clientRead));

        String testData = "This is test data";
        clientSocket.write(testData);
 	    clientSocket.write(testData);
        
        // The connect message has already been handled by the server manager, which calls the
        // listen handler. This take blocks until that has happened.
        TestSocket<Address> serverSocket = new TestSocket<Address>(listener.sockets.take());
        serverSocket.expectData("This is test data");
     	serverSocket.expectData("This is test data");

     	clientSocket.s.close();
     	clientSocket.expectError(MessageStatus.CONNECTION_CLOSED);
        listenSocket.close();

    }
    
    public void TestMessageSocketsConnect() throws InterruptedException, IOException, MessageTransportException {
        verbose("TestMessageSocketsConnect: Start");
        MessageSocketListenHandler<Address> listener = new MessageSocketListenHandler<Address>();

        verbose("TestMessageSocketsConnect: Listen");
        // This scenario listens and connects on port 0 instead of mServerPort, while the other
        // scenarios use the configured port.
        short serverPort = 0;
        MessageServerSocket<Address> listenSocket = new MessageServerSocket<Address>(server, listener, serverPort);
        listenSocket.listen();

        verbose("TestMessageSocketsConnect: connect");
        ReadHandler<Address> clientRead = new ReadHandler<Address>();
        TestSocket<Address> clientSocket = new TestSocket<Address>(client.connect(server.getLocalAddress(), serverPort, mTimeoutMs, clientRead));
        
        String testData = "This is test data";
        verbose("TestMessageSocketsConnect: client write");
        clientSocket.write(testData);
        
        verbose("TestMessageSocketsConnect: server expect");
        TestSocket<Address> serverSocket = new TestSocket<Address>(listener.sockets.take());
        serverSocket.expectData("This is test data");
     	verbose("TestMessageSocketsConnect: server write");
     	serverSocket.write("Responses");

     	verbose("TestMessageSocketsConnect: client expect");
     	// Confirms the reverse direction: the socket the server accepted can write back to the
     	// client's ReadHandler.
     	clientSocket.expectData("Responses");

     	verbose("TestMessageSocketsConnect: client close");
        clientSocket.s.close();
     	verbose("TestMessageSocketsConnect: server expect error");
     	// Closing on the client side must deliver CONNECTION_CLOSED to the server's handler.
     	serverSocket.expectError(MessageStatus.CONNECTION_CLOSED);

     	// A write after close must throw MessageTransportException carrying CONNECTION_CLOSED. A
     	// successful write calls fail, and any other exception type propagates out of the
     	// scenario.
     	try {
     		verbose("TestMessageSocketsConnect: client write when closed");
     		clientSocket.write("This is a test");
     		test.fail("Should not be able to write on a closed channel");
     	} catch (MessageTransportException c) {
     		// Expected...we ALSO expect the status to be closed
     		test.assertEquals(c.status, MessageStatus.CONNECTION_CLOSED);
     	}

     	verbose("TestMessageSocketsConnect: client expect error");
     	// Besides the exception, the client's own handler must also have queued CONNECTION_CLOSED.
     	clientSocket.expectError(MessageStatus.CONNECTION_CLOSED);

     	verbose("TestMessageSocketsConnect: Finished");
        listenSocket.close();
    }

    /**
     * The client manager drops its socket while the server side keeps its own. A server write then
     * comes back to the server as UNTRACKED_PACKET, and the dropped client socket refuses writes
     * with ClosedChannelException.
     */
    public void TestMessageSocketsClientDisconnected() throws InterruptedException, IOException, MessageTransportException {
        MessageSocketListenHandler<Address> listener = new MessageSocketListenHandler<Address>();
        MessageServerSocket<Address> listenSocket = new MessageServerSocket<Address>(server, listener, mServerPort);
        listenSocket.listen();

        TestSocket<Address> clientSocket = new TestSocket<Address>(client.connect(server.getLocalAddress(), mServerPort, mTimeoutMs, new ReadHandler<Address>()));

        String testData = "This is test data";
        clientSocket.write(testData);
        TestSocket<Address> serverSocket = new TestSocket<Address>(listener.sockets.take());
        serverSocket.expectData("This is test data");

        // Forget about the socket, leaving it connected on the server side.
     	client.close(clientSocket.s);

     	serverSocket.write("Responses");
     	serverSocket.expectError(MessageStatus.UNTRACKED_PACKET);

     	// Only ClosedChannelException counts as success here. A MessageTransportException from
     	// write propagates and ends the scenario.
     	try {
     		clientSocket.write("This is a test");
     		test.fail("Should not be able to write on a closed channel");
     	} catch (ClosedChannelException c) {}
        listenSocket.close();

    }

    /**
     * Mirror of the client-disconnected case: the server manager drops its socket, so the client's
     * write must come back to the client as UNTRACKED_PACKET.
     */
    public void TestMessageSocketsServerDisconnected() throws InterruptedException, IOException, MessageTransportException {
        MessageSocketListenHandler<Address> listener = new MessageSocketListenHandler<Address>();
        MessageServerSocket<Address> listenSocket = new MessageServerSocket<Address>(server, listener, mServerPort);
        listenSocket.listen();

        TestSocket<Address> clientSocket = new TestSocket<Address>(client.connect(server.getLocalAddress(), mServerPort, mTimeoutMs, new ReadHandler<Address>()));

        String testData = "This is test data";
        clientSocket.write(testData);
        TestSocket<Address> serverSocket = new TestSocket<Address>(listener.sockets.take());
        serverSocket.expectData("This is test data");

        // Forget about the socket, leaving it connected on the client side.
     	server.close(serverSocket.s);

     	clientSocket.write("Responses");
     	clientSocket.expectError(MessageStatus.UNTRACKED_PACKET);

     	try {
     		serverSocket.write("This is a test");
     		test.fail("Should not be able to write on a closed channel");
     	} catch (ClosedChannelException c) {}
        listenSocket.close();
    }

    /**
     * Both clients connect before either writes. Sockets taken from the listener queue are paired
     * with clientSocket and clientSocket2 in queue order, so the checks rely on accepts arriving
     * in the order the connects were issued.
     */
    public void TestMessageSocketsMultiple() throws InterruptedException, IOException, MessageTransportException {        
        MessageSocketListenHandler<Address> listener = new MessageSocketListenHandler<Address>();
        MessageServerSocket<Address> listenSocket = new MessageServerSocket<Address>(server, listener, mServerPort);
        listenSocket.listen();

        TestSocket<Address> clientSocket = new TestSocket<Address>(client.connect(server.getLocalAddress(), mServerPort, mTimeoutMs, new ReadHandler<Address>()));
        TestSocket<Address> clientSocket2 = new TestSocket<Address>(client.connect(server.getLocalAddress(), mServerPort, mTimeoutMs, new ReadHandler<Address>()));

        String testData = "This is test data";
        clientSocket.write(testData);
        TestSocket<Address> serverSocket = new TestSocket<Address>(listener.sockets.take());
        serverSocket.expectData("This is test data");

        clientSocket2.write("This is test data from client 2");
        TestSocket<Address> serverSocket2 = new TestSocket<Address>(listener.sockets.take());
        serverSocket2.expectData("This is test data from client 2");

        // At this point everything is connected, or all server and client ports are set up.
        // Test writes back from the server
        serverSocket.write("Response 1");
        // Each response must reach only its own client. The data queues are per socket, so a
        // response on the wrong connection would leave the other client's take blocked.
        clientSocket.expectData("Response 1");

        serverSocket2.write("Response 2");
        clientSocket2.expectData("Response 2");

        // Start disconnecting
        serverSocket.s.close();
        // After both server-side closes, each client handler must receive CONNECTION_CLOSED, and
        // each server handler must also queue CONNECTION_CLOSED for its own socket.
        serverSocket2.s.close();

        clientSocket.expectError(MessageStatus.CONNECTION_CLOSED);
        clientSocket2.expectError(MessageStatus.CONNECTION_CLOSED);

        serverSocket.expectError(MessageStatus.CONNECTION_CLOSED);
        serverSocket2.expectError(MessageStatus.CONNECTION_CLOSED);
        // The listening socket is closed last, after every connection's close has been observed.
        listenSocket.close();
    }
}
