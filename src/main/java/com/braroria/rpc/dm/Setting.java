/*
 * Holds one setting record as a Thrift struct and moves it to and from a TProtocol stream. Eleven
 * fields are public; the three primitive optional ones (watermark, timestamp, errorCode) track
 * whether they are set in a shared BitSet, while each object field counts as set when it is
 * non-null. write emits only set fields in id order and ends with a stop marker, and read consumes
 * fields until that marker, filling only what arrives. equals, hashCode, compareTo and toString
 * all walk _Fields in declaration order through isSet and getFieldValue, so those two methods
 * define what the struct holds.
 */
package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.BitSet;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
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
  /**
   * Struct name passed to writeStructBegin; the field descriptors below carry the ids and wire
   * types that read expects in its case arms, so an id or type changed here must change there too.
   */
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

  /**
   * Bit positions in __isset_bit_vector for the three primitive optional fields, which cannot use
   * null to mean unset; a new primitive optional field needs its own index here.
   */
  private static final int __WATERMARK_ISSET_ID = 0;
  private static final int __TIMESTAMP_ISSET_ID = 1;
  private static final int __ERRORCODE_ISSET_ID = 2;
  private BitSet __isset_bit_vector = new BitSet(3);
  public String uri;
  public String key;
  public String value;
  public SettingType settingType;
  /**
   * Meaningful only while its bit is set; otherwise it may hold 0 or a left-over number, and
   * write, compareTo and hashCode ignore it.
   */
  public long watermark; // optional
  public long timestamp; // optional
  public SettingState executionState; // optional
  public SettingState executionStateNew; // optional
  public SettingState currentState; // optional
  public int errorCode; // optional
  public String errorReason; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Constants are declared in id order, and compareTo, hashCode and toString iterate values() in
     * this order, so reordering them changes the sort order and which fields toString always
     * prints.
     */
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

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire id to its constant; an id outside 1 to 11 gives null, which fieldForId passes
      // on unchanged.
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

  public Setting() {
  }

  /**
   * Fills the four non-optional fields; every optional one stays unset, including the primitives,
   * whose bits start cleared.
   */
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
    // Copying the bit vector keeps the other object's set or unset state for watermark, timestamp
    // and errorCode; the remaining fields copy references, which for strings and enums are
    // immutable values.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.uri = other.uri;
    this.key = other.key;
    this.value = other.value;
    this.settingType = other.settingType;
    this.watermark = other.watermark;
    this.timestamp = other.timestamp;
    this.executionState = other.executionState;
    this.executionStateNew = other.executionStateNew;
    this.currentState = other.currentState;
    this.errorCode = other.errorCode;
    this.errorReason = other.errorReason;
  }

  public Setting deepCopy() {
    return new Setting(this);
  }

  public void clear() {
    this.uri = null;
    this.key = null;
    this.value = null;
    this.settingType = null;
    // Clearing the bit as well as zeroing the value makes isSet report false, so write and
    // compareTo skip the field.
    __isset_bit_vector.clear(__WATERMARK_ISSET_ID);
    this.watermark = 0;
    __isset_bit_vector.clear(__TIMESTAMP_ISSET_ID);
    this.timestamp = 0;
    this.executionState = null;
    this.executionStateNew = null;
    this.currentState = null;
    __isset_bit_vector.clear(__ERRORCODE_ISSET_ID);
    this.errorCode = 0;
    this.errorReason = null;
  }

  public String getUri() {
    return this.uri;
  }

  public String getKey() {
    return this.key;
  }

  public String getValue() {
    return this.value;
  }

  public SettingType getSettingType() {
    return this.settingType;
  }

  /**
   * Setting the bit here is what makes write emit the value; assigning the public field directly
   * leaves the bit cleared and the value unwritten.
   */
  public Setting setWatermark(long watermark) {
    this.watermark = watermark;
    __isset_bit_vector.set(__WATERMARK_ISSET_ID);
    return this;
  }

  public Setting setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    __isset_bit_vector.set(__TIMESTAMP_ISSET_ID);
    return this;
  }

  /**
   * Object-valued optionals have no bit; passing null is how they become unset.
   */
  public Setting setExecutionState(SettingState executionState) {
    this.executionState = executionState;
    return this;
  }

  public Setting setExecutionStateNew(SettingState executionStateNew) {
    this.executionStateNew = executionStateNew;
    return this;
  }

  public Setting setCurrentState(SettingState currentState) {
    this.currentState = currentState;
    return this;
  }

  public Setting setErrorCode(int errorCode) {
    this.errorCode = errorCode;
    __isset_bit_vector.set(__ERRORCODE_ISSET_ID);
    return this;
  }

  public Setting setErrorReason(String errorReason) {
    this.errorReason = errorReason;
    return this;
  }

  /**
   * A null value unsets the field: object fields become null, while for watermark, timestamp and
   * errorCode only the bit is cleared and the old number stays in the field. A non-null value must
   * be of the type cast here, or a ClassCastException follows.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case URI:
      this.uri = (String)value;
      break;

    case KEY:
      this.key = (String)value;
      break;

    case VALUE:
      this.value = (String)value;
      break;

    case SETTING_TYPE:
      this.settingType = (SettingType)value;
      break;

    case WATERMARK:
      if (value == null) {
        __isset_bit_vector.clear(__WATERMARK_ISSET_ID);
      } else {
        this.watermark = (Long)value;
        __isset_bit_vector.set(__WATERMARK_ISSET_ID);
      }
      break;

    case TIMESTAMP:
      if (value == null) {
        __isset_bit_vector.clear(__TIMESTAMP_ISSET_ID);
      } else {
        this.timestamp = (Long)value;
        __isset_bit_vector.set(__TIMESTAMP_ISSET_ID);
      }
      break;

    case EXECUTION_STATE:
      this.executionState = (SettingState)value;
      break;

    case EXECUTION_STATE_NEW:
      this.executionStateNew = (SettingState)value;
      break;

    case CURRENT_STATE:
      this.currentState = (SettingState)value;
      break;

    case ERROR_CODE:
      if (value == null) {
        __isset_bit_vector.clear(__ERRORCODE_ISSET_ID);
      } else {
        this.errorCode = (Integer)value;
        __isset_bit_vector.set(__ERRORCODE_ISSET_ID);
      }
      break;

    case ERROR_REASON:
      this.errorReason = (String)value;
      break;
    }
  }

  /**
   * Primitive fields are boxed whether or not they are set, so an unset watermark returns 0 or a
   * left-over number; compareTo, hashCode and toString check isSet before calling this.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case URI:
      return this.uri;
    case KEY:
      return this.key;
    case VALUE:
      return this.value;
    case SETTING_TYPE:
      return this.settingType;
    case WATERMARK:
      return Long.valueOf(this.watermark);
    case TIMESTAMP:
      return Long.valueOf(this.timestamp);
    case EXECUTION_STATE:
      return this.executionState;
    case EXECUTION_STATE_NEW:
      return this.executionStateNew;
    case CURRENT_STATE:
      return this.currentState;
    case ERROR_CODE:
      return Integer.valueOf(this.errorCode);
    case ERROR_REASON:
      return this.errorReason;
    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Object fields are set when non-null; the three primitives read their bit instead.
    switch (field) {
    case URI:
      return this.uri != null;
    case KEY:
      return this.key != null;
    case VALUE:
      return this.value != null;
    case SETTING_TYPE:
      return this.settingType != null;
    case WATERMARK:
      return __isset_bit_vector.get(__WATERMARK_ISSET_ID);
    case TIMESTAMP:
      return __isset_bit_vector.get(__TIMESTAMP_ISSET_ID);
    case EXECUTION_STATE:
      return this.executionState != null;
    case EXECUTION_STATE_NEW:
      return this.executionStateNew != null;
    case CURRENT_STATE:
      return this.currentState != null;
    case ERROR_CODE:
      return __isset_bit_vector.get(__ERRORCODE_ISSET_ID);
    case ERROR_REASON:
      return this.errorReason != null;
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Equality follows compareTo, so two Settings are equal when every field has the same set
    // state and, where set, equal values; numbers left in unset primitive fields do not matter.
    return that instanceof Setting && compareTo((Setting)that) == 0;
  }

  @Override
  public int hashCode() {
    // Mixing in each set flag and only the values of set fields keeps the hash consistent with
    // equals.
    HashCodeBuilder builder = new HashCodeBuilder();
    for (_Fields field : _Fields.values()) {
      builder.append(isSet(field));
      if (isSet(field)) {
        builder.append(getFieldValue(field));
      }
    }
    return builder.toHashCode();
  }

  public int compareTo(Setting other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // Boolean order puts false first, so a Setting with watermark unset sorts before one with it
      // set, whatever the later fields hold.
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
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

  /**
   * Fields absent from the stream keep the values this object held before the call; nothing is
   * reset here.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The stop marker that write emits ends the struct; until it arrives the loop keeps reading
      // fields.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // URI
          // A field whose id matches but whose wire type differs is skipped rather than read,
          // keeping the stream position aligned; every arm below does the same.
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
            // findByValue returns null for an integer with no SettingType, so an unknown code
            // leaves settingType null and therefore unset.
            this.settingType = SettingType.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // WATERMARK
          if (field.type == TType.I64) {
            this.watermark = iprot.readI64();
            // Reading a primitive must also set its bit, otherwise write would drop the value and
            // isSet would report false.
            __isset_bit_vector.set(__WATERMARK_ISSET_ID);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // TIMESTAMP
          if (field.type == TType.I64) {
            this.timestamp = iprot.readI64();
            __isset_bit_vector.set(__TIMESTAMP_ISSET_ID);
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
            __isset_bit_vector.set(__ERRORCODE_ISSET_ID);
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
          // Ids this class does not know, such as 12, are skipped whole.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    // Fields are written in id order and only when set; a Setting built with the no-argument
    // constructor writes just the struct begin, the stop marker and the struct end.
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
      // Enums travel as their integer value, which read maps back with findByValue.
      oprot.writeI32(this.settingType.getValue());
      oprot.writeFieldEnd();
    }
    if (__isset_bit_vector.get(__WATERMARK_ISSET_ID)) {
      oprot.writeFieldBegin(WATERMARK_FIELD_DESC);
      oprot.writeI64(this.watermark);
      oprot.writeFieldEnd();
    }
    if (__isset_bit_vector.get(__TIMESTAMP_ISSET_ID)) {
      oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
      oprot.writeI64(this.timestamp);
      oprot.writeFieldEnd();
    }
    if (this.executionState != null) {
      oprot.writeFieldBegin(EXECUTION_STATE_FIELD_DESC);
      oprot.writeI32(this.executionState.getValue());
      oprot.writeFieldEnd();
    }
    if (this.executionStateNew != null) {
      oprot.writeFieldBegin(EXECUTION_STATE_NEW_FIELD_DESC);
      oprot.writeI32(this.executionStateNew.getValue());
      oprot.writeFieldEnd();
    }
    if (this.currentState != null) {
      oprot.writeFieldBegin(CURRENT_STATE_FIELD_DESC);
      oprot.writeI32(this.currentState.getValue());
      oprot.writeFieldEnd();
    }
    if (__isset_bit_vector.get(__ERRORCODE_ISSET_ID)) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.errorCode);
      oprot.writeFieldEnd();
    }
    if (this.errorReason != null) {
      oprot.writeFieldBegin(ERROR_REASON_FIELD_DESC);
      oprot.writeString(this.errorReason);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // The first four fields always, the optional ones only when set.
    StringBuilder sb = new StringBuilder("Setting(");
    // For example, uri a with only watermark 5 set among the optionals prints Setting(uri:a,
    // key:null, value:null, settingType:null, watermark:5), since the constants before WATERMARK
    // are URI, KEY, VALUE and SETTING_TYPE.
    for (_Fields field : _Fields.values()) {
      if (field.compareTo(_Fields.WATERMARK) < 0 || isSet(field)) {
        // URI is always printed first, so each other printed field gets a leading separator.
        if (field != _Fields.URI) {
          sb.append(", ");
        }
        sb.append(field.getFieldName()).append(':').append(getFieldValue(field));
      }
    }
    return sb.append(')').toString();
  }

}
