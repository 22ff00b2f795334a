/*
 * Declared failure of listRouters, usable both as a Java exception and as a Thrift struct whose
 * single optional string field 1 carries the text. The Processor writes it into field 1 of the
 * result, and the client reads it back and throws it. getMessage returns that field, so callers of
 * the exception see the text read from the wire.
 */
package com.braroria.rpc.entperisemgmt;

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
 * Thrown by listRouters when the server cannot list its routers.
 */
public class RouterListException extends Exception implements TBase<RouterListException, RouterListException._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("RouterListException");

  private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short)1);

  /**
   * The superclass constructor is given no message, so this field is the only text the exception
   * carries.
   */
  public String message;

  public enum _Fields implements TFieldIdEnum {
    MESSAGE((short)1, "message");

    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // MESSAGE
          return MESSAGE;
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

  public RouterListException deepCopy() {
    RouterListException copy = new RouterListException();
    // A deep copy carries only the message; the stack trace and cause of the original stay behind.
    copy.message = this.message;
    return copy;
  }

  public void clear() {
    // Only the Thrift field is reset; the stack trace is kept.
    this.message = null;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case MESSAGE:
      this.message = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case MESSAGE:
      return this.message;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    switch (field) {
    case MESSAGE:
      return this.message != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(RouterListException other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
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
        case 1: // MESSAGE
          // A field 1 that is not a string is skipped, leaving message null.
          if (field.type == TType.STRING) {
            this.message = iprot.readString();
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
    // A null message writes an empty struct; the client still throws it, and getMessage then
    // returns null.
    if (this.message != null) {
      oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
      oprot.writeString(this.message);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String getMessage() {
    return this.message;
  }
}
