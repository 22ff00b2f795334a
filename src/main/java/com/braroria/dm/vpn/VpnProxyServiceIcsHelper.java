/*
 * Subclasses the platform VpnService to build and establish a layer-3 tunnel interface for
 * VpnProxyService. The resulting descriptor, or null, goes to the master through resetVpnL3FD. The
 * master sits in a static field that the one-argument constructor sets. Instances built with the
 * no-argument constructor therefore share it and forward onRevoke to it. setupVpn needs that
 * master set first. Each return path of setupVpn hands the master either the established
 * descriptor or null.
 */
package com.braroria.dm.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.braroria.dm.components.Debug3LM;

// Helper class just to allow VpnProxyService to inherit from Service.
public class VpnProxyServiceIcsHelper extends VpnService {
    public static final String TAG = VpnProxyServiceIcsHelper.class.getSimpleName();

    // Implicit, onRevoke() is not a method of Service.
    private static VpnProxyService sMaster = null;
    public VpnProxyServiceIcsHelper() { super(); }
    /**
     * Writes the static field, so every instance of this helper, whichever constructor built it,
     * reports to the most recently supplied master.
     */
    public VpnProxyServiceIcsHelper(VpnProxyService master) { sMaster = master; }
    @Override
    public void onRevoke() {
        // A revoke that arrives before any master was supplied is ignored.
        if (sMaster != null) sMaster.onRevokeNonApi();
    }
    public Intent prepareVpn(Context context) {
        // Returns null when the platform needs no user consent for this app, otherwise an Intent
        // to show the consent screen.
        return VpnService.prepare(context);
    }
    public void setupVpn(boolean enable, String subnetsStr, String nameserversStr, String suffixesStr, String addressStr, int deviceId) {
    	if (!enable) {
    		Debug3LM.spew(TAG, "3LM VPN is not enabled.");
    		sMaster.resetVpnL3FD(null);
    		return;
    	}

    	String[] addr = addressStr.split("/");
    	String[] subnets = subnetsStr.split(",");
    	// Only the nameserver list treats an empty string as "none"; subnets and suffixes are
    	// split as given.
    	String[] nameservers = nameserversStr.isEmpty() ? new String[0] : nameserversStr.split(",");
    	String[] suffixes = suffixesStr.split(",");
        // The address must be exactly "host/mask", so both parts are present for the arithmetic
        // below.
        if (addr.length != 2) {
            Debug3LM.warn(TAG, "Invalid L3 address.");
            sMaster.resetVpnL3FD(null);
            return;
        }

        VpnService.Builder vpnBld = new VpnService.Builder();
        try {
            int netmask = VpnProxyService.ipMaskToPrefixLength(addr[1]);
            // Low bits left free by the prefix, e.g. a /24 gives (1 << 8) - 1 = 255.
            int deviceIdBitMask = (1 << (32 - netmask)) - 1;
            int address = VpnProxyService.ipAddressToInt(addr[0]);
            // A device ID larger than the host range still yields an address, but it wraps around
            // inside the subnet and may match another device's.
            if (deviceIdBitMask < deviceId) {
            	Debug3LM.warn(TAG, "Device ID is large: possible collision.");
            }
            int myAddress = (address & ~deviceIdBitMask) | ((address + deviceId) & deviceIdBitMask);
            String myAddressStr = VpnProxyService.intToIpAddress(myAddress);
            Debug3LM.spew(TAG, "Device address: " + myAddressStr +
            		", (mask: " + Integer.toString(deviceIdBitMask) + ", id: " + Integer.toString(deviceId) + ")");
            vpnBld.addAddress(myAddressStr, netmask);
            for (int idx = 0; idx < subnets.length; ++idx) {
            	String[] subnetAddress = subnets[idx].split("/");
            	// One malformed subnet aborts the whole setup, even after earlier routes were
            	// added to the builder.
            	if (subnetAddress.length != 2) {
            		Debug3LM.warn(TAG, "Invalid L3 subnet address.");
            		sMaster.resetVpnL3FD(null);
            		return;
            	}
            	vpnBld.addRoute(subnetAddress[0],
            			VpnProxyService.ipMaskToPrefixLength(subnetAddress[1]));
            }
            for (int idx = 0; idx < suffixes.length; ++idx) {
            	vpnBld.addSearchDomain(suffixes[idx]);
            }
            for (int idx = 0; idx < nameservers.length; ++idx) {
            	vpnBld.addDnsServer(nameservers[idx]);
            }
            // TODO: Is this call necessary?
            vpnBld.setSession("3LM VPN Session");
        } catch (IllegalArgumentException e) {
            // A bad value here ends the setup. The master is handed null and establish does not run.
            Debug3LM.warn(TAG, "Invalid settings!");
            sMaster.resetVpnL3FD(null);
            return;
        }
        ParcelFileDescriptor vpnFD = null;
        try {
            // If establish throws, the failure is only logged and the master still receives null
            // below.
            vpnFD = vpnBld.establish();
        } catch (IllegalArgumentException e) {
            Debug3LM.warn(TAG, "Invalid argument!");
        } catch (IllegalStateException e) {
            Debug3LM.warn(TAG, "Invalid state!");
        } catch (SecurityException e) {
            Debug3LM.warn(TAG, "Security exception!");
        }
        if (vpnFD != null)
            Debug3LM.spew(TAG, "3LM L3 VPN established.");
        sMaster.resetVpnL3FD(vpnFD);
    }
}
