/*
 * Declares a class whose constructor takes a key store and its password.
 */
package com.braroria.dm.messagequeue;

import java.security.KeyStore;

public class DeviceMessageQueueThread {

	public DeviceMessageQueueThread(KeyStore ks, String ksPassword) {
	}

}
