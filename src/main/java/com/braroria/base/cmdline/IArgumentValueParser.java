/*
 * Converts one raw option string into a typed field value, or throws ParseException.
 */
package com.braroria.base.cmdline;

import org.apache.commons.cli.ParseException;

public interface IArgumentValueParser<ValueType> {
	ValueType parse(String value) throws ParseException;
}
