/*
 * Wraps a platform service interface named OemExtendedApi3LM, reached through reflection, to read
 * and set several device feature states and an emergency lock. getInstance keeps one shared
 * wrapper. Its constructor gets the "OemExtendedApi3LM" binder from ServiceManager and turns it
 * into a proxy through the interface's Stub.asInterface. A wrapper without a proxy is dropped, so
 * a later call tries again. Here declare logs a missing class and returns null, and invoke returns
 * null for a null Method, so each operation decides how to treat a null result.
 */
package com.braroria.dm.platform;

import android.os.IBinder;

import com.braroria.dm.components.Debug3LM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OemExtendedApi3LM {
	private static OemExtendedApi3LM mSelf;
	
	private static String TAG = "OemExtendedApi3LM";

	private Object mService;

	public static boolean checkAvailable() {
		boolean available;
		try {
			Class.forName("android.os.IOemExtendedApi3LM");
			available = true;
		} catch(Exception e) {
			available = false;
		}

		return available;
	}

	/**
	 * Synchronized so that concurrent first calls share one wrapper. A wrapper whose proxy is null
	 * is cleared, and the next call builds a new one.
	 */
	public synchronized static OemExtendedApi3LM getInstance() {
		if(checkAvailable()) {
			if(mSelf == null)
				mSelf = new OemExtendedApi3LM();

			if(mSelf.mService == null)
				mSelf = null;
		}
		return mSelf;
	}

	private OemExtendedApi3LM() {
		Method method_asInterface;
		try {
			method_asInterface = Class.forName("android.os.IOemExtendedApi3LM$Stub")
					.getMethod("asInterface", IBinder.class);
			mService = method_asInterface.invoke(null, ServiceManager.getService("OemExtendedApi3LM"));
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
	 * A missing interface class is logged and gives null instead of throwing. A missing method
	 * still propagates from getMethod as NoSuchMethodException.
	 */
	private Method declare(String method, Class[] args) throws NoSuchMethodException {
		Method m = null;
		try {
			m = Class.forName("android.os.IOemExtendedApi3LM").getMethod(method, args);
		} catch (SecurityException e) {
			Debug3LM.error(TAG, e);
		} catch (ClassNotFoundException e) {
			Debug3LM.error(TAG, e);
		}

		return m;
	}
	
	/**
	 * For a null Method this returns null without making a call, which is how a missing class
	 * reaches the operations.
	 */
	private Object invoke(Method m, Object self, Object... args) throws NoSuchMethodException {
		if(m != null)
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
	 * Returns 0 when the method is absent or the call itself fails. If the interface class is
	 * missing, the null result makes unboxing throw NullPointerException.
	 */
	public int getVersion() {
		try {
			Method getVersion = declare("getVersion", new Class[] {
				});

			return (Integer) invoke(getVersion, mService);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * An absent method or a failed call is printed and otherwise ignored.
	 */
	public void clear() {
		try {
			Method clear = declare("clear", new Class[] {
				});

			invoke(clear, mService);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null result, from a missing class or from a logged reflection failure, becomes
	 * NoSuchMethodException, so this never unboxes null.
	 */
	public int getFelicaState() throws NoSuchMethodException {
		Method method_getFelicaState = declare("getFelicaState", new Class[] {
			});

		Object state = invoke(method_getFelicaState, mService);
		if(state == null)
			throw new NoSuchMethodException("getFelicaState");
		return (Integer) state;
	}

	/**
	 * The setters ignore the result. When the Method is null nothing is called, so a missing class
	 * goes unreported here.
	 */
	public void setFelicaState(int state) throws NoSuchMethodException {
		Method method_setFelicaState = declare("setFelicaState", new Class[] {
			int.class
		});

		invoke(method_setFelicaState, mService, state);
	}
      
	/**
	 * Handles a null result the same way getFelicaState does.
	 */
	public int getOneSegState() throws NoSuchMethodException {
		Method method_getOneSegState = declare("getOneSegState", new Class[] {
			});

		Object state = invoke(method_getOneSegState, mService);
		if(state == null)
			throw new NoSuchMethodException("getOneSegState");
		return (Integer) state;
	}

	public void setOneSegState(int state) throws NoSuchMethodException {
		Method method_setOneSegState = declare("setOneSegState", new Class[] {
			int.class
		});

		invoke(method_setOneSegState, mService, state);
	}
      
	/**
	 * Handles a null result the same way getFelicaState does.
	 */
	public int getInfraredState() throws NoSuchMethodException {
		Method method_getInfraredState = declare("getInfraredState", new Class[] {
			});

		Object state = invoke(method_getInfraredState, mService);
		if(state == null)
			throw new NoSuchMethodException("getInfraredState");
		return (Integer) state;
	}

	public void setInfraredState(int state) throws NoSuchMethodException {
		Method method_setInfraredState = declare("setInfraredState", new Class[] {
			int.class
		});

		invoke(method_setInfraredState, mService, state);
	}
      
	public boolean setEmergencyLock(boolean enable, String pin, boolean exclude) throws NoSuchMethodException {
		Method method_setEmergencyLock = declare("setEmergencyLock", new Class[] {
			boolean.class,
			String.class,
			boolean.class
		});

		// Boolean.TRUE.equals yields false for a null result as well as for false. A missing class
		// or a reflection failure therefore reads the same as a refusal.
		return Boolean.TRUE.equals(invoke(method_setEmergencyLock, mService, enable, pin, exclude));
	}
}
