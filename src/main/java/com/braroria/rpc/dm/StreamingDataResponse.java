/*
 * Carries the single optional status code that answers a streaming request, and moves it to and
 * from a Thrift protocol. The value lives in the public field ex: setEx, setFieldValue and read
 * fill it, write and toString emit it, and isSet treats null as absent. On the wire it is field 1,
 * an I32 holding the StreamingDataState integer. A null ex writes only the stop marker, so the
 * reader also ends with ex null.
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
 * Outcome of a streaming request, sent before the data.
 */
public class StreamingDataResponse implements TBase<StreamingDataResponse, StreamingDataResponse._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("StreamingDataResponse");

  private static final TField EX_FIELD_DESC = new TField("ex", TType.I32, (short)1);

  /**
   * Null means unset; read also leaves it null when the wire integer matches no
   * StreamingDataState, so a value of 7 arrives as unset rather than as an error.
   */
  public StreamingDataState ex;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    EX((short)1, "ex");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // EX
          return EX;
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
   * Copying the reference is enough because enum constants are shared singletons.
   */
  public StreamingDataResponse deepCopy() {
    StreamingDataResponse copy = new StreamingDataResponse();
    copy.ex = this.ex;
    return copy;
  }

  public void clear() {
    this.ex = null;
  }

  public StreamingDataState getEx() {
    return this.ex;
  }

  public StreamingDataResponse setEx(StreamingDataState ex) {
    this.ex = ex;
    return this;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case EX:
      this.ex = (StreamingDataState)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case EX:
      return this.ex;
    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case EX:
      return this.ex != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(StreamingDataResponse other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // Boolean order puts false first, so a response with ex null compares as -1 against one
      // holding OK.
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

  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // Only the STOP marker ends the loop; there is no field count, and the fields before it may
      // come in any order.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // EX
          if (field.type == TType.I32) {
            // findByValue maps 0 to OK and 1 to ERR_INVALID_APK; any other value gives null, so
            // the field stays unset.
            this.ex = StreamingDataState.findByValue(iprot.readI32());
          } else { 
            // A field 1 of a type other than I32 is skipped whole, so the stream stays aligned on
            // the next field header.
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
    // Only a set value is written; an unset response sends an empty struct that reads back as
    // unset.
    if (this.ex != null) {
      oprot.writeFieldBegin(EX_FIELD_DESC);
      oprot.writeI32(this.ex.getValue());
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StreamingDataResponse(");
    boolean first = true;

    sb.append("ex:");
    if (this.ex == null) {
      sb.append("null");
    } else {
      sb.append(this.ex);
    }
    sb.append(")");
    return sb.toString();
  }

}
