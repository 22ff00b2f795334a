package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Answer to a provision or reprovision call. responseCode is a ProvisionResponseCode value;
 * provisionResponseConfig carries the serialized ProvisionResponseConfig, encrypted (provision)
 * or only encoded (reprovision), as text.
 */
public class ProvisionResponse implements TBase<ProvisionResponse, ProvisionResponse._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("ProvisionResponse");

  private static final TField RESPONSE_CODE_FIELD_DESC = new TField("responseCode", TType.I32, (short)1);
  private static final TField ERROR_STRING_FIELD_DESC = new TField("errorString", TType.STRING, (short)2);
  private static final TField PROVISION_RESPONSE_CONFIG_FIELD_DESC = new TField("provisionResponseConfig", TType.STRING, (short)3);

  private static final int __RESPONSECODE_ISSET_ID = 0;
  private BitSet __isset_bit_vector = new BitSet(1);
  public int responseCode;
  public String errorString;
  public String provisionResponseConfig;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    RESPONSE_CODE((short)1, "responseCode"),

    ERROR_STRING((short)2, "errorString"),

    PROVISION_RESPONSE_CONFIG((short)3, "provisionResponseConfig");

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
        case 1: // RESPONSE_CODE
          return RESPONSE_CODE;
        case 2: // ERROR_STRING
          return ERROR_STRING;
        case 3: // PROVISION_RESPONSE_CONFIG
          return PROVISION_RESPONSE_CONFIG;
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
    tmpMap.put(_Fields.RESPONSE_CODE, new FieldMetaData("responseCode", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.ERROR_STRING, new FieldMetaData("errorString", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PROVISION_RESPONSE_CONFIG, new FieldMetaData("provisionResponseConfig", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ProvisionResponse.class, metaDataMap);
  }

  public ProvisionResponse() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ProvisionResponse(ProvisionResponse other) {
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.responseCode = other.responseCode;
    if (other.isSetErrorString()) {
      this.errorString = other.errorString;
    }
    if (other.isSetProvisionResponseConfig()) {
      this.provisionResponseConfig = other.provisionResponseConfig;
    }
  }

  public ProvisionResponse deepCopy() {
    return new ProvisionResponse(this);
  }

  public void clear() {
    setResponseCodeIsSet(false);
    this.responseCode = 0;
    this.errorString = null;
    this.provisionResponseConfig = null;
  }

  public int getResponseCode() {
    return this.responseCode;
  }

  public ProvisionResponse setResponseCode(int responseCode) {
    this.responseCode = responseCode;
    setResponseCodeIsSet(true);
    return this;
  }

  public void unsetResponseCode() {
    __isset_bit_vector.clear(__RESPONSECODE_ISSET_ID);
  }

  /** Returns true if field responseCode is set (has been assigned a value) and false otherwise */
  public boolean isSetResponseCode() {
    return __isset_bit_vector.get(__RESPONSECODE_ISSET_ID);
  }

  public void setResponseCodeIsSet(boolean value) {
    __isset_bit_vector.set(__RESPONSECODE_ISSET_ID, value);
  }

  public String getErrorString() {
    return this.errorString;
  }

  public ProvisionResponse setErrorString(String errorString) {
    this.errorString = errorString;
    return this;
  }

  public void unsetErrorString() {
    this.errorString = null;
  }

  /** Returns true if field errorString is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorString() {
    return this.errorString != null;
  }

  public String getProvisionResponseConfig() {
    return this.provisionResponseConfig;
  }

  public ProvisionResponse setProvisionResponseConfig(String provisionResponseConfig) {
    this.provisionResponseConfig = provisionResponseConfig;
    return this;
  }

  public void unsetProvisionResponseConfig() {
    this.provisionResponseConfig = null;
  }

  /** Returns true if field provisionResponseConfig is set (has been assigned a value) and false otherwise */
  public boolean isSetProvisionResponseConfig() {
    return this.provisionResponseConfig != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case RESPONSE_CODE:
      if (value == null) {
        unsetResponseCode();
      } else {
        setResponseCode((Integer)value);
      }
      break;

    case ERROR_STRING:
      if (value == null) {
        unsetErrorString();
      } else {
        setErrorString((String)value);
      }
      break;

    case PROVISION_RESPONSE_CONFIG:
      if (value == null) {
        unsetProvisionResponseConfig();
      } else {
        setProvisionResponseConfig((String)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case RESPONSE_CODE:
      return new Integer(getResponseCode());

    case ERROR_STRING:
      return getErrorString();

    case PROVISION_RESPONSE_CONFIG:
      return getProvisionResponseConfig();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case RESPONSE_CODE:
      return isSetResponseCode();
    case ERROR_STRING:
      return isSetErrorString();
    case PROVISION_RESPONSE_CONFIG:
      return isSetProvisionResponseConfig();
    }
    throw new IllegalStateException();
  }

  public int compareTo(ProvisionResponse other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ProvisionResponse typedOther = (ProvisionResponse)other;

    lastComparison = Boolean.valueOf(isSetResponseCode()).compareTo(typedOther.isSetResponseCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetResponseCode()) {
      lastComparison = TBaseHelper.compareTo(this.responseCode, typedOther.responseCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorString()).compareTo(typedOther.isSetErrorString());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorString()) {
      lastComparison = TBaseHelper.compareTo(this.errorString, typedOther.errorString);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProvisionResponseConfig()).compareTo(typedOther.isSetProvisionResponseConfig());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProvisionResponseConfig()) {
      lastComparison = TBaseHelper.compareTo(this.provisionResponseConfig, typedOther.provisionResponseConfig);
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
        case 1: // RESPONSE_CODE
          if (field.type == TType.I32) {
            this.responseCode = iprot.readI32();
            setResponseCodeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // ERROR_STRING
          if (field.type == TType.STRING) {
            this.errorString = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // PROVISION_RESPONSE_CONFIG
          if (field.type == TType.STRING) {
            this.provisionResponseConfig = iprot.readString();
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
    oprot.writeFieldBegin(RESPONSE_CODE_FIELD_DESC);
    oprot.writeI32(this.responseCode);
    oprot.writeFieldEnd();
    if (this.errorString != null) {
      oprot.writeFieldBegin(ERROR_STRING_FIELD_DESC);
      oprot.writeString(this.errorString);
      oprot.writeFieldEnd();
    }
    if (this.provisionResponseConfig != null) {
      oprot.writeFieldBegin(PROVISION_RESPONSE_CONFIG_FIELD_DESC);
      oprot.writeString(this.provisionResponseConfig);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ProvisionResponse(");
    boolean first = true;

    sb.append("responseCode:");
    sb.append(this.responseCode);
    first = false;
    if (!first) sb.append(", ");
    sb.append("errorString:");
    if (this.errorString == null) {
      sb.append("null");
    } else {
      sb.append(this.errorString);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("provisionResponseConfig:");
    if (this.provisionResponseConfig == null) {
      sb.append("null");
    } else {
      sb.append(this.provisionResponseConfig);
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
  }

}
