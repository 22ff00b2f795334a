package com.braroria.monitoring;

import org.apache.thrift.TException;

/**
 * The Thrift service every server offers (BaseServer implements it): state() reports the
 * process's monitoring state. Only the interface is here; no caller needs a client or processor.
 */
public class BaseService {

  public interface Iface {

    public ServiceState state() throws TException;

  }

}
