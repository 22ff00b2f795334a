/*
 * Holds one routing region as a Thrift struct made of an address, an int mask and a byte version,
 * and reads and writes it over any Thrift protocol. Presence of the two primitive fields is
 * tracked in a two-bit BitSet, while the address counts as present when it is non-null. The
 * constructors, setFieldValue, read and clear keep those bits in step with the values. The generic
 * compareTo walks the _Fields enum through isSet and getFieldValue, while read and write handle
 * the wire form field by field.
 */
package com.braroria.messagequeue;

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
 * A block of routing addresses (Thrift struct): those whose first mask bits equal the address's.
 * version is the layout version of the region, 1 so far.
 */
public class RoutingRegion implements TBase<RoutingRegion, RoutingRegion._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("RoutingRegion");

  /**
   * read switches on these ids 1, 2 and 3, so they must stay equal to the ids in _Fields, or
   * written fields would be skipped when read back.
   */
  private static final TField ADDRESS_FIELD_DESC = new TField("address", TType.STRUCT, (short)1);
  private static final TField MASK_FIELD_DESC = new TField("mask", TType.I32, (short)2);
  private static final TField VERSION_FIELD_DESC = new TField("version", TType.BYTE, (short)3);

  /**
   * Bit 0 records that mask was assigned and bit 1 that version was. An int or a byte cannot be
   * null, so without these bits a zero could not be told apart from unset.
   */
  private static final int __MASK_ISSET_ID = 0;
  private static final int __VERSION_ISSET_ID = 1;
  private BitSet __isset_bit_vector = new BitSet(2);
  public PacketAddress address;
  public int mask;
  public byte version;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    ADDRESS((short)1, "address"),

    MASK((short)2, "mask"),

    VERSION((short)3, "version");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // ADDRESS
          return ADDRESS;
        case 2: // MASK
          return MASK;
        case 3: // VERSION
          return VERSION;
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

  public RoutingRegion() {
  }

  public RoutingRegion(
    PacketAddress address,
    int mask,
    byte version)
  {
    this();
    this.address = address;
    this.mask = mask;
    // Both bits are set even when the arguments are 0, so isSet and compareTo treat the numbers as
    // present. The address is present only if the argument is non-null.
    __isset_bit_vector.set(__MASK_ISSET_ID);
    this.version = version;
    __isset_bit_vector.set(__VERSION_ISSET_ID);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RoutingRegion(RoutingRegion other) {
    // Clearing and then OR-ing copies other's presence bits into this object's own BitSet, so a
    // later change to one copy's bits leaves the other's alone.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // A null address stays null. A non-null one is rebuilt through PacketAddress's copy
    // constructor, so each region holds its own address object.
    if (other.address != null) {
      this.address = new PacketAddress(other.address);
    }
    this.mask = other.mask;
    this.version = other.version;
  }

  public RoutingRegion deepCopy() {
    return new RoutingRegion(this);
  }

  public void clear() {
    this.address = null;
    __isset_bit_vector.clear(__MASK_ISSET_ID);
    this.mask = 0;
    __isset_bit_vector.clear(__VERSION_ISSET_ID);
    this.version = 0;
  }

  public PacketAddress getAddress() {
    return this.address;
  }

  public int getMask() {
    return this.mask;
  }

  /**
   * A null value unsets the field. For address it stores null; for mask and version it clears only
   * the bit, so the old number stays in the field. A value of the wrong boxed type, such as a Long
   * for MASK, fails the cast with a ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ADDRESS:
      this.address = (PacketAddress)value;
      break;

    case MASK:
      if (value == null) {
        __isset_bit_vector.clear(__MASK_ISSET_ID);
      } else {
        this.mask = (Integer)value;
        __isset_bit_vector.set(__MASK_ISSET_ID);
      }
      break;

    case VERSION:
      if (value == null) {
        __isset_bit_vector.clear(__VERSION_ISSET_ID);
      } else {
        this.version = (Byte)value;
        __isset_bit_vector.set(__VERSION_ISSET_ID);
      }
      break;
    }
  }

  /**
   * Returns mask and version boxed whether or not their bits are set, so a caller that needs
   * presence must check isSet first.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ADDRESS:
      return this.address;
    case MASK:
      return Integer.valueOf(this.mask);
    case VERSION:
      return Byte.valueOf(this.version);
    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case ADDRESS:
      return this.address != null;
    case MASK:
      return __isset_bit_vector.get(__MASK_ISSET_ID);
    case VERSION:
      return __isset_bit_vector.get(__VERSION_ISSET_ID);
    }
    throw new IllegalStateException();
  }

  public int compareTo(RoutingRegion other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // Boolean false orders before true. For example, a region with mask unset against one with
      // mask 8 gives a negative result. Masks 8 and 16 also give a negative result, from
      // TBaseHelper on the boxed values.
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
   * Nothing is cleared first, so a field missing from the input keeps the value and bit this
   * object already had. A known id that arrives with an unexpected wire type is skipped like an
   * unknown id, which keeps the protocol aligned on the next field.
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
          if (field.type == TType.STRUCT) {
            this.address = new PacketAddress();
            this.address.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // MASK
          if (field.type == TType.I32) {
            this.mask = iprot.readI32();
            __isset_bit_vector.set(__MASK_ISSET_ID);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // VERSION
          if (field.type == TType.BYTE) {
            this.version = iprot.readByte();
            __isset_bit_vector.set(__VERSION_ISSET_ID);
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

  /**
   * address is written only when non-null, but mask and version are written whatever their bits
   * say. A cleared region therefore sends mask 0 and version 0, and a reader marks both as set.
   */
  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.address != null) {
      oprot.writeFieldBegin(ADDRESS_FIELD_DESC);
      this.address.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(MASK_FIELD_DESC);
    oprot.writeI32(this.mask);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(VERSION_FIELD_DESC);
    oprot.writeByte(this.version);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // All three fields are listed unconditionally. first is already false each time it is tested,
    // so every field after address gets a leading separator.
    StringBuilder sb = new StringBuilder("RoutingRegion(");
    boolean first = true;

    sb.append("address:");
    if (this.address == null) {
      sb.append("null");
    } else {
      sb.append(this.address);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("mask:");
    sb.append(this.mask);
    first = false;
    if (!first) sb.append(", ");
    sb.append("version:");
    sb.append(this.version);
    first = false;
    sb.append(")");
    return sb.toString();
  }

}
