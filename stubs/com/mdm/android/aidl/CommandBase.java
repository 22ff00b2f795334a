// Stand-in for the mail agent's CommandBase (outside code): an XML command delivered to the
// agent's binder, which takes the IMDMClientService calls.
package com.mdm.android.aidl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class CommandBase {
	private static final String TAG = "CommandBase";

	private final String mXml;

	public CommandBase(String xml) {
		mXml = xml;
	}

	/** Runs the command on the agent; a failed call is logged. */
	public void runCommand(IBinder binder) {
		try {
			run(IMDMClientService.Stub.asInterface(binder));
		} catch (RemoteException e) {
			Log.e(TAG, "Command to the mail agent failed", e);
		}
	}

	protected void run(IMDMClientService agent) throws RemoteException {
		agent.doCommand(mXml);
	}
}
