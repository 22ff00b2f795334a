/*
 * Reads system properties through the hidden android.os.SystemProperties class by reflection. Each
 * getter finds the matching static overload with declare and calls it through invoke, which logs
 * reflection errors and returns null. When the class or method is missing, get(name) returns null
 * and the other two getters return the default they were given.
 */
package com.braroria.dm.platform;

import com.braroria.dm.components.Debug3LM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperties {
	private static final String TAG = "SystemProperties";

	private static Method declare(String method, Class[] args) throws NoSuchMethodException {
		Method m = null;
		try {
			m = Class.forName("android.os.SystemProperties").getMethod(method, args);
		} catch (SecurityException e) {
			Debug3LM.error(TAG, e);
		} catch (ClassNotFoundException e) {
			throw new NoSuchMethodException();
		}

		return m;
	}
	
	/**
	 * An exception from the target method is logged and turned into null, like the other errors.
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

	public static String get(String name) {
		Method get;
		try {
			get = declare("get", new Class[] { String.class });
			return (String) invoke(get, null, name);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * A logged reflection failure returns null here, not def. Only a missing class or method
	 * yields def.
	 */
	public static String get(String name, String def) {
		Method get = null;
		try {
			get = declare("get", new Class[] { String.class, String.class });

			return (String) invoke(get, null, name, def);
		} catch (NoSuchMethodException e) {
			return def;
		}
	}

	/**
	 * def is returned only when the lookup fails. If the reflective call itself fails, invoke's
	 * null makes the Integer unboxing throw NullPointerException.
	 */
	public static int getInt(String key, int def) {
		Method getInt = null;
		try {
			getInt = declare("getInt", new Class[] { String.class, int.class });
			return (Integer) invoke(getInt, null, key, def);
		} catch (NoSuchMethodException e) {
			return def;
		}
	}
}
