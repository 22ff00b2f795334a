/*
 * Tests five sample addresses, one of each address class. Each must survive conversion to text, to
 * its packed PacketAddress form and to a certificate CN, and come back with the same class,
 * address class and bytes. Malformed text, an unknown packed value and certificate names without a
 * valid CN must be refused with RoutingException or RoutingAddressMissingException.
 */
package com.braroria.messagequeue.address;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingAddressMissingException;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress.AddressClass;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

/** Routing addresses in their text, packed and certificate-name forms. */
public class RoutingAddressTest {
    private static RoutingAddress[] addresses() throws RoutingException {
        // The device address sets its fields to 0xABCDEF, 0xFFFFF and 0xFFF, so the round trips
        // also cover large field values.
        return new RoutingAddress[] {
            new DeviceAddress(0xABCDEF, 0xFFFFF, 0xFFF),
            new EnterpriseServerAddress(3, 1, 4),
            new MultiTenantEnterpriseServerAddress(3, 1, 0, AddressClass.KDDI_CONSUMER_ENTERPRISE_SERVER),
            new InternalRouterAddress(5),
            new InternalServerAddress(6, 1),
        };
    }

    /**
     * Compares class, addressClass and the raw bytes directly, so the check does not depend on how
     * the address classes define equals.
     */
    private static void assertSameAddress(RoutingAddress expected, RoutingAddress actual) {
        assertEquals(expected.getClass(), actual.getClass());
        assertEquals(expected.addressClass, actual.addressClass);
        assertArrayEquals(expected.bytes, actual.bytes);
    }

    @Test
    public void textAndPackedFormsRoundTrip() throws Exception {
        for (RoutingAddress a : addresses()) {
            assertSameAddress(a, RoutingAddress.parseFromString(a.toString()));
            assertSameAddress(a, RoutingAddress.parse(a.toAddress()));
        }
    }

    /** The CN of a device or server certificate carries its address, as the provisioning server writes it. */
    @Test
    public void certificateNameRoundTrips() throws Exception {
        for (RoutingAddress a : addresses()) {
            String cn = RoutingCertificateUtils.toUniqueIdentifier(a, "serial 1");
            // The CN goes through X500Principal and back out in RFC 2253 form, so the parser sees
            // it quoted and escaped the way a real certificate subject would be.
            String dn = new X500Principal("O=Braroria, CN=" + cn).getName(X500Principal.RFC2253);
            assertSameAddress(a, RoutingCertificateUtils.getRoutingAddressFromSubjectDN(dn));
        }
    }

    @Test
    public void malformedFormsAreRefused() throws Exception {
        // Each string is expected to make parseFromString throw RoutingException; reaching fail(s)
        // reports which one was accepted.
        for (String s : new String[] {"device=7,app=2", "router", "class=NONE,enterprise=1,service=1,server=1", "user=1",
                "internal_service=65536,server=1"}) {
            try {
                RoutingAddress.parseFromString(s);
                fail(s);
            } catch (RoutingException expected) {
            }
        }
        try {
            // A packed value whose only nonzero bits are 6 in its top byte must not parse.
            RoutingAddress.parse(new PacketAddress(6L << 56));
            fail();
        } catch (RoutingException expected) {
        }
        String cn = RoutingCertificateUtils.toUniqueIdentifier(new InternalRouterAddress(5), "");
        // The three DNs are: one with no CN at all, one whose CN has its 0x1001 text changed to
        // 0x1002, and one whose CN is cut to its first 20 characters.
        for (String dn : new String[] {"O=Braroria", "CN=" + cn.replace("0x1001", "0x1002"), "CN=" + cn.substring(0, 20)}) {
            try {
                RoutingCertificateUtils.getRoutingAddressFromSubjectDN(dn);
                fail(dn);
            } catch (RoutingAddressMissingException expected) {
            }
        }
    }
}
