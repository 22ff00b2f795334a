/*
 * Makes SocketKey<Long> parcelable so that socket keys can cross the binder between an app and the
 * transport service. writeToParcel writes local, remote, high and low as longs and the port as an
 * int, and CREATOR reads them back in that order and hands them to the constructor in its
 * parameter order.
 */
package com.braroria.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.braroria.transport.SocketKey;

/**
 * A socket key of the app transport API: local is the client app's id, remote the id of the other
 * end.
 */
public class TransportSocketKey extends SocketKey<Long> implements Parcelable {
    public static final Parcelable.Creator<TransportSocketKey> CREATOR =
            new Parcelable.Creator<TransportSocketKey>() {
        @Override
        public TransportSocketKey createFromParcel(Parcel in) {
            return new TransportSocketKey(in.readLong(), in.readLong(), in.readLong(),
                    in.readLong(), (short) in.readInt());
        }

        @Override
        public TransportSocketKey[] newArray(int size) {
            return new TransportSocketKey[size];
        }
    };

    public TransportSocketKey(Long local, Long remote, long high, long low, short port) {
        super(local, remote, high, low, port);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(local);
        out.writeLong(remote);
        out.writeLong(high);
        out.writeLong(low);
        // The short port is widened to an int here and narrowed by a cast on read, which keeps
        // negative values intact.
        out.writeInt(port);
    }
}
