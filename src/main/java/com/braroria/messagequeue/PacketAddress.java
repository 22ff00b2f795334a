/*
 * Holds one 64-bit address as a Thrift struct, with a bit that records whether the address has
 * been assigned. write() always emits field id 1 as an i64 followed by a stop marker. read()
 * parses fields until STOP, skips unknown ids and mistyped values, and throws if the address was
 * never read. equals and hashCode compare only the numeric value, while compareTo first orders
 * unset addresses before set ones. The _Fields enum and metaDataMap let the Thrift library look
 * the field up by id or name.
 */
package com.braroria.messagequeue;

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
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class PacketAddress implements TBase<PacketAddress, PacketAddress._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("PacketAddress");

  /**
   * Id 1 and type I64 must match the case and the type check in read(), or written data would be
   * skipped on read.
   */
  private static final TField ADDRESS_FIELD_DESC = new TField("address", TType.I64, (short)1);

  /**
   * Public, so a direct assignment changes the value without setting the isset bit.
   */
  public long address;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    ADDRESS((short)1, "address");

    /**
     * Filled once by the static block below from every constant; findByName returns null for an
     * unknown name.
     */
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
        case 1: // ADDRESS
          return ADDRESS;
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

  // isset id assignments
  private static final int __ADDRESS_ISSET_ID = 0;
  /**
   * Bit 0 records whether address was assigned, because a primitive long cannot be null.
   */
  private BitSet __isset_bit_vector = new BitSet(1);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Marked REQUIRED, which read() enforces by hand after parsing.
    tmpMap.put(_Fields.ADDRESS, new FieldMetaData("address", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I64)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(PacketAddress.class, metaDataMap);
  }

  /**
   * Leaves the isset bit false, so read() or setAddress must run before the value counts as set.
   */
  public PacketAddress() {
  }

  public PacketAddress(
      long address)
  {
    this();
    this.address = address;
    setAddressIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public PacketAddress(PacketAddress other) {
    // Copies the isset bit along with the value, so a copy of an unset address stays unset.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.address = other.address;
  }

  public PacketAddress deepCopy() {
    return new PacketAddress(this);
  }

  @Deprecated
  public PacketAddress clone() {
    return new PacketAddress(this);
  }

  @Override
  public void clear() {
    setAddressIsSet(false);
    this.address = 0;
  }

  public long getAddress() {
    return this.address;
  }

  public PacketAddress setAddress(long address) {
    this.address = address;
    setAddressIsSet(true);
    return this;
  }

  public void unsetAddress() {
    __isset_bit_vector.clear(__ADDRESS_ISSET_ID);
  }

  /** Returns true if field address is set (has been asigned a value) and false otherwise */
  public boolean isSetAddress() {
    return __isset_bit_vector.get(__ADDRESS_ISSET_ID);
  }

  public void setAddressIsSet(boolean value) {
    __isset_bit_vector.set(__ADDRESS_ISSET_ID, value);
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ADDRESS:
      // A null value clears only the isset bit and leaves the stored number unchanged.
      if (value == null) {
        unsetAddress();
      } else {
        // Any value that is not a Long fails this cast with ClassCastException.
        setAddress((Long)value);
      }
      break;

    }
  }

  public void setFieldValue(int fieldID, Object value) {
    setFieldValue(_Fields.findByThriftIdOrThrow(fieldID), value);
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ADDRESS:
      // Returns the boxed value even when the isset bit is clear.
      return new Long(getAddress());

    }
    throw new IllegalStateException();
  }

  public Object getFieldValue(int fieldId) {
    return getFieldValue(_Fields.findByThriftIdOrThrow(fieldId));
  }

  /** Returns true if field corresponding to fieldID is set (has been asigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case ADDRESS:
      return isSetAddress();
    }
    throw new IllegalStateException();
  }

  public boolean isSet(int fieldID) {
    return isSet(_Fields.findByThriftIdOrThrow(fieldID));
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof PacketAddress)
      return this.equals((PacketAddress)that);
    return false;
  }

  public boolean equals(PacketAddress that) {
    if (that == null)
      return false;

    // Both sides always count as present, so equality is the numeric value alone; an unset 0
    // equals a set 0.
    boolean this_present_address = true;
    boolean that_present_address = true;
    if (this_present_address || that_present_address) {
      if (!(this_present_address && that_present_address))
        return false;
      if (this.address != that.address)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Mirrors equals by hashing only the value, so equal addresses always hash alike.
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_address = true;
    builder.append(present_address);
    if (present_address)
      builder.append(address);

    return builder.toHashCode();
  }

  @Override
  public int compareTo(PacketAddress other) {
    // Objects of a different class order by class name.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    PacketAddress typedOther = (PacketAddress)other;

    // Boolean false sorts before true, so an unset address comes before any set one, and two unset
    // addresses compare equal whatever their stored values.
    lastComparison = Boolean.valueOf(isSetAddress()).compareTo(typedOther.isSetAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAddress()) {
      lastComparison = TBaseHelper.compareTo(this.address, typedOther.address);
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
   * Reads fields until the STOP marker. A field with id 1 is taken only if its wire type is I64.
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
      case 1: // ADDRESS
        // A field 1 with the wrong type is skipped and leaves the bit clear, which leads to the
        // exception below.
        if (field.type == TType.I64) {
          this.address = iprot.readI64();
          setAddressIsSet(true);
        } else { 
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      default:
        // Unknown field ids are skipped, so data with extra fields still parses.
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();


    // check for required fields of primitive type, which can't be checked in the validate method
    if (!isSetAddress()) {
      throw new TProtocolException("Required field 'address' was not found in serialized data! Struct: " + toString());
    }
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // Writes the address whether or not its isset bit is set, so an unset address goes out as its
    // stored value.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(ADDRESS_FIELD_DESC);
    oprot.writeI64(this.address);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("PacketAddress(");

    sb.append("address:");
    sb.append(this.address);
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

}
