/*
 * Builds RoutingRegion values, each a packed address paired with a mask value and the byte 0x01.
 * They cover the class, enterprise, service, device and single-endpoint levels. Class- and
 * enterprise-level regions start from a base RoutingAddress that is zero except for the class code
 * and, for enterprise regions, the enterprise id.
 */
package com.braroria.messagequeue.address;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingRegion;

public class RoutingRegionUtil {

        /**
         * Passed straight to RoutingRegion. FULL_MASK and ENTERPRISE_SERVER_LEVEL_MASK share the
         * value 64, and the two service masks share 48.
         */
        public static final int CLASS_LEVEL_MASK = 8;
        public static final int ENTERPRISE_LEVEL_MASK = 32;
        public static final int ENTERPRISE_SERVER_LEVEL_MASK = 64;
        public static final int ENTERPRISE_SERVICE_LEVEL_MASK = 48;
        public static final int DEVICE_LEVEL_MASK = 52;
        public static final int INTERNAL_SERVICE_LEVEL_MASK = 48;
        public static final int FULL_MASK = 64;

    public static RoutingRegion region(PacketAddress address, int mask) {
        // Every region built by this class gets 0x01 as its third argument.
        return new RoutingRegion(address, mask, (byte) 0x01);
    }

    public static RoutingRegion region(RoutingAddress address, int mask) {
        return region(address.toAddress(), mask);
    }

    public static RoutingRegion region(RoutingAddress.AddressClass addressClass) {
        // Only byte 0 is set, so every other byte of the region's address is zero.
        return region(new RoutingAddress(addressClass), CLASS_LEVEL_MASK);
    }

    public static RoutingRegion enterpriseEndpoints(int enterpriseId, RoutingAddress.AddressClass routingClass) {
        RoutingAddress address = new RoutingAddress(routingClass);
        // Writes into the bytes array directly, after the constructor has set byte 0 to the class
        // code.
        AddressParseUtil.set8To31( address.bytes, enterpriseId);
        return region(address, ENTERPRISE_LEVEL_MASK);
    }

    public static RoutingRegion enterpriseDevices(int enterpriseId) {
        return enterpriseEndpoints(enterpriseId, RoutingAddress.AddressClass.DEVICE);
    }

    /**
     * Works for plain and multi-tenant enterprise server classes alike; the class passed in sets
     * byte 0.
     */
    public static RoutingRegion enterpriseServers(RoutingAddress.AddressClass addressClass, int enterpriseId) {
        return enterpriseEndpoints(enterpriseId, addressClass);
    }

    public static RoutingRegion enterpriseRouters(int enterpriseId) {
        return enterpriseEndpoints(enterpriseId, RoutingAddress.AddressClass.ENTERPRISE_ROUTER);
    }

    public static RoutingRegion internalServers() {
        return region(RoutingAddress.AddressClass.INTERNAL_SERVER);
    }

    public static RoutingRegion internalRouters() {
        return region(RoutingAddress.AddressClass.INTERNAL_ROUTER);
    }

    public static RoutingRegion device(DeviceAddress address) {
        return region(address, DEVICE_LEVEL_MASK);
    }

    public static RoutingRegion service(EnterpriseServerAddress address) {
        return region(address, ENTERPRISE_SERVICE_LEVEL_MASK);
    }

    public static RoutingRegion service(InternalServerAddress address) {
        return region(address, INTERNAL_SERVICE_LEVEL_MASK);
    }

    public static RoutingRegion router(EnterpriseRouterAddress address) {
        // Routers and single endpoints use FULL_MASK, the largest value, instead of a class,
        // enterprise or service level.
        return region(address, FULL_MASK);
    }

    public static RoutingRegion router(InternalRouterAddress address) {
        return region(address, FULL_MASK);
    }

    public static RoutingRegion endpoint(InternalServerAddress address) {
        return region(address, FULL_MASK);
    }

    public static RoutingRegion endpoint(EnterpriseServerAddress address) {
        return region(address, FULL_MASK);
    }

    public static RoutingRegion endpoint(DeviceAddress address) {
        return region(address, FULL_MASK);
    }
}
