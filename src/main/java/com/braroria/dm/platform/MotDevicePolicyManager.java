/*
 * Drives a vendor device-policy manager class that is reached only through reflection. create
 * builds a wrapper by calling the vendor's static create(Context, Handler). The vendor object it
 * returns is kept in a static field, so every wrapper shares it and each new construction replaces
 * it. Each policy method finds its vendor method by name and parameter types with declare and
 * calls it on that shared object through invoke. Failures surface as NoSuchMethodException, and
 * create turns any of them into a null return.
 */
package com.braroria.dm.platform;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.braroria.dm.components.Debug3LM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MotDevicePolicyManager {
	/**
	 * Intent action and extra names for adding a device admin. This class does not use them
	 * itself.
	 */
	static public final String ACTION_ADD_DEVICE_ADMIN = "com.motorola.app.action.ADD_DEVICE_ADMIN";
	static public final String EXTRA_ADD_EXPLANATION = "com.motorola.app.extra.ADD_EXPLANATION";
	static public final String EXTRA_DEVICE_ADMIN = "com.motorola.app.extra.DEVICE_ADMIN";

	/**
	 * The POLICY_ALLOW_* numbers are passed unchanged as the int argument of setAllowPolicies. No
	 * code here compares anything against the RETURN_POLICY_* codes.
	 */
	static public final int POLICY_ALLOW_WIFI = 1;
	static public final int POLICY_ALLOW_CAMERA = 2;
	static public final int POLICY_ALLOW_SD_CARD = 3;
	static public final int POLICY_ALLOW_SIMPLE_PASSWORD = 4;
	static public final int POLICY_ALLOW_BROWSER = 5;
	static public final int POLICY_ALLOW_TEXT_MESSAGE = 6;
	static public final int POLICY_ALLOW_INTERNET_SHARING = 7;
	static public final int POLICY_ALLOW_POP3IMAP4EMAIL = 8;
	static public final int POLICY_ALLOW_BLUETOOTH = 9;
	static public final int POLICY_ALLOW_CONSUMER_EMAIL = 10;

	static public final int RETURN_POLICY_SUCCESS = 0;
	static public final int RETURN_POLICY_GENERAL_FAILURE = -1;
	static public final int RETURN_POLICY_NOT_SUPPORTED = -2;
	static public final int RETURN_POLICY_CONFLICT = -3;

	/**
	 * Broadcast action names. Nothing in this class sends or listens for them.
	 */
	public static final String ACTION_ALLOW_INTERNET_SHARING_CHANGED = 
		"com.motorola.app.action.INTERNET_SHARING_ALLOWED_CHANGED";
	public static final String ACTION_BLUETOOTH_ALLOWED_CHANGED = 
		"com.motorola.app.action.BLUETOOTH_ALLOWED_CHANGED";
	public static final String ACTION_BROWSER_ALLOWED_CHANGED = 
		"com.motorola.app.action.BROWSER_ALLOWED_CHANGED";
	public static final String ACTION_CAMERA_ALLOWED_CHANGED = 
		"com.motorola.app.action.CAMERA_ALLOWED_CHANGED";
	public static final String ACTION_CONSUMER_EMAIL_ALLOWED_CHANGED = 
		"com.motorola.app.action.CONSUMER_EMAIL_ALLOWED_CHANGED";
	public static final String ACTION_DATA_SYNC_METHOD_IN_ROAMING_CHANGED =
		"com.motorola.app.action.DATA_SYNC_ROAMING_METHOD_CHANGED";
	public static final String ACTION_POP3_IMAP4_EMAIL_ALLOWED_CHANGED =
		"com.motorola.app.action.POP3_IMAP4_EMAIL_ALLOWED_CHANGED";
	public static final String ACTION_SD_CARD_ALLOWED_CHANGED =
		"com.motorola.app.action.SD_CARD_ALLOWED_CHANGED";
	public static final String ACTION_WIFI_ALLOWED_CHANGED =
		"com.motorola.app.action.WIFI_ALLOWED_CHANGED";

	/**
	 * Every constructor run overwrites this field, including with null when creation fails, and
	 * every instance method reads it.
	 */
	private static Object mSelf;

	private static String TAG = "MotDevicePolicyManager";

	/**
	 * A NoSuchMethodException from the lookup, from the vendor call, or from a null vendor object
	 * is swallowed here and reported as a null manager.
	 */
	public static MotDevicePolicyManager create(Context context, Handler handler) {
		MotDevicePolicyManager mgr = null;
		try {
			mgr = new MotDevicePolicyManager(context, handler);
		} catch(NoSuchMethodException e) { }
		return mgr;
	}
	
	/**
	 * Only checks that the vendor class loads, and logs a warning if it does not. create does not
	 * call this.
	 */
	public static boolean checkAvailable() {
		boolean available;
		try {
			Class.forName("com.motorola.motepm.MotDevicePolicyManager");
			available = true;
		} catch(ClassNotFoundException e) {
			Debug3LM.warn(TAG, "Class not found: com.motorola.motepm.MotDevicePolicyManager");
			available = false;
		}

		return available;
	}

	private MotDevicePolicyManager(Context context, Handler handler) throws NoSuchMethodException {
		Method create;
		create = MotDevicePolicyManager.declare("create", new Class[] {
				Context.class, Handler.class 
				});
		// A failure inside the vendor call throws NoSuchMethodException; reflection failures are
		// logged and leave mSelf null, and the constructor then throws. Either way create
		// returns null.
		mSelf = invoke(create, null, context, handler);
		if (mSelf == null) throw new NoSuchMethodException();
	}

	/**
	 * A missing class becomes NoSuchMethodException, and a missing method propagates from
	 * getMethod. A SecurityException is logged and gives a null Method.
	 */
	private static Method declare(String method, Class[] args) throws NoSuchMethodException {
		Method m = null;
		try {
			m = Class.forName("com.motorola.motepm.MotDevicePolicyManager").getMethod(method, args);
		} catch (SecurityException e) {
			Debug3LM.error(TAG, e);
		} catch (ClassNotFoundException e) {
			throw new NoSuchMethodException();
		}
		return m;
	}
	
	/**
	 * Argument and access errors are logged and return null. An exception thrown by the vendor
	 * method is rethrown as NoSuchMethodException named after the method, with that exception as
	 * its cause.
	 */
	private static Object invoke(Method m, Object self, Object... args) throws NoSuchMethodException {
		try {
			return m.invoke(self, args);
		} catch (IllegalArgumentException e) {
			Debug3LM.error(TAG, e);
		} catch (IllegalAccessException e) {
			Debug3LM.error(TAG, e);
		} catch (InvocationTargetException e) {
			Debug3LM.error(TAG, e);
			throw (NoSuchMethodException) new NoSuchMethodException(m.getName())
					.initCause(e.getTargetException());
		}
		return null;
	}

	/**
	 * A failure inside the vendor call is logged by invoke and reported as NoSuchMethodException.
	 */
	public void setAllowPolicies(ComponentName name,int allowPolicies, boolean allow) throws NoSuchMethodException {
		// The int and boolean are boxed by the varargs call, and Method.invoke unboxes them to
		// match the int.class and boolean.class parameters.
		Method method = declare("setAllowPolicies", new Class[] {
				ComponentName.class, int.class, boolean.class
		});

		// Whatever the vendor method returns is discarded, so callers only learn of failures that
		// throw.
		invoke(method, mSelf, name, allowPolicies, allow);
	}

	public void removeActiveAdmin(ComponentName name)throws NoSuchMethodException {
		Method method = declare("removeActiveAdmin", new Class[] {
				ComponentName.class
		});

		invoke(method, mSelf, name);
	}
	public void setStorageCardEncryptionRequired(ComponentName name, boolean required) throws NoSuchMethodException {
		Method method = declare("setStorageCardEncryptionRequired", new Class[] {
				ComponentName.class, boolean.class
		});

		invoke(method, mSelf, name, required);
	}

	public void setDeviceEncryptionRequired(ComponentName name, boolean required) throws NoSuchMethodException {
		Method method = declare("setDeviceEncryptionRequired", new Class[] {
				ComponentName.class, boolean.class
		});

		invoke(method, mSelf, name, required);
	}

	public boolean isAdminActive(ComponentName name) throws NoSuchMethodException {
		Method method = declare("isAdminActive", new Class[] {
				ComponentName.class
		});

		// If the vendor call fails, invoke throws NoSuchMethodException; a reflection failure
		// returns null and this reports false.
		return Boolean.TRUE.equals(invoke(method, mSelf, name));
	}
	public void wipeData(boolean wipeExternalStorage, boolean wipeReservedBlock, boolean wipeCsc) throws NoSuchMethodException {
		Method method = declare("wipeData", new Class[] {
				boolean.class, boolean.class, boolean.class});
		
		// The three flags are passed in declaration order. Any return value is dropped.
		invoke(method, mSelf, wipeExternalStorage, wipeReservedBlock, wipeCsc);
	}
}
