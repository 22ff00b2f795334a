/*
 * Bound service that the agent calls back into, plus static helpers that send commands to the
 * agent by binding to its service. doRegister accepts an agent only if its package name and
 * signing certificate match fixed constants. The accepted request is stored in the shared static
 * reg and, if it is an initial request, sent back as a response. sendCommand needs that stored reg
 * to address the agent, so commands sent before the agent registers are dropped. Each send unbinds
 * the previous static connection and binds a new MDMAgentServiceConnection, which runs the command
 * once connected, while config requests and completions are relayed to TouchDownComponent through
 * DeviceConnectionService.
 */
package com.braroria.dm.touchdown;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mdm.android.aidl.CommandBase;
import com.mdm.android.aidl.CommandRegister;
import com.mdm.android.aidl.IMDMClientService;
import com.mdm.android.aidl.RegisterRequest;
import com.mdm.android.aidl.ServiceResponse;
import com.braroria.dm.dcs.DeviceConnectionService;

public class TouchdownClient extends Service {
	public static final String TAG = "TouchdownClient";

	final protected static String PACKAGE_NITRODESK_TOUCHDOWN_3x = "com.nitrodesk.nd3lm.nitroid";
    /**
     * Expected signing certificate, compared as the exact string returned by
     * Signature.toCharsString.
     */
    final protected static String SIGNATURE_NITRODESK_TOUCHDOWN_3x = "30820261308201caa0030201020204491b2bc8300d06092a864886f70d01010505003075310b3009060355040613025553310b3009060355040813025741311230100603550407130953616d6d616d69736831173015060355040a130e4e6974726f4465736b20496e632e31123010060355040b13094e6974726f4465736b311830160603550403130f476f757468616d2053756b756d6172301e170d3038313131323139313732385a170d3336303333303139313732385a3075310b3009060355040613025553310b3009060355040813025741311230100603550407130953616d6d616d69736831173015060355040a130e4e6974726f4465736b20496e632e31123010060355040b13094e6974726f4465736b311830160603550403130f476f757468616d2053756b756d617230819f300d06092a864886f70d010101050003818d00308189028181008535551585ada20a71a43666317eb36e1839e5ad6887a386c19f59463f93608a691e556f9e1574283bf64b2ad192b171b012454130bc38b4df89caab76acf0eb76aaf15d92e119a20595674c8230279b2bfa6d658c78100d2c7302317d55017338d1da96febd2bd7241dfedd8c5c5e2c67fadebdf834b644d77567f8b0a4f5830203010001300d06092a864886f70d01010505000381810035a3c093d701f66604b662efb71e2266e7865c92b2528440b84de23dd3caa31332c78162781c9bb8afef2c0331725adb6fc6c5ea401adfaa16f84c3758a19620183eb6fd77c769e73ee6dc186f85a48751a6558666e80e79aaf2de9201feda52d1f08270984124e82a53d81e614c65ac01a767b47774f41b6b633556b3783b73";

	

	/**
	 * The last accepted agent registration; it is read and written under the class lock (the
	 * static synchronized methods and the block in doRegister).
	 */
	static RegisterRequest reg = null;

	public static String cachedXML = null;

    /**
     * Only one connection is kept; a new send unbinds it before replacing it.
     */
    static MDMAgentServiceConnection mConnection = null;

    final static String ACTION_REQUEST_CONFIG = "ACTION_REQUEST_TOUCHDOWN_CONFIG";
    final static String ACTION_CONFIG_COMPLETE = "ACTION_TOUCHDOWN_CONFIG_COMPLETE";

	private final IMDMClientService.Stub mBinder = new IMDMClientService.Stub() {
		@Override
		public ServiceResponse doRegister(RegisterRequest p1)
				throws RemoteException {
			ServiceResponse resp = null;

			Log.d(TAG, "Received Registration service call from : "
					+ p1.agentPackageName);
			if (validatePackage(getApplicationContext(), p1.agentPackageName)) {
				resp = new ServiceResponse(0, "Registration done");
				synchronized (TouchdownClient.class) {
                reg = p1;
				Log.d(TAG, "Signature validated");
				// An isResponse of 0 is the agent's own request: it is flipped to 1 and sent back.
				// A request that arrives already at 1 is only stored, so the two sides do not keep
				// answering each other.
				if (reg.isResponse == 0) {
					reg.isResponse = 1;
					reg.clientName = "BRARORIA";
					sendRegistrationCommand(getApplicationContext(), reg);
                }
				}

			} else {
				Log.d(TAG, "Signature validation failed");
				resp = new ServiceResponse(1, "Signature check failed");
			}

			return resp;
		}

		@Override
		public ServiceResponse doCommand(String data) throws RemoteException {

			return null;
		}

		@Override
		public ServiceResponse configComplete(String cID)
				throws RemoteException {
			ServiceResponse resp = null;
			resp = new ServiceResponse(0, "Configuration complete request");
			Log.d(TAG, "Configuration completed :" + cID);
			
			Intent intent = new Intent(ACTION_CONFIG_COMPLETE);
			// Relays the completion to TouchDownComponent, which sets its configured flag.
			DeviceConnectionService.launchService(getApplicationContext(), TouchDownComponent.COMPONENT_NAME, intent);
			
			return resp;
		}

		@Override
		public ServiceResponse requestConfig() throws RemoteException {
			ServiceResponse resp = null;
			resp = new ServiceResponse(0, "Request Configuration request");
			Log.d(TAG, "request Config received.");
			
			Intent intent = new Intent(ACTION_REQUEST_CONFIG);
			// Relays the request to TouchDownComponent, which sends the configuration with force
			// set.
			DeviceConnectionService.launchService(getApplicationContext(), TouchDownComponent.COMPONENT_NAME, intent);
			
			return resp;
		}


	};

	@Override
	public IBinder onBind(Intent p1) {

		Log.d(TAG, "Received Client service BIND request");
		return mBinder;
	}

	protected boolean validatePackageName(Context ctx, String agentPackageName) {
		return false;
	}

	public static synchronized void sendRegistrationCommand(Context ctx, RegisterRequest req) {
		if (mConnection != null) {
			
			try {
				// unbindService throws if the connection is not currently bound; that exception is
				// swallowed so the new bind still goes ahead.
				ctx.unbindService(mConnection);
			} catch (Exception e) {

			}
        }

		
		CommandRegister regcmd = new CommandRegister(req);
		mConnection = new MDMAgentServiceConnection(regcmd);

		
		// The intent action is the client name, and the explicit component is the agent's service
		// class from the request.
		Intent intent = new Intent(req.clientName);
		intent.setClassName(req.agentPackageName, req.agentServiceClassName);
		
		ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	}

	public static synchronized void sendCommand(Context ctx, String xmlcommand) {

		
		// The agent's package and service class come only from its registration, so nothing can be
		// sent before one has been accepted.
		if (reg == null) {
			Log.d(TAG,
					"MDM Client not yet connected to agent, need a registration to come in");
			return;
		}

		
		if (mConnection != null) {
			
			try {
				ctx.unbindService(mConnection);
			} catch (Exception e) {

			}
        }


		
		CommandBase cmd = new CommandBase(xmlcommand);
		mConnection = new MDMAgentServiceConnection(cmd);

		
		// The command goes to the same agent service that registered.
		Intent intent = new Intent(reg.clientName);
		intent.setClassName(reg.agentPackageName, reg.agentServiceClassName);
		ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);


        
    }
	
    /**
     * @param ctx the context to make a package manager call on
	 * @return true if the currently installed Touchdown package has an
	 *         android signature that matches with the expected one coded in
	 */
	public static boolean validatePackage(Context ctx, String packageName) {
    	
    	boolean result = false;
    	try {
        	PackageManager pm = ctx.getPackageManager();
        	PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        	// Only the first signature is compared; any failure, such as a package that is not
        	// installed, lands in the catch and yields false.
        	String sign = pi.signatures[0].toCharsString();
        	
	        if (validatePackage(packageName, sign))
	        {
	            result = true;
	        }
    	} 
    	catch(Exception e)
    	{
    		result = false;
    	}

        return result;

    }

	/**
	 * @param XTDpkgname the package name to check
	 * @param tdSignature the package's signature as a hex string
	 * @return true if both match the expected TouchDown package and signature
	 */
    private static boolean validatePackage(String XTDpkgname, String tdSignature) {
		boolean tdverified = false;

		// Both the package name and the full certificate string must match exactly.
		if (XTDpkgname.equals(PACKAGE_NITRODESK_TOUCHDOWN_3x)  &&
			tdSignature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_3x))
		{
		    tdverified = true;
		}
		
		return tdverified;
	}


}
