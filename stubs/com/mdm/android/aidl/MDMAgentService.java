// Stand-in for the mail agent app's agent service (outside code; package
// com.nitrodesk.nd3lm.nitroid), the service the app binds with IMDMClientService calls. A plain
// agent: it answers a client's registration by registering with the client's service through
// doRegister, asks for its configuration once the client confirms, keeps the XML commands it
// receives in COMMANDS, and reports a configure command complete with its correlation id.
package com.mdm.android.aidl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MDMAgentService extends Service {
	public static final String PACKAGE = "com.nitrodesk.nd3lm.nitroid";
	public static final List<String> COMMANDS = new CopyOnWriteArrayList<String>();
	private static final Pattern CONFIGURE = Pattern.compile("<Configure correlationid='([^']*)'");

	private IMDMClientService mClient;

	private final IMDMClientService.Stub mBinder = new IMDMClientService.Stub() {
		@Override
		public ServiceResponse doRegister(RegisterRequest request) throws RemoteException {
			if (request.isResponse == 1) {
				// The client confirmed the agent's registration.
				mClient.requestConfig();
				return new ServiceResponse(0, "Registered");
			}
			final RegisterRequest own = new RegisterRequest();
			own.agentPackageName = PACKAGE;
			own.agentServiceClassName = MDMAgentService.class.getName();
			own.clientPackageName = request.clientPackageName;
			own.clientServiceClassName = request.clientServiceClassName;
			own.clientName = request.clientName;
			Intent intent = new Intent().setClassName(request.clientPackageName, request.clientServiceClassName);
			bindService(intent, new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mClient = IMDMClientService.Stub.asInterface(service);
					try {
						mClient.doRegister(own);
					} catch (RemoteException e) {
						throw new IllegalStateException(e);
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					mClient = null;
				}
			}, BIND_AUTO_CREATE);
			return new ServiceResponse(0, "Registering");
		}

		@Override
		public ServiceResponse doCommand(String data) throws RemoteException {
			COMMANDS.add(data);
			Matcher configure = CONFIGURE.matcher(data);
			if (configure.find())
				mClient.configComplete(configure.group(1));
			return new ServiceResponse(0, "Done");
		}

		/** Calls of a client, which an agent does not take. */
		@Override
		public ServiceResponse configComplete(String cID) {
			return new ServiceResponse(1, "Not a client");
		}

		@Override
		public ServiceResponse requestConfig() {
			return new ServiceResponse(1, "Not a client");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
