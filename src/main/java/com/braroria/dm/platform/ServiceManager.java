/*
 * Calls the hidden android.os.ServiceManager.getService by reflection to fetch a system service
 * binder by name. Every failure ends as null. A missing class or method is swallowed in
 * getService, and invoke logs errors from the reflective call and returns null.
 */
package com.braroria.dm.platform;

import android.os.IBinder;

import com.braroria.dm.components.Debug3LM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServiceManager {
	private static final String TAG = "ServiceManager";

	private static Method declare(String method, Class[] args) throws NoSuchMethodException {
		Method m = null;
		try {
			m = Class.forName("android.os.ServiceManager").getMethod(method, args);
		} catch (SecurityException e) {
			Debug3LM.error(TAG, e);
		} catch (ClassNotFoundException e) {
			throw new NoSuchMethodException();
		}

		return m;
	}
	
	/**
	 * Unlike the other wrappers' invoke, this one logs an exception thrown by the target method
	 * and returns null rather than rethrowing it.
	 */
	private static Object invoke(Method m, Object self, Object... args) {
		try {
			return m.invoke(self, args);
		} catch (IllegalArgumentException e) {
			Debug3LM.error(TAG, e);
		} catch (IllegalAccessException e) {
			Debug3LM.error(TAG, e);
		} catch (InvocationTargetException e) {
			Debug3LM.error(TAG, e);
		}
		return null;
	}

	/**
	 * Returns null when the class or method is missing or the call fails. MountService and
	 * OemExtendedApi3LM pass this result straight to asInterface.
	 */
	public static IBinder getService(String arg) {
		Method getService = null;
		try {
			getService = declare("getService", new Class[] { String.class });

			return (IBinder) invoke(getService, null, arg);
		} catch(NoSuchMethodException e) { }
		
		return null;
	}
}
