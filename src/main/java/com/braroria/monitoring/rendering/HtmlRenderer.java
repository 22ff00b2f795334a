/*
 * Builds an HTML page in a buffer. The constructor opens the html and body tags, and each add call
 * appends a table or div and returns the same renderer so calls can chain. render closes the
 * document once. toString returns the buffer at any time, so calling it before render gives a page
 * without closing tags.
 */
package com.braroria.monitoring.rendering;

import java.util.Map;
import java.util.Set;

public class HtmlRenderer implements StatusRenderer {
    private StringBuilder mContents;
    /**
     * Ensures render appends the closing tags at most once, however often it is called.
     */
    private boolean mRendered;

    public HtmlRenderer() {
        mContents = new StringBuilder();
        mRendered = false;
        mContents.append("<html><body>\n");
    }

    @Override
    public StatusRenderer addCounters(Map<String, String> status) {
        mContents.append("<table>\n");
        Set<String> keys = status.keySet();
        for (String key : keys) {
            // Each counter becomes a row with the name in bold, in the map's key iteration order;
            // {"hits":"3"} gives <tr><td><b>hits</b></td><td>3</td></tr>.
            mContents.append(String.format("<tr><td><b>%s</b></td><td>%s</td></tr>\n", key, status.get(key)));
        }
        mContents.append("</table>");
        return this;
    }

    @Override
    public StatusRenderer addListing(Map<String, String> listing) {
        mContents.append("<table>\n");
        Set<String> keys = listing.keySet();
        for (String key : keys) {
            // The key is the link text and the value is the href, matching the name-to-link
            // listing that BaseMonitoredState builds.
            mContents.append(String.format("<tr><td><a href=\"%s\">%s</a></td></tr>\n", listing.get(key), key));
        }
        mContents.append("</table>");
        return this;
    }

    @Override
    public StatusRenderer add(StatusRenderer s) {
        return this;
    }

    @Override
    public String toString() {
        return mContents.toString();
    }

    @Override
    public synchronized StatusRenderer render() {
        if (!mRendered) {
            this.mRendered = true;
            mContents.append("</body></html>\n");
            mContents.append("\r\n");
        }
        return this;
    }

    @Override
    public StatusRenderer addString(String s) {
        mContents.append(String.format("<div>%s</div>", s));
        return this;
    }
}
