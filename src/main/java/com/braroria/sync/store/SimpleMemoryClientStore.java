/*
 * Keeps one device's client-side checkin state in memory. fillCheckinRequest builds a request from
 * the device id, the last server watermark and the status list. handleCheckinResponse takes a new
 * watermark and policy from the server's reply and returns the watermark message the client sends
 * back. The fill and response statuses default to success; setting either to another status makes
 * that step throw a CheckinException with it.
 */
package com.braroria.sync.store;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;
import com.braroria.rpc.dm.Setting;
import com.braroria.sync.CheckinException;

import java.util.ArrayList;
import java.util.List;

public class SimpleMemoryClientStore implements IClientStore {

  private String mDeviceId;
  
  private CheckinStatusType mFillStatus;
  private CheckinStatusType mResponseStatus;

  // already acked watermark
  private long mDeviceWatermark;

  // last checkedin watermark
  private long mServerWatermark;

  /**
   * Sent as device settings in every request; it starts empty.
   */
  private List<Setting> mStatus;
  
  /**
   * Null until a response carrying both a watermark and settings arrives.
   */
  private List<Setting> mPolicy;
  
  public SimpleMemoryClientStore(String deviceId) {
    mFillStatus = CheckinStatusType.CHECKIN_SUCCESS;
    mResponseStatus = CheckinStatusType.CHECKIN_SUCCESS;
    mDeviceWatermark = 0;
    mServerWatermark = 0;
    mStatus = new ArrayList<Setting>();
    mDeviceId = deviceId;
    mPolicy = null;
  }
  
  @Override
  public synchronized CheckinMessage fillCheckinRequest(RoutingAddress address) throws CheckinException {
    CheckinMessage request = new CheckinMessage();

    request.setDeviceId(mDeviceId);
    request.setWatermark(getServerWatermark());
    request.setDeviceSettings(getStatus());
    
    // With a failure status set, the request built above is discarded, and the exception carries
    // the status name as its message.
    if (mFillStatus.equals(CheckinStatusType.CHECKIN_SUCCESS)) {
      request.setStatus(CheckinStatusType.CHECKIN_SUCCESS);
    }
    else {
      throw new CheckinException(mFillStatus, mFillStatus.toString());      
    }

    return request;
  }

  @Override
  public synchronized CheckinMessage handleCheckinResponse(RoutingAddress address, CheckinMessage response)
      throws CheckinException {
    if (!mResponseStatus.equals(CheckinStatusType.CHECKIN_SUCCESS)) {
      throw new CheckinException(mResponseStatus, mResponseStatus.toString());
    }
    
    CheckinMessage finalMessage = new CheckinMessage();
    
    // Both fields must be present. For example, a reply with watermark 7 but no settings leaves
    // the stored watermark and policy unchanged, and the returned message repeats the old
    // watermark.
    if (response.isSetWatermark() && response.isSetDeviceSettings()) {
      mServerWatermark = response.getWatermark();
      mPolicy = response.getDeviceSettings();
    }
    
    // The returned message echoes the watermark just accepted; the server stores it as the
    // device's watermark update.
    finalMessage.setWatermark(mServerWatermark);
    finalMessage.setDeviceId(mDeviceId);
    return finalMessage;
  }

  public long getDeviceWatermark() {
    return mDeviceWatermark;
  }

  public void setDeviceWatermark(long deviceWatermark) {
    mDeviceWatermark = deviceWatermark;
  }

  public long getServerWatermark() {
    return mServerWatermark;
  }

  public void setServerWatermark(long serverWatermark) {
    mServerWatermark = serverWatermark;
  }

  public List<Setting> getStatus() {
    return mStatus;
  }

  public void setStatus(List<Setting> status) {
    mStatus = status;
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public void setDeviceId(String deviceId) {
    mDeviceId = deviceId;
  }

  public List<Setting> getPolicy() {
    return mPolicy;
  }

  public void setFillStatus(CheckinStatusType status) {
    mFillStatus = status;
  }

  public void setResponseStatus(CheckinStatusType status) {
    mResponseStatus = status;
  }
}
