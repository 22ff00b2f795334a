/*
 * Converts between the 64-bit value of a PacketAddress, an 8-byte array whose byte 0 holds the
 * address class code, and typed routing addresses. Parsing dispatches on byte 0 to a subclass
 * parser, reaching the multi-tenant classes through findByValue; parseFromString instead builds
 * addresses from comma-separated key=value text. Subclasses share the bytes array through the
 * protected constructor, which overwrites byte 0 with the class code. fill, toAddress, equals and
 * hashCode all work on those bytes. parseNullable, parseUnchecked and debug wrap parse, each
 * handling failure differently.
 */
package com.braroria.messagequeue.address;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the base class of all routing addresses.  It encapsulates the bytes of a PacketAddress and can figure out
 * how to interpret them as a more specific address, based on the address class stored in the first byte.  The
 * supported addresses are:
 *
 * DeviceAddress - a device, identified by its enterprise ID, device ID and app ID.
 *
 * InternalServerAddress - a server that is not contained in a particular enterprise.
 *
 * EnterpriseServerAddress - a server that is located inside an enterprise.
 *
 * MultiTenantEnterpriseServerAddress - an enterprise server of one of the multi-tenant address classes.
 *
 * InternalRouterAddress - a router that is not located in any particular enterprise.
 *
 * EnterpriseRouterAddress - a router that belongs to an enterprise.
 */
public class RoutingAddress {

    /**
     * Each constant carries the one-byte code stored in byte 0 of an address; codes 100 and 101
     * are the multi-tenant enterprise server classes.
     */
    public static enum AddressClass {
        UNKNOWN((byte) 0),
        DEVICE((byte) 1),
        ENTERPRISE_SERVER((byte) 2),
        ENTERPRISE_ROUTER((byte) 3),
        INTERNAL_ROUTER((byte) 4),
        INTERNAL_SERVER((byte) 5),
        MULTI_TENANT_ENTERPRISE_SERVER((byte) 100),
        KDDI_CONSUMER_ENTERPRISE_SERVER((byte) 101);

        /**
         * Lists the classes that isMultiTenantMode accepts and that findByValue searches for codes
         * above 5, so a new multi-tenant class must be added here to be parsed.
         */
        public static final AddressClass[] multitenant_addresses = new AddressClass[]{
                                                    AddressClass.MULTI_TENANT_ENTERPRISE_SERVER,
                                                    AddressClass.KDDI_CONSUMER_ENTERPRISE_SERVER
                                                };

        /**
         * Codes 0 to 5 map directly, and any other code is searched for in multitenant_addresses.
         * An unmatched value such as 6 throws a RoutingException with code 1.
         */
        public static AddressClass findByValue(int value) throws RoutingException {
            switch (value) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return DEVICE;
                case 2:
                    return ENTERPRISE_SERVER;
                case 3:
                    return ENTERPRISE_ROUTER;
                case 4:
                    return INTERNAL_ROUTER;
                case 5:
                    return INTERNAL_SERVER;
                default:
                    for(int i=0; i < multitenant_addresses.length; i++) {
                        if (multitenant_addresses[i].value == value)
                            return multitenant_addresses[i];
                    }
                    throw new RoutingException(1, "Unknown device class " + value);
            }
        }

        /**
         * Compares by code against the multitenant_addresses list, so only codes 100 and 101
         * return true.
         */
        public boolean isMultiTenantMode() {
            for(int i=0; i < multitenant_addresses.length; i++) {
                if (value == multitenant_addresses[i].value) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Counts the multi-tenant classes as enterprise servers, as well as ENTERPRISE_SERVER
         * itself.
         */
        public boolean isEnterpriseServer() {
            return isMultiTenantMode() || value == ENTERPRISE_SERVER.value;
        }

        public boolean isKddiConsumerEnterpriseServer() {
            return value == KDDI_CONSUMER_ENTERPRISE_SERVER.value;
        }

        public boolean isEnterpriseRouter() {
            return value == ENTERPRISE_ROUTER.value;
        }

        public boolean isInternalRouter() {
            return value == INTERNAL_ROUTER.value;
        }

        /**
         * True for both the enterprise and the internal router class.
         */
        public boolean isRouter() {
            return value == INTERNAL_ROUTER.value || value == ENTERPRISE_ROUTER.value;
        }

        public boolean isDevice() {
            return value == DEVICE.value;
        }

        /**
         * The code written to byte 0 of every address and compared by each is* method.
         */
        public final byte value;

        private AddressClass(byte value) {
            this.value = value;
        }
    }

    /**
     * The 8 bytes of the packed address, with byte 0 holding the class code. The array is public
     * and writable, and RoutingRegionUtil writes an enterprise id into it directly.
     */
    public final byte[] bytes;
    public final AddressClass addressClass;

    // Returns the service address of a server address, i.e. the same address with the server id set to 0.
    public static RoutingAddress makeServiceAddress(RoutingAddress address) throws RoutingException {
        // The multi-tenant case is handled in its own branch so that the rebuilt address keeps its
        // own class code, 100 or 101.
        if (address.addressClass.value == AddressClass.ENTERPRISE_SERVER.value) {
            EnterpriseServerAddress addr = (EnterpriseServerAddress) address;
            return new EnterpriseServerAddress(addr.enterpriseId, addr.serviceId, 0);
        } else if (address.addressClass.isMultiTenantMode()) {
            MultiTenantEnterpriseServerAddress addr = (MultiTenantEnterpriseServerAddress) address;
            return new MultiTenantEnterpriseServerAddress(addr.enterpriseId, addr.serviceId, 0, address.addressClass);
        } else if (address.addressClass.value == AddressClass.INTERNAL_SERVER.value) {
            InternalServerAddress addr = (InternalServerAddress) address;
            return new InternalServerAddress(addr.serviceId, 0);
        } else {
            // Devices, routers and UNKNOWN addresses carry no service id, so they are rejected.
            throw new RoutingException(1, "Cannot extract service from non-server address");
        }
    }

    /**
     * Unpacks the 64-bit value into 8 bytes through AddressParseUtil.set64, the layout that parse
     * and the subclass parsers read.
     */
    public static byte[] splitBytes(PacketAddress addr) {
        byte[] values = new byte[8];
        AddressParseUtil.set64(values, addr.getAddress());
        return values;
    }

    /**
     * The five fixed classes are tested first, and only other codes go through findByValue, which
     * throws for unknown codes. UNKNOWN, code 0, is found there but is not multi-tenant, so it
     * ends in the "Invalid device class" exception.
     */
    public static RoutingAddress parse(byte[] values) throws RoutingException {
        if (values[0] == AddressClass.DEVICE.value) {
            return DeviceAddress.parseDeviceAddress(values);
        } else if (values[0] == AddressClass.ENTERPRISE_SERVER.value) {
            return EnterpriseServerAddress.parseEnterpriseServerAddress(values);
        } else if (values[0] == AddressClass.ENTERPRISE_ROUTER.value) {
            return EnterpriseRouterAddress.parseEnterpriseRouterAddress(values);
        } else if (values[0] == AddressClass.INTERNAL_ROUTER.value) {
            return InternalRouterAddress.parseInternalRouterAddress(values);
        } else if (values[0] == AddressClass.INTERNAL_SERVER.value) {
            return InternalServerAddress.parseInternalServerAddress(values);
        } else {
            AddressClass addrClass = AddressClass.findByValue(values[0]);
            if (addrClass.isMultiTenantMode()) {
                return MultiTenantEnterpriseServerAddress.parseMultiTenantEnterpriseServerAddress(addrClass, values);
            } else {
                throw new RoutingException(1,"Invalid device class " + values[0]);
            }
        }
    }

    /**
     * The cast is unchecked, so a wrong T is not caught here; it fails with ClassCastException
     * only where the caller uses the result.
     */
    public static <T> T parseAs(PacketAddress addr) throws RoutingException {
        RoutingAddress res = parse(addr);
        return (T) res;
    }

    public static RoutingAddress parse(PacketAddress addr) throws RoutingException {
        return parse(splitBytes(addr));
    }

    /**
     * Any failure becomes one "Malformed address" RoutingException. This includes a missing key,
     * whose null value makes parseInt throw.
     */
    private static int value(Map<String,String> tokens, String key) throws RoutingException {
        try {
            return Integer.parseInt(tokens.get(key));
        } catch (Exception e) {
            throw new RoutingException(1, "Malformed address");
        }
    }

    /**
     * Example: "enterprise=7,device=3,app=2" gives DeviceAddress(7, 3, 2). Keys are checked in the
     * order device, class, router, internal_service, so the first of these present decides the
     * type. Only the whole string is trimmed, so a space after a comma becomes part of the next
     * key.
     */
    public static RoutingAddress parseFromString(String address) throws RoutingException {
        Map<String, String> tokens = new HashMap<>();
        String[] parts = address.trim().split(",");

        for (String s : parts) {
            // Each part must split into exactly one key and one value: "a", "a=" and "a=b=c" all
            // throw. A repeated key keeps its last value.
            String[] sub = s.split("=");
            if (sub.length != 2)
                throw new RoutingException(1, "Malformed address " + address);
            tokens.put(sub[0], sub[1]);
        }

        if (tokens.containsKey("device")) {
            return new DeviceAddress(value(tokens, "enterprise"), value(tokens, "device"), value(tokens, "app"));
        } else if (tokens.containsKey("class")) {
            try {
                // valueOf expects the constant's name, such as ENTERPRISE_SERVER, not its code. An
                // unknown name throws and is reported by the catch below as "Malformed address",
                // which also wraps failures from the value lookups.
                AddressClass cls = AddressClass.valueOf(tokens.get("class"));
                if (cls == null) {
                    throw new RoutingException(1, "Malformed address");
                } else if (cls.isMultiTenantMode()) {
                    return new MultiTenantEnterpriseServerAddress(value(tokens, "enterprise"), value(tokens, "service"), value(tokens, "server"), cls);
                } else {
                    // Every class name that is not multi-tenant, DEVICE included, builds an
                    // EnterpriseServerAddress here.
                    return new EnterpriseServerAddress(value(tokens, "enterprise"), value(tokens, "service"), value(tokens, "server"));
                }
            } catch (Exception e) {
                throw new RoutingException(1, "Malformed address");
            }
        } else if (tokens.containsKey("router")) {
            return new InternalRouterAddress(value(tokens, "router"));
        } else if (tokens.containsKey("internal_service")) {
            // Needs a server key as well; if it is missing, value throws.
            return new InternalServerAddress(value(tokens, "internal_service"), value(tokens, "server"));
        } else {
            throw new RoutingException(1, "Unsupported address type");
        }
    }

    /**
     * A null array is replaced by eight zero bytes, giving an address where only the class code is
     * set. A non-null array is stored as given, so writing byte 0 also changes the caller's array.
     */
    protected RoutingAddress(byte[] values, AddressClass addrClass) {
        this.addressClass = addrClass;

        if (values == null) {
            values = new byte[8];
            AddressParseUtil.set64(values, 0L);
        }

        this.bytes = values;
        this.bytes[0] = addrClass.value;
    }

    protected RoutingAddress(AddressClass addrClass) {
        this(null, addrClass);
    }

    /**
     * Writes the packed value into an existing PacketAddress instead of allocating a new one as
     * toAddress does.
     */
    public void fill(PacketAddress address) {
        address.setAddress(AddressParseUtil.parse64(bytes));
    }

    public PacketAddress toAddress() {
        return new PacketAddress(AddressParseUtil.parse64(bytes));
    }

    /**
     * Compares all 8 bytes, class code included, so two objects of different subclasses are equal
     * when their bytes match. Both arrays need at least 8 bytes.
     */
    public boolean equals(RoutingAddress addr) {
        for(int i=0; i < 8; i++) {
            if ( addr.bytes[i] != this.bytes[i])
                return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoutingAddress && equals((RoutingAddress) o);
    }

    /**
     * Combines the same 8 bytes that equals compares, which keeps the two consistent; bytes enter
     * as signed values.
     */
    @Override
    public int hashCode() {
        int h = 1;
        for(int i=0; i < 8; i++) {
            h = 31 * h + bytes[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return debugString();
    }

    /**
     * The base form gives only the name of the class constant.
     */
    public String debugString() {
        return addressClass.toString();
    }

    public boolean isEnterpriseService() { return false; }

    public boolean isEnterpriseServer() { return addressClass.isEnterpriseServer(); }

    /**
     * Shifting left and then arithmetically right by 32 keeps the low 32 bits as a signed int. For
     * example, a low word of 0xFFFFFFFF gives -1.
     */
    public static int getEnterpriseEndpoint(PacketAddress remote) {
        long value = (remote.getAddress() << 32);
        return (int) (value >> 32);
    }

    /**
     * Keeps the 24 bits above the low word and masks off the top 8.
     */
    public static int getEnterpriseId(PacketAddress remote) {
        return (int)((remote.getAddress() >> 32) & 0xFFFFFFL);
    }

    /**
     * Returns "null" for a null address and an "INVALID:" prefix when parse fails, so logging an
     * address never throws a RoutingException.
     */
    public static String debug(PacketAddress address) {
        String debugString;
        try {
            debugString = address == null ? "null" : parse(address).debugString();
        } catch (RoutingException e) {
            debugString = "INVALID:" + address.toString();
        }
        return debugString;
    }

    /**
     * A failed parse gives a zero-filled UNKNOWN address instead of an exception.
     */
    public static RoutingAddress parseNullable(PacketAddress addr) {
        RoutingAddress address;
        try {
            address = RoutingAddress.parse(addr);
        } catch (RoutingException e) {
            address = new RoutingAddress(RoutingAddress.AddressClass.UNKNOWN);
        }
        return address;
    }

    /**
     * For callers that cannot declare RoutingException; the RoutingException is kept as the
     * RuntimeException's cause.
     */
    public static RoutingAddress parseUnchecked(PacketAddress addr) {
        try {
            return parse(addr);
        } catch (RoutingException e) {
            throw new RuntimeException(e);
        }
    }
}
