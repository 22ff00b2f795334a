/*
 * Holds one annotated field with its commons-cli Option, which the constructor builds. The
 * option's long name becomes the key under which the parser stores this state. The parser later
 * reads config and field to parse a value and assign it.
 */
package com.braroria.base.cmdline;

import com.braroria.base.cmdline.annotations.CommandLineArgument;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;

import java.lang.reflect.Field;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

class ArgumentState {
	final CommandLineArgumentSet  set;
	final CommandLineArgument     config;
	final Field                   field;
	final Option                  option;
	final String                  name;

	/**
	 * Qualifies the field name with a dotted namespace: namespace "db" and field "port" give
	 * "db.port", and a null namespace gives just "port".
	 */
	public static String makeArgumentName(String namespace, Field field, CommandLineArgument arg) {
		return namespace == null ? field.getName() : String.format("%s.%s", namespace, field.getName());
	}
	
	public ArgumentState(String namespace, CommandLineArgumentSet set, CommandLineArgument config,
			Field field) {
		this.set = set;
		this.config = config;
		this.field = field;
		this.option = createOption(namespace, field, config);
		// This equals the makeArgumentName result, which readArguments recomputes to find this
		// entry.
		this.name = option.getLongOpt();
	}

	@SuppressWarnings("static-access")
	private Option createOption(String namespace, Field field,
			CommandLineArgument arg) {
		String argName = makeArgumentName(namespace, field, arg);
		String description = arg.help();
		// A non-empty default is shown in help, so help "Port" with default "8080" becomes "Port
		// (default: 8080)".
		if (!arg.default_value().isEmpty()) {
			description = String.format("%s (default: %s)", arg.help(), arg.default_value());
		}
		//@formatter:off
		OptionBuilder.withArgName(arg.display_name());
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(description);
		OptionBuilder.isRequired(arg.required());
		OptionBuilder.withLongOpt(argName);
		Option option = OptionBuilder.create();
		//@formatter:on
		return option;
	}
	
	@Override
	public String toString() {
		return String.format("%s (argument_set=%s,parameter=%s)", name, set, config);
	}
}
