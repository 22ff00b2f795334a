/*
 * Supplies argument value parsers for String, the boxed numeric types, Boolean and
 * ConfigureCommand, and registerDefaults installs one of each into a CommandLineParser. Each
 * parser turns one raw argument string into its typed value or throws the commons-cli
 * ParseException. The numeric parsers wrap NumberFormatException in a message that includes the
 * offending text. The Boolean and ConfigureCommand parsers accept more than one textual form of
 * the same value.
 */
package com.braroria.base.cmdline.parsers;

import com.braroria.base.cmdline.CommandLineParser;
import com.braroria.base.cmdline.ConfigureCommand;
import com.braroria.base.cmdline.IArgumentValueParser;

import org.apache.commons.cli.ParseException;

/**
 * Contains the set of built-in argument parsers to handle "standard" Java types.
 *
 */
public final class BuiltinTypeParsers {

	/**
	 * Utility routine that installs the built-in type parsers into the passed in parser.
	 * 
	 * @param parser the initialized parser
	 */
    static public void registerDefaults(CommandLineParser parser) {
        // Registration is keyed by the boxed wrapper classes, e.g. Integer.class rather than
        // int.class.
        parser.registerType(String.class, new StringParser());
        parser.registerType(Integer.class, new IntegerParser());
        parser.registerType(Short.class, new ShortParser());
        parser.registerType(Long.class, new LongParser());
        parser.registerType(Double.class, new DoubleParser());
        parser.registerType(Float.class, new FloatParser());
        parser.registerType(Boolean.class, new BooleanParser());
        parser.registerType(ConfigureCommand.class, new ConfigureCommandParser());
    }

    /**
     * Built-in ConfigureCommand parser
     */
    public static class ConfigureCommandParser implements IArgumentValueParser<ConfigureCommand> {

        @Override
        public ConfigureCommand parse(String argument) throws ParseException {

            // try to parse from textual representation
            try {
                // First attempt matches an enum constant name in any letter case by upper-casing
                // the argument. valueOf throws IllegalArgumentException for an unknown name, which
                // falls through to the numeric attempt. A null argument throws
                // NullPointerException here, and that exception is not caught.
                ConfigureCommand command = ConfigureCommand.valueOf(argument.toUpperCase());
                if (command != null) {
                    return command;
                }
            } catch (IllegalArgumentException e) {
                // continue
            }

            // Second attempt reads the argument as the command's integer value, so "2" is looked
            // up with lookupByValue(2). Both a non-numeric string and an IllegalArgumentException
            // from the lookup fall through to the ParseException below.
            try {
                Integer i = Integer.parseInt(argument);
                return ConfigureCommand.lookupByValue(i);
            } catch (NumberFormatException e) {
                ;
            } catch (IllegalArgumentException e) {
                ;
            }

            // Reached only when neither the name attempt nor the number attempt returned a
            // command.
            throw new ParseException("Invalid configuration command " + argument);
        }
    }

    /**
     * Built-in Boolean parser
     *
     */
    public static class BooleanParser implements IArgumentValueParser<Boolean> {

        @Override
        public Boolean parse(String argument) throws ParseException {
            Boolean b;

            // A null argument is read as true.
            if (argument == null) {
                b = new Boolean(true);
            } else {
                // Lower-casing makes the match case-insensitive. "TRUE" and "1" give true, and
                // "False" and "0" give false. Anything else, including "yes", " 1" or an empty
                // string, throws ParseException.
                String filtered = argument.toLowerCase();

                if (filtered.equals("0")) {
                    b = false;
                } else if (filtered.equals("false")) {
                    b = false;
                } else if (filtered.equals("1")) {
                    b = true;
                } else if (filtered.equals("true")) {
                    b = true;
                } else {
                    throw new ParseException("Invalid boolean expression");
                }
            }

            return b;
        }
    }

    /**
     * Built-in Float parser
     *
     */
    public static class FloatParser implements IArgumentValueParser<Float> {


        @Override
        public Float parse(String argument) throws ParseException {
            try {
                // parseFloat also accepts forms such as "1e3", "NaN" and a trailing "f". A null
                // argument throws NullPointerException here rather than NumberFormatException, so
                // it escapes the catch.
                return Float.parseFloat(argument);
            } catch (NumberFormatException e) {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }

    /**
     * Built-in Double parser
     *
     */
    public static class DoubleParser implements IArgumentValueParser<Double> {

        @Override
        public Double parse(String argument) throws ParseException {
            try {
                // As with Float, a null argument raises NullPointerException, which is not turned
                // into a ParseException.
                return Double.parseDouble(argument);
            } catch (NumberFormatException e) {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }

    /**
     * Built-in Long parser
     *
     */
    public static class LongParser implements IArgumentValueParser<Long> {

        @Override
        public Long parse(String argument) throws ParseException {
            try {
                // Out-of-range text such as "9223372036854775808" raises NumberFormatException and
                // becomes a ParseException. A null argument takes the same path.
                return Long.parseLong(argument);
            } catch (NumberFormatException e) {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }

    /**
     * Built-in Short parser
     *
     */
    public static class ShortParser implements IArgumentValueParser<Short> {

        @Override
        public Short parse(String argument) throws ParseException {
            try {
                // Values outside -32768..32767, e.g. "40000", fail here as well and become a
                // ParseException.
                return Short.parseShort(argument);
            } catch (NumberFormatException e) {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }

    /**
     * Built-in Integer parser
     *
     */
    public static class IntegerParser implements IArgumentValueParser<Integer> {

        @Override
        public Integer parse(String argument) throws ParseException {
            try {
                // A leading "+" is accepted, but a decimal such as "1.5" or a value above
                // 2147483647 is rejected.
                return Integer.parseInt(argument);
            } catch (NumberFormatException e) {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }

    /**
     * Built-in String parser
     *
     */
    public static class StringParser implements IArgumentValueParser<String> {

        @Override
        public String parse(String argument) throws ParseException {
            // The argument is returned unchanged, so null stays null and no trimming is done.
            return argument;
        }
    }
}
