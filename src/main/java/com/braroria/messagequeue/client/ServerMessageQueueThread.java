/*
 * Provides Thrift service connectivity over the message queue by feeding a GroupingController,
 * built from routing options, into the ServiceManager base. It can be set up in one of two ways:
 * the options constructor, or the no-argument constructor followed by the protected init. In both,
 * initInternal picks the listen address from the listen mode before the base init runs. start,
 * waitTillDone and addSynHandler pass through to the controller, and shutdown stops the base
 * before tearing the controller down.
 */
package com.braroria.messagequeue.client;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.netty.client.GroupingController;
import com.braroria.monitoring.Mon;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.thrift.ServiceManager;

import java.util.ArrayList;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;

/**
 * A ServiceManager that provides thrift network connectivity over the message queue.
 *
 */
public class ServerMessageQueueThread extends ServiceManager<PacketAddress> {
  private GroupingController    mGroupingController;
  private RoutingContext.Options     mOptions;

  /**
   * A mode for this nodes address to be listened on.
   */
  public enum ListenMode {
    /**
     * Construct the service address from this nodes address
     * and listen on that address.
     */
    LISTEN_AS_SERVICE,

    /**
     * Listen as this nodes address.
     */
    LISTEN_AS_SELF
  }

  /**
   * mGroupingController must already exist, because its address is the node address passed to the
   * base.
   */
  private void initInternal(ListenMode listenMode) throws RoutingException, MessageTransportException {
    RoutingAddress address = mGroupingController.getAddress();

    PacketAddress listenAddress = null;
    switch (listenMode) {
      case LISTEN_AS_SELF:
        // A null listen address means no separate service address is passed, so the node listens
        // only as itself.
        listenAddress = null;
        break;
      case LISTEN_AS_SERVICE:
        RoutingAddress serviceAddress = RoutingAddress.makeServiceAddress(address);
        listenAddress = serviceAddress.toAddress();
        break;
    }

    init(address.toAddress(), mGroupingController, Mon.mon.counters(), listenAddress);
  }

  /**
   * Leaves the controller null until init is called, so until then addLocalAddress does nothing
   * and most other methods throw NullPointerException.
   */
  public ServerMessageQueueThread() {
    super();
  }

  protected void init(RoutingContext.Options options, ListenMode listenMode) throws MessageTransportException {
    mOptions = options;
    mGroupingController = new GroupingController(options);
    initInternal(listenMode);
  }

  public ServerMessageQueueThread(RoutingContext.Options options, ListenMode listenMode) throws RoutingException, MessageTransportException {
    super();

    mOptions = options;
    mGroupingController = new GroupingController(options);
    initInternal(listenMode);
  }

  public void start() {
    mGroupingController.start();
  }

  @Override
  public void shutdown(boolean interrupt) throws InterruptedException {
    // The base shuts down before the controller is torn down.
    super.shutdown(interrupt);
    mGroupingController.teardown();
  }

  public void waitTillDone() throws InterruptedException {
    mGroupingController.waitTillDone();
  }

  public void addLocalAddress(RoutingAddress address) {
    // The null check lets this run before init without failing; the address is dropped in that
    // case.
    if (mGroupingController != null) {
      ArrayList<RoutingAddress> list = new ArrayList<RoutingAddress>();
      list.add(address);
      mGroupingController.addLocalAddresses(list);
    }
  }

  /**
   * Supports initial connection to a different cluster than the one we report as our origin.
   * @param routerClusterName The name of the router cluster we are pre-connecting to
   */
  public TProtocol connect(String routerClusterName, PacketAddress address, short port, long delay) throws TTransportException, RoutingException {
 
    // The target cluster is registered for the address before connecting, so the controller
    // already has it when the connection is made; a null cluster name leaves the routing
    // unchanged.
    if (routerClusterName != null){
      mGroupingController.setTargetCluster(address, routerClusterName);
    }

    return super.connect(address, port, delay);
  }

  public void addSynHandler(IMessageSink<PacketAddress> connectHandler) {
    mGroupingController.addSynHandler(connectHandler);
  }

  public GroupingController getGroupingController(){
    return mGroupingController;
  }
}
