/*
 * Server-side storage used by CheckinProcessor: records a checkin and returns the reply, then
 * records the watermark the device sends afterwards.
 */
package com.braroria.sync.store;

import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.sync.CheckinException;

public interface IServerStore {
  public CheckinMessage handleCheckinRequest(DeviceAddress address, CheckinMessage request) throws CheckinException;
  
  public void storeWatermarkUpdate(DeviceAddress address, CheckinMessage watermarkUpdate) throws CheckinException;
}
