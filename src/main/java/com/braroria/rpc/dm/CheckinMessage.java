/*
 * Holds one check-in message as a Thrift struct with five numbered fields, and moves it to and
 * from any TProtocol through read and write. The primitive watermark cannot be null, so its
 * presence is kept as a bit in __isset_bit_vector, while the other four fields count as present
 * when non-null. write emits only present fields, and read fills whatever fields arrive until the
 * STOP marker. Unknown ids and wrong wire types are skipped rather than rejected. The generic
 * accessors, keyed by the _Fields enum, feed compareTo, which orders messages field by field.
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
 * One message of the check-in exchange (request, policy response, watermark update or
 * tickle). Only deviceId is always sent; the other fields go out when set.
 */
public class CheckinMessage implements TBase<CheckinMessage, CheckinMessage._Fields>, Serializable {
  /**
   * Passed to writeStructBegin in write; read never checks it.
   */
  private static final TStruct STRUCT_DESC = new TStruct("CheckinMessage");

  /**
   * Each id and wire type here must match the id case and type test in read, because read keeps a
   * value only when both agree; changing one side alone makes read skip the field.
   */
  private static final TField DEVICE_ID_FIELD_DESC = new TField("deviceId", TType.STRING, (short)1);
  private static final TField WATERMARK_FIELD_DESC = new TField("watermark", TType.I64, (short)2);
  private static final TField DEVICE_SETTINGS_FIELD_DESC = new TField("deviceSettings", TType.LIST, (short)3);
  private static final TField STATUS_FIELD_DESC = new TField("status", TType.I32, (short)4);
  private static final TField ERROR_MESSAGE_FIELD_DESC = new TField("errorMessage", TType.STRING, (short)5);

  /**
   * Bit index of watermark in __isset_bit_vector; a long of 0 alone cannot tell "never set" from
   * "set to 0".
   */
  private static final int __WATERMARK_ISSET_ID = 0;
  /**
   * Shared by setWatermark, read, clear, deepCopy, isSet and write, and write sends watermark only
   * while this bit is on.
   */
  private BitSet __isset_bit_vector = new BitSet(1);
  public String deviceId;
  /**
   * Assigning this public field directly leaves the bit unchanged, so msg.watermark = 5 on a fresh
   * message sends no watermark; use setWatermark.
   */
  public long watermark; // optional
  public List<Setting> deviceSettings; // optional
  /**
   * Filled by read through CheckinStatusType.findByValue, so an integer outside 0..2 arrives as
   * null and counts as unset.
   */
  public CheckinStatusType status; // optional
  public String errorMessage; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    DEVICE_ID((short)1, "deviceId"),

    WATERMARK((short)2, "watermark"),

    DEVICE_SETTINGS((short)3, "deviceSettings"),

    STATUS((short)4, "status"),

    ERROR_MESSAGE((short)5, "errorMessage");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Returns null for any id other than 1..5, which fieldForId passes straight back to the
      // caller.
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

  public CheckinMessage deepCopy() {
    CheckinMessage copy = new CheckinMessage();
    // ORing into the fresh, empty bit set copies the watermark presence flag.
    copy.__isset_bit_vector.or(__isset_bit_vector);
    copy.deviceId = this.deviceId;
    copy.watermark = this.watermark;
    if (this.deviceSettings != null) {
      // A new list is built so the copy's list can be added to or removed from without touching
      // this one; each element goes through new Setting(element).
      copy.deviceSettings = new ArrayList<Setting>();
      for (Setting element : this.deviceSettings) {
        copy.deviceSettings.add(new Setting(element));
      }
    }
    copy.status = this.status;
    copy.errorMessage = this.errorMessage;
    return copy;
  }

  public void clear() {
    this.deviceId = null;
    // Clearing the bit as well as zeroing the value makes write omit watermark afterwards.
    __isset_bit_vector.clear(__WATERMARK_ISSET_ID);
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

  public long getWatermark() {
    return this.watermark;
  }

  public CheckinMessage setWatermark(long watermark) {
    this.watermark = watermark;
    // Marks watermark present so write sends it; only clear or setFieldValue(WATERMARK, null) turn
    // the bit off again.
    __isset_bit_vector.set(__WATERMARK_ISSET_ID);
    return this;
  }

  /** Returns true if field watermark is set (has been assigned a value) and false otherwise */
  public boolean isSetWatermark() {
    return __isset_bit_vector.get(__WATERMARK_ISSET_ID);
  }

  public List<Setting> getDeviceSettings() {
    return this.deviceSettings;
  }

  public CheckinMessage setDeviceSettings(List<Setting> deviceSettings) {
    this.deviceSettings = deviceSettings;
    return this;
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

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public CheckinMessage setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case DEVICE_ID:
      this.deviceId = (String)value;
      break;

    case WATERMARK:
      // A null clears the bit but keeps the old number, so getWatermark still returns it while
      // write omits it.
      if (value == null) {
        __isset_bit_vector.clear(__WATERMARK_ISSET_ID);
      } else {
        // Unboxes the value, so anything other than a Long throws ClassCastException.
        this.watermark = (Long)value;
        __isset_bit_vector.set(__WATERMARK_ISSET_ID);
      }
      break;

    case DEVICE_SETTINGS:
      this.deviceSettings = (List<Setting>)value;
      break;

    case STATUS:
      this.status = (CheckinStatusType)value;
      break;

    case ERROR_MESSAGE:
      this.errorMessage = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case DEVICE_ID:
      return this.deviceId;
    case WATERMARK:
      // Boxes the value even when the bit is off, so check isSet to tell an unset 0 from a real 0.
      return Long.valueOf(this.watermark);
    case DEVICE_SETTINGS:
      return this.deviceSettings;
    case STATUS:
      return this.status;
    case ERROR_MESSAGE:
      return this.errorMessage;
    }
    // Reached only for a _Fields constant with no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case DEVICE_ID:
      return this.deviceId != null;
    case WATERMARK:
      return __isset_bit_vector.get(__WATERMARK_ISSET_ID);
    case DEVICE_SETTINGS:
      return this.deviceSettings != null;
    case STATUS:
      return this.status != null;
    case ERROR_MESSAGE:
      return this.errorMessage != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(CheckinMessage other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // Boolean orders false before true, so if this message lacks watermark and the other has it,
      // the result is -1.
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // Runs only when both sides have the field; for example, watermarks 5 and 9 give a
        // negative result.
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
    iprot.readStructBegin();
    // Reads fields in whatever order they arrive, until the STOP marker that write ends with.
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
            __isset_bit_vector.set(__WATERMARK_ISSET_ID);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // DEVICE_SETTINGS
          if (field.type == TType.LIST) {
            {
              TList _list0 = iprot.readListBegin();
              // Sized from the list header, then fills one Setting per declared element, each
              // reading its own struct.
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
            // An unknown status number becomes null rather than failing the read.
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
          // Unknown ids are skipped whole, so messages carrying extra fields still parse.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // A null deviceId is left out of the output like any other unset field.
    if (this.deviceId != null) {
      oprot.writeFieldBegin(DEVICE_ID_FIELD_DESC);
      oprot.writeString(this.deviceId);
      oprot.writeFieldEnd();
    }
    if (__isset_bit_vector.get(__WATERMARK_ISSET_ID)) {
      oprot.writeFieldBegin(WATERMARK_FIELD_DESC);
      oprot.writeI64(this.watermark);
      oprot.writeFieldEnd();
    }
    if (this.deviceSettings != null) {
      oprot.writeFieldBegin(DEVICE_SETTINGS_FIELD_DESC);
      {
        // The header gives the element type and count, which the reader uses to size and loop over
        // the list.
        oprot.writeListBegin(new TList(TType.STRUCT, this.deviceSettings.size()));
        for (Setting _iter3 : this.deviceSettings)
        {
          _iter3.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.status != null) {
      oprot.writeFieldBegin(STATUS_FIELD_DESC);
      // Sent as the enum's integer value, which read maps back through findByValue.
      oprot.writeI32(this.status.getValue());
      oprot.writeFieldEnd();
    }
    if (this.errorMessage != null) {
      oprot.writeFieldBegin(ERROR_MESSAGE_FIELD_DESC);
      oprot.writeString(this.errorMessage);
      oprot.writeFieldEnd();
    }
    // The stop field ends the struct and is what breaks read's loop.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
