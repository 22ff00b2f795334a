/*
 * Builds a printable snapshot of a ThreadPoolExecutor for "%s" formatting. The returned object
 * reads the pool's counters each time toString is called, not when it is created. Null inputs and
 * read failures yield a short message instead of an exception.
 */
package com.braroria.base.utils;

import java.util.concurrent.ThreadPoolExecutor;

public class ThreadUtils {

    /**
     * Returns an object with the expectation that the getThreadPoolState will 
     * be printed (via toString()) to an output via "%s".
     *
     * @param name identifier
     * @param tpe thread pool to report on
     * @return unspecified object
     */
    public static Object getThreadPoolState(final String name, final ThreadPoolExecutor tpe) {
        // The anonymous object captures name and tpe, so two toString calls can give different
        // text as the pool changes.
        return new Object() {
            public String toString() {
                String result;
                if (tpe == null) {
                    result = "NULL Thread Pool";
                } else if (name == null) {
                    result = "NULL Thread Pool Name";
                } else {

                    // Any Throwable raised while reading the pool, even an Error, becomes the
                    // result text instead of propagating out of toString.
                    try {
                        StringBuffer result_b = new StringBuffer();
                        result_b.append(String.format("ThreadPoolState: %s\n", name));
                        result_b.append(String.format("is_shutdown: %s\n", tpe.isShutdown()));
                        result_b.append(String.format("is_terminated: %s\n", tpe.isTerminated()));
                        result_b.append(String.format("active_tasks: %d\n", tpe.getActiveCount()));
                        result_b.append(String.format("core_pool_size: %d\n", tpe.getCorePoolSize()));
                        result_b.append(String.format("queue_size: %d\n", tpe.getQueue().size()));
                        result_b.append(String.format("approximate_task_count: %d\n", tpe.getTaskCount()));
                        result = result_b.toString();
                    } catch (Throwable thr) {
                        result = "Error generating state" + thr.getMessage();
                    }
                }
                return result;

            }
        };

    }

}
