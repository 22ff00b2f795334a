// Stand-in for the mail agent's RegisterRequest (outside code): the registration the app and the
// agent exchange through IMDMClientService.doRegister.
package com.mdm.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterRequest implements Parcelable {
	public static final Parcelable.Creator<RegisterRequest> CREATOR =
			new Parcelable.Creator<RegisterRequest>() {
		@Override
		public RegisterRequest createFromParcel(Parcel in) {
			RegisterRequest r = new RegisterRequest();
			r.agentPackageName = in.readString();
			r.agentServiceClassName = in.readString();
			r.clientPackageName = in.readString();
			r.clientServiceClassName = in.readString();
			r.clientName = in.readString();
			r.isResponse = in.readInt();
			return r;
		}

		@Override
		public RegisterRequest[] newArray(int size) {
			return new RegisterRequest[size];
		}
	};

	public String agentPackageName;
	public String agentServiceClassName;
	public String clientPackageName;
	public String clientServiceClassName;
	/** Also the action of the intent that binds the agent. */
	public String clientName;
	/** 0 for a request, 1 for the answer to one. */
	public int isResponse;

	public RegisterRequest() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(agentPackageName);
		out.writeString(agentServiceClassName);
		out.writeString(clientPackageName);
		out.writeString(clientServiceClassName);
		out.writeString(clientName);
		out.writeInt(isResponse);
	}
}
