/*
 * Client side of checkin: builds the request for an address and turns the server's response into
 * the follow-up message, failing with CheckinException.
 */
package com.braroria.sync.store;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.sync.CheckinException;

public interface IClientStore {

  public enum CheckinFillType {
    FILL_DEVICE_STATUS,
    FILL_ONLY_WATERMARK
  }

  CheckinMessage fillCheckinRequest(RoutingAddress address) throws CheckinException;
  
  CheckinMessage handleCheckinResponse(RoutingAddress address, CheckinMessage response) throws CheckinException;
}
