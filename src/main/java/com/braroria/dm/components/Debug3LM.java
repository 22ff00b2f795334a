/*
 * Logging helpers over Android Log: debug output from spew is gated by the static verbose flag,
 * while warn, error and bug always log. The error and bug paths share trackThrowable, which logs
 * at error level and then, once setContext has supplied a Context, appends a timestamped line and
 * any stack trace to a file in the app's private storage. Formatting failures and other throwables
 * raised inside these helpers are caught and printed, so a logging call does not throw back to its
 * caller.
 */
package com.braroria.dm.components;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Logging helpers; errors are also appended to a log file in the app's private storage.
 */
public class Debug3LM {
    /**
     * Read by every spew overload; enable and disable flip it for all threads at once and have no
     * effect on warn, error or bug.
     */
    public static boolean verbose = true;
    public static String FILENAME = "error_log.txt";

    /**
     * Stays null until setContext is called; while it is null, errors still reach the log but
     * nothing is written to the file.
     */
    public static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void enable() {
	verbose = true;
    }
    public static void disable() {
    verbose = false;
    }

    public static void spew(String TAG, String format, Object ... args) {
	if (verbose) {
	    try {
		// Formatting happens only when verbose is set, so disabled debug logging also skips the
		// String.format cost.
		Log.d(TAG, String.format(format, args));
	    }
	    catch (IllegalFormatException e) {
		Log.d(TAG, "Invalid format string " + format);
                e.printStackTrace();
	    }
        catch (Throwable t) {
            t.printStackTrace();
        }
	}
    }

    public static void warn(String TAG, String format, Object ... args) {
        try {
            Log.w(TAG, String.format(format, args));
        }
        catch (IllegalFormatException e) {
            Log.w(TAG, "Invalid format string " + format);
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * With an empty format the message is empty, so the log line carries only the exception.
     */
    public static void error(String TAG, Exception e){
        trackThrowable(TAG, "" ,  e);
    }

    public static void error(String TAG, String format, Exception e, Object ... args){
        trackThrowable(TAG, format,  e, args);
    }

    public static void error(String TAG, String format, Throwable t) {
        trackThrowable(TAG, format,  t);
        
    }

    private static void trackThrowable(String TAG, String format, Throwable t, Object ... args){
        try {
            // A NoSuchMethodException is logged without its stack trace, like a null throwable;
            // the file write below still receives it and prints its trace there.
            if (t == null || t instanceof NoSuchMethodException) {
                Log.e(TAG, String.format(format, args));
            } else {
                Log.e(TAG, String.format(format, args), t);
            }
            // File lines read as "date: TAG: message"; for example bug(TAG, "Fatal error while
            // initializing %s", thr, "Foo") writes the date, the tag and "Fatal error while
            // initializing Foo", followed by thr's stack trace.
            String logString = String.format("%s: %s: %s", new Date().toString(), TAG, String.format(format, args));
            saveErrorToLogFile(logString, t);
        }
        catch (IllegalFormatException e) {
            Log.e(TAG, "Invalid format string " + format);
            e.printStackTrace();
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static <K,V> void spew(String TAG, String format, Map<K,V> map, Object ... args) {
	if (!verbose) {
	    return;
	}

	// The format and args build a prefix that starts every line: one line gives the map size, then
	// each entry prints as prefix:key=(value).
	String prefix = String.format(format, args);
	if (map == null) {
	    spew(TAG, "%s: NULL MAP", prefix);
	    return;
	}
	// Print map size
	Set<Map.Entry<K, V>> entries = map.entrySet();
	spew(TAG, "%s: size %d", prefix, map.size());

	for (Map.Entry<K,V> mapEntry : entries) {
	    if (mapEntry == null) {
		spew(TAG, "%s: NULL ENTRY", prefix);
		continue;
	    }
	    spew(TAG, "%s:%s=(%s)", prefix, mapEntry.getKey(), mapEntry.getValue());
	}
    }

    public static <V> void spew(String TAG, String format, List<V> list, Object ... args) {
	if (!verbose) {
	    return;
	}

	String prefix = String.format(format, args);
	if (list == null) {
	    spew(TAG, "%s: null list", prefix);
	    return;
	}

	spew(TAG, "%s: size %d", prefix, list.size());

	for (V listEntry : list) {
	    spew(TAG, "%s: %s", prefix, listEntry);
	}
    }

    /**
     * Logs only the intent's action, not its extras; a call such as spew(TAG, "No router
     * connection exists on intent", intent) resolves here and prints "Intent:No router connection
     * exists on intent: Action=...".
     */
    public static void spew(String TAG, String prefix, Intent intent) {
	if (!verbose) {
	    return;
	}

	if (intent == null) {
	    spew(TAG, "Intent:%s: NULL INTENT", prefix);
	} else {
	    spew(TAG, "Intent:%s: Action=%s", prefix, intent.getAction());
	}
    }

    // The bug class isn't conditional... it always appears in the log, since it represents
    // a programming error.
    public static void bug(String TAG, String format, Throwable t, Object ... args) {
        trackThrowable(TAG, format,  t, args);
    }

    /**
     * Synchronized so concurrent errors append whole entries one after another; the file is opened
     * in append mode for each entry and closed after it.
     */
    private static synchronized void saveErrorToLogFile(String logString, Throwable t) {
        if (mContext == null) return;
        try {
            FileOutputStream fos = mContext.openFileOutput(FILENAME, Context.MODE_APPEND);
            PrintWriter pw = new PrintWriter(fos);
            pw.println(logString);
            if (t != null) t.printStackTrace(pw);
            pw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable at) {
            at.printStackTrace();
        }
    }
}
