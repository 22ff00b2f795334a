/*
 * Carries a name and a request type as a two-field Thrift struct and converts it to and from a
 * TProtocol stream. Both fields are object references, so null is their only unset state; write
 * omits null fields and read fills only the fields that arrive before the stop marker. compareTo,
 * getFieldValue, isSet and setFieldValue all dispatch on the nested _Fields enum, whose ids match
 * those used by read and write.
 */
package com.braroria.rpc.dm;

import java.io.Serializable;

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
 * Request for a streamed file (an APK) by name.
 */
public class StreamingDataRequest implements TBase<StreamingDataRequest, StreamingDataRequest._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("StreamingDataRequest");

  /**
   * Ids 1 and 2 and their wire types must match the case arms in read and findByThriftId.
   */
  private static final TField NAME_FIELD_DESC = new TField("name", TType.STRING, (short)1);
  private static final TField REQUEST_TYPE_FIELD_DESC = new TField("requestType", TType.I32, (short)2);

  /**
   * Both fields count as unset while null; there is no separate flag.
   */
  public String name;
  public StreamingDataRequestType requestType;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    NAME((short)1, "name"),

    REQUEST_TYPE((short)2, "requestType");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // NAME
          return NAME;
        case 2: // REQUEST_TYPE
          return REQUEST_TYPE;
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

  /**
   * Copies both references into a fresh object; the string and enum values are immutable, so
   * sharing them is enough.
   */
  public StreamingDataRequest deepCopy() {
    StreamingDataRequest copy = new StreamingDataRequest();
    copy.name = this.name;
    copy.requestType = this.requestType;
    return copy;
  }

  public void clear() {
    this.name = null;
    this.requestType = null;
  }

  public String getName() {
    return this.name;
  }

  public StreamingDataRequest setName(String name) {
    this.name = name;
    return this;
  }

  public StreamingDataRequest setRequestType(StreamingDataRequestType requestType) {
    this.requestType = requestType;
    return this;
  }

  /**
   * Passing null for either field unsets it; a non-null value of the wrong type throws
   * ClassCastException from the cast.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case NAME:
      this.name = (String)value;
      break;

    case REQUEST_TYPE:
      this.requestType = (StreamingDataRequestType)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case NAME:
      return this.name;
    case REQUEST_TYPE:
      return this.requestType;
    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case NAME:
      return this.name != null;
    case REQUEST_TYPE:
      return this.requestType != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(StreamingDataRequest other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // An unset name sorts before a set one regardless of requestType; only when both set states
      // and names match does requestType decide.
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
   * Only the fields present in the stream are assigned; anything absent keeps its earlier value.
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
      switch (field.id) {
        case 1: // NAME
          // A matching id with the wrong wire type, or an unknown id, is skipped so the stream
          // stays aligned for the next field.
          if (field.type == TType.STRING) {
            this.name = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // REQUEST_TYPE
          if (field.type == TType.I32) {
            // The integer goes through StreamingDataRequestType.findByValue, and whatever it
            // returns becomes requestType; a null result leaves the field unset for write.
            this.requestType = StreamingDataRequestType.findByValue(iprot.readI32());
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
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // Null fields are left out, so an empty request writes only the stop marker between struct
    // begin and end.
    if (this.name != null) {
      oprot.writeFieldBegin(NAME_FIELD_DESC);
      oprot.writeString(this.name);
      oprot.writeFieldEnd();
    }
    if (this.requestType != null) {
      oprot.writeFieldBegin(REQUEST_TYPE_FIELD_DESC);
      oprot.writeI32(this.requestType.getValue());
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Both fields are always printed, null as the text null, for example
    // StreamingDataRequest(name:a, requestType:null).
    StringBuilder sb = new StringBuilder("StreamingDataRequest(");
    boolean first = true;

    sb.append("name:");
    if (this.name == null) {
      sb.append("null");
    } else {
      sb.append(this.name);
    }
    // first is set false right after name, so the separator before requestType is always written.
    first = false;
    if (!first) sb.append(", ");
    sb.append("requestType:");
    if (this.requestType == null) {
      sb.append("null");
    } else {
      sb.append(this.requestType);
    }
    sb.append(")");
    return sb.toString();
  }

}
