/*
 * Holds the nine fields of a reprovisioning request as a Thrift struct and converts it to and from
 * any Thrift protocol. Values enter through the constructors, the chained setters, the generic
 * setFieldValue, or read, which fills fields from a TProtocol; write emits them in field-id order.
 * Three int fields track presence in a shared bit vector, while string and list fields treat null
 * as unset. The equals, hashCode, compareTo and toString methods each apply their own presence
 * rule to those flags. The _Fields enum and the static metadata map tie each field name to its
 * wire id and type.
 */
package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Implements TBase so generic Thrift code can read, write, copy and compare it; cloning goes
 * through the copy constructor rather than Object.clone.
 */
public class ReprovisionRequest implements TBase<ReprovisionRequest, ReprovisionRequest._Fields>, Serializable, Cloneable {
  /**
   * Struct name passed to writeStructBegin; each field descriptor below carries the name, wire
   * type and id written before its value, and those ids must stay equal to the cases in read and
   * the _Fields constants, or the two sides would place values in different fields.
   */
  private static final TStruct STRUCT_DESC = new TStruct("ReprovisionRequest");

  private static final TField MAGIC_NUMBER_FIELD_DESC = new TField("magicNumber", TType.I32, (short)1);
  private static final TField USER_EMAIL_FIELD_DESC = new TField("userEmail", TType.STRING, (short)2);
  private static final TField USER_SIG_FIELD_DESC = new TField("userSig", TType.STRING, (short)3);
  private static final TField IMEI_FIELD_DESC = new TField("imei", TType.STRING, (short)4);
  private static final TField DEVICE_PROPERTIES_FIELD_DESC = new TField("deviceProperties", TType.LIST, (short)5);
  private static final TField DEVICE_PUB_KEY_FIELD_DESC = new TField("devicePubKey", TType.STRING, (short)6);
  private static final TField DEVICE_PUB_KEY_AT_BOOT_FIELD_DESC = new TField("devicePubKeyAtBoot", TType.STRING, (short)7);
  private static final TField DEVICE_ENTERPRISE_ID_FIELD_DESC = new TField("deviceEnterpriseId", TType.I32, (short)8);
  private static final TField DEVICE_ROUTING_CLASS_FIELD_DESC = new TField("deviceRoutingClass", TType.I32, (short)9);

  /**
   * Bit positions in __isset_bit_vector for the three primitive fields, which cannot use null to
   * mean unset; the string and list fields need no bit.
   */
  private static final int __MAGICNUMBER_ISSET_ID = 0;
  private static final int __DEVICEENTERPRISEID_ISSET_ID = 1;
  private static final int __DEVICEROUTINGCLASS_ISSET_ID = 2;
  /**
   * Presence flags for magicNumber, deviceEnterpriseId and deviceRoutingClass; clearing a bit
   * leaves the int value in place, so after setMagicNumber(7) and then unsetMagicNumber() the
   * field still holds 7.
   */
  private BitSet __isset_bit_vector = new BitSet(3);
  /**
   * The fields are public, so assigning one directly bypasses the setters: an int written this way
   * does not get its presence bit set.
   */
  public int magicNumber;
  public String userEmail;
  public String userSig;
  public String imei;
  public List<Setting> deviceProperties;
  public String devicePubKey;
  public String devicePubKeyAtBoot;
  public int deviceEnterpriseId;
  public int deviceRoutingClass;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {

    MAGIC_NUMBER((short)1, "magicNumber"),

    USER_EMAIL((short)2, "userEmail"),

    USER_SIG((short)3, "userSig"),

    IMEI((short)4, "imei"),

    DEVICE_PROPERTIES((short)5, "deviceProperties"),

    DEVICE_PUB_KEY((short)6, "devicePubKey"),

    DEVICE_PUB_KEY_AT_BOOT((short)7, "devicePubKeyAtBoot"),

    DEVICE_ENTERPRISE_ID((short)8, "deviceEnterpriseId"),

    DEVICE_ROUTING_CLASS((short)9, "deviceRoutingClass");

    /**
     * Name-to-constant index for findByName, filled once by the static block below.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Indexes every constant by its exact field name, so findByName matches only those names,
      // case-sensitively.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids 1 through 9 map one-to-one to the constants; any other id yields null.
      switch(fieldId) {
        case 1: // MAGIC_NUMBER
          return MAGIC_NUMBER;
        case 2: // USER_EMAIL
          return USER_EMAIL;
        case 3: // USER_SIG
          return USER_SIG;
        case 4: // IMEI
          return IMEI;
        case 5: // DEVICE_PROPERTIES
          return DEVICE_PROPERTIES;
        case 6: // DEVICE_PUB_KEY
          return DEVICE_PUB_KEY;
        case 7: // DEVICE_PUB_KEY_AT_BOOT
          return DEVICE_PUB_KEY_AT_BOOT;
        case 8: // DEVICE_ENTERPRISE_ID
          return DEVICE_ENTERPRISE_ID;
        case 9: // DEVICE_ROUTING_CLASS
          return DEVICE_ROUTING_CLASS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Used by the int-keyed setFieldValue, getFieldValue and isSet, so an unknown id there
      // raises IllegalArgumentException instead of returning null.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * The wire id, which equals the id in this field's TField descriptor and the matching case in
     * read.
     */
    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  /**
   * Unmodifiable per-field metadata: deviceProperties is OPTIONAL and typed as a list of Setting
   * structs, and every other field is DEFAULT.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.MAGIC_NUMBER, new FieldMetaData("magicNumber", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.USER_EMAIL, new FieldMetaData("userEmail", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.USER_SIG, new FieldMetaData("userSig", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IMEI, new FieldMetaData("imei", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DEVICE_PROPERTIES, new FieldMetaData("deviceProperties", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, Setting.class))));
    tmpMap.put(_Fields.DEVICE_PUB_KEY, new FieldMetaData("devicePubKey", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DEVICE_PUB_KEY_AT_BOOT, new FieldMetaData("devicePubKeyAtBoot", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DEVICE_ENTERPRISE_ID, new FieldMetaData("deviceEnterpriseId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DEVICE_ROUTING_CLASS, new FieldMetaData("deviceRoutingClass", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class, so Thrift's FieldMetaData lookup can find it by class.
    FieldMetaData.addStructMetaDataMap(ReprovisionRequest.class, metaDataMap);
  }

  /**
   * Leaves every string and the list null and every presence bit clear, so nothing counts as set
   * until assigned.
   */
  public ReprovisionRequest() {
  }

  /**
   * Sets the three int presence bits even when the value passed is 0; deviceProperties is not a
   * parameter and stays null, and any string passed as null remains unset.
   */
  public ReprovisionRequest(
    int magicNumber,
    String userEmail,
    String userSig,
    String imei,
    String devicePubKey,
    String devicePubKeyAtBoot,
    int deviceEnterpriseId,
    int deviceRoutingClass)
  {
    this();
    this.magicNumber = magicNumber;
    setMagicNumberIsSet(true);
    this.userEmail = userEmail;
    this.userSig = userSig;
    this.imei = imei;
    this.devicePubKey = devicePubKey;
    this.devicePubKeyAtBoot = devicePubKeyAtBoot;
    this.deviceEnterpriseId = deviceEnterpriseId;
    setDeviceEnterpriseIdIsSet(true);
    this.deviceRoutingClass = deviceRoutingClass;
    setDeviceRoutingClassIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ReprovisionRequest(ReprovisionRequest other) {
    // The bits are copied wholesale, so each int field's presence matches the source.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Ints copy whatever value the source holds, even when its bit is clear.
    this.magicNumber = other.magicNumber;
    // Strings are immutable, so sharing the reference is enough; an unset source leaves the field
    // null here.
    if (other.isSetUserEmail()) {
      this.userEmail = other.userEmail;
    }
    if (other.isSetUserSig()) {
      this.userSig = other.userSig;
    }
    if (other.isSetImei()) {
      this.imei = other.imei;
    }
    if (other.isSetDeviceProperties()) {
      // Builds a new list with each element passed through Setting's copy constructor, so adding
      // to or removing from either list later does not affect the other.
      List<Setting> __this__deviceProperties = new ArrayList<Setting>();
      for (Setting other_element : other.deviceProperties) {
        __this__deviceProperties.add(new Setting(other_element));
      }
      this.deviceProperties = __this__deviceProperties;
    }
    if (other.isSetDevicePubKey()) {
      this.devicePubKey = other.devicePubKey;
    }
    if (other.isSetDevicePubKeyAtBoot()) {
      this.devicePubKeyAtBoot = other.devicePubKeyAtBoot;
    }
    this.deviceEnterpriseId = other.deviceEnterpriseId;
    this.deviceRoutingClass = other.deviceRoutingClass;
  }

  public ReprovisionRequest deepCopy() {
    return new ReprovisionRequest(this);
  }

  /**
   * Returns a new object built by the copy constructor, the same as deepCopy, and never calls
   * Object.clone.
   */
  @Deprecated
  public ReprovisionRequest clone() {
    return new ReprovisionRequest(this);
  }

  /**
   * Unlike the unset methods, also resets the int values to 0, so a cleared object equals a
   * freshly constructed one.
   */
  public void clear() {
    setMagicNumberIsSet(false);
    this.magicNumber = 0;
    this.userEmail = null;
    this.userSig = null;
    this.imei = null;
    this.deviceProperties = null;
    this.devicePubKey = null;
    this.devicePubKeyAtBoot = null;
    setDeviceEnterpriseIdIsSet(false);
    this.deviceEnterpriseId = 0;
    setDeviceRoutingClassIsSet(false);
    this.deviceRoutingClass = 0;
  }

  public int getMagicNumber() {
    return this.magicNumber;
  }

  /**
   * Returns this so calls can be chained, for example new
   * ReprovisionRequest().setMagicNumber(1).setImei(x).
   */
  public ReprovisionRequest setMagicNumber(int magicNumber) {
    this.magicNumber = magicNumber;
    setMagicNumberIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit; getMagicNumber still returns the old value, and write still
   * sends it.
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

  public String getUserEmail() {
    return this.userEmail;
  }

  /**
   * Passing null here has the same effect as unsetUserEmail, since presence is judged by null.
   */
  public ReprovisionRequest setUserEmail(String userEmail) {
    this.userEmail = userEmail;
    return this;
  }

  public void unsetUserEmail() {
    this.userEmail = null;
  }

  /** Returns true if field userEmail is set (has been assigned a value) and false otherwise */
  public boolean isSetUserEmail() {
    return this.userEmail != null;
  }

  /**
   * Only false has an effect: true cannot mark a string present without a value, so the field is
   * left as it is.
   */
  public void setUserEmailIsSet(boolean value) {
    if (!value) {
      this.userEmail = null;
    }
  }

  public String getUserSig() {
    return this.userSig;
  }

  public ReprovisionRequest setUserSig(String userSig) {
    this.userSig = userSig;
    return this;
  }

  public void unsetUserSig() {
    this.userSig = null;
  }

  /** Returns true if field userSig is set (has been assigned a value) and false otherwise */
  public boolean isSetUserSig() {
    return this.userSig != null;
  }

  public void setUserSigIsSet(boolean value) {
    if (!value) {
      this.userSig = null;
    }
  }

  public String getImei() {
    return this.imei;
  }

  public ReprovisionRequest setImei(String imei) {
    this.imei = imei;
    return this;
  }

  public void unsetImei() {
    this.imei = null;
  }

  /** Returns true if field imei is set (has been assigned a value) and false otherwise */
  public boolean isSetImei() {
    return this.imei != null;
  }

  public void setImeiIsSet(boolean value) {
    if (!value) {
      this.imei = null;
    }
  }

  /**
   * Returns 0 both for a null list and for an empty one, so use isSetDeviceProperties to tell the
   * two apart.
   */
  public int getDevicePropertiesSize() {
    return (this.deviceProperties == null) ? 0 : this.deviceProperties.size();
  }

  /**
   * Returns null, not an empty iterator, when the list is unset, so callers must check before
   * iterating.
   */
  public Iterator<Setting> getDevicePropertiesIterator() {
    return (this.deviceProperties == null) ? null : this.deviceProperties.iterator();
  }

  /**
   * Creates the list on first use, which also makes the field count as set and be written by
   * write.
   */
  public void addToDeviceProperties(Setting elem) {
    if (this.deviceProperties == null) {
      this.deviceProperties = new ArrayList<Setting>();
    }
    this.deviceProperties.add(elem);
  }

  /**
   * Returns the stored list itself, so changes made through it change this object.
   */
  public List<Setting> getDeviceProperties() {
    return this.deviceProperties;
  }

  /**
   * Stores the caller's list by reference; an empty list still counts as set and is written as a
   * zero-length list.
   */
  public ReprovisionRequest setDeviceProperties(List<Setting> deviceProperties) {
    this.deviceProperties = deviceProperties;
    return this;
  }

  public void unsetDeviceProperties() {
    this.deviceProperties = null;
  }

  /** Returns true if field deviceProperties is set (has been assigned a value) and false otherwise */
  public boolean isSetDeviceProperties() {
    return this.deviceProperties != null;
  }

  public void setDevicePropertiesIsSet(boolean value) {
    if (!value) {
      this.deviceProperties = null;
    }
  }

  public String getDevicePubKey() {
    return this.devicePubKey;
  }

  public ReprovisionRequest setDevicePubKey(String devicePubKey) {
    this.devicePubKey = devicePubKey;
    return this;
  }

  public void unsetDevicePubKey() {
    this.devicePubKey = null;
  }

  /** Returns true if field devicePubKey is set (has been assigned a value) and false otherwise */
  public boolean isSetDevicePubKey() {
    return this.devicePubKey != null;
  }

  public void setDevicePubKeyIsSet(boolean value) {
    if (!value) {
      this.devicePubKey = null;
    }
  }

  public String getDevicePubKeyAtBoot() {
    return this.devicePubKeyAtBoot;
  }

  public ReprovisionRequest setDevicePubKeyAtBoot(String devicePubKeyAtBoot) {
    this.devicePubKeyAtBoot = devicePubKeyAtBoot;
    return this;
  }

  public void unsetDevicePubKeyAtBoot() {
    this.devicePubKeyAtBoot = null;
  }

  /** Returns true if field devicePubKeyAtBoot is set (has been assigned a value) and false otherwise */
  public boolean isSetDevicePubKeyAtBoot() {
    return this.devicePubKeyAtBoot != null;
  }

  public void setDevicePubKeyAtBootIsSet(boolean value) {
    if (!value) {
      this.devicePubKeyAtBoot = null;
    }
  }

  public int getDeviceEnterpriseId() {
    return this.deviceEnterpriseId;
  }

  /**
   * Marks the bit even for 0, so a 0 set here is told apart from a field never set by isSet and
   * compareTo.
   */
  public ReprovisionRequest setDeviceEnterpriseId(int deviceEnterpriseId) {
    this.deviceEnterpriseId = deviceEnterpriseId;
    setDeviceEnterpriseIdIsSet(true);
    return this;
  }

  /**
   * Like unsetMagicNumber, leaves the stored value untouched.
   */
  public void unsetDeviceEnterpriseId() {
    __isset_bit_vector.clear(__DEVICEENTERPRISEID_ISSET_ID);
  }

  /** Returns true if field deviceEnterpriseId is set (has been assigned a value) and false otherwise */
  public boolean isSetDeviceEnterpriseId() {
    return __isset_bit_vector.get(__DEVICEENTERPRISEID_ISSET_ID);
  }

  public void setDeviceEnterpriseIdIsSet(boolean value) {
    __isset_bit_vector.set(__DEVICEENTERPRISEID_ISSET_ID, value);
  }

  public int getDeviceRoutingClass() {
    return this.deviceRoutingClass;
  }

  public ReprovisionRequest setDeviceRoutingClass(int deviceRoutingClass) {
    this.deviceRoutingClass = deviceRoutingClass;
    setDeviceRoutingClassIsSet(true);
    return this;
  }

  public void unsetDeviceRoutingClass() {
    __isset_bit_vector.clear(__DEVICEROUTINGCLASS_ISSET_ID);
  }

  /** Returns true if field deviceRoutingClass is set (has been assigned a value) and false otherwise */
  public boolean isSetDeviceRoutingClass() {
    return __isset_bit_vector.get(__DEVICEROUTINGCLASS_ISSET_ID);
  }

  public void setDeviceRoutingClassIsSet(boolean value) {
    __isset_bit_vector.set(__DEVICEROUTINGCLASS_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by field: null unsets the field, and any other value is cast to the
   * field's type, so a value of the wrong type throws ClassCastException, while an Integer is
   * unboxed before the typed setter marks its bit.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case MAGIC_NUMBER:
      if (value == null) {
        unsetMagicNumber();
      } else {
        setMagicNumber((Integer)value);
      }
      break;

    case USER_EMAIL:
      if (value == null) {
        unsetUserEmail();
      } else {
        setUserEmail((String)value);
      }
      break;

    case USER_SIG:
      if (value == null) {
        unsetUserSig();
      } else {
        setUserSig((String)value);
      }
      break;

    case IMEI:
      if (value == null) {
        unsetImei();
      } else {
        setImei((String)value);
      }
      break;

    case DEVICE_PROPERTIES:
      if (value == null) {
        unsetDeviceProperties();
      } else {
        // The list is stored as given, through setDeviceProperties, without copying.
        setDeviceProperties((List<Setting>)value);
      }
      break;

    case DEVICE_PUB_KEY:
      if (value == null) {
        unsetDevicePubKey();
      } else {
        setDevicePubKey((String)value);
      }
      break;

    case DEVICE_PUB_KEY_AT_BOOT:
      if (value == null) {
        unsetDevicePubKeyAtBoot();
      } else {
        setDevicePubKeyAtBoot((String)value);
      }
      break;

    case DEVICE_ENTERPRISE_ID:
      if (value == null) {
        unsetDeviceEnterpriseId();
      } else {
        setDeviceEnterpriseId((Integer)value);
      }
      break;

    case DEVICE_ROUTING_CLASS:
      if (value == null) {
        unsetDeviceRoutingClass();
      } else {
        setDeviceRoutingClass((Integer)value);
      }
      break;

    }
  }

  /**
   * Looks the id up first, so an id outside 1 to 9 throws IllegalArgumentException before any
   * field changes.
   */
  public void setFieldValue(int fieldID, Object value) {
    setFieldValue(_Fields.findByThriftIdOrThrow(fieldID), value);
  }

  /**
   * Boxes the int fields and returns the current value whether or not the field is set; the string
   * and list fields return null when unset.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case MAGIC_NUMBER:
      return new Integer(getMagicNumber());

    case USER_EMAIL:
      return getUserEmail();

    case USER_SIG:
      return getUserSig();

    case IMEI:
      return getImei();

    case DEVICE_PROPERTIES:
      return getDeviceProperties();

    case DEVICE_PUB_KEY:
      return getDevicePubKey();

    case DEVICE_PUB_KEY_AT_BOOT:
      return getDevicePubKeyAtBoot();

    case DEVICE_ENTERPRISE_ID:
      return new Integer(getDeviceEnterpriseId());

    case DEVICE_ROUTING_CLASS:
      return new Integer(getDeviceRoutingClass());

    }
    // Reached only if a constant has no case above; a null field fails earlier, at the switch,
    // with NullPointerException.
    throw new IllegalStateException();
  }

  /**
   * Throws for an unknown id; fieldForId is the lookup that returns null instead.
   */
  public Object getFieldValue(int fieldId) {
    return getFieldValue(_Fields.findByThriftIdOrThrow(fieldId));
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Delegates to the per-field test, so presence means a set bit for the ints and a non-null
    // value for the rest.
    switch (field) {
    case MAGIC_NUMBER:
      return isSetMagicNumber();
    case USER_EMAIL:
      return isSetUserEmail();
    case USER_SIG:
      return isSetUserSig();
    case IMEI:
      return isSetImei();
    case DEVICE_PROPERTIES:
      return isSetDeviceProperties();
    case DEVICE_PUB_KEY:
      return isSetDevicePubKey();
    case DEVICE_PUB_KEY_AT_BOOT:
      return isSetDevicePubKeyAtBoot();
    case DEVICE_ENTERPRISE_ID:
      return isSetDeviceEnterpriseId();
    case DEVICE_ROUTING_CLASS:
      return isSetDeviceRoutingClass();
    }
    throw new IllegalStateException();
  }

  public boolean isSet(int fieldID) {
    return isSet(_Fields.findByThriftIdOrThrow(fieldID));
  }

  @Override
  public boolean equals(Object that) {
    // Any argument that is not a ReprovisionRequest, null included, is unequal; matching ones go
    // to the typed overload.
    if (that == null)
      return false;
    if (that instanceof ReprovisionRequest)
      return this.equals((ReprovisionRequest)that);
    return false;
  }

  public boolean equals(ReprovisionRequest that) {
    if (that == null)
      return false;

    // The int fields count as always present here, so they are compared by value alone and their
    // presence bits are ignored: an object with magicNumber 0 unset equals one with magicNumber 0
    // set.
    boolean this_present_magicNumber = true;
    boolean that_present_magicNumber = true;
    if (this_present_magicNumber || that_present_magicNumber) {
      if (!(this_present_magicNumber && that_present_magicNumber))
        return false;
      if (this.magicNumber != that.magicNumber)
        return false;
    }

    boolean this_present_userEmail = true && this.isSetUserEmail();
    boolean that_present_userEmail = true && that.isSetUserEmail();
    // Both absent counts as a match, one present and one absent is a mismatch, and when both are
    // present String.equals decides.
    if (this_present_userEmail || that_present_userEmail) {
      if (!(this_present_userEmail && that_present_userEmail))
        return false;
      if (!this.userEmail.equals(that.userEmail))
        return false;
    }

    boolean this_present_userSig = true && this.isSetUserSig();
    boolean that_present_userSig = true && that.isSetUserSig();
    if (this_present_userSig || that_present_userSig) {
      if (!(this_present_userSig && that_present_userSig))
        return false;
      if (!this.userSig.equals(that.userSig))
        return false;
    }

    boolean this_present_imei = true && this.isSetImei();
    boolean that_present_imei = true && that.isSetImei();
    if (this_present_imei || that_present_imei) {
      if (!(this_present_imei && that_present_imei))
        return false;
      if (!this.imei.equals(that.imei))
        return false;
    }

    boolean this_present_deviceProperties = true && this.isSetDeviceProperties();
    boolean that_present_deviceProperties = true && that.isSetDeviceProperties();
    if (this_present_deviceProperties || that_present_deviceProperties) {
      if (!(this_present_deviceProperties && that_present_deviceProperties))
        return false;
      // List equality compares elements in order using Setting's equals, so the same settings in a
      // different order make the two objects unequal.
      if (!this.deviceProperties.equals(that.deviceProperties))
        return false;
    }

    boolean this_present_devicePubKey = true && this.isSetDevicePubKey();
    boolean that_present_devicePubKey = true && that.isSetDevicePubKey();
    if (this_present_devicePubKey || that_present_devicePubKey) {
      if (!(this_present_devicePubKey && that_present_devicePubKey))
        return false;
      if (!this.devicePubKey.equals(that.devicePubKey))
        return false;
    }

    boolean this_present_devicePubKeyAtBoot = true && this.isSetDevicePubKeyAtBoot();
    boolean that_present_devicePubKeyAtBoot = true && that.isSetDevicePubKeyAtBoot();
    if (this_present_devicePubKeyAtBoot || that_present_devicePubKeyAtBoot) {
      if (!(this_present_devicePubKeyAtBoot && that_present_devicePubKeyAtBoot))
        return false;
      if (!this.devicePubKeyAtBoot.equals(that.devicePubKeyAtBoot))
        return false;
    }

    boolean this_present_deviceEnterpriseId = true;
    boolean that_present_deviceEnterpriseId = true;
    if (this_present_deviceEnterpriseId || that_present_deviceEnterpriseId) {
      if (!(this_present_deviceEnterpriseId && that_present_deviceEnterpriseId))
        return false;
      if (this.deviceEnterpriseId != that.deviceEnterpriseId)
        return false;
    }

    boolean this_present_deviceRoutingClass = true;
    boolean that_present_deviceRoutingClass = true;
    if (this_present_deviceRoutingClass || that_present_deviceRoutingClass) {
      if (!(this_present_deviceRoutingClass && that_present_deviceRoutingClass))
        return false;
      if (this.deviceRoutingClass != that.deviceRoutingClass)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes in a presence flag and then the value for each field, in the same order and with the
    // same presence rules as equals, keeping hashCode in step with it.
    HashCodeBuilder builder = new HashCodeBuilder();

    // The ints are always treated as present, as in equals, so their bits do not change the hash.
    boolean present_magicNumber = true;
    builder.append(present_magicNumber);
    if (present_magicNumber)
      builder.append(magicNumber);

    boolean present_userEmail = true && (isSetUserEmail());
    builder.append(present_userEmail);
    if (present_userEmail)
      builder.append(userEmail);

    boolean present_userSig = true && (isSetUserSig());
    builder.append(present_userSig);
    if (present_userSig)
      builder.append(userSig);

    boolean present_imei = true && (isSetImei());
    builder.append(present_imei);
    if (present_imei)
      builder.append(imei);

    boolean present_deviceProperties = true && (isSetDeviceProperties());
    builder.append(present_deviceProperties);
    if (present_deviceProperties)
      builder.append(deviceProperties);

    boolean present_devicePubKey = true && (isSetDevicePubKey());
    builder.append(present_devicePubKey);
    if (present_devicePubKey)
      builder.append(devicePubKey);

    boolean present_devicePubKeyAtBoot = true && (isSetDevicePubKeyAtBoot());
    builder.append(present_devicePubKeyAtBoot);
    if (present_devicePubKeyAtBoot)
      builder.append(devicePubKeyAtBoot);

    boolean present_deviceEnterpriseId = true;
    builder.append(present_deviceEnterpriseId);
    if (present_deviceEnterpriseId)
      builder.append(deviceEnterpriseId);

    boolean present_deviceRoutingClass = true;
    builder.append(present_deviceRoutingClass);
    if (present_deviceRoutingClass)
      builder.append(deviceRoutingClass);

    return builder.toHashCode();
  }

  /**
   * Orders field by field in id order: within each field an unset value sorts before a set one,
   * values are compared only when both are set, and the first difference decides.
   */
  public int compareTo(ReprovisionRequest other) {
    // Only a different runtime class, such as a subclass, reaches this branch; the class names are
    // then compared as strings.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ReprovisionRequest typedOther = (ReprovisionRequest)other;

    // Boolean false sorts before true, so when this is unset and the other is set the result is -1
    // and this comes first. Unlike equals, the int fields here are ordered by their presence bits,
    // so two objects that are equal under equals can still compare as nonzero.
    lastComparison = Boolean.valueOf(isSetMagicNumber()).compareTo(typedOther.isSetMagicNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMagicNumber()) {      lastComparison = TBaseHelper.compareTo(this.magicNumber, typedOther.magicNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUserEmail()).compareTo(typedOther.isSetUserEmail());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserEmail()) {      lastComparison = TBaseHelper.compareTo(this.userEmail, typedOther.userEmail);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUserSig()).compareTo(typedOther.isSetUserSig());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserSig()) {      lastComparison = TBaseHelper.compareTo(this.userSig, typedOther.userSig);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetImei()).compareTo(typedOther.isSetImei());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetImei()) {      lastComparison = TBaseHelper.compareTo(this.imei, typedOther.imei);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeviceProperties()).compareTo(typedOther.isSetDeviceProperties());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeviceProperties()) {      lastComparison = TBaseHelper.compareTo(this.deviceProperties, typedOther.deviceProperties);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDevicePubKey()).compareTo(typedOther.isSetDevicePubKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDevicePubKey()) {      lastComparison = TBaseHelper.compareTo(this.devicePubKey, typedOther.devicePubKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDevicePubKeyAtBoot()).compareTo(typedOther.isSetDevicePubKeyAtBoot());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDevicePubKeyAtBoot()) {      lastComparison = TBaseHelper.compareTo(this.devicePubKeyAtBoot, typedOther.devicePubKeyAtBoot);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeviceEnterpriseId()).compareTo(typedOther.isSetDeviceEnterpriseId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeviceEnterpriseId()) {      lastComparison = TBaseHelper.compareTo(this.deviceEnterpriseId, typedOther.deviceEnterpriseId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeviceRoutingClass()).compareTo(typedOther.isSetDeviceRoutingClass());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeviceRoutingClass()) {      lastComparison = TBaseHelper.compareTo(this.deviceRoutingClass, typedOther.deviceRoutingClass);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Returns null for an unknown id instead of throwing, unlike the int-keyed accessors.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields in whatever order the protocol delivers them until a STOP field. Each value read
   * replaces the current one, and fields absent from the wire keep the values they held before the
   * call.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      // An id outside 1 to 9, or a known id with an unexpected wire type, is skipped with
      // TProtocolUtil.skip rather than failing, so the rest of the struct still reads.
      switch (field.id) {
        case 1: // MAGIC_NUMBER
          if (field.type == TType.I32) {
            // Reading an int also sets its presence bit, so a value sent on the wire counts as set
            // even when it is 0.
            this.magicNumber = iprot.readI32();
            setMagicNumberIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // USER_EMAIL
          if (field.type == TType.STRING) {
            this.userEmail = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // USER_SIG
          if (field.type == TType.STRING) {
            this.userSig = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // IMEI
          if (field.type == TType.STRING) {
            this.imei = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // DEVICE_PROPERTIES
          if (field.type == TType.LIST) {
            {
              TList _list4 = iprot.readListBegin();
              // Presizes the list from the count on the wire and replaces any existing list; each
              // element is a new Setting that reads itself from the same protocol, so all elements
              // are consumed in order before readListEnd.
              this.deviceProperties = new ArrayList<Setting>(_list4.size);
              for (int _i5 = 0; _i5 < _list4.size; ++_i5)
              {
                Setting _elem6;
                _elem6 = new Setting();
                _elem6.read(iprot);
                this.deviceProperties.add(_elem6);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // DEVICE_PUB_KEY
          if (field.type == TType.STRING) {
            this.devicePubKey = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // DEVICE_PUB_KEY_AT_BOOT
          if (field.type == TType.STRING) {
            this.devicePubKeyAtBoot = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // DEVICE_ENTERPRISE_ID
          if (field.type == TType.I32) {
            this.deviceEnterpriseId = iprot.readI32();
            setDeviceEnterpriseIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // DEVICE_ROUTING_CLASS
          if (field.type == TType.I32) {
            this.deviceRoutingClass = iprot.readI32();
            setDeviceRoutingClassIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, skipped ones included, to match each readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    validate();
  }

  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // The three int fields are written every time, whatever their presence bits, so a reader
    // always receives them and marks them set; an unset magicNumber holding 0 arrives as a set 0.
    oprot.writeFieldBegin(MAGIC_NUMBER_FIELD_DESC);
    oprot.writeI32(this.magicNumber);
    oprot.writeFieldEnd();
    // Strings are written only when non-null, so an unset string is absent on the wire and the
    // reader leaves its own copy untouched.
    if (this.userEmail != null) {
      oprot.writeFieldBegin(USER_EMAIL_FIELD_DESC);
      oprot.writeString(this.userEmail);
      oprot.writeFieldEnd();
    }
    if (this.userSig != null) {
      oprot.writeFieldBegin(USER_SIG_FIELD_DESC);
      oprot.writeString(this.userSig);
      oprot.writeFieldEnd();
    }
    if (this.imei != null) {
      oprot.writeFieldBegin(IMEI_FIELD_DESC);
      oprot.writeString(this.imei);
      oprot.writeFieldEnd();
    }
    if (this.deviceProperties != null) {
      if (isSetDeviceProperties()) {
        oprot.writeFieldBegin(DEVICE_PROPERTIES_FIELD_DESC);
        {
          // The list header records element type STRUCT and the current size, then each Setting
          // writes itself, so the list must not change size while it is being written.
          oprot.writeListBegin(new TList(TType.STRUCT, this.deviceProperties.size()));
          for (Setting _iter7 : this.deviceProperties)
          {
            _iter7.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
    }
    if (this.devicePubKey != null) {
      oprot.writeFieldBegin(DEVICE_PUB_KEY_FIELD_DESC);
      oprot.writeString(this.devicePubKey);
      oprot.writeFieldEnd();
    }
    if (this.devicePubKeyAtBoot != null) {
      oprot.writeFieldBegin(DEVICE_PUB_KEY_AT_BOOT_FIELD_DESC);
      oprot.writeString(this.devicePubKeyAtBoot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(DEVICE_ENTERPRISE_ID_FIELD_DESC);
    oprot.writeI32(this.deviceEnterpriseId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DEVICE_ROUTING_CLASS_FIELD_DESC);
    oprot.writeI32(this.deviceRoutingClass);
    oprot.writeFieldEnd();
    // The STOP marker ends the struct, and read loops until it sees this marker.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Lists every field in id order as name:value, printing null for a null string;
    // deviceProperties appears only when set, and the ints show their value whatever their bit.
    // For example, a new object prints ReprovisionRequest(magicNumber:0, userEmail:null,
    // userSig:null, imei:null, devicePubKey:null, devicePubKeyAtBoot:null, deviceEnterpriseId:0,
    // deviceRoutingClass:0).
    StringBuilder sb = new StringBuilder("ReprovisionRequest(");
    boolean first = true;

    sb.append("magicNumber:");
    sb.append(this.magicNumber);
    // first turns false after magicNumber and stays false, so every later entry, deviceProperties
    // included when set, gets a leading comma and space.
    first = false;
    if (!first) sb.append(", ");
    sb.append("userEmail:");
    if (this.userEmail == null) {
      sb.append("null");
    } else {
      sb.append(this.userEmail);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("userSig:");
    if (this.userSig == null) {
      sb.append("null");
    } else {
      sb.append(this.userSig);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("imei:");
    if (this.imei == null) {
      sb.append("null");
    } else {
      sb.append(this.imei);
    }
    first = false;
    if (isSetDeviceProperties()) {
      if (!first) sb.append(", ");
      sb.append("deviceProperties:");
      if (this.deviceProperties == null) {
        sb.append("null");
      } else {
        sb.append(this.deviceProperties);
      }
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("devicePubKey:");
    if (this.devicePubKey == null) {
      sb.append("null");
    } else {
      sb.append(this.devicePubKey);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("devicePubKeyAtBoot:");
    if (this.devicePubKeyAtBoot == null) {
      sb.append("null");
    } else {
      sb.append(this.devicePubKeyAtBoot);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("deviceEnterpriseId:");
    sb.append(this.deviceEnterpriseId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("deviceRoutingClass:");
    sb.append(this.deviceRoutingClass);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called by both read and write; its body is empty, so neither of them requires any field to be
   * present.
   */
  public void validate() throws TException {
  }

}
