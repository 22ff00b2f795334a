package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * A setting or status value exchanged with the server: uri, key, value and type, plus the
 * optional execution details a device reports back. Field ids 1 to 11.
 */
public class Setting implements TBase<Setting, Setting._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("Setting");

  private static final TField URI_FIELD_DESC = new TField("uri", TType.STRING, (short)1);
  private static final TField KEY_FIELD_DESC = new TField("key", TType.STRING, (short)2);
  private static final TField VALUE_FIELD_DESC = new TField("value", TType.STRING, (short)3);
  private static final TField SETTING_TYPE_FIELD_DESC = new TField("settingType", TType.I32, (short)4);
  private static final TField WATERMARK_FIELD_DESC = new TField("watermark", TType.I64, (short)5);
  private static final TField TIMESTAMP_FIELD_DESC = new TField("timestamp", TType.I64, (short)6);
  private static final TField EXECUTION_STATE_FIELD_DESC = new TField("executionState", TType.I32, (short)7);
  private static final TField EXECUTION_STATE_NEW_FIELD_DESC = new TField("executionStateNew", TType.I32, (short)8);
  private static final TField CURRENT_STATE_FIELD_DESC = new TField("currentState", TType.I32, (short)9);
  private static final TField ERROR_CODE_FIELD_DESC = new TField("errorCode", TType.I32, (short)10);
  private static final TField ERROR_REASON_FIELD_DESC = new TField("errorReason", TType.STRING, (short)11);

  private static final int __WATERMARK_ISSET_ID = 0;
  private static final int __TIMESTAMP_ISSET_ID = 1;
  private static final int __ERRORCODE_ISSET_ID = 2;
  private BitSet __isset_bit_vector = new BitSet(3);
  public String uri;
  public String key;
  public String value;
  public SettingType settingType;
  public long watermark; // optional
  public long timestamp; // optional
  public SettingState executionState; // optional
  public SettingState executionStateNew; // optional
  public SettingState currentState; // optional
  public int errorCode; // optional
  public String errorReason; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    URI((short)1, "uri"),

    KEY((short)2, "key"),

    VALUE((short)3, "value"),

    SETTING_TYPE((short)4, "settingType"),

    WATERMARK((short)5, "watermark"),

    TIMESTAMP((short)6, "timestamp"),

    EXECUTION_STATE((short)7, "executionState"),

    EXECUTION_STATE_NEW((short)8, "executionStateNew"),

    CURRENT_STATE((short)9, "currentState"),

    ERROR_CODE((short)10, "errorCode"),

    ERROR_REASON((short)11, "errorReason");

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
        case 1: // URI
          return URI;
        case 2: // KEY
          return KEY;
        case 3: // VALUE
          return VALUE;
        case 4: // SETTING_TYPE
          return SETTING_TYPE;
        case 5: // WATERMARK
          return WATERMARK;
        case 6: // TIMESTAMP
          return TIMESTAMP;
        case 7: // EXECUTION_STATE
          return EXECUTION_STATE;
        case 8: // EXECUTION_STATE_NEW
          return EXECUTION_STATE_NEW;
        case 9: // CURRENT_STATE
          return CURRENT_STATE;
        case 10: // ERROR_CODE
          return ERROR_CODE;
        case 11: // ERROR_REASON
          return ERROR_REASON;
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
    tmpMap.put(_Fields.URI, new FieldMetaData("uri", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.KEY, new FieldMetaData("key", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VALUE, new FieldMetaData("value", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SETTING_TYPE, new FieldMetaData("settingType", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, SettingType.class)));
    tmpMap.put(_Fields.WATERMARK, new FieldMetaData("watermark", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.TIMESTAMP, new FieldMetaData("timestamp", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.EXECUTION_STATE, new FieldMetaData("executionState", TFieldRequirementType.OPTIONAL, 
        new EnumMetaData(TType.ENUM, SettingState.class)));
    tmpMap.put(_Fields.EXECUTION_STATE_NEW, new FieldMetaData("executionStateNew", TFieldRequirementType.OPTIONAL, 
        new EnumMetaData(TType.ENUM, SettingState.class)));
    tmpMap.put(_Fields.CURRENT_STATE, new FieldMetaData("currentState", TFieldRequirementType.OPTIONAL, 
        new EnumMetaData(TType.ENUM, SettingState.class)));
    tmpMap.put(_Fields.ERROR_CODE, new FieldMetaData("errorCode", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.ERROR_REASON, new FieldMetaData("errorReason", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(Setting.class, metaDataMap);
  }

  public Setting() {
  }

  public Setting(
    String uri,
    String key,
    String value,
    SettingType settingType)
  {
    this();
    this.uri = uri;
    this.key = key;
    this.value = value;
    this.settingType = settingType;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Setting(Setting other) {
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetUri()) {
      this.uri = other.uri;
    }
    if (other.isSetKey()) {
      this.key = other.key;
    }
    if (other.isSetValue()) {
      this.value = other.value;
    }
    if (other.isSetSettingType()) {
      this.settingType = other.settingType;
    }
    this.watermark = other.watermark;
    this.timestamp = other.timestamp;
    if (other.isSetExecutionState()) {
      this.executionState = other.executionState;
    }
    if (other.isSetExecutionStateNew()) {
      this.executionStateNew = other.executionStateNew;
    }
    if (other.isSetCurrentState()) {
      this.currentState = other.currentState;
    }
    this.errorCode = other.errorCode;
    if (other.isSetErrorReason()) {
      this.errorReason = other.errorReason;
    }
  }

  public Setting deepCopy() {
    return new Setting(this);
  }

  public void clear() {
    this.uri = null;
    this.key = null;
    this.value = null;
    this.settingType = null;
    setWatermarkIsSet(false);
    this.watermark = 0;
    setTimestampIsSet(false);
    this.timestamp = 0;
    this.executionState = null;
    this.executionStateNew = null;
    this.currentState = null;
    setErrorCodeIsSet(false);
    this.errorCode = 0;
    this.errorReason = null;
  }

  public String getUri() {
    return this.uri;
  }

  public Setting setUri(String uri) {
    this.uri = uri;
    return this;
  }

  public void unsetUri() {
    this.uri = null;
  }

  /** Returns true if field uri is set (has been assigned a value) and false otherwise */
  public boolean isSetUri() {
    return this.uri != null;
  }

  public String getKey() {
    return this.key;
  }

  public Setting setKey(String key) {
    this.key = key;
    return this;
  }

  public void unsetKey() {
    this.key = null;
  }

  /** Returns true if field key is set (has been assigned a value) and false otherwise */
  public boolean isSetKey() {
    return this.key != null;
  }

  public String getValue() {
    return this.value;
  }

  public Setting setValue(String value) {
    this.value = value;
    return this;
  }

  public void unsetValue() {
    this.value = null;
  }

  /** Returns true if field value is set (has been assigned a value) and false otherwise */
  public boolean isSetValue() {
    return this.value != null;
  }

  public SettingType getSettingType() {
    return this.settingType;
  }

  public Setting setSettingType(SettingType settingType) {
    this.settingType = settingType;
    return this;
  }

  public void unsetSettingType() {
    this.settingType = null;
  }

  /** Returns true if field settingType is set (has been assigned a value) and false otherwise */
  public boolean isSetSettingType() {
    return this.settingType != null;
  }

  public long getWatermark() {
    return this.watermark;
  }

  public Setting setWatermark(long watermark) {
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

  public long getTimestamp() {
    return this.timestamp;
  }

  public Setting setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    return this;
  }

  public void unsetTimestamp() {
    __isset_bit_vector.clear(__TIMESTAMP_ISSET_ID);
  }

  /** Returns true if field timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestamp() {
    return __isset_bit_vector.get(__TIMESTAMP_ISSET_ID);
  }

  public void setTimestampIsSet(boolean value) {
    __isset_bit_vector.set(__TIMESTAMP_ISSET_ID, value);
  }

  public SettingState getExecutionState() {
    return this.executionState;
  }

  public Setting setExecutionState(SettingState executionState) {
    this.executionState = executionState;
    return this;
  }

  public void unsetExecutionState() {
    this.executionState = null;
  }

  /** Returns true if field executionState is set (has been assigned a value) and false otherwise */
  public boolean isSetExecutionState() {
    return this.executionState != null;
  }

  public SettingState getExecutionStateNew() {
    return this.executionStateNew;
  }

  public Setting setExecutionStateNew(SettingState executionStateNew) {
    this.executionStateNew = executionStateNew;
    return this;
  }

  public void unsetExecutionStateNew() {
    this.executionStateNew = null;
  }

  /** Returns true if field executionStateNew is set (has been assigned a value) and false otherwise */
  public boolean isSetExecutionStateNew() {
    return this.executionStateNew != null;
  }

  public SettingState getCurrentState() {
    return this.currentState;
  }

  public Setting setCurrentState(SettingState currentState) {
    this.currentState = currentState;
    return this;
  }

  public void unsetCurrentState() {
    this.currentState = null;
  }

  /** Returns true if field currentState is set (has been assigned a value) and false otherwise */
  public boolean isSetCurrentState() {
    return this.currentState != null;
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public Setting setErrorCode(int errorCode) {
    this.errorCode = errorCode;
    setErrorCodeIsSet(true);
    return this;
  }

  public void unsetErrorCode() {
    __isset_bit_vector.clear(__ERRORCODE_ISSET_ID);
  }

  /** Returns true if field errorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    return __isset_bit_vector.get(__ERRORCODE_ISSET_ID);
  }

  public void setErrorCodeIsSet(boolean value) {
    __isset_bit_vector.set(__ERRORCODE_ISSET_ID, value);
  }

  public String getErrorReason() {
    return this.errorReason;
  }

  public Setting setErrorReason(String errorReason) {
    this.errorReason = errorReason;
    return this;
  }

  public void unsetErrorReason() {
    this.errorReason = null;
  }

  /** Returns true if field errorReason is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorReason() {
    return this.errorReason != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case URI:
      if (value == null) {
        unsetUri();
      } else {
        setUri((String)value);
      }
      break;

    case KEY:
      if (value == null) {
        unsetKey();
      } else {
        setKey((String)value);
      }
      break;

    case VALUE:
      if (value == null) {
        unsetValue();
      } else {
        setValue((String)value);
      }
      break;

    case SETTING_TYPE:
      if (value == null) {
        unsetSettingType();
      } else {
        setSettingType((SettingType)value);
      }
      break;

    case WATERMARK:
      if (value == null) {
        unsetWatermark();
      } else {
        setWatermark((Long)value);
      }
      break;

    case TIMESTAMP:
      if (value == null) {
        unsetTimestamp();
      } else {
        setTimestamp((Long)value);
      }
      break;

    case EXECUTION_STATE:
      if (value == null) {
        unsetExecutionState();
      } else {
        setExecutionState((SettingState)value);
      }
      break;

    case EXECUTION_STATE_NEW:
      if (value == null) {
        unsetExecutionStateNew();
      } else {
        setExecutionStateNew((SettingState)value);
      }
      break;

    case CURRENT_STATE:
      if (value == null) {
        unsetCurrentState();
      } else {
        setCurrentState((SettingState)value);
      }
      break;

    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        setErrorCode((Integer)value);
      }
      break;

    case ERROR_REASON:
      if (value == null) {
        unsetErrorReason();
      } else {
        setErrorReason((String)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case URI:
      return getUri();

    case KEY:
      return getKey();

    case VALUE:
      return getValue();

    case SETTING_TYPE:
      return getSettingType();

    case WATERMARK:
      return new Long(getWatermark());

    case TIMESTAMP:
      return new Long(getTimestamp());

    case EXECUTION_STATE:
      return getExecutionState();

    case EXECUTION_STATE_NEW:
      return getExecutionStateNew();

    case CURRENT_STATE:
      return getCurrentState();

    case ERROR_CODE:
      return new Integer(getErrorCode());

    case ERROR_REASON:
      return getErrorReason();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case URI:
      return isSetUri();
    case KEY:
      return isSetKey();
    case VALUE:
      return isSetValue();
    case SETTING_TYPE:
      return isSetSettingType();
    case WATERMARK:
      return isSetWatermark();
    case TIMESTAMP:
      return isSetTimestamp();
    case EXECUTION_STATE:
      return isSetExecutionState();
    case EXECUTION_STATE_NEW:
      return isSetExecutionStateNew();
    case CURRENT_STATE:
      return isSetCurrentState();
    case ERROR_CODE:
      return isSetErrorCode();
    case ERROR_REASON:
      return isSetErrorReason();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof Setting)
      return this.equals((Setting)that);
    return false;
  }

  public boolean equals(Setting that) {
    if (that == null)
      return false;

    boolean this_present_uri = true && this.isSetUri();
    boolean that_present_uri = true && that.isSetUri();
    if (this_present_uri || that_present_uri) {
      if (!(this_present_uri && that_present_uri))
        return false;
      if (!this.uri.equals(that.uri))
        return false;
    }

    boolean this_present_key = true && this.isSetKey();
    boolean that_present_key = true && that.isSetKey();
    if (this_present_key || that_present_key) {
      if (!(this_present_key && that_present_key))
        return false;
      if (!this.key.equals(that.key))
        return false;
    }

    boolean this_present_value = true && this.isSetValue();
    boolean that_present_value = true && that.isSetValue();
    if (this_present_value || that_present_value) {
      if (!(this_present_value && that_present_value))
        return false;
      if (!this.value.equals(that.value))
        return false;
    }

    boolean this_present_settingType = true && this.isSetSettingType();
    boolean that_present_settingType = true && that.isSetSettingType();
    if (this_present_settingType || that_present_settingType) {
      if (!(this_present_settingType && that_present_settingType))
        return false;
      if (!this.settingType.equals(that.settingType))
        return false;
    }

    boolean this_present_watermark = true && this.isSetWatermark();
    boolean that_present_watermark = true && that.isSetWatermark();
    if (this_present_watermark || that_present_watermark) {
      if (!(this_present_watermark && that_present_watermark))
        return false;
      if (this.watermark != that.watermark)
        return false;
    }

    boolean this_present_timestamp = true && this.isSetTimestamp();
    boolean that_present_timestamp = true && that.isSetTimestamp();
    if (this_present_timestamp || that_present_timestamp) {
      if (!(this_present_timestamp && that_present_timestamp))
        return false;
      if (this.timestamp != that.timestamp)
        return false;
    }

    boolean this_present_executionState = true && this.isSetExecutionState();
    boolean that_present_executionState = true && that.isSetExecutionState();
    if (this_present_executionState || that_present_executionState) {
      if (!(this_present_executionState && that_present_executionState))
        return false;
      if (!this.executionState.equals(that.executionState))
        return false;
    }

    boolean this_present_executionStateNew = true && this.isSetExecutionStateNew();
    boolean that_present_executionStateNew = true && that.isSetExecutionStateNew();
    if (this_present_executionStateNew || that_present_executionStateNew) {
      if (!(this_present_executionStateNew && that_present_executionStateNew))
        return false;
      if (!this.executionStateNew.equals(that.executionStateNew))
        return false;
    }

    boolean this_present_currentState = true && this.isSetCurrentState();
    boolean that_present_currentState = true && that.isSetCurrentState();
    if (this_present_currentState || that_present_currentState) {
      if (!(this_present_currentState && that_present_currentState))
        return false;
      if (!this.currentState.equals(that.currentState))
        return false;
    }

    boolean this_present_errorCode = true && this.isSetErrorCode();
    boolean that_present_errorCode = true && that.isSetErrorCode();
    if (this_present_errorCode || that_present_errorCode) {
      if (!(this_present_errorCode && that_present_errorCode))
        return false;
      if (this.errorCode != that.errorCode)
        return false;
    }

    boolean this_present_errorReason = true && this.isSetErrorReason();
    boolean that_present_errorReason = true && that.isSetErrorReason();
    if (this_present_errorReason || that_present_errorReason) {
      if (!(this_present_errorReason && that_present_errorReason))
        return false;
      if (!this.errorReason.equals(that.errorReason))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_uri = true && (isSetUri());
    builder.append(present_uri);
    if (present_uri)
      builder.append(uri);

    boolean present_key = true && (isSetKey());
    builder.append(present_key);
    if (present_key)
      builder.append(key);

    boolean present_value = true && (isSetValue());
    builder.append(present_value);
    if (present_value)
      builder.append(value);

    boolean present_settingType = true && (isSetSettingType());
    builder.append(present_settingType);
    if (present_settingType)
      builder.append(settingType.getValue());

    boolean present_watermark = true && (isSetWatermark());
    builder.append(present_watermark);
    if (present_watermark)
      builder.append(watermark);

    boolean present_timestamp = true && (isSetTimestamp());
    builder.append(present_timestamp);
    if (present_timestamp)
      builder.append(timestamp);

    boolean present_executionState = true && (isSetExecutionState());
    builder.append(present_executionState);
    if (present_executionState)
      builder.append(executionState.getValue());

    boolean present_executionStateNew = true && (isSetExecutionStateNew());
    builder.append(present_executionStateNew);
    if (present_executionStateNew)
      builder.append(executionStateNew.getValue());

    boolean present_currentState = true && (isSetCurrentState());
    builder.append(present_currentState);
    if (present_currentState)
      builder.append(currentState.getValue());

    boolean present_errorCode = true && (isSetErrorCode());
    builder.append(present_errorCode);
    if (present_errorCode)
      builder.append(errorCode);

    boolean present_errorReason = true && (isSetErrorReason());
    builder.append(present_errorReason);
    if (present_errorReason)
      builder.append(errorReason);

    return builder.toHashCode();
  }

  public int compareTo(Setting other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    Setting typedOther = (Setting)other;

    lastComparison = Boolean.valueOf(isSetUri()).compareTo(typedOther.isSetUri());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUri()) {
      lastComparison = TBaseHelper.compareTo(this.uri, typedOther.uri);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetKey()).compareTo(typedOther.isSetKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetKey()) {
      lastComparison = TBaseHelper.compareTo(this.key, typedOther.key);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetValue()).compareTo(typedOther.isSetValue());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetValue()) {
      lastComparison = TBaseHelper.compareTo(this.value, typedOther.value);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSettingType()).compareTo(typedOther.isSetSettingType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSettingType()) {
      lastComparison = TBaseHelper.compareTo(this.settingType, typedOther.settingType);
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
    lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(typedOther.isSetTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimestamp()) {
      lastComparison = TBaseHelper.compareTo(this.timestamp, typedOther.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExecutionState()).compareTo(typedOther.isSetExecutionState());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExecutionState()) {
      lastComparison = TBaseHelper.compareTo(this.executionState, typedOther.executionState);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExecutionStateNew()).compareTo(typedOther.isSetExecutionStateNew());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExecutionStateNew()) {
      lastComparison = TBaseHelper.compareTo(this.executionStateNew, typedOther.executionStateNew);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCurrentState()).compareTo(typedOther.isSetCurrentState());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCurrentState()) {
      lastComparison = TBaseHelper.compareTo(this.currentState, typedOther.currentState);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorCode()).compareTo(typedOther.isSetErrorCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorCode()) {
      lastComparison = TBaseHelper.compareTo(this.errorCode, typedOther.errorCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorReason()).compareTo(typedOther.isSetErrorReason());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorReason()) {
      lastComparison = TBaseHelper.compareTo(this.errorReason, typedOther.errorReason);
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
        case 1: // URI
          if (field.type == TType.STRING) {
            this.uri = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // KEY
          if (field.type == TType.STRING) {
            this.key = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // VALUE
          if (field.type == TType.STRING) {
            this.value = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SETTING_TYPE
          if (field.type == TType.I32) {
            this.settingType = SettingType.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // WATERMARK
          if (field.type == TType.I64) {
            this.watermark = iprot.readI64();
            setWatermarkIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // TIMESTAMP
          if (field.type == TType.I64) {
            this.timestamp = iprot.readI64();
            setTimestampIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // EXECUTION_STATE
          if (field.type == TType.I32) {
            this.executionState = SettingState.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // EXECUTION_STATE_NEW
          if (field.type == TType.I32) {
            this.executionStateNew = SettingState.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // CURRENT_STATE
          if (field.type == TType.I32) {
            this.currentState = SettingState.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // ERROR_CODE
          if (field.type == TType.I32) {
            this.errorCode = iprot.readI32();
            setErrorCodeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // ERROR_REASON
          if (field.type == TType.STRING) {
            this.errorReason = iprot.readString();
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
    if (this.uri != null) {
      oprot.writeFieldBegin(URI_FIELD_DESC);
      oprot.writeString(this.uri);
      oprot.writeFieldEnd();
    }
    if (this.key != null) {
      oprot.writeFieldBegin(KEY_FIELD_DESC);
      oprot.writeString(this.key);
      oprot.writeFieldEnd();
    }
    if (this.value != null) {
      oprot.writeFieldBegin(VALUE_FIELD_DESC);
      oprot.writeString(this.value);
      oprot.writeFieldEnd();
    }
    if (this.settingType != null) {
      oprot.writeFieldBegin(SETTING_TYPE_FIELD_DESC);
      oprot.writeI32(this.settingType.getValue());
      oprot.writeFieldEnd();
    }
    if (isSetWatermark()) {
      oprot.writeFieldBegin(WATERMARK_FIELD_DESC);
      oprot.writeI64(this.watermark);
      oprot.writeFieldEnd();
    }
    if (isSetTimestamp()) {
      oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
      oprot.writeI64(this.timestamp);
      oprot.writeFieldEnd();
    }
    if (this.executionState != null) {
      if (isSetExecutionState()) {
        oprot.writeFieldBegin(EXECUTION_STATE_FIELD_DESC);
        oprot.writeI32(this.executionState.getValue());
        oprot.writeFieldEnd();
      }
    }
    if (this.executionStateNew != null) {
      if (isSetExecutionStateNew()) {
        oprot.writeFieldBegin(EXECUTION_STATE_NEW_FIELD_DESC);
        oprot.writeI32(this.executionStateNew.getValue());
        oprot.writeFieldEnd();
      }
    }
    if (this.currentState != null) {
      if (isSetCurrentState()) {
        oprot.writeFieldBegin(CURRENT_STATE_FIELD_DESC);
        oprot.writeI32(this.currentState.getValue());
        oprot.writeFieldEnd();
      }
    }
    if (isSetErrorCode()) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.errorCode);
      oprot.writeFieldEnd();
    }
    if (this.errorReason != null) {
      if (isSetErrorReason()) {
        oprot.writeFieldBegin(ERROR_REASON_FIELD_DESC);
        oprot.writeString(this.errorReason);
        oprot.writeFieldEnd();
      }
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Setting(");
    boolean first = true;

    sb.append("uri:");
    if (this.uri == null) {
      sb.append("null");
    } else {
      sb.append(this.uri);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("key:");
    if (this.key == null) {
      sb.append("null");
    } else {
      sb.append(this.key);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("value:");
    if (this.value == null) {
      sb.append("null");
    } else {
      sb.append(this.value);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("settingType:");
    if (this.settingType == null) {
      sb.append("null");
    } else {
      sb.append(this.settingType);
    }
    first = false;
    if (isSetWatermark()) {
      if (!first) sb.append(", ");
      sb.append("watermark:");
      sb.append(this.watermark);
      first = false;
    }
    if (isSetTimestamp()) {
      if (!first) sb.append(", ");
      sb.append("timestamp:");
      sb.append(this.timestamp);
      first = false;
    }
    if (isSetExecutionState()) {
      if (!first) sb.append(", ");
      sb.append("executionState:");
      if (this.executionState == null) {
        sb.append("null");
      } else {
        sb.append(this.executionState);
      }
      first = false;
    }
    if (isSetExecutionStateNew()) {
      if (!first) sb.append(", ");
      sb.append("executionStateNew:");
      if (this.executionStateNew == null) {
        sb.append("null");
      } else {
        sb.append(this.executionStateNew);
      }
      first = false;
    }
    if (isSetCurrentState()) {
      if (!first) sb.append(", ");
      sb.append("currentState:");
      if (this.currentState == null) {
        sb.append("null");
      } else {
        sb.append(this.currentState);
      }
      first = false;
    }
    if (isSetErrorCode()) {
      if (!first) sb.append(", ");
      sb.append("errorCode:");
      sb.append(this.errorCode);
      first = false;
    }
    if (isSetErrorReason()) {
      if (!first) sb.append(", ");
      sb.append("errorReason:");
      if (this.errorReason == null) {
        sb.append("null");
      } else {
        sb.append(this.errorReason);
      }
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
  }

}
