/*
 * Reaches the platform's hidden mount service through reflection in order to format or unmount a
 * volume. getInstance lazily builds one shared wrapper. Its constructor fetches the "mount" binder
 * through ServiceManager and converts it with IMountService.Stub.asInterface. A wrapper that ends
 * up without a service proxy is cleared, so the next call tries again. Each operation finds the
 * interface method with declare, throws NoSuchMethodException if declare returned null, and then
 * calls the method on the proxy through invoke.
 */
package com.braroria.dm.platform;

import android.os.IBinder;

import com.braroria.dm.components.Debug3LM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MountService {
	/**
	 * The cached wrapper, set and cleared only inside the synchronized getInstance.
	 */
	private static MountService mSelf;

	private static String TAG = "MountServiceWrapper";

	private Object mService;

	public static boolean checkAvailable() {
		boolean available;
		try {
			Class.forName("android.os.storage.IMountService");
			available = true;
		} catch(Exception e) {
			available = false;
		}

		return available;
	}

	/**
	 * Synchronized so that concurrent first calls cannot each build and store a separate wrapper.
	 */
	public synchronized static MountService getInstance() {
		if(checkAvailable()) {
			if(mSelf == null)
				mSelf = new MountService();

			if(mSelf.mService == null)
				mSelf = null;
		}
		return mSelf;
	}

	private MountService() {
		Method method_asInterface;
		try {
			method_asInterface = Class.forName("android.os.storage.IMountService$Stub")
					.getMethod("asInterface", IBinder.class);
			mService = method_asInterface.invoke(null, ServiceManager.getService("mount"));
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
	 * Lookup failures are logged and yield null rather than throwing. Callers then throw
	 * NoSuchMethodException on the null Method.
	 */
	private Method declare(String method, Class[] args) {
		Method m = null;
		try {
			m = Class.forName("android.os.storage.IMountService").getMethod(method, args);
		} catch (SecurityException e) {
			Debug3LM.error(TAG, e);
		} catch (NoSuchMethodException e) {
			Debug3LM.error(TAG, e);
		} catch (ClassNotFoundException e) {
			Debug3LM.error(TAG, e);
		}

		return m;
	}
	
	/**
	 * Argument and access errors are logged and give null. An exception thrown by the service call
	 * is rethrown as NoSuchMethodException with that exception as its cause.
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

	/**
	 * Returns the service's int result unchanged.
	 */
	public int formatVolume(String label) throws NoSuchMethodException {
		Method method_formatVolume = declare("formatVolume", new Class[] {
				String.class
			});

		if (method_formatVolume == null)
			throw new NoSuchMethodException("formatVolume");

		// On a logged reflection failure invoke returns null and this unboxing throws
		// NullPointerException; a failure inside the call throws NoSuchMethodException.
		int ret = (Integer) invoke(method_formatVolume, mService, label);

		return ret;
	}

	public void unmountVolume(String label, boolean force) throws NoSuchMethodException {
		Method method_unmountVolume = declare("unmountVolume", new Class[] {
				String.class, boolean.class
			});

		if (method_unmountVolume == null)
			throw new NoSuchMethodException("unmountVolume");

		// The boolean force is boxed for the varargs call, and any result is ignored.
		invoke(method_unmountVolume, mService, label, force);
	}
}
