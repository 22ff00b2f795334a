// Stand-in for the mail agent's AIDL interface (outside code): the calls between the app
// (TouchdownClient) and the mail agent; the agent's binder takes the same calls.
package com.mdm.android.aidl;

import com.mdm.android.aidl.RegisterRequest;
import com.mdm.android.aidl.ServiceResponse;

interface IMDMClientService {
    ServiceResponse doRegister(in RegisterRequest request);
    ServiceResponse doCommand(String data);
    ServiceResponse configComplete(String cID);
    ServiceResponse requestConfig();
}
