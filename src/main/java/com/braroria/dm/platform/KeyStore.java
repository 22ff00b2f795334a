/*
 * Wraps the platform's hidden android.security.KeyStore class through reflection, so the code can
 * run where that class may be absent. getInstance checks that the class loads, and the private
 * constructor gets the platform object by calling its static getInstance. A wrapper whose platform
 * object is null is dropped. Each public operation finds the same-named platform method with
 * declare and calls it on the held object through invoke, which rethrows an exception raised
 * inside the call as NoSuchMethodException carrying that exception as cause. Results are unboxed,
 * or mapped to this class's own State enum.
 */
package com.braroria.dm.platform;

import android.os.Build;

import com.braroria.dm.components.Debug3LM;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class KeyStore {
	public static enum State { UNLOCKED, LOCKED, UNINITIALIZED };

	/**
	 * These int codes are the kind getLastError returns. Nothing in this class compares a result
	 * against them.
	 */
	public static final int NO_ERROR = 1;
	public static final int LOCKED = 2;
	public static final int UNINITIALIZED = 3;
	public static final int SYSTEM_ERROR = 4;
	public static final int PROTOCOL_ERROR = 5;
	public static final int PERMISSION_DENIED = 6;
	public static final int KEY_NOT_FOUND = 7;
	public static final int VALUE_CORRUPTED = 8;
	public static final int UNDEFINED_ACTION = 9;
	public static final int WRONG_PASSWORD = 10;

	private static String TAG = "KeyStore";

	/**
	 * Holds the platform object fetched in the constructor. It stays null if reflection failed,
	 * and getInstance never returns a wrapper in that state.
	 */
	private Object mKeyStore;

	/**
	 * Any Exception from the class lookup, ClassNotFoundException included, counts as unavailable.
	 */
	public static boolean checkAvailable() {
		boolean available;
		try {
			Class.forName("android.security.KeyStore");
			available = true;
		} catch(Exception e) {
			available = false;
		}

		return available;
	}

	/**
	 * Builds a new wrapper on every call and caches nothing. Returns null when the class is
	 * missing or the platform object could not be obtained.
	 */
	public static KeyStore getInstance() {
		if(checkAvailable()) {
			KeyStore keyStore = new KeyStore();
			if(keyStore.mKeyStore != null)
				return keyStore;
		}
		return null;
	}

	/* Wrapper methods */

	private KeyStore() {
		// Reflection failures are only logged and leave mKeyStore null. getInstance then returns
		// null instead of this object.
		Method create;
		try {
			create = Class.forName("android.security.KeyStore")
					.getMethod("getInstance");
			mKeyStore = create.invoke(null);
		} catch (SecurityException e) {
			Debug3LM.error(TAG, e);
		} catch (NoSuchMethodException e) {
			Debug3LM.error(TAG, e);
		} catch (ClassNotFoundException e) {
			Debug3LM.error(TAG, e);
		} catch (IllegalArgumentException e) {
			Debug3LM.error(TAG, e);
		} catch (IllegalAccessException e) {
			Debug3LM.error(TAG, e);
		} catch (InvocationTargetException e) {
			Debug3LM.error(TAG, e);
		}
	}

	/**
	 * A missing class becomes NoSuchMethodException, and a missing method propagates from
	 * getMethod. A SecurityException is logged and gives a null Method.
	 */
	private Method declare(String method, Class[] args) throws NoSuchMethodException {
		Method m = null;
		try {
			m = Class.forName("android.security.KeyStore").getMethod(method, args);
		} catch (SecurityException e) {
			Debug3LM.error(TAG, e);
		} catch(ClassNotFoundException e) {
			throw new NoSuchMethodException();
		}
		return m;
	}
	
	/**
	 * IllegalArgumentException and IllegalAccessException are logged and give null.
	 * InvocationTargetException is rethrown as NoSuchMethodException named after the method, with
	 * the platform's own exception as its cause.
	 */
	private Object invoke(Method m, Object self, Object... args) throws NoSuchMethodException {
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

	public int test() throws NoSuchMethodException {
		Method method = declare("test", new Class[] {});
		
		// invoke returns null on a logged reflection failure, so this unboxing throws
		// NullPointerException instead of returning a code; a failure inside the call throws
		// NoSuchMethodException.
		int result = (Integer) invoke(method, mKeyStore);

		return result;
	}

	/**
	 * Maps the platform enum by position. Its first three constants are taken as unlocked, locked
	 * and uninitialized, in that order. For example, a result equal to reflectEnums[1] becomes
	 * State.LOCKED. Any other value raises AssertionError with getLastError's code as its message.
	 */
	public State state() throws NoSuchMethodException {
		Method method = declare("state", new Class[] {});

		Object result = invoke(method, mKeyStore);
		Class<?> enumClass = result.getClass();
		
		State state = null;
		Object[] reflectEnums = enumClass.getEnumConstants();
		if(reflectEnums[0].equals(result))
			state = State.UNLOCKED;
		else if(reflectEnums[1].equals(result))
			state = State.LOCKED;
		else if(reflectEnums[2].equals(result))
			state = State.UNINITIALIZED;
		else
			throw new AssertionError(getLastError());

		return state;
	}

	/**
	 * This String overload is reached only from put(String, byte[]) on releases below
	 * ICE_CREAM_SANDWICH.
	 */
	private boolean put(String key, String value) throws NoSuchMethodException {
		Method method = declare("put", new Class[] {String.class, String.class});
		
		return (Boolean) invoke(method, mKeyStore, key, value);
	}

	public boolean put(String key, byte[] value) throws NoSuchMethodException {
		// From ICE_CREAM_SANDWICH the platform put takes byte[] directly. Older releases only take
		// a String, so the bytes are first decoded as UTF-8, and bytes that are not valid UTF-8 do
		// not survive the round trip.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Method method = declare("put", new Class[] {String.class, byte[].class});
			
			return (Boolean) invoke(method, mKeyStore, key, value);
		} else {
			// Below GINGERBREAD the charset-name constructor is used, which is the form that
			// declares UnsupportedEncodingException. That case reports false.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				try {
					return put(key, new String(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					return false;
				}
			} else 
				return put(key, new String(value, Charset.forName("UTF-8")));
		}
	}

	/**
	 * The platform may return either a String or a byte[]. A String is turned into bytes with
	 * getBytes(), which uses the default charset rather than the explicit UTF-8 that put uses. A
	 * null result, whether from the platform or from a logged reflection failure, comes back as
	 * null.
	 */
	public byte[] get(String key) throws NoSuchMethodException {
		Method method = declare("get", new Class[] {String.class});
		
		Object result = invoke(method, mKeyStore, key);
		if(result == null)
			return null;
		else {
			if(result.getClass().equals(String.class))
				return ((String)result).getBytes();
			else
				return (byte[]) result;
		}
	}

	/**
	 * In this method and the Boolean wrappers below it, a null from a logged reflection failure
	 * makes the unboxing throw NullPointerException.
	 */
	public boolean delete(String key) throws NoSuchMethodException {
		Method method = declare("delete", new Class[] {String.class});
		
		return (Boolean) invoke(method, mKeyStore, key);
	}

	public boolean unlock(String password) throws NoSuchMethodException {
		Method method = declare("unlock", new Class[] {String.class});
		
		return (Boolean) invoke(method, mKeyStore, password);
	}

	/**
	 * state also uses this code as the message of its AssertionError.
	 */
	public int getLastError() throws NoSuchMethodException {
		Method method = declare("getLastError", new Class[] {});
		
		return (Integer) invoke(method, mKeyStore);
	}

	public boolean password(String password) throws NoSuchMethodException {
		Method method = declare("password", new Class[] {String.class});
		
		return (Boolean) invoke(method, mKeyStore, password);
	}

	public boolean lock() throws NoSuchMethodException {
		Method method = declare("lock", new Class[] {});
		
		return (Boolean) invoke(method, mKeyStore);
	}
}
