/*
 * Turns the public fields of a class annotated with CommandLineArgumentSet into commons-cli
 * options, then fills a new instance of that class from parsed arguments. build walks the fields,
 * recursing into fields whose type is itself a set, and stores the options and a name-to-state
 * map; parse reuses both, so build must run first. Nested sets get dotted names from their field
 * names, and the same naming is applied again when values are read back. Value conversion goes
 * through parsers keyed by field type, with built-in ones registered at construction and more
 * added through registerType.
 */
package com.braroria.base.cmdline;

import com.braroria.base.cmdline.annotations.CommandLineArgument;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;
import com.braroria.base.cmdline.parsers.BuiltinTypeParsers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a bag of parameters specified on command line into a POJO object
 * fields with annotations.  The container POJO cannot use property
 * getters/setters.  All configurable fields must be annotated with
 * @CommandLineArgument.
 */
public class CommandLineParser {
	private final static Logger logger = LoggerFactory
			.getLogger(CommandLineParser.class);
	
	/**
	 * Added to every options set, so a file of key=value lines can stand in for the whole command
	 * line.
	 */
	public static final String CONFIG_FILE_COMMAND_LINE_OPTION = "command_line_config_file";
	
	// Map of fully-qualified parameter name to the parameter.
	private Map<String, ArgumentState> mArguments;
	private Class<?> mCmdLineClass;
	/**
	 * Looked up by the field's generic type, so a primitive field such as int needs int.class
	 * registered, not its wrapper.
	 */
	private Map<Class<?>, IArgumentValueParser> mParsers;
	/**
	 * Stays null until build runs; parse refuses to run while it is null.
	 */
	private Options mOptions;

	public static <ConfigType> ConfigType parseConfig(Class<ConfigType> cls, String... args) throws ParseException {
		CommandLineParser p = new CommandLineParser(cls);
		p.build();
		return (ConfigType) p.parse(args);
	}
	
	/**
	 * On any ParseException it prints the message plus help, or a stack trace if construction
	 * failed, and exits with status 1, so it returns only a fully parsed object.
	 */
	public static <ConfigType> ConfigType parseOrDisplayHelpAndExit(Class<ConfigType> cls, String usage, String[] args)  {
		CommandLineParser p = null;
		ConfigType o = null;
		try {
			p = new CommandLineParser(cls);
			p.build();
			o = (ConfigType) p.parse(args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			if (p != null) {
				p.printHelp(usage);
			} else {
				System.err.println("Invalid command line configuration");
				e.printStackTrace();
			}
			System.exit(1);
		}
		return o;
	}

	/**
	 * Rejects classes lacking the set annotation before any state exists; the parser map is
	 * created before the built-in defaults are registered on this instance.
	 */
	public CommandLineParser(Class<?> cls) throws ParseException {
		if (!cls.isAnnotationPresent(CommandLineArgumentSet.class)) {
			throw new ParseException("No argument set annotation found for "
					+ cls.getName());
		}
		mCmdLineClass = cls;
		mParsers = new HashMap<>();
		mOptions = null;
		BuiltinTypeParsers.registerDefaults(this);
	}

	/**
	 * Registers a new parser supported for a POJO config field type.
	 */
	public void registerType(Class<?> type, IArgumentValueParser parser) {
		// A later registration for the same type replaces the earlier one, so callers can override
		// a built-in parser after construction.
		mParsers.put(type, parser);
	}

	/**
	 * Builds into local collections and assigns the fields only at the end, so a duplicate-name
	 * failure leaves any previously built options untouched.
	 */
	public void build() throws ParseException {
		Options options = new Options();
		addConfigFileOption(options);
		Map<String, ArgumentState> arguments = new HashMap<>();
		buildArguments(null, mCmdLineClass, arguments);
		Collection<ArgumentState> argumentList = arguments.values();
		for (ArgumentState argument : argumentList) {
			options.addOption(argument.option);
		}
		if (mOptions != null) {
			logger.warn(
					"Replacing previously built command line options");
		}
		mOptions = options;
		mArguments = arguments;
	}

	@SuppressWarnings("static-access")
	private void addConfigFileOption(Options options) {
		// OptionBuilder keeps settings in static state until create() consumes them, so these
		// calls must finish in create() before another option is built.
		OptionBuilder.withArgName("filename");
		OptionBuilder.withDescription("File containing all command line configuration options formatted as key=value pairs on separate lines");
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(CONFIG_FILE_COMMAND_LINE_OPTION);
		OptionBuilder.isRequired(false);
		Option opt = OptionBuilder.create();
		options.addOption(opt);
	}
	
	//@formatter:off
	/**
	 * Prints the help for the ArgumentParser after build call.
	 */
	public void printHelp(String syntax) {
		HelpFormatter formatter = new HelpFormatter();
		// No left padding and a 120-column width for the help text.
		formatter.setLeftPadding(0);
		formatter.setWidth(120);
		formatter.printHelp(syntax, mOptions);
	}
	//@formatter:on

	private void buildArguments(String namespace, Class<?> cls, Map<String, ArgumentState> arguments) throws ParseException {
		CommandLineArgumentSet set = cls
				.getAnnotation(CommandLineArgumentSet.class);
		Field[] fields = cls.getFields();
		for (Field field : fields) {
			if (field.isAnnotationPresent(CommandLineArgument.class)) {
				CommandLineArgument arg = field
						.getAnnotation(CommandLineArgument.class);
				ArgumentState state = new ArgumentState(namespace, set, arg, field);
				// Two fields resolving to the same dotted name would collide as one option, so
				// this is reported as an error.
				if (arguments.containsKey(state.name)) {
					logger.error("Duplicate argument {} with existing {}", state, arguments.get(state.name));
					throw new ParseException("Duplicate command line argument " + state.name);
				}
				arguments.put(state.name, state);
			} else if (field.getType().isAnnotationPresent(
					CommandLineArgumentSet.class)) {
				StringBuilder b = new StringBuilder();
				if (namespace != null) {
					b.append(namespace);
					b.append(".");
				}
				b.append(field.getName());
				buildArguments(b.toString(), field.getType(), arguments);
			}
		}
	}

	/**
	 * Mirrors buildArguments field by field with the same naming, so every annotated field should
	 * find its state in mArguments. Each nested set gets its own fresh instance, which requires an
	 * accessible no-argument constructor.
	 */
	private Object readArguments(String namespace, Class<?> cls, CommandLine cmd) throws ParseException {
		Object result = null;
		try {
			result = cls.newInstance();
		} catch (InstantiationException e) {
			throw new ParseException("Failed to create new instance of " + cls.getName());
		} catch (IllegalAccessException e) {
			throw new ParseException("Access levels not specified correctly for " + cls.getName());
		} 
		Field[] fields = cls.getFields();
		for (Field field : fields) {
			Object fieldValue = null;
			String name = null;
			if (field.isAnnotationPresent(CommandLineArgument.class)) {
				CommandLineArgument arg = field
						.getAnnotation(CommandLineArgument.class);
				name = ArgumentState.makeArgumentName(namespace, field, arg);
				ArgumentState state = mArguments.get(name);
				if (state == null) {
					logger.error("No argument configured for {} ", name);
					throw new ParseException("Unknown command line argument " + name);
				}
				fieldValue = parseArgument(state, cmd);
			} else if (field.getType().isAnnotationPresent(CommandLineArgumentSet.class)) {
				StringBuilder b = new StringBuilder();
				if (namespace != null) {
					b.append(namespace);
					b.append(".");
				}
				b.append(field.getName());
				name = b.toString();
				fieldValue = readArguments(name, field.getType(), cmd);
			}
			// A null value skips the assignment, so an absent option with no default leaves the
			// field's initial value; this also keeps primitive fields from being set to null.
			if (fieldValue != null) {
				try {
					field.set(result, fieldValue) ;
				} catch (IllegalArgumentException e) {
					logger.error("Unable to set value for {}", name, e);
					throw new ParseException("Unable to set value for " + name + ". " + e.getMessage()); 
				} catch (IllegalAccessException e) {
					logger.error("Unable to set value for {}", name, e);
					throw new ParseException("Unable to set value for " + name + ". " + e.getMessage()); 
				}
			}
		}
		return result;
	}

	private Object parseArgument(ArgumentState argument, CommandLine cmd) throws ParseException {
		// Uses the exact field type as the key, with no lookup through supertypes.
		IArgumentValueParser valueParser = mParsers.get(argument.field.getGenericType());
		if (valueParser == null) {
			logger.error("Please register a parser for field {} with type {}", argument.field.getName(), argument.field.getGenericType());
			throw new ParseException("No parser found registered for type " + argument.field.getGenericType());
		}
		Object cmdValue = null;
		String default_value = argument.config.default_value();
		// Parses only when the option is given or a default exists: with default "8080" and no
		// option, getOptionValue returns "8080" and that is parsed; with neither, the result is
		// null.
		if (cmd.hasOption(argument.name) || 
				(default_value != null && !default_value.isEmpty())) {
			cmdValue = valueParser.parse(cmd.getOptionValue(argument.name, default_value));
		}
		return cmdValue;
	}

	/**
	 * Parses the command line arguments and returns the POJO instance with
	 * populated parameters.
	 */
	public Object parse(String[] args) throws ParseException {
		if (mOptions == null) {
			logger.error("No command line options configured. Please call ArgumentParser.build()");
			throw new ParseException("No command line options configured.");
		}
		try {
			org.apache.commons.cli.CommandLineParser configFileParser = new PosixParser();
			Options configFileOptions = new Options();
			addConfigFileOption(configFileOptions);
			CommandLine configFileCmdLine = configFileParser.parse(configFileOptions, args);
			if (configFileCmdLine.hasOption(CONFIG_FILE_COMMAND_LINE_OPTION)) {
				// The file's lines replace the command-line arguments entirely rather than adding
				// to them.
				args = readFromFile(configFileCmdLine.getOptionValue(CONFIG_FILE_COMMAND_LINE_OPTION));
			}
		} catch(UnrecognizedOptionException ignored) {					
		}
		org.apache.commons.cli.CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(mOptions, args);
		return readArguments(null, mCmdLineClass, cmd);
	}

	/**
	 * Each line that does not start with "#" gets a "--" prefix, e.g. "port=8080" becomes
	 * "--port=8080", and the parser splits it at "=". Blank lines are skipped.
	 */
	private String[] readFromFile(String file) throws ParseException {
		// Reads the file as UTF-8, and try-with-resources closes the Scanner and stream even when
		// reading fails.
		try (Scanner scanner = new Scanner (new FileInputStream(file), "UTF-8")) {
			List<String> lines = new ArrayList<>();
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					lines.add(String.format("--%s", line));
				}
			}
			logger.info("Reading options from configuration file {}", file);
			return lines.toArray(new String[lines.size()]);
		} catch (FileNotFoundException e) {
			// Only a missing file is mapped to ParseException; other failures propagate unchanged.
			throw new ParseException("Failed to find configuration file " + file);
			
		}
	}
}
