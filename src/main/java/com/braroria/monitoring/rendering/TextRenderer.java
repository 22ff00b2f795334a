/*
 * Plain-text counterpart of HtmlRenderer. Counters and listings become "key value" lines and
 * strings become lines of their own. render adds nothing, so toString gives the same text before
 * and after it.
 */
package com.braroria.monitoring.rendering;

import java.util.Map;
import java.util.Set;

public class TextRenderer implements StatusRenderer {
    private StringBuilder mContents;

    public TextRenderer() {
        mContents = new StringBuilder();
    }

    public StatusRenderer addCounters(Map<String, String> status) {
        Set<String> keys = status.keySet();
        for (String key : keys) {
            mContents.append(String.format("%s %s\n", key, status.get(key)));
        }
        return this;
    }

    public StatusRenderer addListing(Map<String, String> listing) {
        Set<String> keys = listing.keySet();
        for (String key : keys) {
            // Listings print the name followed by the link target on one line, the same shape as a
            // counter.
            mContents.append(String.format("%s %s\n", key, listing.get(key)));
        }
        return this;
    }

    public StatusRenderer add(StatusRenderer s) {
        return this;
    }

    public String toString() {
        return mContents.toString();
    }

    public synchronized StatusRenderer render() {
        return this;
    }

    public StatusRenderer addString(String s) {
        mContents.append(String.format("%s\n", s));
        return this;
    }
}
