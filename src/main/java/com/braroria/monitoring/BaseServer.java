package com.braroria.monitoring;

import org.apache.thrift.TException;

/**
 * Base class for all thrift services. Each thrift server has a state function
 */
public class BaseServer implements BaseService.Iface {
  /**
   * BaseServer impl
   */
  @Override
  public ServiceState state() throws TException {
    // Reports the process-wide Mon state, not per-server state.
    return Mon.mon.state();
  }
}
