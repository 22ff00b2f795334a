package com.braroria.base.cmdline.input;

/**
 * Mediates user input
 *
 */
public interface IUserInput {

    /**
     * @param prompt message or information to help the user understand what value is expected
     * @return input from the user
     */
    public String getUserInput(String prompt);

    /**
     * Gets input from the user without displaying it.  Uses char arrays so the value can be cleared after use.
     * @param prompt message or information to help the user understand what value is expected
     * @return input from the user without displaying it.
     */
    public char[] getUserInputSecure(String prompt);

}
