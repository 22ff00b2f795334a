/*
 * Holds one string, serverName, as a Thrift struct with field id 1 and converts it to and from a
 * TProtocol. write emits the field only when serverName is non-null, followed by a stop marker;
 * read consumes fields until the stop marker, taking id 1 when it is typed STRING and skipping
 * anything else. The _Fields enum supplies the id and name that the generic accessors and
 * compareTo use, and a null serverName counts as unset in all of them.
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
 * The provisioning server for a domain, as "host" or "host:port".
 */
public class LookupProvisioningResponse implements TBase<LookupProvisioningResponse, LookupProvisioningResponse._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("LookupProvisioningResponse");

  /**
   * Wire id 1, type STRING; read checks both before taking the value.
   */
  private static final TField SERVER_NAME_FIELD_DESC = new TField("serverName", TType.STRING, (short)1);

  /**
   * Null marks the field unset; no separate flag is kept.
   */
  public String serverName;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    SERVER_NAME((short)1, "serverName");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Unknown ids return null instead of throwing.
      switch(fieldId) {
        case 1: // SERVER_NAME
          return SERVER_NAME;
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
   * The only field is an immutable String, so copying the reference is enough.
   */
  public LookupProvisioningResponse deepCopy() {
    LookupProvisioningResponse copy = new LookupProvisioningResponse();
    copy.serverName = this.serverName;
    return copy;
  }

  public void clear() {
    this.serverName = null;
  }

  public String getServerName() {
    return this.serverName;
  }

  /**
   * Returns this so setters can be chained.
   */
  public LookupProvisioningResponse setServerName(String serverName) {
    this.serverName = serverName;
    return this;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SERVER_NAME:
      this.serverName = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SERVER_NAME:
      return this.serverName;
    }
    // Not reached for SERVER_NAME, the only constant; the statement is needed because the method
    // must return or throw on every path.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case SERVER_NAME:
      return this.serverName != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(LookupProvisioningResponse other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // With both set, "host:80" against "host:81" compares as strings and gives a negative
        // value.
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
    // read does not reset serverName first, so an input without field 1 leaves the earlier value
    // in place.
    iprot.readStructBegin();
    while (true)
    {
      // Each pass reads one field header; the loop ends only on the STOP type.
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // SERVER_NAME
          if (field.type == TType.STRING) {
            this.serverName = iprot.readString();
          } else { 
            // Field 1 sent with a non-STRING type is skipped over, not treated as an error.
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
    // A null serverName produces a struct holding only the stop marker.
    if (this.serverName != null) {
      oprot.writeFieldBegin(SERVER_NAME_FIELD_DESC);
      oprot.writeString(this.serverName);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
