/*
 * Reads a routing address from a certificate's subject name, and writes addresses in the string
 * form that name carries. Lookup runs from keystore to chain to first certificate, then the RFC
 * 2253 subject and its CN value. fromUniqueIdentifier checks a fixed-width header there and hands
 * the packed 64-bit value to RoutingAddress.parse. derive builds an address from a numeric class
 * code, taking a missing enterprise id for devices and enterprise servers from the chain.
 * toUniqueIdentifier produces the format fromUniqueIdentifier reads.
 */
package com.braroria.messagequeue.address;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingAddressMissingException;
import com.braroria.messagequeue.RoutingException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingCertificateUtils {

    /**
     * Passed as the enterprise id to derive to make it read the id from the certificate chain
     * instead.
     */
    public static final int UNSPECIFIED_ENTERPRISE = -1;
    public static final String EXPECTED_UNIQUE_IDENTIFIER_NAME = "BRARORIA_UNIQUE_IDENTIFIER_KEY";
    public static final String UNIQUE_IDENTIFIER_OID = "2.5.4.45";
    public static final String EXPECTED_CN_STRING = "CN";
    public static final int ENCODING_VERSION = 0x1001;
    public static final int ENCODING_MAGIC_NUMBER = 0x23D4;

    private static Logger logger = LoggerFactory.getLogger(RoutingCertificateUtils.class);

    private RoutingCertificateUtils() {}

    public static RoutingAddress getRoutingAddressFromSubjectDN(String subjectDN)
        throws RoutingAddressMissingException {
        if (subjectDN == null || subjectDN.length() == 0) {
            throw new RoutingAddressMissingException("No subject DN found for routing certificate");
        }

        // The first part beginning with "CN" is used; substring skips "CN" and the "=" after it.
        String[] parts = subjectDN.split(", ?"); // ','  followed by an optional whitespace
        for(int i=0; i<parts.length; i++) {
            if (parts[i].startsWith(EXPECTED_CN_STRING)) {
                return fromUniqueIdentifier(parts[i].substring(EXPECTED_CN_STRING.length()+1));
            }
        }

        // Reached only when no part starts with "CN".
        logger.error("No routing address present in the certificate subject: {}", subjectDN);
        throw new RoutingAddressMissingException("No encoded routing address found");
    }

    public static RoutingAddress getRoutingAddressFromCertificate(Certificate cert)
        throws RoutingAddressMissingException {

        if (cert == null) {
            throw new RoutingAddressMissingException("Empty certificate");
        }

        // Only an X509 certificate has a subject principal to read.
        if (!(cert instanceof X509Certificate)) {
            logger.error("Non-X509 certificate:");
            logger.error(cert.toString());
            throw new RoutingAddressMissingException("Non-X509 certificate");
        }

        X509Certificate certX509 = (X509Certificate)cert;
        X500Principal principal = certX509.getSubjectX500Principal();
        if (principal == null) {
            throw new RoutingAddressMissingException("No subject DN found in routing certificate");
        }
        // RFC 2253 output separates attributes with commas and no spaces, which the split pattern
        // accepts.
        String subjectDN = principal.getName("RFC2253");
        return getRoutingAddressFromSubjectDN(subjectDN);
    }

    public static RoutingAddress getRoutingAddressFromCertificateChain(Certificate[] chain)
        throws RoutingAddressMissingException {
        if (chain == null || chain.length == 0) {
            throw new RoutingAddressMissingException("Empty certificate chain");
        }

        // Only the first certificate of the chain, the end-entity one, is read.
        return getRoutingAddressFromCertificate(chain[0]);
    }

    public static RoutingAddress getRoutingAddressFromKeystore(KeyStore keystore) throws RoutingException {
        Certificate[] certChain;
        try {
            // Reads the chain under alias "key". An absent alias yields null, which the chain
            // method turns into a RoutingAddressMissingException.
            certChain = keystore.getCertificateChain("key");
        } catch (KeyStoreException e) {
            throw new RoutingException(5, "No routing certificate found");
        }

        return getRoutingAddressFromCertificateChain(certChain);
    }

    /**
     * How deviceId and serviceId are used depends on the class: for servers deviceId becomes the
     * server id, and for devices serviceId becomes the app id. Only DEVICE and ENTERPRISE_SERVER
     * fall back to the chain when enterpriseRoutingId is UNSPECIFIED_ENTERPRISE. Multi-tenant
     * classes throw code 3 instead, ENTERPRISE_ROUTER uses the value as given, and the internal
     * classes ignore it.
     */
    public static RoutingAddress derive(
                        int enterpriseRoutingId,
                        Certificate[] certChain,
                        int routingClass,
                        int deviceId,
                        int serviceId) throws RoutingException, RoutingAddressMissingException {
        RoutingAddress address;
        RoutingAddress.AddressClass c = RoutingAddress.AddressClass.findByValue(routingClass);
        switch(c) {
            case DEVICE:
                {
                    int i = enterpriseRoutingId == UNSPECIFIED_ENTERPRISE ? getEnterpriseRoutingIdFromCertChain(certChain) : enterpriseRoutingId;
                    address = new DeviceAddress(i, deviceId, serviceId);
                }
                break;
            case ENTERPRISE_SERVER:
                {
                    int i = enterpriseRoutingId == UNSPECIFIED_ENTERPRISE ? getEnterpriseRoutingIdFromCertChain(certChain) : enterpriseRoutingId;
                    address = new EnterpriseServerAddress(i, serviceId, deviceId);
                }
                break;
            case ENTERPRISE_ROUTER:
                address = new EnterpriseRouterAddress(enterpriseRoutingId, deviceId);
                break;
            case INTERNAL_ROUTER:
                address = new InternalRouterAddress(deviceId);
                break;
            case INTERNAL_SERVER:
                address = new InternalServerAddress(serviceId, deviceId);
                break;
            // Apart from the two multi-tenant codes, only UNKNOWN reaches here, since findByValue
            // already rejected every other code.
            default:
                if (c.isMultiTenantMode()) {
                    if (enterpriseRoutingId == UNSPECIFIED_ENTERPRISE)
                        throw new RoutingException(3,"No enterprise Id specified");
                    address = new MultiTenantEnterpriseServerAddress(enterpriseRoutingId, serviceId, deviceId, c);
                } else {
                    throw new RoutingException(1,"Unknown routing class " + routingClass);
                }
        }
        return address;
    }

    private static int getEnterpriseRoutingIdFromCertChain(Certificate[] certChain)
        throws RoutingAddressMissingException {
        // Takes the enterprise id from the chain's own address via parse8To31, the field that
        // RoutingRegionUtil writes with set8To31.
        RoutingAddress chainAddress = getRoutingAddressFromCertificateChain(certChain);
        return AddressParseUtil.parse8To31(chainAddress.bytes);
    }

    public static String toUniqueIdentifier(RoutingAddress address, String suffix) {
        // The layout is "0x", the magic number as four hex digits, "0x", the version as four hex
        // digits, "0x", then 16 hex digits of the address, "|" and the suffix. %16x pads with
        // spaces, and replace turns them into zeros, so the prefix is always 30 characters at the
        // offsets fromUniqueIdentifier checks.
        String formatted = String.format("0x%x0x%x0x%16x", ENCODING_MAGIC_NUMBER, ENCODING_VERSION, address.toAddress().address);
        return String.format("%s|%s", formatted.replace(' ', '0'), suffix);
    }

    public static RoutingAddress fromUniqueIdentifier(String value) throws RoutingAddressMissingException {
        if (value == null) {
            throw new RoutingAddressMissingException("Null encoded routing address found");
        }

        // Fixed offsets: "0x" at 0-2, magic at 2-6, "0x" at 6-8, version at 8-12, "0x" at 12-14,
        // the address at 14-30 and "|" at 30; anything after the separator is ignored. A string
        // that is too short throws IndexOutOfBoundsException, which the catch below turns into the
        // missing-address exception.
        try {
            if (value.substring(0, 2).equals("0x")) {
                if (Integer.parseInt(value.substring(2, 6), 16) == ENCODING_MAGIC_NUMBER) {
                    if (value.substring(6, 8).equals("0x")) {
                        if (Integer.parseInt(value.substring(8, 12), 16) == ENCODING_VERSION) {
                            if (value.substring(12, 14).equals("0x")) {
                                long packedAddress = Long.parseLong(value.substring(14, 30), 16);
                                if (value.charAt(30) == '|') {
                                    try {
                                        return RoutingAddress.parse(new PacketAddress(packedAddress));
                                    } catch (RoutingException e) {
                                        throw new RoutingAddressMissingException("Invalid routing address " + packedAddress, e);
                                    }
                                }
                            } else {
                                throw new RoutingAddressMissingException("Invalid encoded routing string " + value);
                            }
                        } else {
                            throw new RoutingAddressMissingException("Unsupported routing encoding version for " + value);
                        }
                    } else {
                        throw new RoutingAddressMissingException("Invalid encoded routing string " + value);
                    }
                } else {
                    throw new RoutingAddressMissingException("Invalid encoded routing string " + value);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new RoutingAddressMissingException("Invalid encoded routing string " + value, e);
        } catch (NumberFormatException e) {
            throw new RoutingAddressMissingException("Invalid encoded routing string " + value, e);
        }

        // Reached when the string lacks the leading "0x" or has no "|" at position 30.
        throw new RoutingAddressMissingException("Invalid encoded routing string " + value);
    }

}
