/*
 * Holds a response code, an error string and a text payload as a Thrift struct and converts them
 * to and from a TProtocol. The int responseCode tracks set state in a one-bit BitSet, while the
 * two strings count as set when non-null. read takes fields until the stop marker, matching id and
 * type and skipping the rest; write always emits responseCode, then each string only when
 * non-null. toString prints all three fields regardless of set state.
 */
package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.BitSet;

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
 * Answer to a provision or reprovision call. responseCode is a ProvisionResponseCode value;
 * provisionResponseConfig carries the serialized ProvisionResponseConfig, encrypted (provision)
 * or only encoded (reprovision), as text.
 */
public class ProvisionResponse implements TBase<ProvisionResponse, ProvisionResponse._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("ProvisionResponse");

  private static final TField RESPONSE_CODE_FIELD_DESC = new TField("responseCode", TType.I32, (short)1);
  private static final TField ERROR_STRING_FIELD_DESC = new TField("errorString", TType.STRING, (short)2);
  private static final TField PROVISION_RESPONSE_CONFIG_FIELD_DESC = new TField("provisionResponseConfig", TType.STRING, (short)3);

  /**
   * Bit 0 records whether responseCode was assigned, since an int has no null to mark absence.
   */
  private static final int __RESPONSECODE_ISSET_ID = 0;
  private BitSet __isset_bit_vector = new BitSet(1);
  public int responseCode;
  /**
   * Null means no error text was set; write then leaves field 2 out.
   */
  public String errorString;
  public String provisionResponseConfig;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    RESPONSE_CODE((short)1, "responseCode"),

    ERROR_STRING((short)2, "errorString"),

    PROVISION_RESPONSE_CONFIG((short)3, "provisionResponseConfig");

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

  public ProvisionResponse deepCopy() {
    ProvisionResponse copy = new ProvisionResponse();
    // The copy's BitSet starts empty, so OR-ing transfers the set bit; the strings are immutable
    // and shared.
    copy.__isset_bit_vector.or(__isset_bit_vector);
    copy.responseCode = this.responseCode;
    copy.errorString = this.errorString;
    copy.provisionResponseConfig = this.provisionResponseConfig;
    return copy;
  }

  /**
   * After clear, responseCode reads as 0 and unset, yet write still sends 0 for it.
   */
  public void clear() {
    __isset_bit_vector.clear(__RESPONSECODE_ISSET_ID);
    this.responseCode = 0;
    this.errorString = null;
    this.provisionResponseConfig = null;
  }

  public int getResponseCode() {
    return this.responseCode;
  }

  public ProvisionResponse setResponseCode(int responseCode) {
    this.responseCode = responseCode;
    // The bit, not the value, is what isSet consults.
    __isset_bit_vector.set(__RESPONSECODE_ISSET_ID);
    return this;
  }

  public String getErrorString() {
    return this.errorString;
  }

  /**
   * Setters return this so calls can be chained.
   */
  public ProvisionResponse setErrorString(String errorString) {
    this.errorString = errorString;
    return this;
  }

  public ProvisionResponse setProvisionResponseConfig(String provisionResponseConfig) {
    this.provisionResponseConfig = provisionResponseConfig;
    return this;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case RESPONSE_CODE:
      // Null clears the bit but leaves responseCode at its previous number.
      if (value == null) {
        __isset_bit_vector.clear(__RESPONSECODE_ISSET_ID);
      } else {
        this.responseCode = (Integer)value;
        __isset_bit_vector.set(__RESPONSECODE_ISSET_ID);
      }
      break;

    case ERROR_STRING:
      this.errorString = (String)value;
      break;

    case PROVISION_RESPONSE_CONFIG:
      this.provisionResponseConfig = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case RESPONSE_CODE:
      // Boxed even when unset, so callers see 0 rather than null.
      return Integer.valueOf(this.responseCode);
    case ERROR_STRING:
      return this.errorString;
    case PROVISION_RESPONSE_CONFIG:
      return this.provisionResponseConfig;
    }
    // Reached for no declared constant; a null field throws NullPointerException at the switch
    // first.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case RESPONSE_CODE:
      return __isset_bit_vector.get(__RESPONSECODE_ISSET_ID);
    case ERROR_STRING:
      return this.errorString != null;
    case PROVISION_RESPONSE_CONFIG:
      return this.provisionResponseConfig != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(ProvisionResponse other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // Example: responseCode set here and unset in other gives 1 straight away, before the
      // strings are compared.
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
    // No field is cleared beforehand, so anything absent from the input keeps its earlier value
    // and set bit.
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
            // A responseCode taken from the input always counts as set, even when it is 0.
            __isset_bit_vector.set(__RESPONSECODE_ISSET_ID);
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
            // Field 3 is read as a plain string; nothing here decrypts or decodes it.
            this.provisionResponseConfig = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown ids are skipped using their declared type, keeping the stream aligned for the
          // next field.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // responseCode goes out unconditionally, so an unset code is sent as 0 and reads back as set.
    oprot.writeFieldBegin(RESPONSE_CODE_FIELD_DESC);
    oprot.writeI32(this.responseCode);
    oprot.writeFieldEnd();
    // Null strings are omitted; the reader then leaves its own fields as they were.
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
    // The stop marker ends the reader's field loop.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Example: a fresh instance prints as ProvisionResponse(responseCode:0, errorString:null,
    // provisionResponseConfig:null).
    StringBuilder sb = new StringBuilder("ProvisionResponse(");
    boolean first = true;

    // responseCode is printed whether or not its bit is set.
    sb.append("responseCode:");
    sb.append(this.responseCode);
    // first is set false right after each field, so the following check appends the separator
    // every time.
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
    // A null payload prints as the word null, the same as errorString.
    if (this.provisionResponseConfig == null) {
      sb.append("null");
    } else {
      sb.append(this.provisionResponseConfig);
    }
    sb.append(")");
    return sb.toString();
  }

}
