/*
 * Holds constant defaults and the server endpoints, which can change at run time. The static block
 * takes the queue host from a system property, or falls back to one of two built-in hosts chosen
 * by the extended flag. It then derives the queue port, router list and provisioning address from
 * that host. updateProvServer repeats the same derivation for a new host at run time.
 */
package com.braroria.dm;

import com.braroria.dm.platform.SystemProperties;

public class DefaultProperties
{
    /**
     * Policy values are compared as strings, so stored settings must use exactly "0" and "1".
     */
    public static final String NOT_ENABLED = "0";
    public static final String ENABLED = "1";

    public static final short POLICY_PROCESSING_MESSAGE_SOCKET_SERVER_PORT_ID = 1;
    public static final short STREAMING_PROCESSING_MESSAGE_SOCKET_SERVER_PORT_ID = 2;
    public static final short LOCAL_SERVER_PORT = 0;

    // Set the default queue parameters
    public static final Long QUEUE_BACKOFF_CUTOFF_MILLIS = new Long(900000); // 15 min
    public static final Long QUEUE_BACKOFF_STEP_MILLIS = new Long(5000); // starts at 5 s

    public static final Long QUEUE_KEEPALIVE_TIMEOUT_MILLIS = new Long(600000); // 10 min
    public static final Long QUEUE_KEEPALIVE_RESPONSE_TIMEOUT_MILLIS = new Long(120000); // 2 min
    public static final Long QUEUE_BACKOFF_SOFT_RESET = new Long(2);

    // To change the queue hostname see QUEUE_HOST!
    public static final String ENTERPRISE_CNAME = "enterprise.example";

    /**
     * Public and mutable: the static block sets these and updateProvServer overwrites them, so
     * readers see whichever host was set last.
     */
    public static String QUEUE_HOST;
    public static String QUEUE_PORT;
    public static String PROVISIONING_SERVER_ADDR;
    public static String PROVISIONING_SERVER_PORT;
    public static String MSG_ROUTER_LIST;
    public static String VPN_LOAD_TEST_URLS;

    public static final String BACKEND_SERVER_NAME = "default_server";
    public static final String BACKEND_SERVICE_NAME = "default_service";

    public static final String DEVICE_NAME = "";
    public static final String USER_AUTH_TOKEN = "";
    public static final String USER_ID = "";

    static
    {
        boolean isKddi = SystemProperties.getInt("ro.3LM.extended", 0) == 1;

        // Determine the server address, unless overridden by a system property
        String addr = SystemProperties.get("ro.3LM.address", "");
        // An unset property returns the empty default, which selects a built-in host.
        if (addr == null || addr.equals("")) {
          if (!isKddi) {
            addr = "p.provisioning.example";
          } else {
            addr = "ps.carrier.example";
          }
        }
        QUEUE_HOST = addr;
        QUEUE_PORT = "443";
        // The router list is the host plus port 443; for example, host h gives "h:443".
        MSG_ROUTER_LIST = addr + ":443";
        resetProvisioningServerAddr();

        VPN_LOAD_TEST_URLS = SystemProperties.get(
                "ro.3LM.vpn_load_test_urls",
                "http://192.168.42.50:8888/," +
                "http://192.168.42.50:8888/setup_vpn_server.html");
    }

    public static void resetProvisioningServerAddr() {
        // The provisioning server follows the queue host, but on port 80 instead of 443.
        PROVISIONING_SERVER_ADDR = QUEUE_HOST;
        PROVISIONING_SERVER_PORT = "80";
    }

    /**
     * Updates the host, port, router list and provisioning address together so they stay
     * consistent; VPN_LOAD_TEST_URLS is left unchanged.
     */
    public static void updateProvServer(String addr) {
        DefaultProperties.QUEUE_HOST = addr;
        DefaultProperties.QUEUE_PORT = "443";
        DefaultProperties.MSG_ROUTER_LIST = addr + ":443";
        DefaultProperties.resetProvisioningServerAddr();
    }
}
