/*
 * Runs on its own thread to report one activation type to the provisioning server through a Thrift
 * RPC over a TLS socket. Each run first passes a process-wide rate limit. It then stops if the
 * settings show the ping for this type already sent, or if this is a device activation and
 * provision state is 0. Otherwise it reads the server address and port from settings and builds a
 * list from device properties plus domain, device JID, activation time and, for API_ACTIVATION and
 * NQ_ACTIVATION, the API package name. The ping is marked as sent only when the server returns
 * true.
 */
package com.braroria.dm;

import android.content.Context;

import com.braroria.dm.components.Debug3LM;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.BackendCheckinServer;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;

import java.security.KeyStore;
import java.util.ArrayList;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * This thread sends the activation ping to the provisioning server.
 *
 */
public class ActivationPing extends Thread {
	
	// enforce a min time between pings
	
	/** This is the minimum time that must elapsed between successive activation ping attempts. */
	private final static long MIN_PING_REPEAT_INTERVAL = 5 * 60 * 1000;
	
	/** time of last activation ping attempt. MT-safe because only ever read/written within a block synchronized on sPingMutex.*/
	private static long sLastPing = 0;
	
	/** Synchronized lock protecting access to sLastPing. This is a lock not a variable. */
	private static Object sPingMutex = new Object();
	
	private String TAG = ActivationPing.class.getSimpleName();
	
	ActivationType mType;
	Context mContext;
	KeyStore mKS;
	String mKSPwd;
	
	public ActivationPing(Context context, ActivationType type) {      
	  mContext = context;
	  // Loads a key store from two raw certificate resources and two alias names. run uses this
	  // one store as both key store and trust store, with the password read on the next line.
	  mKS = KeyManager3LM.getRootStore(mContext, new int[] {R.raw.rootcert,R.raw.cloudservices}, new String[] {"rootca","cloudservicesca"});
	  mKSPwd = KeyManager3LM.getRootStorePwdAsStr();
          mType = type;
	}
	
	@Override
	public void run() {

		// perform additional protection against concurrent/frequent Activation Pings
		synchronized (sPingMutex) {
			// sLastPing is checked and updated together under sPingMutex, so when two runs race
			// only one passes. The time is recorded before the attempt, so a skipped or failed
			// attempt still blocks others. For example, a run at t = 1,000,000 ms turns away every
			// run before t = 1,300,000 ms, whatever its activation type. The starting value of 0
			// lets the first run through.
			long timeNow = System.currentTimeMillis();
			// enforce time interval between Activation Pings so that repeated
			// errors do not continuously thrash the network
			if ((timeNow-sLastPing) < MIN_PING_REPEAT_INTERVAL)
				return;
			// past the interval requirement
			sLastPing = timeNow;
		}


		// Only device activations are held back by provision state 0. Other types go straight on
		// to the already-sent check.
		if(mType.getValue() == ActivationType.DEVICE_ACTIVATION.getValue()) {
		    if (SettingsDirectory.getInstance().getProvisionState(mContext) == 0) {
                    // no device activation ping while the provision state is 0
                 return;
		    } 
		}
		// The sent flag is looked up for this type, and it is set below only after the server
		// accepts the ping.
		if(SettingsDirectory.getInstance().isActivationPingSent(mContext, mType)) {
			Debug3LM.spew(TAG, "Activation ping already sent");			
		} else {
			
			Debug3LM.spew(TAG, "Sending activation ping");
			
			DmSettingsUtil util = new DmSettingsUtil();
			
			// Each lookup is given a default policy carrying the matching DefaultProperties value.
			String dpsDns = util.retrieve(mContext, 
					SettingsDirectory.URI_SETTINGS_SYNC,
					SettingsDirectory.PROVISIONING_SERVER_ADDR, 
					DmSetting.defaultPolicy(SettingsDirectory.URI_SETTINGS_SYNC,
									SettingsDirectory.PROVISIONING_SERVER_ADDR,
									DefaultProperties.PROVISIONING_SERVER_ADDR)).value;
			
			// A stored port that is not a number makes parseInt throw NumberFormatException.
			// Neither catch block below handles it, so it ends the thread.
			int dpsPort = Integer.parseInt(util.retrieve(mContext,
					SettingsDirectory.URI_SETTINGS_SYNC,
					SettingsDirectory.PROVISIONING_SERVER_PORT,
					DmSetting.defaultPolicy(SettingsDirectory.URI_SETTINGS_SYNC,
									SettingsDirectory.PROVISIONING_SERVER_PORT,
									DefaultProperties.PROVISIONING_SERVER_PORT)).value);
					
			TTransport transport = null;
			TProtocol protocol;
			
			try {
		        // Fixes TLS with a cipher list that names the same DHE-RSA AES-128 SHA suite in
		        // two naming styles. The false argument turns off client authentication.
		        TSSLTransportFactory.TSSLTransportParameters params =
		          new TSSLTransportFactory.TSSLTransportParameters( "TLS", new String[] {"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "DHE-RSA-AES128-SHA"}, false);
		        params.setKeyStore(mKS, mKSPwd);
		        params.setTrustStore(mKS, mKSPwd);

				// The socket waits on the server no longer than the interval between pings.
				transport = TSSLTransportFactory.getClientSocket(dpsDns, dpsPort, (int) MIN_PING_REPEAT_INTERVAL, params);

				if (transport != null) {
					protocol = new TBinaryProtocol(transport);
					BackendCheckinServer.Client client = new BackendCheckinServer.Client(protocol);
					
					Debug3LM.spew(TAG, "Successfully opened conn to activation ping server " + dpsDns + ":" + dpsPort);
					  
					// Device properties form the base list, and each setting below is appended to
					// it.
					ArrayList<Setting> activationData = ProvisionDevice.getDeviceProperties(mContext);
					
					// Domain and device JID are retrieved with a status default built from an
					// empty string and 0L.
					activationData.add(util.retrieve(
							mContext, 
							SettingsDirectory.URI_SETTINGS_SYNC,
							SettingsDirectory.DOMAIN,
							DmSetting.status(SettingsDirectory.URI_SETTINGS_SYNC,
									SettingsDirectory.DOMAIN,
									"",
									0L)).toSetting());
					
					activationData.add(util.retrieve(
							mContext, 
							SettingsDirectory.URI_SETTINGS_SYNC,
							SettingsDirectory.DEVICE_JID,
							DmSetting.status(SettingsDirectory.URI_SETTINGS_SYNC,
									SettingsDirectory.DEVICE_JID,
									"",
									0L)).toSetting());

					DmSetting isDeviceSetup = util.retrieve(
							mContext,
							SettingsDirectory.URI_DM,
							SettingsDirectory.IS_DEVICE_SETUP,
							null);
                    
					// The activation time is the modified timestamp of IS_DEVICE_SETUP when that
					// setting exists and is not "0". For example, a value of "1" modified at 5000
					// sends "5000". Otherwise a device activation logs an error and sends "0",
					// while other types send the current time.
					String timeString = "0";
                    
					if ((isDeviceSetup != null) && (!isDeviceSetup.value.equals("0"))) {
                		        timeString = Long.toString(isDeviceSetup.timestampModified);
                	        } else {
                		   	if(mType.getValue() == ActivationType.DEVICE_ACTIVATION.getValue()) {
                		    	    Debug3LM.error(TAG, "Activation ping time is null", null);
                		   	} else {
                		    	    timeString = Long.toString(System.currentTimeMillis());
                		   	}
                	        }
					activationData.add(new Setting(
							SettingsDirectory.URI_SETTINGS_SYNC,
							SettingsDirectory.ACTIVATION_TIME,
							timeString,
							SettingType.DEVICE_STATUS));
					
			        // If this is an api user, send that package name
			        if ((mType.getValue() == ActivationType.API_ACTIVATION.getValue()) || 
			            (mType.getValue() == ActivationType.NQ_ACTIVATION.getValue())) {
			            // API and NQ activations always carry API_USER_PACKAGE, sent as an empty
			            // string when the setting is absent.
			            DmSetting s = util.retrieve(mContext,
	                                                  SettingsDirectory.URI_SETTINGS_SYNC,
	                                                  SettingsDirectory.API_USER_PACKAGE,
	                                                  null);
			            if (s != null)
			               activationData.add(new Setting(SettingsDirectory.URI_SETTINGS_SYNC,
                                                              SettingsDirectory.API_USER_PACKAGE,
                                                              s.value,
                                                              SettingType.DEVICE_STATUS));
			            else
			               activationData.add(new Setting(SettingsDirectory.URI_SETTINGS_SYNC,
	                                                              SettingsDirectory.API_USER_PACKAGE,
	                                                              "",
	                                                              SettingType.DEVICE_STATUS));
			        }
					
					// A false reply leaves the flag unset, so a later run that clears the rate
					// limit tries again.
					boolean result = client.activationPing(mType, activationData);
					
					if (result == true) {
						SettingsDirectory.getInstance().setActivationPingSent(mContext, mType);
						Debug3LM.spew(TAG, "Successfully transmitted activation.");	
					}
				} else {
					Debug3LM.spew(TAG, "Can't connect to activation ping server");
				}
			} catch (TTransportException e) {
				// Transport and protocol failures are logged and swallowed. The sent flag stays
				// unset, and sLastPing keeps this attempt's time.
				Debug3LM.error(TAG, "Unable to ping provisioning server "
						+ dpsDns + ":" + dpsPort, e);
				e.printStackTrace();
			} catch (TException e) {
				Debug3LM.error(TAG, "Unable to ping provisioning server "
						+ dpsDns + ":" + dpsPort, e);
				e.printStackTrace();
			} finally {
				// Closes the socket on every path out of the try, including after a successful
				// call.
				if (transport != null) {
					transport.close();
				}
			}
		}
	} // run()
}
