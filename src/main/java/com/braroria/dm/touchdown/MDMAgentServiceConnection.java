/*
 * Holds one pending command and runs it when the agent service binds, then reports whether that
 * binding is still alive. The command is cleared before it runs, so a later reconnect on the same
 * connection does not send it again.
 */
package com.braroria.dm.touchdown;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mdm.android.aidl.CommandBase;

public class MDMAgentServiceConnection implements ServiceConnection {

	CommandBase mCommand = null;
	IBinder mBinder = null;

	public MDMAgentServiceConnection(CommandBase cmd) {
		mCommand = cmd;
	}

	public boolean isConnected() {

		boolean isConnected = false;

		if (mBinder == null) {
			isConnected = false;
		} else {
			// A dead binder is dropped here, so later checks return false without asking the
			// binder again.
			if (!mBinder.isBinderAlive())
				mBinder = null;

			isConnected = (mBinder == null) ? false : true;
		}

		return isConnected;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = service;

		if (mCommand != null) {
			CommandBase cmd = mCommand;
			mCommand = null;
			cmd.runCommand(mBinder);
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		mBinder = null;

	}

}
