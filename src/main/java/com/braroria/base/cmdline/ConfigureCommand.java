/*
 * Three configuration modes, each with a fixed integer code. lookupByValue maps a code back to its
 * constant and throws IllegalArgumentException for anything outside 0 to 2.
 */
package com.braroria.base.cmdline;

public enum ConfigureCommand {
	DO_NOT_CONFIGURE(0),
	CONFIGURE_AND_EXIT(1),
	CONFIGURE_AND_RUN(2);
	
	public final int value;
	
	private ConfigureCommand(int v) {
		value = v;
	}
	
	public static ConfigureCommand lookupByValue(int v) {
		ConfigureCommand command = null;
		switch (v) {
		case 0:
			command = DO_NOT_CONFIGURE;
			break;
		case 1:
			command = CONFIGURE_AND_EXIT;
			break;
		case 2: 
			command = CONFIGURE_AND_RUN;
			break;
		default: 
			throw new IllegalArgumentException("Invalid command value " + v);
		}
		return command;
	}

}
