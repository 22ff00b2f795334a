/*
 * Encrypts and authenticates outgoing DATA packets and authenticates and decrypts incoming ones
 * with one secret key. Each ciphertext is bound to an id built from the message id and the two
 * connection halves. Only DATA packets whose error is unset or OK are transformed; all other
 * packets pass through unchanged. A missing key, a null crypto result or an exception turns the
 * packet into an ERROR with TRANSFORM_FAILED and no payload. The message is changed in place and
 * the same object is returned.
 */
package com.braroria.sync;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.PacketType;
import com.braroria.transport.IMessage;
import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageTransformer;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

import org.apache.thrift.TBaseHelper;

/**
 * Encrypts outgoing data packets and decrypts incoming ones.
 */
public class SimpleDeviceMessageTransformer implements IMessageTransformer<PacketAddress> {
    private static final String TAG = SimpleDeviceMessageTransformer.class.getSimpleName();

    private SecretKey mMyKey;
    private PacketAddress mLocalAddress;

    public SimpleDeviceMessageTransformer(SecretKey endpointKey) {
        // A null key is accepted here, but it makes every eligible DATA packet fail in both
        // directions.
        mMyKey = endpointKey;
    }
    
    @Override
    public IMessage<PacketAddress> transformAfterReceive(IMessage<PacketAddress> imsg,
            IMessageSender<PacketAddress> msgSender) throws MessageTransportException {
        // The cast assumes the transport hands over a Message; any other IMessage implementation
        // throws ClassCastException.
        Message msg = (Message) imsg;
        
        // Only process message types that have data
        if (msg.packetType.getValue() == PacketType.DATA.getValue()
                && (msg.getError() == null 
                        || msg.getError().getValue() == MessageStatus.OK.getValue())) {
            if (mMyKey == null){
                msg.setPacketType(PacketType.ERROR);
                msg.setError(MessageStatus.TRANSFORM_FAILED);
                msg.setMessage(null);
            } else {
                // The sender builds the id from the same three fields, so the receiver must see
                // the values used at encryption or authentication fails.
                byte[] msgId = EncryptionUtils.messageComposeId(msg.getMessageId(), 
                        msg.getConnectionHigh(), msg.getConnectionLow());
                try {
                    byte[] decBytes = 
                            EncryptionUtils.messageAuthenticateThenDecrypt(TBaseHelper.byteBufferToByteArray(msg.getMessage()), 
                                    msgId, mMyKey);
                    
                    // A null result counts as failure, like an exception, but unlike the exception
                    // path nothing is sent back.
                    if (decBytes == null){
                        msg.setPacketType(PacketType.ERROR);
                        msg.setError(MessageStatus.TRANSFORM_FAILED);
                        msg.setMessage(null);
                    } else {
                        msg.setMessage(ByteBuffer.wrap(decBytes));
                    }
                } catch (Exception ex) {
                    msg.setPacketType(PacketType.ERROR);
                    msg.setError(MessageStatus.TRANSFORM_FAILED);
                    msg.setMessage(null);

                    // Flow this error back to the sender
                    PacketAddress msgFrom = msg.getFrom();
                    PacketAddress msgTo = msg.getTo();
                    msg.setFrom(msgTo);
                    msg.setTo(msgFrom);

                    // If send throws MessageTransportException, it propagates and the restore
                    // below is skipped, leaving the addresses swapped.
                    msgSender.send(msg);

                    msg.setFrom(msgFrom);
                    msg.setTo(msgTo);
                }
            }
        }
        
        return msg;
    }

    @Override
    public IMessage<PacketAddress> transformBeforeSend(IMessage<PacketAddress> imsg, 
            IMessageSender<PacketAddress> sender) throws MessageTransportException {
        Message msg = (Message) imsg;
        
        // Only process message types that have data
        if (msg.packetType.getValue() == PacketType.DATA.getValue()
                && (msg.getError() == null 
                        || msg.getError().getValue() == MessageStatus.OK.getValue())) {                        
            if (mMyKey == null){
                msg.setPacketType(PacketType.ERROR);
                msg.setError(MessageStatus.TRANSFORM_FAILED);
                msg.setMessage(null);
            } else {
                byte[] msgId = EncryptionUtils.messageComposeId(msg.getMessageId(), 
                        msg.getConnectionHigh(), msg.getConnectionLow());
                try {
                    // A fresh 16-byte random IV per message means identical payloads give
                    // different ciphertexts.
                    byte[] ivBytes = EncryptionUtils.getRandomIV(16);
                    // Exactly the bytes between position and limit are encrypted.
                    byte[] encBytes = EncryptionUtils.messageEncryptThenAuthenticate(
                            TBaseHelper.byteBufferToByteArray(msg.getMessage()), msgId, mMyKey, ivBytes);
                    if (encBytes == null){
                        msg.setPacketType(PacketType.ERROR);
                        msg.setError(MessageStatus.TRANSFORM_FAILED);
                        msg.setMessage(null);
                    } else {
                        msg.setMessage(ByteBuffer.wrap(encBytes));
                    }                
                } catch (Exception ex) {
                    // Unlike the receive side, a send-side failure is not reported to any peer;
                    // the caller only gets back the ERROR message.
                    msg.setPacketType(PacketType.ERROR);
                    msg.setError(MessageStatus.TRANSFORM_FAILED);
                    msg.setMessage(null);
                }
            }
        }   

        return msg;
    }

    @Override
    public void setLocalAddress(PacketAddress addr) {
        mLocalAddress = addr;
    }
}
