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
import org.apache.thrift.meta_data.EnumMetaData;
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
 * One message of the check-in exchange (request, policy response, watermark update or
 * tickle). Only deviceId is always sent; the other fields go out when set.
 */
public class CheckinMessage implements TBase<CheckinMessage, CheckinMessage._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("CheckinMessage");

  private static final TField DEVICE_ID_FIELD_DESC = new TField("deviceId", TType.STRING, (short)1);
  private static final TField WATERMARK_FIELD_DESC = new TField("watermark", TType.I64, (short)2);
  private static final TField DEVICE_SETTINGS_FIELD_DESC = new TField("deviceSettings", TType.LIST, (short)3);
  private static final TField STATUS_FIELD_DESC = new TField("status", TType.I32, (short)4);
  private static final TField ERROR_MESSAGE_FIELD_DESC = new TField("errorMessage", TType.STRING, (short)5);

  private static final int __WATERMARK_ISSET_ID = 0;
  private BitSet __isset_bit_vector = new BitSet(1);
  public String deviceId;
  public long watermark; // optional
  public List<Setting> deviceSettings; // optional
  public CheckinStatusType status; // optional
  public String errorMessage; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    DEVICE_ID((short)1, "deviceId"),

    WATERMARK((short)2, "watermark"),

    DEVICE_SETTINGS((short)3, "deviceSettings"),

    STATUS((short)4, "status"),

    ERROR_MESSAGE((short)5, "errorMessage");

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
        case 1: // DEVICE_ID
          return DEVICE_ID;
        case 2: // WATERMARK
          return WATERMARK;
        case 3: // DEVICE_SETTINGS
          return DEVICE_SETTINGS;
        case 4: // STATUS
          return STATUS;
        case 5: // ERROR_MESSAGE
          return ERROR_MESSAGE;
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
    tmpMap.put(_Fields.DEVICE_ID, new FieldMetaData("deviceId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.WATERMARK, new FieldMetaData("watermark", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.DEVICE_SETTINGS, new FieldMetaData("deviceSettings", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, Setting.class))));
    tmpMap.put(_Fields.STATUS, new FieldMetaData("status", TFieldRequirementType.OPTIONAL, 
        new EnumMetaData(TType.ENUM, CheckinStatusType.class)));
    tmpMap.put(_Fields.ERROR_MESSAGE, new FieldMetaData("errorMessage", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(CheckinMessage.class, metaDataMap);
  }

  public CheckinMessage() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CheckinMessage(CheckinMessage other) {
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetDeviceId()) {
      this.deviceId = other.deviceId;
    }
    this.watermark = other.watermark;
    if (other.isSetDeviceSettings()) {
      List<Setting> __this__deviceSettings = new ArrayList<Setting>();
      for (Setting other_element : other.deviceSettings) {
        __this__deviceSettings.add(new Setting(other_element));
      }
      this.deviceSettings = __this__deviceSettings;
    }
    if (other.isSetStatus()) {
      this.status = other.status;
    }
    if (other.isSetErrorMessage()) {
      this.errorMessage = other.errorMessage;
    }
  }

  public CheckinMessage deepCopy() {
    return new CheckinMessage(this);
  }

  public void clear() {
    this.deviceId = null;
    setWatermarkIsSet(false);
    this.watermark = 0;
    this.deviceSettings = null;
    this.status = null;
    this.errorMessage = null;
  }

  public String getDeviceId() {
    return this.deviceId;
  }

  public CheckinMessage setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public void unsetDeviceId() {
    this.deviceId = null;
  }

  /** Returns true if field deviceId is set (has been assigned a value) and false otherwise */
  public boolean isSetDeviceId() {
    return this.deviceId != null;
  }

  public long getWatermark() {
    return this.watermark;
  }

  public CheckinMessage setWatermark(long watermark) {
    this.watermark = watermark;
    setWatermarkIsSet(true);
    return this;
  }

  public void unsetWatermark() {
    __isset_bit_vector.clear(__WATERMARK_ISSET_ID);
  }

  /** Returns true if field watermark is set (has been assigned a value) and false otherwise */
  public boolean isSetWatermark() {
    return __isset_bit_vector.get(__WATERMARK_ISSET_ID);
  }

  public void setWatermarkIsSet(boolean value) {
    __isset_bit_vector.set(__WATERMARK_ISSET_ID, value);
  }

  public List<Setting> getDeviceSettings() {
    return this.deviceSettings;
  }

  public CheckinMessage setDeviceSettings(List<Setting> deviceSettings) {
    this.deviceSettings = deviceSettings;
    return this;
  }

  public void unsetDeviceSettings() {
    this.deviceSettings = null;
  }

  /** Returns true if field deviceSettings is set (has been assigned a value) and false otherwise */
  public boolean isSetDeviceSettings() {
    return this.deviceSettings != null;
  }

  public CheckinStatusType getStatus() {
    return this.status;
  }

  public CheckinMessage setStatus(CheckinStatusType status) {
    this.status = status;
    return this;
  }

  public void unsetStatus() {
    this.status = null;
  }

  /** Returns true if field status is set (has been assigned a value) and false otherwise */
  public boolean isSetStatus() {
    return this.status != null;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public CheckinMessage setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  public void unsetErrorMessage() {
    this.errorMessage = null;
  }

  /** Returns true if field errorMessage is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorMessage() {
    return this.errorMessage != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case DEVICE_ID:
      if (value == null) {
        unsetDeviceId();
      } else {
        setDeviceId((String)value);
      }
      break;

    case WATERMARK:
      if (value == null) {
        unsetWatermark();
      } else {
        setWatermark((Long)value);
      }
      break;

    case DEVICE_SETTINGS:
      if (value == null) {
        unsetDeviceSettings();
      } else {
        setDeviceSettings((List<Setting>)value);
      }
      break;

    case STATUS:
      if (value == null) {
        unsetStatus();
      } else {
        setStatus((CheckinStatusType)value);
      }
      break;

    case ERROR_MESSAGE:
      if (value == null) {
        unsetErrorMessage();
      } else {
        setErrorMessage((String)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case DEVICE_ID:
      return getDeviceId();

    case WATERMARK:
      return new Long(getWatermark());

    case DEVICE_SETTINGS:
      return getDeviceSettings();

    case STATUS:
      return getStatus();

    case ERROR_MESSAGE:
      return getErrorMessage();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case DEVICE_ID:
      return isSetDeviceId();
    case WATERMARK:
      return isSetWatermark();
    case DEVICE_SETTINGS:
      return isSetDeviceSettings();
    case STATUS:
      return isSetStatus();
    case ERROR_MESSAGE:
      return isSetErrorMessage();
    }
    throw new IllegalStateException();
  }

  public int compareTo(CheckinMessage other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CheckinMessage typedOther = (CheckinMessage)other;

    lastComparison = Boolean.valueOf(isSetDeviceId()).compareTo(typedOther.isSetDeviceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeviceId()) {
      lastComparison = TBaseHelper.compareTo(this.deviceId, typedOther.deviceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWatermark()).compareTo(typedOther.isSetWatermark());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWatermark()) {
      lastComparison = TBaseHelper.compareTo(this.watermark, typedOther.watermark);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeviceSettings()).compareTo(typedOther.isSetDeviceSettings());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeviceSettings()) {
      lastComparison = TBaseHelper.compareTo(this.deviceSettings, typedOther.deviceSettings);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStatus()).compareTo(typedOther.isSetStatus());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStatus()) {
      lastComparison = TBaseHelper.compareTo(this.status, typedOther.status);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorMessage()).compareTo(typedOther.isSetErrorMessage());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorMessage()) {
      lastComparison = TBaseHelper.compareTo(this.errorMessage, typedOther.errorMessage);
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
        case 1: // DEVICE_ID
          if (field.type == TType.STRING) {
            this.deviceId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // WATERMARK
          if (field.type == TType.I64) {
            this.watermark = iprot.readI64();
            setWatermarkIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // DEVICE_SETTINGS
          if (field.type == TType.LIST) {
            {
              TList _list0 = iprot.readListBegin();
              this.deviceSettings = new ArrayList<Setting>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1)
              {
                Setting _elem2;
                _elem2 = new Setting();
                _elem2.read(iprot);
                this.deviceSettings.add(_elem2);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // STATUS
          if (field.type == TType.I32) {
            this.status = CheckinStatusType.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // ERROR_MESSAGE
          if (field.type == TType.STRING) {
            this.errorMessage = iprot.readString();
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
    if (this.deviceId != null) {
      oprot.writeFieldBegin(DEVICE_ID_FIELD_DESC);
      oprot.writeString(this.deviceId);
      oprot.writeFieldEnd();
    }
    if (isSetWatermark()) {
      oprot.writeFieldBegin(WATERMARK_FIELD_DESC);
      oprot.writeI64(this.watermark);
      oprot.writeFieldEnd();
    }
    if (this.deviceSettings != null) {
      if (isSetDeviceSettings()) {
        oprot.writeFieldBegin(DEVICE_SETTINGS_FIELD_DESC);
        {
          oprot.writeListBegin(new TList(TType.STRUCT, this.deviceSettings.size()));
          for (Setting _iter3 : this.deviceSettings)
          {
            _iter3.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
    }
    if (this.status != null) {
      if (isSetStatus()) {
        oprot.writeFieldBegin(STATUS_FIELD_DESC);
        oprot.writeI32(this.status.getValue());
        oprot.writeFieldEnd();
      }
    }
    if (this.errorMessage != null) {
      if (isSetErrorMessage()) {
        oprot.writeFieldBegin(ERROR_MESSAGE_FIELD_DESC);
        oprot.writeString(this.errorMessage);
        oprot.writeFieldEnd();
      }
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  public void validate() throws TException {
    // check for required fields
  }

}
