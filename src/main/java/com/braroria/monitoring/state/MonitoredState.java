/*
 * A node that holds children at relative paths and renders the state found at a path.
 */
package com.braroria.monitoring.state;

import com.braroria.monitoring.rendering.StatusRenderer;

public interface MonitoredState {
    public void addChild(String relativePath, MonitoredState child);
    public StatusRenderer fetch(String path, StatusRenderer r) throws MonitoredPathNotFoundException;
    public String root();
}
