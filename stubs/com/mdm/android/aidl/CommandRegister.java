// Stand-in for the mail agent's CommandRegister (outside code): delivers a RegisterRequest to the
// agent's binder.
package com.mdm.android.aidl;

import android.os.RemoteException;

public class CommandRegister extends CommandBase {
	private final RegisterRequest mRequest;

	public CommandRegister(RegisterRequest request) {
		super(null);
		mRequest = request;
	}

	@Override
	protected void run(IMDMClientService agent) throws RemoteException {
		agent.doRegister(mRequest);
	}
}
