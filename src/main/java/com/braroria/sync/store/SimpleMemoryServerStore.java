/*
 * In-memory server store that keeps, in two concurrent maps, the latest checkin request and the
 * configured policy for each device. Keys are device addresses rebuilt with application id 0, so
 * both applications of a device share one status entry and one policy. A checkin replaces the
 * stored status and returns the device's policy. The later watermark update is written into that
 * stored status message.
 */
package com.braroria.sync.store;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;
import com.braroria.sync.CheckinException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SimpleMemoryServerStore implements IServerStore {

  private EnterpriseServerAddress mServerAddress;

  public ConcurrentMap<PacketAddress, CheckinMessage> mDevicePolicies;
  public ConcurrentMap<PacketAddress, CheckinMessage> mDeviceStatus;

  public SimpleMemoryServerStore(EnterpriseServerAddress serverAddress) {
    mServerAddress = serverAddress;
    mDevicePolicies = new ConcurrentHashMap<PacketAddress, CheckinMessage>();
    mDeviceStatus = new ConcurrentHashMap<PacketAddress, CheckinMessage>();
  }

  @Override
  public CheckinMessage handleCheckinRequest(DeviceAddress address, CheckinMessage request) throws CheckinException {
    // Devices from any other enterprise are refused before anything is stored.
    if (address.enterpriseRoutingId != mServerAddress.enterpriseId) {
      throw new CheckinException(CheckinStatusType.CHECKIN_NOT_AUTHORIZED, "not authorized");
    }

    try {
      setStatus(address.enterpriseRoutingId, address.deviceRoutingId, request);
      // Returns null when no policy has been set for the device.
      return getPolicy(address.enterpriseRoutingId, address.deviceRoutingId);
    } catch (RoutingException e) {
      throw new CheckinException(CheckinStatusType.CHECKIN_FAILED, e.getMessage());
    }
  }

  @Override
  public void storeWatermarkUpdate(DeviceAddress address, CheckinMessage watermarkUpdate) throws CheckinException {
    try {
      // Requires an earlier handleCheckinRequest for the same device; otherwise no status exists
      // and the update fails.
      CheckinMessage status = getStatus(address.enterpriseRoutingId, address.deviceRoutingId);
      if (status == null) {
        throw new CheckinException(CheckinStatusType.CHECKIN_FAILED, "no status for device");
      }
      // Mutates the stored request message in place, so the entry's watermark becomes the value
      // the device sent back.
      status.setWatermark(watermarkUpdate.getWatermark());
    } catch (RoutingException e) {
      throw new CheckinException(CheckinStatusType.CHECKIN_FAILED, e.getMessage());
    }
  }

  public void setPolicy(int enterpriseRoutingId, int deviceRoutingId, CheckinMessage message)
      throws RoutingException {
    // Application id 0 normalises the key. For example, checkins from applications 1 and 2 of
    // device (5, 9) both map to the address built from (5, 9, 0).
    DeviceAddress address = new DeviceAddress(enterpriseRoutingId, deviceRoutingId, 0);

    mDevicePolicies.put(address.toAddress(), message);
  }

  public CheckinMessage getPolicy(int enterpriseRoutingId, int deviceRoutingId) throws RoutingException {
    DeviceAddress address = new DeviceAddress(enterpriseRoutingId, deviceRoutingId, 0);
    return mDevicePolicies.get(address.toAddress());
  }
  
  public void setStatus(int enterpriseRoutingId, int deviceRoutingId, CheckinMessage message)
      throws RoutingException {
    DeviceAddress address = new DeviceAddress(enterpriseRoutingId, deviceRoutingId, 0);

    // put replaces any earlier entry, so only the latest checkin per device is kept.
    mDeviceStatus.put(address.toAddress(), message);
  }

  public CheckinMessage getStatus(int enterpriseRoutingId, int deviceRoutingId) throws RoutingException {
    DeviceAddress address = new DeviceAddress(enterpriseRoutingId, deviceRoutingId, 0);
    return mDeviceStatus.get(address.toAddress());
  }

}
