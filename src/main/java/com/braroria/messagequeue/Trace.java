/*
 * Records one hop of a traced packet as a Thrift struct with an address point, a string tag and
 * two optional numbers, timestamp and elapsedMillis, and reads and writes it over any Thrift
 * protocol. point and tag count as set when non-null. The two primitives have presence bits in a
 * two-entry BitSet, which their setters raise and the unset methods clear. The optional fields are
 * written and printed only when their bits are set, so the wire form and toString show exactly
 * what isSet reports. Setters return this so they can be chained, and compareTo orders first by
 * presence, then by value, in field-id order.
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
 * One hop of a traced packet (Thrift struct): where (point) and by whom (tag) it was stamped, when
 * (timestamp, milliseconds since the epoch) and, once the packet came back there, the round trip
 * time.
 */
public class Trace implements TBase<Trace, Trace._Fields>, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("Trace");

  /**
   * These ids 1 to 4 are what read switches on and what _Fields maps, so the three must stay in
   * agreement or fields written here would be skipped on reading.
   */
  private static final TField POINT_FIELD_DESC = new TField("point", TType.STRUCT, (short)1);
  private static final TField TAG_FIELD_DESC = new TField("tag", TType.STRING, (short)2);
  private static final TField TIMESTAMP_FIELD_DESC = new TField("timestamp", TType.I64, (short)3);
  private static final TField ELAPSED_MILLIS_FIELD_DESC = new TField("elapsedMillis", TType.I32, (short)4);

  /**
   * Bit 0 marks timestamp as assigned and bit 1 elapsedMillis. These bits, not the numbers, decide
   * whether write and toString include the field, so a timestamp of 0 can still be sent once it is
   * set.
   */
  private static final int __TIMESTAMP_ISSET_ID = 0;
  private static final int __ELAPSEDMILLIS_ISSET_ID = 1;
  private BitSet __isset_bit_vector = new BitSet(2);
  public PacketAddress point;
  public String tag;
  /**
   * Optional here means the field may be absent on the wire. read then leaves its bit clear, and
   * write leaves it out again.
   */
  public long timestamp; // optional
  public int elapsedMillis; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    POINT((short)1, "point"),

    TAG((short)2, "tag"),

    TIMESTAMP((short)3, "timestamp"),

    ELAPSED_MILLIS((short)4, "elapsedMillis");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids other than 1 to 4 give null. read does not use this lookup, because it skips unknown
      // ids on its own.
      switch(fieldId) {
        case 1: // POINT
          return POINT;
        case 2: // TAG
          return TAG;
        case 3: // TIMESTAMP
          return TIMESTAMP;
        case 4: // ELAPSED_MILLIS
          return ELAPSED_MILLIS;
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

  public Trace() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Trace(Trace other) {
    // Clearing and then OR-ing gives this copy its own BitSet holding other's presence bits,
    // rather than a shared one.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetPoint()) {
      this.point = new PacketAddress(other.point);
    }
    // A String cannot be changed, so sharing the reference is enough. point, by contrast, gets its
    // own PacketAddress built from other's.
    if (other.isSetTag()) {
      this.tag = other.tag;
    }
    // The primitives are copied even when their bits are clear, so the copy matches other value
    // for value as well as bit for bit.
    this.timestamp = other.timestamp;
    this.elapsedMillis = other.elapsedMillis;
  }

  public Trace deepCopy() {
    return new Trace(this);
  }

  /**
   * Clears the bits and zeroes the numbers, and nulls point and tag. Afterwards write emits only
   * the stop marker inside the struct.
   */
  public void clear() {
    this.point = null;
    this.tag = null;
    setTimestampIsSet(false);
    this.timestamp = 0;
    setElapsedMillisIsSet(false);
    this.elapsedMillis = 0;
  }

  public PacketAddress getPoint() {
    return this.point;
  }

  public Trace setPoint(PacketAddress point) {
    this.point = point;
    return this;
  }

  public void unsetPoint() {
    this.point = null;
  }

  /** Returns true if field point is set (has been assigned a value) and false otherwise */
  public boolean isSetPoint() {
    return this.point != null;
  }

  public String getTag() {
    return this.tag;
  }

  public Trace setTag(String tag) {
    this.tag = tag;
    return this;
  }

  public void unsetTag() {
    this.tag = null;
  }

  /** Returns true if field tag is set (has been assigned a value) and false otherwise */
  public boolean isSetTag() {
    return this.tag != null;
  }

  /**
   * Returns the stored number whatever the bit says, so a 0 here can mean either an unset field or
   * a stamped 0. isSetTimestamp tells the two apart.
   */
  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * Raising the bit is what makes write send the field. Assigning the public field directly would
   * leave it off the wire.
   */
  public Trace setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    return this;
  }

  /**
   * Clears only the bit. The old number stays, and getTimestamp still returns it, but write and
   * toString skip the field.
   */
  public void unsetTimestamp() {
    __isset_bit_vector.clear(__TIMESTAMP_ISSET_ID);
  }

  /** Returns true if field timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestamp() {
    return __isset_bit_vector.get(__TIMESTAMP_ISSET_ID);
  }

  public void setTimestampIsSet(boolean value) {
    __isset_bit_vector.set(__TIMESTAMP_ISSET_ID, value);
  }

  public int getElapsedMillis() {
    return this.elapsedMillis;
  }

  public Trace setElapsedMillis(int elapsedMillis) {
    this.elapsedMillis = elapsedMillis;
    setElapsedMillisIsSet(true);
    return this;
  }

  public void unsetElapsedMillis() {
    __isset_bit_vector.clear(__ELAPSEDMILLIS_ISSET_ID);
  }

  /** Returns true if field elapsedMillis is set (has been assigned a value) and false otherwise */
  public boolean isSetElapsedMillis() {
    return __isset_bit_vector.get(__ELAPSEDMILLIS_ISSET_ID);
  }

  public void setElapsedMillisIsSet(boolean value) {
    __isset_bit_vector.set(__ELAPSEDMILLIS_ISSET_ID, value);
  }

  /**
   * A null value goes to the matching unset method, and any other value to the setter. The casts
   * require the exact boxed type, so an Integer passed for TIMESTAMP throws a ClassCastException,
   * because it is cast to Long.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case POINT:
      if (value == null) {
        unsetPoint();
      } else {
        setPoint((PacketAddress)value);
      }
      break;

    case TAG:
      if (value == null) {
        unsetTag();
      } else {
        setTag((String)value);
      }
      break;

    case TIMESTAMP:
      if (value == null) {
        unsetTimestamp();
      } else {
        setTimestamp((Long)value);
      }
      break;

    case ELAPSED_MILLIS:
      if (value == null) {
        unsetElapsedMillis();
      } else {
        setElapsedMillis((Integer)value);
      }
      break;

    }
  }

  /**
   * The numbers are returned boxed even when their bits are clear, so a caller gets 0 rather than
   * null for an unset field.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case POINT:
      return getPoint();

    case TAG:
      return getTag();

    case TIMESTAMP:
      return Long.valueOf(getTimestamp());

    case ELAPSED_MILLIS:
      return Integer.valueOf(getElapsedMillis());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case POINT:
      return isSetPoint();
    case TAG:
      return isSetTag();
    case TIMESTAMP:
      return isSetTimestamp();
    case ELAPSED_MILLIS:
      return isSetElapsedMillis();
    }
    throw new IllegalStateException();
  }

  public int compareTo(Trace other) {
    // An object of another class orders by class name before any field is looked at. When the
    // classes are equal, the cast below cannot fail.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    Trace typedOther = (Trace)other;

    // Each field compares presence first, with unset before set, and compares values only when
    // both are set. For example, with equal point and tag, if this has timestamp 1000 and other
    // has none, Boolean true against false gives 1 and this sorts after.
    lastComparison = Boolean.valueOf(isSetPoint()).compareTo(typedOther.isSetPoint());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPoint()) {
      lastComparison = TBaseHelper.compareTo(this.point, typedOther.point);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTag()).compareTo(typedOther.isSetTag());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTag()) {
      lastComparison = TBaseHelper.compareTo(this.tag, typedOther.tag);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(typedOther.isSetTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimestamp()) {
      // TBaseHelper compares the two longs numerically, so an earlier stamp sorts first. For
      // example, 1000 against 2000 gives a negative result.
      lastComparison = TBaseHelper.compareTo(this.timestamp, typedOther.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetElapsedMillis()).compareTo(typedOther.isSetElapsedMillis());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetElapsedMillis()) {
      lastComparison = TBaseHelper.compareTo(this.elapsedMillis, typedOther.elapsedMillis);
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
   * Nothing is cleared before reading, so fields missing from the input keep this object's earlier
   * values and bits. A timestamp or elapsedMillis bit is raised only when that field arrives with
   * the expected I64 or I32 type; any other type is skipped and leaves the bit as it was.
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
        case 1: // POINT
          if (field.type == TType.STRUCT) {
            this.point = new PacketAddress();
            this.point.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // TAG
          if (field.type == TType.STRING) {
            // No bit is needed for tag, because a non-null string is its own presence marker.
            this.tag = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // TIMESTAMP
          if (field.type == TType.I64) {
            this.timestamp = iprot.readI64();
            setTimestampIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // ELAPSED_MILLIS
          if (field.type == TType.I32) {
            this.elapsedMillis = iprot.readI32();
            setElapsedMillisIsSet(true);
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
   * point and tag are written when non-null, and the two optional numbers only when their bits are
   * set. A round trip therefore keeps presence: an unset timestamp is absent here, and read then
   * leaves its bit clear on the other side.
   */
  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.point != null) {
      oprot.writeFieldBegin(POINT_FIELD_DESC);
      this.point.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.tag != null) {
      oprot.writeFieldBegin(TAG_FIELD_DESC);
      oprot.writeString(this.tag);
      oprot.writeFieldEnd();
    }
    if (isSetTimestamp()) {
      oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
      oprot.writeI64(this.timestamp);
      oprot.writeFieldEnd();
    }
    if (isSetElapsedMillis()) {
      oprot.writeFieldBegin(ELAPSED_MILLIS_FIELD_DESC);
      oprot.writeI32(this.elapsedMillis);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // point and tag are always printed, as null if absent. first is false after tag, so each
    // optional field that is set gets a leading separator, and unset ones are left out entirely.
    StringBuilder sb = new StringBuilder("Trace(");
    boolean first = true;

    sb.append("point:");
    if (this.point == null) {
      sb.append("null");
    } else {
      sb.append(this.point);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("tag:");
    if (this.tag == null) {
      sb.append("null");
    } else {
      sb.append(this.tag);
    }
    first = false;
    if (isSetTimestamp()) {
      if (!first) sb.append(", ");
      sb.append("timestamp:");
      sb.append(this.timestamp);
      first = false;
    }
    if (isSetElapsedMillis()) {
      if (!first) sb.append(", ");
      sb.append("elapsedMillis:");
      sb.append(this.elapsedMillis);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

}
