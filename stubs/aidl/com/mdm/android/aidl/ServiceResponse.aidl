// Stand-in for the mail agent's parcelable (outside code).
package com.mdm.android.aidl;

parcelable ServiceResponse;
