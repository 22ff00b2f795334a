package com.braroria.dm.settings;

import com.braroria.rpc.dm.Setting;

/**
 * An {@link Exception} that indicates a {@link Setting} processing 
 * problem occurred.
 */
public class InvalidSettingException extends Exception {
	private static final long serialVersionUID = -8707154743198952180L;

	public InvalidSettingException(Setting s, String message) {
		super(String.format("%s: %s", message, s));
    }
}
