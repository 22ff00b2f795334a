/*
 * Holds one request record of nine numbered fields and converts it to and from an Apache Thrift
 * protocol stream. A string field counts as present when it is non-null. Each of the three int
 * fields keeps its presence in a shared bit set, so its setter, unset and isSet methods must move
 * the bit together with the value. read fills fields from the stream, then demands the primaryPort
 * bit and the three required strings, and write runs the same string checks before emitting
 * anything. The _Fields enum and metaDataMap let generic code reach a field by id or name through
 * setFieldValue, getFieldValue and isSet.
 */
package com.braroria.rpc.entperisemgmt;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocolException;

public class RouterProvisionRequest implements org.apache.thrift.TBase<RouterProvisionRequest, RouterProvisionRequest._Fields>, java.io.Serializable, Cloneable   {
  /**
   * Struct name passed to writeStructBegin in write; read calls readStructBegin but never looks at
   * the name it gets back.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("RouterProvisionRequest");

  /**
   * Each descriptor pairs a field name with a wire type and a numeric id. read matches incoming
   * fields by id and type alone, so these ids must stay in step with the cases in read and in
   * findByThriftId.
   */
  private static final org.apache.thrift.protocol.TField HOSTNAME_FIELD_DESC = new org.apache.thrift.protocol.TField("hostname", org.apache.thrift.protocol.TType.STRING, (short)1);
  private static final org.apache.thrift.protocol.TField IPV4_ADDRESS_FIELD_DESC = new org.apache.thrift.protocol.TField("ipv4Address", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField ROUTER_PUBLIC_KEY_FIELD_DESC = new org.apache.thrift.protocol.TField("routerPublicKey", org.apache.thrift.protocol.TType.STRING, (short)3);
  private static final org.apache.thrift.protocol.TField PRIMARY_PORT_FIELD_DESC = new org.apache.thrift.protocol.TField("primaryPort", org.apache.thrift.protocol.TType.I32, (short)4);
  private static final org.apache.thrift.protocol.TField SECONDARY_PORT_FIELD_DESC = new org.apache.thrift.protocol.TField("secondaryPort", org.apache.thrift.protocol.TType.I32, (short)5);
  private static final org.apache.thrift.protocol.TField ENCRYPTED_REQUEST_STRING_FIELD_DESC = new org.apache.thrift.protocol.TField("encryptedRequestString", org.apache.thrift.protocol.TType.STRING, (short)6);
  private static final org.apache.thrift.protocol.TField INIT_VECTOR_FIELD_DESC = new org.apache.thrift.protocol.TField("initVector", org.apache.thrift.protocol.TType.STRING, (short)7);
  private static final org.apache.thrift.protocol.TField MAGIC_NUMBER_FIELD_DESC = new org.apache.thrift.protocol.TField("magicNumber", org.apache.thrift.protocol.TType.I32, (short)8);
  private static final org.apache.thrift.protocol.TField LICENSE_KEY_FIELD_DESC = new org.apache.thrift.protocol.TField("licenseKey", org.apache.thrift.protocol.TType.STRING, (short)9);

  /**
   * hostname, ipv4Address and routerPublicKey are absent exactly when null, and validate rejects a
   * null in any of them.
   */
  public String hostname; // required
  public String ipv4Address; // required
  public String routerPublicKey; // required
  /**
   * Presence of primaryPort is bit 0 of __isset_bit_vector, not the value, so 0 is a legitimate
   * set value. Assigning this public field directly leaves the bit untouched.
   */
  public int primaryPort; // required
  /**
   * secondaryPort uses bit 1 and magicNumber bit 2. While a bit is clear the int keeps whatever
   * value it last held, but write does not emit it.
   */
  public int secondaryPort; // optional
  /**
   * The optional strings are absent when null, so no separate bit is kept for them.
   */
  public String encryptedRequestString; // optional
  public String initVector; // optional
  public int magicNumber; // optional
  public String licenseKey; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant carries the wire id and the field name used in the descriptors above, so
     * findByThriftId(4) and findByName("primaryPort") both give PRIMARY_PORT.
     */
    HOSTNAME((short)1, "hostname"),
    IPV4_ADDRESS((short)2, "ipv4Address"),
    ROUTER_PUBLIC_KEY((short)3, "routerPublicKey"),
    PRIMARY_PORT((short)4, "primaryPort"),
    SECONDARY_PORT((short)5, "secondaryPort"),
    ENCRYPTED_REQUEST_STRING((short)6, "encryptedRequestString"),
    INIT_VECTOR((short)7, "initVector"),
    MAGIC_NUMBER((short)8, "magicNumber"),
    LICENSE_KEY((short)9, "licenseKey");

    /**
     * Name index filled once by the static block below. Lookups are exact and case-sensitive, and
     * a null or unknown name gives null.
     */
    private static final Map<String, _Fields> byName = new HashMap<>();

    static {
      // Runs after every constant has been built, so getFieldName already returns its final value
      // for each of them.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids 1 to 9 map one-to-one onto the constants. Any other id, such as 0 or 10, returns null
      // instead of throwing, which fieldForId passes straight on to its caller.
      switch(fieldId) {
        case 1: // HOSTNAME
          return HOSTNAME;
        case 2: // IPV4_ADDRESS
          return IPV4_ADDRESS;
        case 3: // ROUTER_PUBLIC_KEY
          return ROUTER_PUBLIC_KEY;
        case 4: // PRIMARY_PORT
          return PRIMARY_PORT;
        case 5: // SECONDARY_PORT
          return SECONDARY_PORT;
        case 6: // ENCRYPTED_REQUEST_STRING
          return ENCRYPTED_REQUEST_STRING;
        case 7: // INIT_VECTOR
          return INIT_VECTOR;
        case 8: // MAGIC_NUMBER
          return MAGIC_NUMBER;
        case 9: // LICENSE_KEY
          return LICENSE_KEY;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Used by the int-keyed setFieldValue, getFieldValue and isSet, so an unknown id fails at
      // once with IllegalArgumentException naming the id. Without it, switching on a null constant
      // would throw NullPointerException.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) {
        throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      }
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    /**
     * Fixed at construction. The id is what goes on the wire; the name is what byName and the
     * metadata use.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __PRIMARYPORT_ISSET_ID = 0;
  /**
   * Bit indexes within __isset_bit_vector, one per int field, with primaryPort at 0, secondaryPort
   * at 1 and magicNumber at 2.
   */
  private static final int __SECONDARYPORT_ISSET_ID = 1;
  private static final int __MAGICNUMBER_ISSET_ID = 2;
  /**
   * Presence bits for the three int fields. The 3 is only a size hint. The copy constructor copies
   * all of it, clear resets its bits, and read sets bits as values arrive.
   */
  private BitSet __isset_bit_vector = new BitSet(3);

  /**
   * Read-only map from each field to its requirement level and wire type, in the declaration order
   * that EnumMap keeps.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Requirement levels recorded here are hostname, ipv4Address, routerPublicKey and primaryPort
    // as REQUIRED, the other five as OPTIONAL, matching what validate and read enforce.
    tmpMap.put(_Fields.HOSTNAME, new FieldMetaData("hostname", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.IPV4_ADDRESS, new FieldMetaData("ipv4Address", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.ROUTER_PUBLIC_KEY, new FieldMetaData("routerPublicKey", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.PRIMARY_PORT, new FieldMetaData("primaryPort", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.SECONDARY_PORT, new FieldMetaData("secondaryPort", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.ENCRYPTED_REQUEST_STRING, new FieldMetaData("encryptedRequestString", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.INIT_VECTOR, new FieldMetaData("initVector", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.MAGIC_NUMBER, new FieldMetaData("magicNumber", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.LICENSE_KEY, new FieldMetaData("licenseKey", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    // Wrapped before it is published, so code holding metaDataMap cannot change the entries.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map in Thrift's global metadata registry under this class, where generic
    // Thrift code can look it up by class.
    FieldMetaData.addStructMetaDataMap(RouterProvisionRequest.class, metaDataMap);
  }

  /**
   * Leaves strings null, ints 0 and every bit clear. validate fails until the three required
   * strings are set.
   */
  public RouterProvisionRequest() {
  }

  /**
   * Sets the four required fields and the primaryPort bit; the five optional fields stay absent.
   * Null strings are accepted here and only rejected later by validate.
   */
  public RouterProvisionRequest(
    String hostname,
    String ipv4Address,
    String routerPublicKey,
    int primaryPort)
  {
    this();
    this.hostname = hostname;
    this.ipv4Address = ipv4Address;
    this.routerPublicKey = routerPublicKey;
    this.primaryPort = primaryPort;
    setPrimaryPortIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RouterProvisionRequest(RouterProvisionRequest other) {
    // Clearing first and then OR-ing copies the source's bits exactly, so the presence of all
    // three ints carries over.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Strings are immutable, so sharing the reference gives a full copy. A null source leaves this
    // field at its default null.
    if (other.isSetHostname()) {
      this.hostname = other.hostname;
    }
    if (other.isSetIpv4Address()) {
      this.ipv4Address = other.ipv4Address;
    }
    if (other.isSetRouterPublicKey()) {
      this.routerPublicKey = other.routerPublicKey;
    }
    // The int values are copied whether or not their bits are set; the bits copied above keep
    // presence consistent with the source.
    this.primaryPort = other.primaryPort;
    this.secondaryPort = other.secondaryPort;
    if (other.isSetEncryptedRequestString()) {
      this.encryptedRequestString = other.encryptedRequestString;
    }
    if (other.isSetInitVector()) {
      this.initVector = other.initVector;
    }
    this.magicNumber = other.magicNumber;
    if (other.isSetLicenseKey()) {
      this.licenseKey = other.licenseKey;
    }
  }

  @Override
  public RouterProvisionRequest deepCopy() {
    // Both deepCopy and the deprecated clone delegate to the copy constructor, so they produce
    // identical copies.
    return new RouterProvisionRequest(this);
  }

  @Override
  @Deprecated
  public RouterProvisionRequest clone() {
    // Builds the copy through the copy constructor instead of Object.clone.
    return new RouterProvisionRequest(this);
  }

  @Override
  public void clear() {
    // Restores the state left by the no-arg constructor: strings null, bits cleared and ints back
    // to 0.
    this.hostname = null;
    this.ipv4Address = null;
    this.routerPublicKey = null;
    setPrimaryPortIsSet(false);
    this.primaryPort = 0;
    setSecondaryPortIsSet(false);
    this.secondaryPort = 0;
    this.encryptedRequestString = null;
    this.initVector = null;
    setMagicNumberIsSet(false);
    this.magicNumber = 0;
    this.licenseKey = null;
  }

  public String getHostname() {
    return this.hostname;
  }

  /**
   * Returns this so setters can be chained. Passing null has the same effect as unsetHostname.
   */
  public RouterProvisionRequest setHostname(String hostname) {
    this.hostname = hostname;
    return this;
  }

  public void unsetHostname() {
    this.hostname = null;
  }

  /** Returns true if field hostname is set (has been assigned a value) and false otherwise */
  public boolean isSetHostname() {
    return this.hostname != null;
  }

  /**
   * Passing true does nothing, because a string field becomes present only by holding a non-null
   * value. The other string fields' IsSet methods follow the same rule.
   */
  public void setHostnameIsSet(boolean value) {
    if (!value) {
      this.hostname = null;
    }
  }

  public String getIpv4Address() {
    return this.ipv4Address;
  }

  public RouterProvisionRequest setIpv4Address(String ipv4Address) {
    this.ipv4Address = ipv4Address;
    return this;
  }

  public void unsetIpv4Address() {
    this.ipv4Address = null;
  }

  /** Returns true if field ipv4Address is set (has been assigned a value) and false otherwise */
  public boolean isSetIpv4Address() {
    return this.ipv4Address != null;
  }

  public void setIpv4AddressIsSet(boolean value) {
    if (!value) {
      this.ipv4Address = null;
    }
  }

  public String getRouterPublicKey() {
    return this.routerPublicKey;
  }

  public RouterProvisionRequest setRouterPublicKey(String routerPublicKey) {
    this.routerPublicKey = routerPublicKey;
    return this;
  }

  public void unsetRouterPublicKey() {
    this.routerPublicKey = null;
  }

  /** Returns true if field routerPublicKey is set (has been assigned a value) and false otherwise */
  public boolean isSetRouterPublicKey() {
    return this.routerPublicKey != null;
  }

  public void setRouterPublicKeyIsSet(boolean value) {
    if (!value) {
      this.routerPublicKey = null;
    }
  }

  public int getPrimaryPort() {
    return this.primaryPort;
  }

  /**
   * Sets the value and bit 0 together. This is the route that keeps presence right, unlike
   * assigning the public field directly.
   */
  public RouterProvisionRequest setPrimaryPort(int primaryPort) {
    this.primaryPort = primaryPort;
    setPrimaryPortIsSet(true);
    return this;
  }

  /**
   * Clears only the bit; the value stays. write and equals still use primaryPort whatever its bit
   * says.
   */
  public void unsetPrimaryPort() {
    __isset_bit_vector.clear(__PRIMARYPORT_ISSET_ID);
  }

  /** Returns true if field primaryPort is set (has been assigned a value) and false otherwise */
  public boolean isSetPrimaryPort() {
    return __isset_bit_vector.get(__PRIMARYPORT_ISSET_ID);
  }

  public void setPrimaryPortIsSet(boolean value) {
    __isset_bit_vector.set(__PRIMARYPORT_ISSET_ID, value);
  }

  public int getSecondaryPort() {
    return this.secondaryPort;
  }

  /**
   * Sets the value and bit 1 together, so write will now emit the field.
   */
  public RouterProvisionRequest setSecondaryPort(int secondaryPort) {
    this.secondaryPort = secondaryPort;
    setSecondaryPortIsSet(true);
    return this;
  }

  /**
   * Clears bit 1 but keeps the old value. write, equals, hashCode and toString then skip it, while
   * the copy constructor still copies it.
   */
  public void unsetSecondaryPort() {
    __isset_bit_vector.clear(__SECONDARYPORT_ISSET_ID);
  }

  /** Returns true if field secondaryPort is set (has been assigned a value) and false otherwise */
  public boolean isSetSecondaryPort() {
    return __isset_bit_vector.get(__SECONDARYPORT_ISSET_ID);
  }

  public void setSecondaryPortIsSet(boolean value) {
    __isset_bit_vector.set(__SECONDARYPORT_ISSET_ID, value);
  }

  public String getEncryptedRequestString() {
    return this.encryptedRequestString;
  }

  public RouterProvisionRequest setEncryptedRequestString(String encryptedRequestString) {
    this.encryptedRequestString = encryptedRequestString;
    return this;
  }

  public void unsetEncryptedRequestString() {
    this.encryptedRequestString = null;
  }

  /** Returns true if field encryptedRequestString is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptedRequestString() {
    return this.encryptedRequestString != null;
  }

  public void setEncryptedRequestStringIsSet(boolean value) {
    if (!value) {
      this.encryptedRequestString = null;
    }
  }

  public String getInitVector() {
    return this.initVector;
  }

  public RouterProvisionRequest setInitVector(String initVector) {
    this.initVector = initVector;
    return this;
  }

  public void unsetInitVector() {
    this.initVector = null;
  }

  /** Returns true if field initVector is set (has been assigned a value) and false otherwise */
  public boolean isSetInitVector() {
    return this.initVector != null;
  }

  public void setInitVectorIsSet(boolean value) {
    if (!value) {
      this.initVector = null;
    }
  }

  public int getMagicNumber() {
    return this.magicNumber;
  }

  /**
   * Sets the value and bit 2 together, the same way as setSecondaryPort.
   */
  public RouterProvisionRequest setMagicNumber(int magicNumber) {
    this.magicNumber = magicNumber;
    setMagicNumberIsSet(true);
    return this;
  }

  /**
   * Clears bit 2 only; the stale value stays behind, just as with unsetSecondaryPort.
   */
  public void unsetMagicNumber() {
    __isset_bit_vector.clear(__MAGICNUMBER_ISSET_ID);
  }

  /** Returns true if field magicNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetMagicNumber() {
    return __isset_bit_vector.get(__MAGICNUMBER_ISSET_ID);
  }

  public void setMagicNumberIsSet(boolean value) {
    __isset_bit_vector.set(__MAGICNUMBER_ISSET_ID, value);
  }

  public String getLicenseKey() {
    return this.licenseKey;
  }

  public RouterProvisionRequest setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
    return this;
  }

  public void unsetLicenseKey() {
    this.licenseKey = null;
  }

  /** Returns true if field licenseKey is set (has been assigned a value) and false otherwise */
  public boolean isSetLicenseKey() {
    return this.licenseKey != null;
  }

  public void setLicenseKeyIsSet(boolean value) {
    if (!value) {
      this.licenseKey = null;
    }
  }

  /**
   * Generic setter. null unsets the field; any other value is cast to String or Integer, and an
   * Integer is unboxed. For example, setFieldValue(PRIMARY_PORT, 8080) sets primaryPort to 8080
   * and bit 0. A value of the wrong type throws ClassCastException.
   */
  @Override
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case HOSTNAME:
      if (value == null) {
        unsetHostname();
      } else {
        setHostname((String)value);
      }
      break;

    case IPV4_ADDRESS:
      if (value == null) {
        unsetIpv4Address();
      } else {
        setIpv4Address((String)value);
      }
      break;

    case ROUTER_PUBLIC_KEY:
      if (value == null) {
        unsetRouterPublicKey();
      } else {
        setRouterPublicKey((String)value);
      }
      break;

    case PRIMARY_PORT:
      if (value == null) {
        unsetPrimaryPort();
      } else {
        setPrimaryPort((Integer)value);
      }
      break;

    case SECONDARY_PORT:
      if (value == null) {
        unsetSecondaryPort();
      } else {
        setSecondaryPort((Integer)value);
      }
      break;

    case ENCRYPTED_REQUEST_STRING:
      if (value == null) {
        unsetEncryptedRequestString();
      } else {
        setEncryptedRequestString((String)value);
      }
      break;

    case INIT_VECTOR:
      if (value == null) {
        unsetInitVector();
      } else {
        setInitVector((String)value);
      }
      break;

    case MAGIC_NUMBER:
      if (value == null) {
        unsetMagicNumber();
      } else {
        setMagicNumber((Integer)value);
      }
      break;

    case LICENSE_KEY:
      if (value == null) {
        unsetLicenseKey();
      } else {
        setLicenseKey((String)value);
      }
      break;

    }
  }

  /**
   * Resolves the id with findByThriftIdOrThrow, so an unknown id throws before any field changes.
   */
  public void setFieldValue(int fieldID, Object value) {
    setFieldValue(_Fields.findByThriftIdOrThrow(fieldID), value);
  }

  /**
   * Strings come back as stored, possibly null. Ints are boxed whatever their bit says, so an
   * unset int yields its last value or 0. The trailing throw is reached only if no case matches.
   */
  @Override
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case HOSTNAME:
      return getHostname();

    case IPV4_ADDRESS:
      return getIpv4Address();

    case ROUTER_PUBLIC_KEY:
      return getRouterPublicKey();

    case PRIMARY_PORT:
      return new Integer(getPrimaryPort());

    case SECONDARY_PORT:
      return new Integer(getSecondaryPort());

    case ENCRYPTED_REQUEST_STRING:
      return getEncryptedRequestString();

    case INIT_VECTOR:
      return getInitVector();

    case MAGIC_NUMBER:
      return new Integer(getMagicNumber());

    case LICENSE_KEY:
      return getLicenseKey();

    }
    throw new IllegalStateException();
  }

  /**
   * Same id resolution as the int-keyed setter; an id outside 1 to 9 throws
   * IllegalArgumentException.
   */
  public Object getFieldValue(int fieldId) {
    return getFieldValue(_Fields.findByThriftIdOrThrow(fieldId));
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // A string field is tested for non-null and an int field is tested through its bit.
    switch (field) {
    case HOSTNAME:
      return isSetHostname();
    case IPV4_ADDRESS:
      return isSetIpv4Address();
    case ROUTER_PUBLIC_KEY:
      return isSetRouterPublicKey();
    case PRIMARY_PORT:
      return isSetPrimaryPort();
    case SECONDARY_PORT:
      return isSetSecondaryPort();
    case ENCRYPTED_REQUEST_STRING:
      return isSetEncryptedRequestString();
    case INIT_VECTOR:
      return isSetInitVector();
    case MAGIC_NUMBER:
      return isSetMagicNumber();
    case LICENSE_KEY:
      return isSetLicenseKey();
    }
    throw new IllegalStateException();
  }

  /**
   * Resolves the id with findByThriftIdOrThrow, so an unknown id throws instead of answering
   * false.
   */
  public boolean isSet(int fieldID) {
    return isSet(_Fields.findByThriftIdOrThrow(fieldID));
  }

  @Override
  public boolean equals(Object that) {
    // Anything that is not a RouterProvisionRequest, null included, is unequal; otherwise the
    // typed overload decides.
    if (that == null)
      return false;
    if (that instanceof RouterProvisionRequest)
      return this.equals((RouterProvisionRequest)that);
    return false;
  }

  /**
   * Checks fields in id order. Each field must be present in both objects or in neither, and when
   * present its values must match. Example: two requests differing only in an unset secondaryPort
   * holding 5 versus 0 are equal.
   */
  public boolean equals(RouterProvisionRequest that) {
    if (that == null)
      return false;

    boolean this_present_hostname = true && this.isSetHostname();
    boolean that_present_hostname = true && that.isSetHostname();
    if (this_present_hostname || that_present_hostname) {
      if (!(this_present_hostname && that_present_hostname))
        return false;
      if (!this.hostname.equals(that.hostname))
        return false;
    }

    boolean this_present_ipv4Address = true && this.isSetIpv4Address();
    boolean that_present_ipv4Address = true && that.isSetIpv4Address();
    if (this_present_ipv4Address || that_present_ipv4Address) {
      if (!(this_present_ipv4Address && that_present_ipv4Address))
        return false;
      if (!this.ipv4Address.equals(that.ipv4Address))
        return false;
    }

    boolean this_present_routerPublicKey = true && this.isSetRouterPublicKey();
    boolean that_present_routerPublicKey = true && that.isSetRouterPublicKey();
    if (this_present_routerPublicKey || that_present_routerPublicKey) {
      if (!(this_present_routerPublicKey && that_present_routerPublicKey))
        return false;
      if (!this.routerPublicKey.equals(that.routerPublicKey))
        return false;
    }

    // primaryPort is treated as always present, so its value is compared even when bit 0 is clear.
    boolean this_present_primaryPort = true;
    boolean that_present_primaryPort = true;
    if (this_present_primaryPort || that_present_primaryPort) {
      if (!(this_present_primaryPort && that_present_primaryPort))
        return false;
      if (this.primaryPort != that.primaryPort)
        return false;
    }

    // An optional int takes part only through its bit, so stale values behind a cleared bit are
    // ignored.
    boolean this_present_secondaryPort = true && this.isSetSecondaryPort();
    boolean that_present_secondaryPort = true && that.isSetSecondaryPort();
    if (this_present_secondaryPort || that_present_secondaryPort) {
      if (!(this_present_secondaryPort && that_present_secondaryPort))
        return false;
      if (this.secondaryPort != that.secondaryPort)
        return false;
    }

    boolean this_present_encryptedRequestString = true && this.isSetEncryptedRequestString();
    boolean that_present_encryptedRequestString = true && that.isSetEncryptedRequestString();
    if (this_present_encryptedRequestString || that_present_encryptedRequestString) {
      if (!(this_present_encryptedRequestString && that_present_encryptedRequestString))
        return false;
      if (!this.encryptedRequestString.equals(that.encryptedRequestString))
        return false;
    }

    boolean this_present_initVector = true && this.isSetInitVector();
    boolean that_present_initVector = true && that.isSetInitVector();
    if (this_present_initVector || that_present_initVector) {
      if (!(this_present_initVector && that_present_initVector))
        return false;
      if (!this.initVector.equals(that.initVector))
        return false;
    }

    boolean this_present_magicNumber = true && this.isSetMagicNumber();
    boolean that_present_magicNumber = true && that.isSetMagicNumber();
    if (this_present_magicNumber || that_present_magicNumber) {
      if (!(this_present_magicNumber && that_present_magicNumber))
        return false;
      if (this.magicNumber != that.magicNumber)
        return false;
    }

    boolean this_present_licenseKey = true && this.isSetLicenseKey();
    boolean that_present_licenseKey = true && that.isSetLicenseKey();
    if (this_present_licenseKey || that_present_licenseKey) {
      if (!(this_present_licenseKey && that_present_licenseKey))
        return false;
      if (!this.licenseKey.equals(that.licenseKey))
        return false;
    }

    return true;
  }

  /**
   * Mirrors equals: for each field in the same order it appends a presence flag, then the value
   * when present. Objects that equals treats as equal therefore get the same hash.
   */
  @Override
  public int hashCode() {
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_hostname = true && (isSetHostname());
    builder.append(present_hostname);
    if (present_hostname)
      builder.append(hostname);

    boolean present_ipv4Address = true && (isSetIpv4Address());
    builder.append(present_ipv4Address);
    if (present_ipv4Address)
      builder.append(ipv4Address);

    boolean present_routerPublicKey = true && (isSetRouterPublicKey());
    builder.append(present_routerPublicKey);
    if (present_routerPublicKey)
      builder.append(routerPublicKey);

    // Always counted as present, matching the treatment of primaryPort in equals.
    boolean present_primaryPort = true;
    builder.append(present_primaryPort);
    if (present_primaryPort)
      builder.append(primaryPort);

    boolean present_secondaryPort = true && (isSetSecondaryPort());
    builder.append(present_secondaryPort);
    if (present_secondaryPort)
      builder.append(secondaryPort);

    boolean present_encryptedRequestString = true && (isSetEncryptedRequestString());
    builder.append(present_encryptedRequestString);
    if (present_encryptedRequestString)
      builder.append(encryptedRequestString);

    boolean present_initVector = true && (isSetInitVector());
    builder.append(present_initVector);
    if (present_initVector)
      builder.append(initVector);

    boolean present_magicNumber = true && (isSetMagicNumber());
    builder.append(present_magicNumber);
    if (present_magicNumber)
      builder.append(magicNumber);

    boolean present_licenseKey = true && (isSetLicenseKey());
    builder.append(present_licenseKey);
    if (present_licenseKey)
      builder.append(licenseKey);

    return builder.toHashCode();
  }

  /**
   * Orders by class name when the classes differ. Otherwise it walks the fields in id order and
   * returns at the first difference. A null other throws NullPointerException from getClass.
   */
  @Override
  public int compareTo(RouterProvisionRequest other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    RouterProvisionRequest typedOther = (RouterProvisionRequest)other;

    // Presence decides first, and an unset field sorts before a set one. Example: this without
    // hostname against other with one gives false compared with true, which is -1.
    lastComparison = Boolean.valueOf(isSetHostname()).compareTo(typedOther.isSetHostname());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHostname()) {
      // Values are compared only when both sides are present; the presence check above already
      // returned if only one side was. Strings compare in their natural order.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.hostname, typedOther.hostname);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIpv4Address()).compareTo(typedOther.isSetIpv4Address());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIpv4Address()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.ipv4Address, typedOther.ipv4Address);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRouterPublicKey()).compareTo(typedOther.isSetRouterPublicKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRouterPublicKey()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.routerPublicKey, typedOther.routerPublicKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // primaryPort takes part through its bit here, the same way as the optional ints.
    lastComparison = Boolean.valueOf(isSetPrimaryPort()).compareTo(typedOther.isSetPrimaryPort());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPrimaryPort()) {
      // The ints compare numerically, so 80 sorts before 443.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.primaryPort, typedOther.primaryPort);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSecondaryPort()).compareTo(typedOther.isSetSecondaryPort());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSecondaryPort()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.secondaryPort, typedOther.secondaryPort);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptedRequestString()).compareTo(typedOther.isSetEncryptedRequestString());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptedRequestString()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.encryptedRequestString, typedOther.encryptedRequestString);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetInitVector()).compareTo(typedOther.isSetInitVector());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInitVector()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.initVector, typedOther.initVector);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMagicNumber()).compareTo(typedOther.isSetMagicNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMagicNumber()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.magicNumber, typedOther.magicNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLicenseKey()).compareTo(typedOther.isSetLicenseKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLicenseKey()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.licenseKey, typedOther.licenseKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Unlike the int-keyed accessors, an unknown id gives null here instead of an exception.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads field headers until STOP. Each field is taken only when both its id and its wire type
   * match; anything else is skipped, so unknown fields are tolerated. Fields absent from the
   * stream keep the values they had before, because nothing is cleared first.
   */
  @Override
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // A STOP header marks the end of the struct, as written by writeFieldStop in write.
      if (field.type == org.apache.thrift.protocol.TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // HOSTNAME
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            // Assigning a non-null string is all it takes for the field to count as present.
            this.hostname = iprot.readString();
          } else { 
            // A known id with the wrong wire type is skipped whole, leaving the field as it was.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // IPV4_ADDRESS
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.ipv4Address = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // ROUTER_PUBLIC_KEY
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.routerPublicKey = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // PRIMARY_PORT
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            // The bit must be set as the value is read, or the primaryPort check after the loop
            // would reject the struct.
            this.primaryPort = iprot.readI32();
            setPrimaryPortIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // SECONDARY_PORT
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            // Setting bit 1 here is what lets write and equals see the value that just arrived.
            this.secondaryPort = iprot.readI32();
            setSecondaryPortIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // ENCRYPTED_REQUEST_STRING
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.encryptedRequestString = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // INIT_VECTOR
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.initVector = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // MAGIC_NUMBER
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.magicNumber = iprot.readI32();
            setMagicNumberIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // LICENSE_KEY
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.licenseKey = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Skips the value by its declared type, keeping the stream aligned for the next header.
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
      }
      // Closes each field before the next header is read, including skipped ones.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // check for required fields of primitive type, which can't be checked in the validate method
    if (!isSetPrimaryPort()) {
      // The bit, not the value, is tested, so a bit already set before read began also passes. The
      // message includes toString of what was read.
      throw new TProtocolException("Required field 'primaryPort' was not found in serialized data! Struct: " + toString());
    }
    // Runs last, so a stream missing hostname is rejected only after all of its fields have been
    // consumed.
    validate();
  }

  @Override
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Checked before writing anything, so a null required string throws without any bytes reaching
    // oprot.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // validate has just ensured these three strings are non-null, so they are always written.
    if (this.hostname != null) {
      oprot.writeFieldBegin(HOSTNAME_FIELD_DESC);
      oprot.writeString(this.hostname);
      oprot.writeFieldEnd();
    }
    if (this.ipv4Address != null) {
      oprot.writeFieldBegin(IPV4_ADDRESS_FIELD_DESC);
      oprot.writeString(this.ipv4Address);
      oprot.writeFieldEnd();
    }
    if (this.routerPublicKey != null) {
      oprot.writeFieldBegin(ROUTER_PUBLIC_KEY_FIELD_DESC);
      oprot.writeString(this.routerPublicKey);
      oprot.writeFieldEnd();
    }
    // primaryPort is written unconditionally, even with bit 0 clear, so an unset port goes out as
    // its current value, 0 by default.
    oprot.writeFieldBegin(PRIMARY_PORT_FIELD_DESC);
    oprot.writeI32(this.primaryPort);
    oprot.writeFieldEnd();
    // Optional ints are written only when their bits are set, whatever value the field holds.
    if (isSetSecondaryPort()) {
      oprot.writeFieldBegin(SECONDARY_PORT_FIELD_DESC);
      oprot.writeI32(this.secondaryPort);
      oprot.writeFieldEnd();
    }
    // Both tests reduce to a non-null check, so an optional string is written exactly when it is
    // non-null.
    if (this.encryptedRequestString != null) {
      if (isSetEncryptedRequestString()) {
        oprot.writeFieldBegin(ENCRYPTED_REQUEST_STRING_FIELD_DESC);
        oprot.writeString(this.encryptedRequestString);
        oprot.writeFieldEnd();
      }
    }
    if (this.initVector != null) {
      if (isSetInitVector()) {
        oprot.writeFieldBegin(INIT_VECTOR_FIELD_DESC);
        oprot.writeString(this.initVector);
        oprot.writeFieldEnd();
      }
    }
    if (isSetMagicNumber()) {
      oprot.writeFieldBegin(MAGIC_NUMBER_FIELD_DESC);
      oprot.writeI32(this.magicNumber);
      oprot.writeFieldEnd();
    }
    if (this.licenseKey != null) {
      if (isSetLicenseKey()) {
        oprot.writeFieldBegin(LICENSE_KEY_FIELD_DESC);
        oprot.writeString(this.licenseKey);
        oprot.writeFieldEnd();
      }
    }
    // The stop marker is what read's loop waits for; without it a reader would take the next bytes
    // as another field header.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Prints the three required strings and primaryPort always, then optional fields only when
   * present. Example: new RouterProvisionRequest("a", "b", "c", 80) gives
   * RouterProvisionRequest(hostname:a, ipv4Address:b, routerPublicKey:c, primaryPort:80).
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RouterProvisionRequest(");
    boolean first = true;

    sb.append("hostname:");
    if (this.hostname == null) {
      sb.append("null");
    } else {
      sb.append(this.hostname);
    }
    // first is false from here on, so each later entry is preceded by a separator.
    first = false;
    if (!first) sb.append(", ");
    sb.append("ipv4Address:");
    if (this.ipv4Address == null) {
      sb.append("null");
    } else {
      sb.append(this.ipv4Address);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("routerPublicKey:");
    if (this.routerPublicKey == null) {
      sb.append("null");
    } else {
      sb.append(this.routerPublicKey);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("primaryPort:");
    sb.append(this.primaryPort);
    first = false;
    // Optional entries are governed by presence; an unset secondaryPort is left out even if it
    // still holds a stale value.
    if (isSetSecondaryPort()) {
      if (!first) sb.append(", ");
      sb.append("secondaryPort:");
      sb.append(this.secondaryPort);
      first = false;
    }
    if (isSetEncryptedRequestString()) {
      if (!first) sb.append(", ");
      sb.append("encryptedRequestString:");
      if (this.encryptedRequestString == null) {
        sb.append("null");
      } else {
        sb.append(this.encryptedRequestString);
      }
      first = false;
    }
    if (isSetInitVector()) {
      if (!first) sb.append(", ");
      sb.append("initVector:");
      if (this.initVector == null) {
        sb.append("null");
      } else {
        sb.append(this.initVector);
      }
      first = false;
    }
    if (isSetMagicNumber()) {
      if (!first) sb.append(", ");
      sb.append("magicNumber:");
      sb.append(this.magicNumber);
      first = false;
    }
    if (isSetLicenseKey()) {
      if (!first) sb.append(", ");
      sb.append("licenseKey:");
      if (this.licenseKey == null) {
        sb.append("null");
      } else {
        sb.append(this.licenseKey);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks only the three required strings, in the order hostname, ipv4Address, routerPublicKey,
   * so the message names the first one missing. Both read and write call it.
   */
  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    if (hostname == null) {
      throw new TProtocolException("Required field 'hostname' was not present! Struct: " + toString());
    }
    if (ipv4Address == null) {
      throw new TProtocolException("Required field 'ipv4Address' was not present! Struct: " + toString());
    }
    if (routerPublicKey == null) {
      throw new TProtocolException("Required field 'routerPublicKey' was not present! Struct: " + toString());
    }
  }

}
