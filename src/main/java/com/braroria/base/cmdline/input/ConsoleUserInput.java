/*
 * Reads prompted text and hidden passwords from the JVM's character console. The console is
 * fetched on first use and cached for later calls. When no console is attached, each call logs an
 * error and throws IllegalStateException.
 */
package com.braroria.base.cmdline.input;

import java.io.Console;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of IUserInput that uses a console from System.console()
 *
 */
public class ConsoleUserInput implements IUserInput {

    public static Logger logger = LoggerFactory.getLogger(ConsoleUserInput.class);

    @Override
    public String getUserInput(String prompt) {
        return getConsole().readLine(prompt);
    }

    @Override
    public char[] getUserInputSecure(String prompt) {

        return getConsole().readPassword(prompt);
    }

    private Console mConsole;

    /**
     * Synchronized so that concurrent first calls share one lookup. A failed lookup leaves
     * mConsole null, so the next call tries System.console() again.
     */
    private synchronized Console getConsole() {
        if (mConsole == null) {
            mConsole = System.console();
            if (mConsole == null) {
                logger.error("No character console found attached to the Java Virtual Machine. {} {}",
                             "This could be due to the process running in the background.",
                             "Please re-run the process in the foreground");
                throw new IllegalStateException("No character console found attached to the Java Virtual Machine.");
            }
        }
        return mConsole;
    }
}
