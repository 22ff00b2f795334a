/*
 * Runtime field annotation read reflectively to define one command-line option: its help text,
 * required flag, default value and display name.
 */
package com.braroria.base.cmdline.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//@formatter:off
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CommandLineArgument {
	String help();

	boolean required();

	String filters() default "";

	String validators() default "";

	/**
	 * An empty string means no default; a non-empty one is added to the help text and parsed when
	 * the option is absent.
	 */
	String default_value() default "";
	
	String display_name() default "value";
}
