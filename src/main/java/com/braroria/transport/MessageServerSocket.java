/*
 * Registers a port with the socket manager and receives each new socket the manager hands back
 * through add, passing it to the user's handler. listen and close delegate to the manager first
 * and update the listening flag afterwards, so the flag becomes true only if listen returns
 * without throwing.
 */
package com.braroria.transport;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class represents a server socket that accepts connections at a particular address and port
 * 
 */
public class MessageServerSocket<Address>
{
    public interface ISocketHandler<Address>
    {
        public void receive(MessageSocket<Address> socket);
    }
    
    private MessageSocketManager<Address> mSocketMgr;
    private ISocketHandler<Address> mHandler;
    private short mPort;
    /**
     * Null means accepted sockets keep their own default maximum packet size.
     */
    private Integer mMaxPacketSize;
    private AtomicBoolean mListening;
    
    public MessageServerSocket(MessageSocketManager<Address> mgr, ISocketHandler<Address> newSocketHandler, short port)
    {
        mHandler = newSocketHandler;
        mSocketMgr = mgr;
        mPort = port;
        mMaxPacketSize = null;
        mListening = new AtomicBoolean(false);
    }
    
    public void setMaxPacketSize(int maxPacketSize)
    {
        mMaxPacketSize = maxPacketSize;
    }
    
    public void listen() throws IOException, MessageTransportException
    {
        mSocketMgr.listen(this, mPort);
        mListening.set(true);
    }
    
    public void close()
    {
        mSocketMgr.shutdown(mPort);
        mListening.set(false);
    }
        
    protected void add(MessageSocket<Address> socket, IMessage<Address> message) throws MessageTransportException
    {
        if (mMaxPacketSize != null)
            socket.setPacketMaxSize(mMaxPacketSize);
        // The handler sees the socket before the setup message is injected, so it can install a
        // read handler first; if none is set, inject closes the socket.
        mHandler.receive(socket);
        // Inject the setup message
        if (message != null)
            socket.inject(message);
    }
    
    public boolean isListening()
    {
        return mListening.get();
    }
}
