package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * The provisioning request, serialized and encrypted with the user's one-time password. The
 * fields it shares with ReprovisionRequest keep that struct's ids (1 to 7 and 9); userOtp
 * takes id 3 in place of userSig, and id 8 (deviceEnterpriseId there) is left unused.
 */
public class ProvisionRequest implements TBase<ProvisionRequest, ProvisionRequest._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("ProvisionRequest");

  private static final TField MAGIC_NUMBER_FIELD_DESC = new TField("magicNumber", TType.I32, (short)1);
  private static final TField USER_EMAIL_FIELD_DESC = new TField("userEmail", TType.STRING, (short)2);
  private static final TField USER_OTP_FIELD_DESC = new TField("userOtp", TType.STRING, (short)3);
  private static final TField IMEI_FIELD_DESC = new TField("imei", TType.STRING, (short)4);
  private static final TField DEVICE_PROPERTIES_FIELD_DESC = new TField("deviceProperties", TType.LIST, (short)5);
  private static final TField DEVICE_PUB_KEY_FIELD_DESC = new TField("devicePubKey", TType.STRING, (short)6);
  private static final TField DEVICE_PUB_KEY_AT_BOOT_FIELD_DESC = new TField("devicePubKeyAtBoot", TType.STRING, (short)7);
  private static final TField DEVICE_ROUTING_CLASS_FIELD_DESC = new TField("deviceRoutingClass", TType.I32, (short)9);
  private static final TField SERVICE_ROUTING_ID_AT_BOOT_FIELD_DESC = new TField("serviceRoutingIdAtBoot", TType.I32, (short)10);

  private static final int __MAGICNUMBER_ISSET_ID = 0;
  private static final int __DEVICEROUTINGCLASS_ISSET_ID = 1;
  private static final int __SERVICEROUTINGIDATBOOT_ISSET_ID = 2;
  private BitSet __isset_bit_vector = new BitSet(3);
  public int magicNumber;
  public String userEmail;
  public String userOtp;
  public String imei;
  public List<Setting> deviceProperties; // optional
  public String devicePubKey;
  public String devicePubKeyAtBoot;
  public int deviceRoutingClass;
  public int serviceRoutingIdAtBoot;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    MAGIC_NUMBER((short)1, "magicNumber"),

    USER_EMAIL((short)2, "userEmail"),

    USER_OTP((short)3, "userOtp"),

    IMEI((short)4, "imei"),

    DEVICE_PROPERTIES((short)5, "deviceProperties"),

    DEVICE_PUB_KEY((short)6, "devicePubKey"),

    DEVICE_PUB_KEY_AT_BOOT((short)7, "devicePubKeyAtBoot"),

    DEVICE_ROUTING_CLASS((short)9, "deviceRoutingClass"),

    SERVICE_ROUTING_ID_AT_BOOT((short)10, "serviceRoutingIdAtBoot");

    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // MAGIC_NUMBER
          return MAGIC_NUMBER;
        case 2: // USER_EMAIL
          return USER_EMAIL;
        case 3: // USER_OTP
          return USER_OTP;
        case 4: // IMEI
          return IMEI;
        case 5: // DEVICE_PROPERTIES
          return DEVICE_PROPERTIES;
        case 6: // DEVICE_PUB_KEY
          return DEVICE_PUB_KEY;
        case 7: // DEVICE_PUB_KEY_AT_BOOT
          return DEVICE_PUB_KEY_AT_BOOT;
        case 9: // DEVICE_ROUTING_CLASS
          return DEVICE_ROUTING_CLASS;
        case 10: // SERVICE_ROUTING_ID_AT_BOOT
          return SERVICE_ROUTING_ID_AT_BOOT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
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

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.MAGIC_NUMBER, new FieldMetaData("magicNumber", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.USER_EMAIL, new FieldMetaData("userEmail", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.USER_OTP, new FieldMetaData("userOtp", TFieldRequirementType.DEFAULT, 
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
    tmpMap.put(_Fields.DEVICE_ROUTING_CLASS, new FieldMetaData("deviceRoutingClass", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SERVICE_ROUTING_ID_AT_BOOT, new FieldMetaData("serviceRoutingIdAtBoot", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ProvisionRequest.class, metaDataMap);
  }

  public ProvisionRequest() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ProvisionRequest(ProvisionRequest other) {
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.magicNumber = other.magicNumber;
    if (other.isSetUserEmail()) {
      this.userEmail = other.userEmail;
    }
    if (other.isSetUserOtp()) {
      this.userOtp = other.userOtp;
    }
    if (other.isSetImei()) {
      this.imei = other.imei;
    }
    if (other.isSetDeviceProperties()) {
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
    this.deviceRoutingClass = other.deviceRoutingClass;
    this.serviceRoutingIdAtBoot = other.serviceRoutingIdAtBoot;
  }

  public ProvisionRequest deepCopy() {
    return new ProvisionRequest(this);
  }

  public void clear() {
    setMagicNumberIsSet(false);
    this.magicNumber = 0;
    this.userEmail = null;
    this.userOtp = null;
    this.imei = null;
    this.deviceProperties = null;
    this.devicePubKey = null;
    this.devicePubKeyAtBoot = null;
    setDeviceRoutingClassIsSet(false);
    this.deviceRoutingClass = 0;
    setServiceRoutingIdAtBootIsSet(false);
    this.serviceRoutingIdAtBoot = 0;
  }

  public int getMagicNumber() {
    return this.magicNumber;
  }

  public ProvisionRequest setMagicNumber(int magicNumber) {
    this.magicNumber = magicNumber;
    setMagicNumberIsSet(true);
    return this;
  }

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

  public ProvisionRequest setUserEmail(String userEmail) {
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

  public String getUserOtp() {
    return this.userOtp;
  }

  public ProvisionRequest setUserOtp(String userOtp) {
    this.userOtp = userOtp;
    return this;
  }

  public void unsetUserOtp() {
    this.userOtp = null;
  }

  /** Returns true if field userOtp is set (has been assigned a value) and false otherwise */
  public boolean isSetUserOtp() {
    return this.userOtp != null;
  }

  public String getImei() {
    return this.imei;
  }

  public ProvisionRequest setImei(String imei) {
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

  public List<Setting> getDeviceProperties() {
    return this.deviceProperties;
  }

  public ProvisionRequest setDeviceProperties(List<Setting> deviceProperties) {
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

  public String getDevicePubKey() {
    return this.devicePubKey;
  }

  public ProvisionRequest setDevicePubKey(String devicePubKey) {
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

  public String getDevicePubKeyAtBoot() {
    return this.devicePubKeyAtBoot;
  }

  public ProvisionRequest setDevicePubKeyAtBoot(String devicePubKeyAtBoot) {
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

  public int getDeviceRoutingClass() {
    return this.deviceRoutingClass;
  }

  public ProvisionRequest setDeviceRoutingClass(int deviceRoutingClass) {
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

  public int getServiceRoutingIdAtBoot() {
    return this.serviceRoutingIdAtBoot;
  }

  public ProvisionRequest setServiceRoutingIdAtBoot(int serviceRoutingIdAtBoot) {
    this.serviceRoutingIdAtBoot = serviceRoutingIdAtBoot;
    setServiceRoutingIdAtBootIsSet(true);
    return this;
  }

  public void unsetServiceRoutingIdAtBoot() {
    __isset_bit_vector.clear(__SERVICEROUTINGIDATBOOT_ISSET_ID);
  }

  /** Returns true if field serviceRoutingIdAtBoot is set (has been assigned a value) and false otherwise */
  public boolean isSetServiceRoutingIdAtBoot() {
    return __isset_bit_vector.get(__SERVICEROUTINGIDATBOOT_ISSET_ID);
  }

  public void setServiceRoutingIdAtBootIsSet(boolean value) {
    __isset_bit_vector.set(__SERVICEROUTINGIDATBOOT_ISSET_ID, value);
  }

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

    case USER_OTP:
      if (value == null) {
        unsetUserOtp();
      } else {
        setUserOtp((String)value);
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

    case DEVICE_ROUTING_CLASS:
      if (value == null) {
        unsetDeviceRoutingClass();
      } else {
        setDeviceRoutingClass((Integer)value);
      }
      break;

    case SERVICE_ROUTING_ID_AT_BOOT:
      if (value == null) {
        unsetServiceRoutingIdAtBoot();
      } else {
        setServiceRoutingIdAtBoot((Integer)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case MAGIC_NUMBER:
      return new Integer(getMagicNumber());

    case USER_EMAIL:
      return getUserEmail();

    case USER_OTP:
      return getUserOtp();

    case IMEI:
      return getImei();

    case DEVICE_PROPERTIES:
      return getDeviceProperties();

    case DEVICE_PUB_KEY:
      return getDevicePubKey();

    case DEVICE_PUB_KEY_AT_BOOT:
      return getDevicePubKeyAtBoot();

    case DEVICE_ROUTING_CLASS:
      return new Integer(getDeviceRoutingClass());

    case SERVICE_ROUTING_ID_AT_BOOT:
      return new Integer(getServiceRoutingIdAtBoot());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case MAGIC_NUMBER:
      return isSetMagicNumber();
    case USER_EMAIL:
      return isSetUserEmail();
    case USER_OTP:
      return isSetUserOtp();
    case IMEI:
      return isSetImei();
    case DEVICE_PROPERTIES:
      return isSetDeviceProperties();
    case DEVICE_PUB_KEY:
      return isSetDevicePubKey();
    case DEVICE_PUB_KEY_AT_BOOT:
      return isSetDevicePubKeyAtBoot();
    case DEVICE_ROUTING_CLASS:
      return isSetDeviceRoutingClass();
    case SERVICE_ROUTING_ID_AT_BOOT:
      return isSetServiceRoutingIdAtBoot();
    }
    throw new IllegalStateException();
  }

  public int compareTo(ProvisionRequest other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ProvisionRequest typedOther = (ProvisionRequest)other;

    lastComparison = Boolean.valueOf(isSetMagicNumber()).compareTo(typedOther.isSetMagicNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMagicNumber()) {
      lastComparison = TBaseHelper.compareTo(this.magicNumber, typedOther.magicNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUserEmail()).compareTo(typedOther.isSetUserEmail());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserEmail()) {
      lastComparison = TBaseHelper.compareTo(this.userEmail, typedOther.userEmail);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUserOtp()).compareTo(typedOther.isSetUserOtp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserOtp()) {
      lastComparison = TBaseHelper.compareTo(this.userOtp, typedOther.userOtp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetImei()).compareTo(typedOther.isSetImei());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetImei()) {
      lastComparison = TBaseHelper.compareTo(this.imei, typedOther.imei);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeviceProperties()).compareTo(typedOther.isSetDeviceProperties());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeviceProperties()) {
      lastComparison = TBaseHelper.compareTo(this.deviceProperties, typedOther.deviceProperties);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDevicePubKey()).compareTo(typedOther.isSetDevicePubKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDevicePubKey()) {
      lastComparison = TBaseHelper.compareTo(this.devicePubKey, typedOther.devicePubKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDevicePubKeyAtBoot()).compareTo(typedOther.isSetDevicePubKeyAtBoot());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDevicePubKeyAtBoot()) {
      lastComparison = TBaseHelper.compareTo(this.devicePubKeyAtBoot, typedOther.devicePubKeyAtBoot);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeviceRoutingClass()).compareTo(typedOther.isSetDeviceRoutingClass());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeviceRoutingClass()) {
      lastComparison = TBaseHelper.compareTo(this.deviceRoutingClass, typedOther.deviceRoutingClass);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServiceRoutingIdAtBoot()).compareTo(typedOther.isSetServiceRoutingIdAtBoot());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServiceRoutingIdAtBoot()) {
      lastComparison = TBaseHelper.compareTo(this.serviceRoutingIdAtBoot, typedOther.serviceRoutingIdAtBoot);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // MAGIC_NUMBER
          if (field.type == TType.I32) {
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
        case 3: // USER_OTP
          if (field.type == TType.STRING) {
            this.userOtp = iprot.readString();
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
              TList _list0 = iprot.readListBegin();
              this.deviceProperties = new ArrayList<Setting>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1)
              {
                Setting _elem2;
                _elem2 = new Setting();
                _elem2.read(iprot);
                this.deviceProperties.add(_elem2);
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
        case 9: // DEVICE_ROUTING_CLASS
          if (field.type == TType.I32) {
            this.deviceRoutingClass = iprot.readI32();
            setDeviceRoutingClassIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // SERVICE_ROUTING_ID_AT_BOOT
          if (field.type == TType.I32) {
            this.serviceRoutingIdAtBoot = iprot.readI32();
            setServiceRoutingIdAtBootIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    validate();
  }

  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(MAGIC_NUMBER_FIELD_DESC);
    oprot.writeI32(this.magicNumber);
    oprot.writeFieldEnd();
    if (this.userEmail != null) {
      oprot.writeFieldBegin(USER_EMAIL_FIELD_DESC);
      oprot.writeString(this.userEmail);
      oprot.writeFieldEnd();
    }
    if (this.userOtp != null) {
      oprot.writeFieldBegin(USER_OTP_FIELD_DESC);
      oprot.writeString(this.userOtp);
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
          oprot.writeListBegin(new TList(TType.STRUCT, this.deviceProperties.size()));
          for (Setting _iter3 : this.deviceProperties)
          {
            _iter3.write(oprot);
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
    oprot.writeFieldBegin(DEVICE_ROUTING_CLASS_FIELD_DESC);
    oprot.writeI32(this.deviceRoutingClass);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SERVICE_ROUTING_ID_AT_BOOT_FIELD_DESC);
    oprot.writeI32(this.serviceRoutingIdAtBoot);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  public void validate() throws TException {
    // check for required fields
  }

}
