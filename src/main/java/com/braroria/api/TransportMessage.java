/*
 * Carries one app transport message across a binder as a Parcelable and exposes it through
 * IMessage with chainable setters. writeToParcel and CREATOR.createFromParcel handle the fields in
 * one fixed order: from, to, message id, payload bytes, error value, server-port flag, port,
 * connection high, connection low. The payload is copied out as a byte array on write and wrapped
 * in a new ByteBuffer on read, so the receiver's buffer starts at position 0 whatever the sender's
 * position was.
 */
package com.braroria.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.braroria.transport.IMessage;
import com.braroria.transport.MessageStatus;

import java.nio.ByteBuffer;

/**
 * A message of the app transport API, addressed by app ids. The payload is null for errors and
 * the error is null for plain data.
 */
public class TransportMessage implements IMessage<Long>, Parcelable {
    /**
     * Android finds this field by name to rebuild instances; it must read in exactly the order
     * writeToParcel writes, so the two change together.
     */
    public static final Parcelable.Creator<TransportMessage> CREATOR =
            new Parcelable.Creator<TransportMessage>() {
        @Override
        public TransportMessage createFromParcel(Parcel in) {
            TransportMessage m = new TransportMessage();
            m.mFrom = in.readLong();
            m.mTo = in.readLong();
            m.mMessageId = in.readInt();
            byte[] bytes = in.createByteArray();
            m.mMessage = bytes == null ? null : ByteBuffer.wrap(bytes);
            // -1 stands for no error; findByValue gives null for it.
            m.mError = MessageStatus.findByValue(in.readInt());
            // The flag travels apart from the port so that an explicitly set port 0 stays distinct
            // from no port at all.
            m.mServerPortSet = in.readInt() != 0;
            // Parcel has no short writer, so the port went out widened to an int; the cast keeps
            // the low 16 bits, so a negative short such as -1 comes back as -1.
            m.mServerPort = (short) in.readInt();
            m.mConnectionHigh = in.readLong();
            m.mConnectionLow = in.readLong();
            return m;
        }

        @Override
        public TransportMessage[] newArray(int size) {
            return new TransportMessage[size];
        }
    };

    private Long mFrom;
    private Long mTo;
    private int mMessageId;
    private ByteBuffer mMessage;
    private MessageStatus mError;
    private boolean mServerPortSet;
    private short mServerPort;
    private long mConnectionHigh;
    private long mConnectionLow;

    /**
     * Used by createFromParcel, which fills every field; a fresh instance has null ids and
     * payload, no error and no port.
     */
    public TransportMessage() {
    }

    @Override
    public Long getFrom() {
        return mFrom;
    }

    @Override
    public Long getTo() {
        return mTo;
    }

    @Override
    public int getMessageId() {
        return mMessageId;
    }

    @Override
    public ByteBuffer getMessage() {
        return mMessage;
    }

    @Override
    public MessageStatus getError() {
        return mError;
    }

    @Override
    public boolean isSetServerPort() {
        return mServerPortSet;
    }

    @Override
    public short getServerPort() {
        return mServerPort;
    }

    @Override
    public long getConnectionHigh() {
        return mConnectionHigh;
    }

    @Override
    public long getConnectionLow() {
        return mConnectionLow;
    }

    @Override
    public TransportMessage setFrom(Long from) {
        mFrom = from;
        return this;
    }

    @Override
    public TransportMessage setTo(Long to) {
        mTo = to;
        return this;
    }

    @Override
    public TransportMessage setMessageId(int messageId) {
        mMessageId = messageId;
        return this;
    }

    @Override
    public TransportMessage setMessage(ByteBuffer message) {
        mMessage = message;
        return this;
    }

    @Override
    public TransportMessage setError(MessageStatus status) {
        mError = status;
        return this;
    }

    /**
     * Also raises the flag, so isSetServerPort reports a port set here even when it is 0.
     */
    @Override
    public TransportMessage setServerPort(short port) {
        mServerPort = port;
        mServerPortSet = true;
        return this;
    }

    @Override
    public TransportMessage setConnectionHigh(long connectionHigh) {
        mConnectionHigh = connectionHigh;
        return this;
    }

    @Override
    public TransportMessage setConnectionLow(long connectionLow) {
        mConnectionLow = connectionLow;
        return this;
    }

    /**
     * Presence of a payload is its non-null reference, so afterwards getMessage returns null and a
     * parcel carries a null array.
     */
    @Override
    public void unsetMessage() {
        mMessage = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mFrom);
        out.writeLong(mTo);
        out.writeInt(mMessageId);
        byte[] bytes = null;
        if (mMessage != null) {
            // Copies the bytes between position and limit without moving the buffer.
            bytes = new byte[mMessage.remaining()];
            mMessage.duplicate().get(bytes);
        }
        // A null array is written as a null marker, so createByteArray on the reading side gives
        // null and the payload stays absent.
        out.writeByteArray(bytes);
        out.writeInt(mError == null ? -1 : mError.getValue());
        out.writeInt(mServerPortSet ? 1 : 0);
        out.writeInt(mServerPort);
        out.writeLong(mConnectionHigh);
        out.writeLong(mConnectionLow);
    }
}
