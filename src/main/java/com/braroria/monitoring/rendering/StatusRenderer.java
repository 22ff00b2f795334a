/*
 * Lets the state tree write into any output format: add methods append a section and return a
 * renderer for chaining, render finishes the output and toString yields it.
 */
package com.braroria.monitoring.rendering;

import java.util.Map;

public interface StatusRenderer {
    public StatusRenderer addCounters(Map<String, String> status);
    public StatusRenderer addString(String s);
    public StatusRenderer addListing(Map<String, String> listing);
    public StatusRenderer add(StatusRenderer s);
    public String toString();
    public StatusRenderer render();
}
