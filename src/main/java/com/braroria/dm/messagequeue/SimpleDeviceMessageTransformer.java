package com.braroria.dm.messagequeue;

import com.braroria.dm.EncryptionUtils;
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
 * Simple Device Message Transformer Implementation
 *
 * Pre-send:
 *  - encrypt the payload with a secret key
 * Post-receive:
 *  - decrypt the payload
 *
 */
public class SimpleDeviceMessageTransformer implements IMessageTransformer<PacketAddress> {

    private static final String TAG = SimpleDeviceMessageTransformer.class.getSimpleName();

    private PacketAddress mLocalAddress; ///< MAY be null.
    private SecretKey mMyKey;

    public SimpleDeviceMessageTransformer(SecretKey key) {
        mMyKey = key;

    }

    /**
     * Authenticates and decrypts received data messages.
     * @param msg Received message.
     * @param sender Sender used to report a failed transform back to the originator.
     * @return The transformed message, marked as an error if decryption failed.
     */
    @Override
    public IMessage<PacketAddress> transformAfterReceive(IMessage<PacketAddress> msg, IMessageSender<PacketAddress> sender) throws MessageTransportException {
        // Only data messages without an error status are decrypted; others pass unchanged.
        Message m = (Message) msg;

        // Only DATA packets with no error or an OK status are decrypted. Error packets pass
        // through untouched.
        if (m.packetType.getValue() == PacketType.DATA.getValue() &&
                (m.getError() == null || m.getError().getValue() == MessageStatus.OK.getValue())) {
            // With no key, the message is turned into an error in place and its payload is
            // dropped.
            if (mMyKey == null) {  // don't have any keys, won't be able to decrypt
                m.setPacketType(PacketType.ERROR);
                m.setError(MessageStatus.TRANSFORM_FAILED);
                m.setMessage(null);
            } else {
                // The id is built from the message id and both connection halves. It must be
                // composed the same way the sender composed it in transformBeforeSend, or
                // authentication fails.
                byte[] msgid = EncryptionUtils.messageComposeId(m.getMessageId(), m.getConnectionHigh(), m.getConnectionLow());
                try {
                    byte [] plaintext = EncryptionUtils.messageAuthenticateThenDecrypt(TBaseHelper.byteBufferToByteArray(m.getMessage()), msgid, mMyKey);
                    // A null result marks the message failed but, unlike an exception, sends no
                    // error back.
                    if (plaintext == null) {
                        m.setPacketType(PacketType.ERROR);
                        m.setError(MessageStatus.TRANSFORM_FAILED);
                        m.setMessage(null);
                    } else {
                        m.setMessage(ByteBuffer.wrap(plaintext));
                    }
                } catch (Exception ex) {  // invalid mac or some other exception -- return message error back to the sender
                    m.setPacketType(PacketType.ERROR);
                    m.setError(MessageStatus.TRANSFORM_FAILED);
                    m.setMessage(null);
                    PacketAddress from = m.getFrom(), to = m.getTo();
                    // The copy is made after m is already marked ERROR with no payload. Because
                    // from and to are swapped, it goes back to the originator, and
                    // transformBeforeSend leaves it unencrypted.
                    Message error = new Message(m);
                    error.setFrom(to);
                    error.setTo(from);
                    sender.send(error);
                }
            }
        }
        return m;
    }

    @Override
    public IMessage<PacketAddress> transformBeforeSend(IMessage<PacketAddress> msg, IMessageSender<PacketAddress> sender) throws MessageTransportException {
        Message m = (Message) msg;

        if (m.packetType.getValue() == PacketType.DATA.getValue() &&  //encrypt ALL data messages
                (m.getError() == null || m.getError().getValue() == MessageStatus.OK.getValue())) {  // do not encrypt error messages
            if (mMyKey == null) {  // don't have any keys, won't be able to encrypt
                m.setPacketType(PacketType.ERROR);
                m.setError(MessageStatus.TRANSFORM_FAILED);
                m.setMessage(null);
            } else {
                byte[] msgid = EncryptionUtils.messageComposeId(m.getMessageId(), m.getConnectionHigh(), m.getConnectionLow());
                try {
                    byte [] encrypted = EncryptionUtils.messageEncryptThenAuthenticate(
                            TBaseHelper.byteBufferToByteArray(m.getMessage()), msgid, mMyKey);
                    if (encrypted == null) {
                        m.setPacketType(PacketType.ERROR);
                        m.setError(MessageStatus.TRANSFORM_FAILED);
                        m.setMessage(null);
                    } else {
                        m.setMessage(ByteBuffer.wrap(encrypted));
                    }
                } catch (Exception ex) {
                    // An encryption failure only marks the message as an error; nothing is sent
                    // back.
                    m.setPacketType(PacketType.ERROR);
                    m.setError(MessageStatus.TRANSFORM_FAILED);
                    m.setMessage(null);
                }
            }
        }
        return m;
    }

    @Override
    public void setLocalAddress(PacketAddress addr) {
        mLocalAddress = addr;
    }
}
