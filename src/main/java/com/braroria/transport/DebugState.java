/*
 * Holds one process-wide flag that gates the debug helpers; while it is false, both debug
 * overloads return before formatting anything, and enable, disable and weakToggle change it at
 * runtime.
 */
package com.braroria.transport;

import java.util.IllegalFormatException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Universal debug flag for enabling/disabling extra logging
 *
 */
public class DebugState
{
    private static Logger logger = LoggerFactory.getLogger("Debug3LM");
    
    public static AtomicBoolean DEBUG = new AtomicBoolean(false);
    public static void weakToggle()
    {
        DEBUG.getAndSet(!DEBUG.get());
    }
    
    public static void enable()
    {
        DEBUG.getAndSet(true);
    }
    
    public static void disable()
    {
        DEBUG.getAndSet(false);
    }
    
    /**
     * Formats with String.format and logs at info level together with the throwable; source is
     * ignored here, and a bad format string is not caught.
     */
    public static void debug(Object source, Throwable throwable, String format, Object... args)
    {
        if (!DEBUG.get())
            return;
        logger.info(String.format(format, args), throwable);
    }
    
    public static void debug(Object source, String format, Object... args)
    {
        if (!DEBUG.get())
            return;
        try
        {
            // A null source or any failure other than a bad format lands in the empty catch below,
            // so the line is silently dropped.
            String tag = source.getClass().getSimpleName();
            String expr = String.format(format, args);
            logger.info(tag + ":" + expr);
        }
        catch (IllegalFormatException f)
        {
            logger.error("Illegal expression {}", format, f);
        }
        catch (Throwable t)
        {  
        }
    }
}
