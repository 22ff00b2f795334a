/*
 * Holds a provisioning request as a Thrift struct and converts it to and from a TProtocol. Strings
 * and the deviceProperties list count as set when non-null; the three int fields track set state
 * in a BitSet, since an int cannot be null. read walks incoming fields until a stop marker,
 * matching each by id and type, skipping the rest and filling the list one Setting at a time.
 * write emits the three ints unconditionally and every other field only when non-null. _Fields
 * supplies the ids and names that the generic accessors and compareTo rely on.
 */
package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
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

  /**
   * Each descriptor's id and type must match the case that read uses for the same field, or read
   * will skip the value as unknown or mistyped.
   */
  private static final TField MAGIC_NUMBER_FIELD_DESC = new TField("magicNumber", TType.I32, (short)1);
  private static final TField USER_EMAIL_FIELD_DESC = new TField("userEmail", TType.STRING, (short)2);
  private static final TField USER_OTP_FIELD_DESC = new TField("userOtp", TType.STRING, (short)3);
  private static final TField IMEI_FIELD_DESC = new TField("imei", TType.STRING, (short)4);
  /**
   * Declared as LIST here; write adds the element type STRUCT and the element count in the list
   * header.
   */
  private static final TField DEVICE_PROPERTIES_FIELD_DESC = new TField("deviceProperties", TType.LIST, (short)5);
  private static final TField DEVICE_PUB_KEY_FIELD_DESC = new TField("devicePubKey", TType.STRING, (short)6);
  private static final TField DEVICE_PUB_KEY_AT_BOOT_FIELD_DESC = new TField("devicePubKeyAtBoot", TType.STRING, (short)7);
  /**
   * Id 9 follows id 7 directly; read has no case for id 8 and skips it through the default branch.
   */
  private static final TField DEVICE_ROUTING_CLASS_FIELD_DESC = new TField("deviceRoutingClass", TType.I32, (short)9);
  private static final TField SERVICE_ROUTING_ID_AT_BOOT_FIELD_DESC = new TField("serviceRoutingIdAtBoot", TType.I32, (short)10);

  /**
   * Bit positions in __isset_bit_vector for the three int fields; their setters, setFieldValue and
   * read each set the matching bit.
   */
  private static final int __MAGICNUMBER_ISSET_ID = 0;
  private static final int __DEVICEROUTINGCLASS_ISSET_ID = 1;
  private static final int __SERVICEROUTINGIDATBOOT_ISSET_ID = 2;
  /**
   * Only the three bits above are used; a BitSet grows when needed, so the 3 is just a size hint.
   */
  private BitSet __isset_bit_vector = new BitSet(3);
  /**
   * 0 is a legal set value; whether magicNumber is set is read from bit 0, never from the number.
   */
  public int magicNumber;
  public String userEmail;
  public String userOtp;
  public String imei;
  /**
   * Null means absent; the list is held by reference, as passed to setDeviceProperties or built by
   * read.
   */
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

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids with no constant, such as 8 or 11, give null.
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

  public ProvisionRequest deepCopy() {
    ProvisionRequest copy = new ProvisionRequest();
    // The new copy's BitSet starts empty, so OR-ing copies exactly this object's set bits.
    copy.__isset_bit_vector.or(__isset_bit_vector);
    copy.magicNumber = this.magicNumber;
    copy.userEmail = this.userEmail;
    copy.userOtp = this.userOtp;
    copy.imei = this.imei;
    // The copy gets its own ArrayList and passes each element through Setting's copy constructor,
    // so adding to or removing from one list leaves the other alone.
    if (this.deviceProperties != null) {
      copy.deviceProperties = new ArrayList<Setting>();
      for (Setting element : this.deviceProperties) {
        copy.deviceProperties.add(new Setting(element));
      }
    }
    copy.devicePubKey = this.devicePubKey;
    copy.devicePubKeyAtBoot = this.devicePubKeyAtBoot;
    copy.deviceRoutingClass = this.deviceRoutingClass;
    copy.serviceRoutingIdAtBoot = this.serviceRoutingIdAtBoot;
    return copy;
  }

  /**
   * Ints return to 0 and their bits are cleared, so isSet reports them unset; write still emits
   * them, as zeros.
   */
  public void clear() {
    __isset_bit_vector.clear(__MAGICNUMBER_ISSET_ID);
    this.magicNumber = 0;
    this.userEmail = null;
    this.userOtp = null;
    this.imei = null;
    this.deviceProperties = null;
    this.devicePubKey = null;
    this.devicePubKeyAtBoot = null;
    __isset_bit_vector.clear(__DEVICEROUTINGCLASS_ISSET_ID);
    this.deviceRoutingClass = 0;
    __isset_bit_vector.clear(__SERVICEROUTINGIDATBOOT_ISSET_ID);
    this.serviceRoutingIdAtBoot = 0;
  }

  public ProvisionRequest setMagicNumber(int magicNumber) {
    this.magicNumber = magicNumber;
    // Setting the bit is what makes isSetMagicNumber and isSet report the field, even when the
    // value is 0.
    __isset_bit_vector.set(__MAGICNUMBER_ISSET_ID);
    return this;
  }

  /** Returns true if field magicNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetMagicNumber() {
    // Reads bit 0 only; the stored number plays no part.
    return __isset_bit_vector.get(__MAGICNUMBER_ISSET_ID);
  }

  public ProvisionRequest setUserEmail(String userEmail) {
    this.userEmail = userEmail;
    return this;
  }

  /** Returns true if field userEmail is set (has been assigned a value) and false otherwise */
  public boolean isSetUserEmail() {
    return this.userEmail != null;
  }

  public ProvisionRequest setUserOtp(String userOtp) {
    this.userOtp = userOtp;
    return this;
  }

  /** Returns true if field userOtp is set (has been assigned a value) and false otherwise */
  public boolean isSetUserOtp() {
    return this.userOtp != null;
  }

  public ProvisionRequest setImei(String imei) {
    this.imei = imei;
    return this;
  }

  /** Returns true if field imei is set (has been assigned a value) and false otherwise */
  public boolean isSetImei() {
    return this.imei != null;
  }

  public ProvisionRequest setDeviceProperties(List<Setting> deviceProperties) {
    // Stores the caller's list itself, so later changes to that list show up in this struct and in
    // what write emits.
    this.deviceProperties = deviceProperties;
    return this;
  }

  /** Returns true if field deviceProperties is set (has been assigned a value) and false otherwise */
  public boolean isSetDeviceProperties() {
    return this.deviceProperties != null;
  }

  public ProvisionRequest setDevicePubKey(String devicePubKey) {
    this.devicePubKey = devicePubKey;
    return this;
  }

  public ProvisionRequest setDevicePubKeyAtBoot(String devicePubKeyAtBoot) {
    this.devicePubKeyAtBoot = devicePubKeyAtBoot;
    return this;
  }

  public ProvisionRequest setDeviceRoutingClass(int deviceRoutingClass) {
    this.deviceRoutingClass = deviceRoutingClass;
    __isset_bit_vector.set(__DEVICEROUTINGCLASS_ISSET_ID);
    return this;
  }

  public ProvisionRequest setServiceRoutingIdAtBoot(int serviceRoutingIdAtBoot) {
    this.serviceRoutingIdAtBoot = serviceRoutingIdAtBoot;
    __isset_bit_vector.set(__SERVICEROUTINGIDATBOOT_ISSET_ID);
    return this;
  }

  /**
   * The suppression covers the unchecked List<Setting> cast in the DEVICE_PROPERTIES case.
   */
  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case MAGIC_NUMBER:
      // A null value only clears the bit; magicNumber keeps its old number, which getFieldValue
      // still returns.
      if (value == null) {
        __isset_bit_vector.clear(__MAGICNUMBER_ISSET_ID);
      } else {
        // A value that is not an Integer throws ClassCastException here.
        this.magicNumber = (Integer)value;
        __isset_bit_vector.set(__MAGICNUMBER_ISSET_ID);
      }
      break;

    case USER_EMAIL:
      this.userEmail = (String)value;
      break;

    case USER_OTP:
      this.userOtp = (String)value;
      break;

    case IMEI:
      this.imei = (String)value;
      break;

    case DEVICE_PROPERTIES:
      // The element type is not checked here; a list holding other objects fails with
      // ClassCastException once write iterates it.
      this.deviceProperties = (List<Setting>)value;
      break;

    case DEVICE_PUB_KEY:
      this.devicePubKey = (String)value;
      break;

    case DEVICE_PUB_KEY_AT_BOOT:
      this.devicePubKeyAtBoot = (String)value;
      break;

    case DEVICE_ROUTING_CLASS:
      if (value == null) {
        __isset_bit_vector.clear(__DEVICEROUTINGCLASS_ISSET_ID);
      } else {
        this.deviceRoutingClass = (Integer)value;
        __isset_bit_vector.set(__DEVICEROUTINGCLASS_ISSET_ID);
      }
      break;

    case SERVICE_ROUTING_ID_AT_BOOT:
      if (value == null) {
        __isset_bit_vector.clear(__SERVICEROUTINGIDATBOOT_ISSET_ID);
      } else {
        this.serviceRoutingIdAtBoot = (Integer)value;
        __isset_bit_vector.set(__SERVICEROUTINGIDATBOOT_ISSET_ID);
      }
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case MAGIC_NUMBER:
      // The int fields are boxed whatever their set state, so an unset one comes back as 0 rather
      // than null.
      return Integer.valueOf(this.magicNumber);
    case USER_EMAIL:
      return this.userEmail;
    case USER_OTP:
      return this.userOtp;
    case IMEI:
      return this.imei;
    case DEVICE_PROPERTIES:
      return this.deviceProperties;
    case DEVICE_PUB_KEY:
      return this.devicePubKey;
    case DEVICE_PUB_KEY_AT_BOOT:
      return this.devicePubKeyAtBoot;
    case DEVICE_ROUTING_CLASS:
      return Integer.valueOf(this.deviceRoutingClass);
    case SERVICE_ROUTING_ID_AT_BOOT:
      return Integer.valueOf(this.serviceRoutingIdAtBoot);
    }
    // Not reached for any declared constant; a null field throws NullPointerException at the
    // switch.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case MAGIC_NUMBER:
      return __isset_bit_vector.get(__MAGICNUMBER_ISSET_ID);
    case USER_EMAIL:
      return this.userEmail != null;
    case USER_OTP:
      return this.userOtp != null;
    case IMEI:
      return this.imei != null;
    case DEVICE_PROPERTIES:
      return this.deviceProperties != null;
    case DEVICE_PUB_KEY:
      return this.devicePubKey != null;
    case DEVICE_PUB_KEY_AT_BOOT:
      return this.devicePubKeyAtBoot != null;
    case DEVICE_ROUTING_CLASS:
      return __isset_bit_vector.get(__DEVICEROUTINGCLASS_ISSET_ID);
    case SERVICE_ROUTING_ID_AT_BOOT:
      return __isset_bit_vector.get(__SERVICEROUTINGIDATBOOT_ISSET_ID);
    }
    throw new IllegalStateException();
  }

  public int compareTo(ProvisionRequest other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // Int fields are judged by their bits here, so two objects both holding deviceRoutingClass 0
      // still differ if only one has the bit set.
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // Example: magicNumbers both set, 3 and 7: TBaseHelper gives a negative value and the loop
        // returns before userEmail is looked at.
        lastComparison = TBaseHelper.compareTo(getFieldValue(field), other.getFieldValue(field));
      }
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
    // Fields are not reset first: any field missing from the input keeps whatever this object
    // held, including its set bit.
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
            // Setting the bit here makes a value read from the input count as set, even when it is
            // 0.
            __isset_bit_vector.set(__MAGICNUMBER_ISSET_ID);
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
          // A field 5 of any type other than LIST is skipped, leaving deviceProperties unchanged.
          if (field.type == TType.LIST) {
            {
              // The element count comes from the input and becomes the ArrayList capacity; a
              // negative count makes that constructor throw IllegalArgumentException.
              TList _list0 = iprot.readListBegin();
              this.deviceProperties = new ArrayList<Setting>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1)
              {
                Setting _elem2;
                // Each entry is a fresh Setting that reads its own fields from the same protocol,
                // in list order.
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
            __isset_bit_vector.set(__DEVICEROUTINGCLASS_ISSET_ID);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // SERVICE_ROUTING_ID_AT_BOOT
          if (field.type == TType.I32) {
            this.serviceRoutingIdAtBoot = iprot.readI32();
            __isset_bit_vector.set(__SERVICEROUTINGIDATBOOT_ISSET_ID);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Ids with no case here, 8 among them, are skipped whole by their type, so the next
          // readFieldBegin starts at the following field.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // magicNumber is written even when its bit is clear, so an unset value goes out as 0 and the
    // reader then marks it set.
    oprot.writeFieldBegin(MAGIC_NUMBER_FIELD_DESC);
    oprot.writeI32(this.magicNumber);
    oprot.writeFieldEnd();
    // Null strings are left out entirely, so the reader keeps its own earlier value for them.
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
      oprot.writeFieldBegin(DEVICE_PROPERTIES_FIELD_DESC);
      {
        // The header records STRUCT elements and the current size; each Setting then writes
        // itself.
        oprot.writeListBegin(new TList(TType.STRUCT, this.deviceProperties.size()));
        for (Setting _iter3 : this.deviceProperties)
        {
          _iter3.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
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
    // Like magicNumber, both routing ints go out regardless of their set bits.
    oprot.writeFieldBegin(DEVICE_ROUTING_CLASS_FIELD_DESC);
    oprot.writeI32(this.deviceRoutingClass);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SERVICE_ROUTING_ID_AT_BOOT_FIELD_DESC);
    oprot.writeI32(this.serviceRoutingIdAtBoot);
    oprot.writeFieldEnd();
    // The stop marker ends the field loop in the reader's read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
