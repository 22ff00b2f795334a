/*
 * Holds a single string, domain, as a Thrift struct and moves it to and from a TProtocol. write
 * emits field 1 only when domain is non-null, then a stop marker; read loops over incoming fields
 * until that marker, keeping field 1 when it is a string and skipping everything else. The _Fields
 * enum ties wire id 1 to its name so fieldForId, setFieldValue, getFieldValue, isSet and compareTo
 * can work on fields generically. A null domain counts as unset everywhere.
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
 * Asks which provisioning server serves a domain.
 */
public class LookupProvisioningRequest implements TBase<LookupProvisioningRequest, LookupProvisioningRequest._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("LookupProvisioningRequest");

  /**
   * read accepts field 1 only with type STRING, so this id and type must match what the other side
   * writes.
   */
  private static final TField DOMAIN_FIELD_DESC = new TField("domain", TType.STRING, (short)1);

  /**
   * Null means unset: isSet returns false and write leaves the field out.
   */
  public String domain;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    DOMAIN((short)1, "domain");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Any id other than 1 gives null, and fieldForId passes that null back as is.
      switch(fieldId) {
        case 1: // DOMAIN
          return DOMAIN;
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
   * Strings are immutable, so sharing the reference still gives an independent copy.
   */
  public LookupProvisioningRequest deepCopy() {
    LookupProvisioningRequest copy = new LookupProvisioningRequest();
    copy.domain = this.domain;
    return copy;
  }

  public void clear() {
    this.domain = null;
  }

  public String getDomain() {
    return this.domain;
  }

  public LookupProvisioningRequest setDomain(String domain) {
    this.domain = domain;
    return this;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case DOMAIN:
      this.domain = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case DOMAIN:
      return this.domain;
    }
    // Not reached for DOMAIN, the only constant; a null field already fails with
    // NullPointerException at the switch.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case DOMAIN:
      return this.domain != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(LookupProvisioningRequest other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // Example: domains "a" and "b" are both set, so TBaseHelper compares the strings and
        // returns a negative number.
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
    // Nothing is cleared first: if field 1 is absent from the input, domain keeps its earlier
    // value.
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // DOMAIN
          // Field 1 arriving with another type is skipped, leaving domain unchanged.
          if (field.type == TType.STRING) {
            this.domain = iprot.readString();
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
    // With domain null only the stop marker is written.
    if (this.domain != null) {
      oprot.writeFieldBegin(DOMAIN_FIELD_DESC);
      oprot.writeString(this.domain);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
