// Stand-in for the mail agent's ServiceResponse (outside code): the answer to each
// IMDMClientService call.
package com.mdm.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceResponse implements Parcelable {
	public static final Parcelable.Creator<ServiceResponse> CREATOR =
			new Parcelable.Creator<ServiceResponse>() {
		@Override
		public ServiceResponse createFromParcel(Parcel in) {
			return new ServiceResponse(in.readInt(), in.readString());
		}

		@Override
		public ServiceResponse[] newArray(int size) {
			return new ServiceResponse[size];
		}
	};

	/** 0 for success. */
	public int code;
	public String message;

	public ServiceResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(code);
		out.writeString(message);
	}
}
