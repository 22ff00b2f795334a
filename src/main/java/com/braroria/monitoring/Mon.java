/*
 * Holds process-wide monitoring data in the one instance mon, built at class load. That data is
 * named AtomicLong counters, free-form string values, a ServiceState with status and description,
 * and a tree of monitored states rooted at "/". state() snapshots this for callers such as
 * BaseServer. Counters must be registered with addCounter before any update or read.
 */
package com.braroria.monitoring;

import com.braroria.monitoring.server.MonitoringServer;
import com.braroria.monitoring.state.BaseMonitoredState;
import com.braroria.monitoring.state.MonitoredState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

/**
 * Global singleton for server monitoring
 *
 * Counters:
 * timestamps
 * incremental values
 *
 * Values
 * free form
 */
public class Mon {
  public static Mon mon = new Mon();

  public static final int NO_MONITORING_THREAD = -1;

  public static void startMonitoringThread(int port) {
    // Passing NO_MONITORING_THREAD, which is -1, skips the server; any other port starts a
    // MonitoringServer bound to the singleton.
    if (port == NO_MONITORING_THREAD) {
      System.out.println("Not starting monitoring thread");
      return;
    }
    MonitoringServer ms = new MonitoringServer(port, mon);
    ms.start();
  }

  public static String createCounterName(String...names) {
    if (names == null || names.length == 0) {
      throw new IllegalArgumentException("No counter names specified");
    }
    int i = 0;
    List<String> keys = new ArrayList<String>();
    // An odd count makes the first name a bare prefix, and the rest pair up as key=value with the
    // loop stepping two at a time. Example: ("rpc", "host", "a") gives "rpc,host=a", while
    // ("host", "a", "port", "9") gives "host=a,port=9".
    if ((names.length % 2) != 0) {
      keys.add(names[i++]);
    }
    for (; i < names.length-1; i++) {
      keys.add(names[i] + "=" + names[i+1]);
      i++;
    }

    return StringUtils.join(keys.toArray(), ',');
  }

  private ServiceState mState;
  private ConcurrentHashMap<String,AtomicLong> mCounters;
  private ConcurrentHashMap<String,String> mValues;
  private BaseMonitoredState mRootState;

  private Mon() {
    mState = new ServiceState();
    mCounters = new ConcurrentHashMap<String,AtomicLong>();
    mValues = new ConcurrentHashMap<String,String>();
    mRootState = new BaseMonitoredState("/");

    mRootState.addChild("/var/", new VariableState("/var/", this));
  }

  public MonitoredState getRootState() {
    return mRootState;
  }

  public ConcurrentMap<String,String> values() {
    return mValues;
  }

  public ConcurrentMap<String,AtomicLong> counters() {
    return mCounters;
  }

  public void addCounter(String name) {
    // putIfAbsent keeps an existing counter's value, so registering a name twice does not reset
    // it.
    mCounters.putIfAbsent(name, new AtomicLong(0));
  }

  public void increment(String name) {
    // An unregistered name gives null from get, so this throws NullPointerException, as do the
    // other counter updates and counter().
    mCounters.get(name).incrementAndGet();
  }

  public void decrement(String name) {
    mCounters.get(name).decrementAndGet();
  }

  public void increment(String name, long increment) {
    mCounters.get(name).addAndGet(increment);
  }

  public void setCounter(String name, long value) {
    mCounters.get(name).set(value);
  }

  public AtomicLong getCounter(String key) {
    return mCounters.get(key);
  }

  public void setTimestamp(String name) {
    // Stores the current time in epoch milliseconds as the counter's value.
    mCounters.get(name).set(System.currentTimeMillis());
  }

  public long counter(String key) {
    return mCounters.get(key).get();
  }

  public void setValue(String key, String value) {
    mValues.put(key, value);
  }

  public String getValue(String key) {
    return mValues.get(key);
  }

  public void setStatus(ServerStatus status) {
    synchronized (mState) {
      mState.setStatus(status);
    }
  }

  public void setStatusDescription(String statusDescription) {
    synchronized (mState) {
      mState.setStatusDescription(statusDescription);
    }
  }

  public ServiceState state() {
    ServiceState state = null;
    synchronized (mState) {
      // Only the copy of mState is made under its lock. Values and counters are copied afterwards,
      // with each counter read on its own, so the snapshot is not one atomic moment.
      state = new ServiceState(mState);
    }

    state.setValues(new HashMap<String,String>(mValues));
    state.setCounters(new HashMap<String, Long>());
    Set<String> keys = mCounters.keySet();
    for (String k : keys) {
      state.counters.put(k, mCounters.get(k).get());
    }

    return state;
  }
}
