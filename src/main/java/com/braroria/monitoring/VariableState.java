/*
 * Renders Mon's state as two name-sorted blocks: counters first, each turned into decimal text,
 * then Mon's values, both handed to the renderer through addCounters.
 */
package com.braroria.monitoring;

import com.braroria.monitoring.rendering.StatusRenderer;
import com.braroria.monitoring.state.BaseMonitoredState;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The /var/ page: Mon's counters, then its values, each sorted by name.
 */
public class VariableState extends BaseMonitoredState {
  private final Mon mMon;

  public VariableState(String root, Mon mon) {
    super(root);
    mMon = mon;
  }

  @Override
  protected StatusRenderer currentState(StatusRenderer r) {
    Map<String, String> counters = new TreeMap<String, String>();
    // Each counter is read with one get(), so a value changing mid-render still shows a single
    // reading.
    for (Map.Entry<String, AtomicLong> e : mMon.counters().entrySet()) {
      counters.put(e.getKey(), String.valueOf(e.getValue().get()));
    }
    r.addCounters(counters);
    r.addCounters(new TreeMap<String, String>(mMon.values()));
    return r;
  }
}
