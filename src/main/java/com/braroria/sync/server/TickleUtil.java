/*
 * Pushes a CheckinMessage to a device over a fresh ServiceManager connection, once for each of the
 * application ids 1 and 2. Each send is independent. A failure to build the address, connect or
 * write is logged, that application is skipped, and the other is still tried.
 */
package com.braroria.sync.server;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.transport.thrift.ServiceManager;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TickleUtil {
  private static final Logger logger = LoggerFactory.getLogger("CheckinSyncServer");
  
  private ServiceManager<PacketAddress> mServiceManager;
  
  public TickleUtil(ServiceManager<PacketAddress> serviceManager) {
    mServiceManager = serviceManager;
  }
  
  /**
   * A failure for application 1 does not stop the attempt for application 2.
   */
  public void tickleDevice(int enterpriseRoutingId, int deviceRoutingId, CheckinMessage message) {
    tickleDevice(enterpriseRoutingId, deviceRoutingId, 1, message);
    tickleDevice(enterpriseRoutingId, deviceRoutingId, 2, message);
  }
  
  private void tickleDevice(int enterpriseRoutingId, int deviceRoutingId, int applicationId, CheckinMessage message) {
    DeviceAddress device;
    try {
      device = new DeviceAddress(enterpriseRoutingId, deviceRoutingId, applicationId);      
    } 
    catch(RoutingException e) {
      logger.error(String.format("Failed to create routing address for enterprise(%s):device(%s)", enterpriseRoutingId,
          deviceRoutingId), e);
      return;
    }
    
    TProtocol protocol = null;
    // The outer try lets the finally close the transport on every exit after a successful connect,
    // including the early return after a failed write.
    try {
      try {
        protocol = mServiceManager.connect(device.toAddress(), (short) 5, 2000L);
      }
      catch(TTransportException e) {
        logger.error("Failed to connect to {} for tickle", device, e);
        return;
      }
      
      try {
        message.write(protocol);
        protocol.getTransport().flush();
      } catch(TException e) {
        logger.error("Failed to send tickle to {}", device, e);
        return;
      }      
    }
    finally {
      // protocol stays null when connect throws, so there is nothing to close.
      if (protocol != null) {
        protocol.getTransport().close();
      }
    }
    
  }
}
