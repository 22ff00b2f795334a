/*
 * Empty argument struct for listRouters. Nothing is stored, write emits only a stop marker, and
 * read consumes and discards whatever fields arrive. Every instance compares equal to every other.
 */
package com.braroria.rpc.entperisemgmt;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Request of EnterpriseProvisioningServer.listRouters; it has no fields.
 */
public class RouterListRequest implements TBase<RouterListRequest, RouterListRequest._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("RouterListRequest");

  public enum _Fields implements TFieldIdEnum {
    /**
     * With no constants, findByThriftId always returns null, and there is no _Fields value to pass
     * to the accessors.
     */
    ;

    public static _Fields findByThriftId(int fieldId) {
      return null;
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

  public RouterListRequest deepCopy() {
    return new RouterListRequest();
  }

  public void clear() {
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void setFieldValue(_Fields field, Object value) {
  }

  public Object getFieldValue(_Fields field) {
    // No field exists, so any call here throws IllegalStateException; isSet does the same.
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    throw new IllegalStateException();
  }

  public int compareTo(RouterListRequest other) {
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
      // Fields sent by a peer with a larger definition of this struct are skipped, so decoding
      // still succeeds.
      TProtocolUtil.skip(iprot, field.type);
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // The empty struct is just the stop marker between begin and end.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
}
