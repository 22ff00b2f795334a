/*
 * A node in a tree of monitored state addressed by slash paths. addChild stores a child under its
 * relative path and records the path's first segment, with a link, in a top-level listing. fetch
 * renders that listing for an empty or "/" path. Otherwise it finds the longest registered prefix
 * by dropping trailing segments and hands the remaining path to that child. The child map is
 * concurrent, while the listing map is guarded by the object's lock.
 */
package com.braroria.monitoring.state;

import com.braroria.monitoring.rendering.StatusRenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BaseMonitoredState implements MonitoredState {
    private String mRoot;
    private ConcurrentMap<String, MonitoredState> mChildren;
    private Map<String, String> mTopLevel;

    public BaseMonitoredState(String root) {
        mRoot = root;
        mChildren = new ConcurrentHashMap<String, MonitoredState>();
        mTopLevel = new HashMap<String, String>();
    }

    public String root() {
        return mRoot;
    }

    protected synchronized StatusRenderer currentState(StatusRenderer r) {
        r.addListing(mTopLevel);
        return r;
    }

    protected StatusRenderer traverseAndfetch(String path, StatusRenderer r) throws MonitoredPathNotFoundException {
        if (path == null || path.isEmpty() || path.equals("/")) {
            return currentState(r);
        } else {
            String newPath = path;
            MonitoredState state = null;
            // Strip trailing path segments until a registered child matches
            while (state == null && !newPath.equals("/") && !newPath.isEmpty()) {
                state = findChild(newPath);
                if (state == null) {
                    // Example with child "/a" and path "/a/b/c": "/a/b/c" misses, so the search
                    // cuts back to "/a/b" and then to "/a", which matches.
                    int i = newPath.lastIndexOf("/");
                    if (i != -1) {
                        newPath = newPath.substring(0, i + 1);
                        if (newPath.endsWith("/")) {
                            newPath = newPath.substring(0, newPath.length() - 1);
                        }
                    } else {
                        // With no slash left and no match, the search stops and leads to the
                        // not-found exception.
                        break;
                    }
                }
            }
            if (state != null) {
                // The rest keeps its leading slash, so the example above passes "/b/c" to the
                // child.
                String childPath = path.substring(newPath.length());
                return state.fetch(childPath, r);
            } else {
                throw new MonitoredPathNotFoundException();
            }
        }
    }

    private MonitoredState findChild(String path) {
        MonitoredState state = mChildren.get(path);
        // A lookup for "/x" also finds a child registered as "/x/".
        if (state == null && !path.endsWith("/")) {
            state = mChildren.get(path + "/");
        }
        return state;
    }

    public void addChild(String relativePath, MonitoredState child) {
        // Example: "/cpu/load" skips the leading slash and takes "cpu/" as the top segment, while
        // "disk" takes the whole string.
        int start = 0;
        int i = relativePath.indexOf('/');
        if (i == 0) {
            start = 1;
            i = relativePath.indexOf('/', 1);
        }

        String top;
        if (i < 0) {
            top = relativePath.substring(start);
        } else {
            top = relativePath.substring(start, i + 1);
        }

        String link = String.format("%s/%s", mRoot, top);
        // A root of "/" would give "//cpu/"; dropping one slash keeps the link "/cpu/".
        if (link.startsWith("//")) {
            link = link.substring(1);
        }

        // The listing is a plain HashMap, so this write and currentState's read share this lock.
        synchronized (this) {
            mTopLevel.put(top, link);
        }

        // The child is keyed by the full relative path as given, which findChild must match
        // exactly, or with one trailing slash added.
        mChildren.put(relativePath, child);
    }

    @Override
    public StatusRenderer fetch(String path, StatusRenderer r) throws MonitoredPathNotFoundException {
        return traverseAndfetch(path, r);
    }
}
