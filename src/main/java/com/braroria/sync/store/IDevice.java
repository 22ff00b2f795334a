/*
 * Provisioning contract for a device: builds a provision request from a shared key and boot
 * certificate alias, then applies the response with settings.
 */
package com.braroria.sync.store;

import com.braroria.rpc.dm.ProvisionRequest;
import com.braroria.rpc.dm.ProvisionResponse;
import com.braroria.rpc.dm.Setting;
import com.braroria.sync.ProvisionException;

import java.util.List;

public interface IDevice {
  public ProvisionRequest fillProvisionRequest(String sharedKey, String bootCertAlias) throws ProvisionException;
  public void handleProvisionResponse(ProvisionResponse response, List<Setting> settings) throws ProvisionException;
}
