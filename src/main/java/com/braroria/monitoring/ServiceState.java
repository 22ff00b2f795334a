/*
 * Holds a service's status, a text description and two string-keyed maps, and moves them through a
 * Thrift protocol. write emits each non-null field tagged with ids 1 to 4, and read fills fields
 * back from whatever ids arrive. Presence is null versus non-null for all four fields, so clear()
 * empties the struct and a later write sends only the STOP marker. _Fields ties each id to a name
 * and drives the generic getFieldValue, setFieldValue and isSet, which compareTo walks through.
 * Setters return this so calls chain, e.g. new ServiceState().setStatus(s).setValues(m).
 */
package com.braroria.monitoring;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * A service's health as the state() call of BaseService returns it (Thrift struct): status, a
 * description, and the free-form values and counters of Mon.
 */
public class ServiceState implements TBase<ServiceState, ServiceState._Fields>, Serializable {
  /**
   * The binary protocol puts only each field's type and id on the wire, so ids 1 to 4 and their
   * types must stay fixed for peers to decode them.
   */
  private static final TStruct STRUCT_DESC = new TStruct("ServiceState");

  private static final TField STATUS_FIELD_DESC = new TField("status", TType.I32, (short)1);
  private static final TField STATUS_DESCRIPTION_FIELD_DESC = new TField("statusDescription", TType.STRING, (short)2);
  private static final TField VALUES_FIELD_DESC = new TField("values", TType.MAP, (short)3);
  private static final TField COUNTERS_FIELD_DESC = new TField("counters", TType.MAP, (short)4);

  /**
   * @see ServerStatus
   */
  public ServerStatus status;
  public String statusDescription;
  public Map<String,String> values;
  /**
   * Each counter value must be non-null, because write unboxes it into writeI64.
   */
  public Map<String,Long> counters;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    STATUS((short)1, "status"),

    STATUS_DESCRIPTION((short)2, "statusDescription"),

    VALUES((short)3, "values"),

    COUNTERS((short)4, "counters");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // An id with no field, e.g. 5, gives null rather than an exception.
      switch(fieldId) {
        case 1: // STATUS
          return STATUS;
        case 2: // STATUS_DESCRIPTION
          return STATUS_DESCRIPTION;
        case 3: // VALUES
          return VALUES;
        case 4: // COUNTERS
          return COUNTERS;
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

  public ServiceState() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ServiceState(ServiceState other) {
    this.status = other.status;
    this.statusDescription = other.statusDescription;
    // Each map gets its own HashMap, so later puts on the copy do not show in the original. The
    // Strings and Longs inside stay shared, which is enough because neither can change.
    if (other.values != null) {
      this.values = new HashMap<String,String>(other.values);
    }
    if (other.counters != null) {
      this.counters = new HashMap<String,Long>(other.counters);
    }
  }

  public ServiceState deepCopy() {
    return new ServiceState(this);
  }

  /**
   * After this, write emits only the STOP marker.
   */
  public void clear() {
    this.status = null;
    this.statusDescription = null;
    this.values = null;
    this.counters = null;
  }

  public ServerStatus getStatus() {
    return this.status;
  }

  public ServiceState setStatus(ServerStatus status) {
    this.status = status;
    return this;
  }

  public ServiceState setStatusDescription(String statusDescription) {
    this.statusDescription = statusDescription;
    return this;
  }

  public Map<String,String> getValues() {
    return this.values;
  }

  public ServiceState setValues(Map<String,String> values) {
    this.values = values;
    return this;
  }

  public Map<String,Long> getCounters() {
    return this.counters;
  }

  public ServiceState setCounters(Map<String,Long> counters) {
    this.counters = counters;
    return this;
  }

  /**
   * A value of the wrong type throws ClassCastException, and null unsets the field. The map casts
   * are unchecked, so a map with wrong element types passes here and fails later, e.g. in write.
   */
  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case STATUS:
      this.status = (ServerStatus)value;
      break;

    case STATUS_DESCRIPTION:
      this.statusDescription = (String)value;
      break;

    case VALUES:
      this.values = (Map<String,String>)value;
      break;

    case COUNTERS:
      this.counters = (Map<String,Long>)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case STATUS:
      return this.status;
    case STATUS_DESCRIPTION:
      return this.statusDescription;
    case VALUES:
      return this.values;
    case COUNTERS:
      return this.counters;
    }
    // Reached only by a _Fields constant with no case above; all four current constants return
    // earlier.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case STATUS:
      return this.status != null;
    case STATUS_DESCRIPTION:
      return this.statusDescription != null;
    case VALUES:
      return this.values != null;
    case COUNTERS:
      return this.counters != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(ServiceState other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // Worked case: this has status set and other does not, so Boolean.TRUE.compareTo(FALSE) is 1
      // and this sorts after other without comparing any value.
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
   * Fields are read in whatever order they arrive until STOP. Fields absent from the stream keep
   * their earlier values, since nothing is cleared first, so call clear() before reusing an
   * instance.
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
        case 1: // STATUS
          if (field.type == TType.I32) {
            // The wire carries an int; the field holds whatever ServerStatus.findByValue returns
            // for it.
            this.status = ServerStatus.findByValue(iprot.readI32());
          } else { 
            // A known id with an unexpected type is skipped whole, so the stream stays aligned on
            // the next field header.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // STATUS_DESCRIPTION
          if (field.type == TType.STRING) {
            this.statusDescription = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // VALUES
          if (field.type == TType.MAP) {
            {
              TMap _map0 = iprot.readMapBegin();
              // Capacity twice the entry count keeps the map under HashMap's 0.75 load factor: 3
              // entries ask for 6, rounded up to 8, whose threshold of 6 holds them without a
              // rehash.
              this.values = new HashMap<String,String>(2*_map0.size);
              for (int _i1 = 0; _i1 < _map0.size; ++_i1)
              {
                String _key2;
                String _val3;
                _key2 = iprot.readString();
                _val3 = iprot.readString();
                this.values.put(_key2, _val3);
              }
              iprot.readMapEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // COUNTERS
          if (field.type == TType.MAP) {
            {
              TMap _map4 = iprot.readMapBegin();
              this.counters = new HashMap<String,Long>(2*_map4.size);
              for (int _i5 = 0; _i5 < _map4.size; ++_i5)
              {
                String _key6;
                Long _val7;
                _key6 = iprot.readString();
                _val7 = iprot.readI64();
                this.counters.put(_key6, _val7);
              }
              iprot.readMapEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Ids other than 1 to 4 are skipped, so a sender with extra fields can still be read.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  /**
   * An empty map is still sent as a map of size 0, while a null map leaves its field out.
   */
  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.status != null) {
      oprot.writeFieldBegin(STATUS_FIELD_DESC);
      oprot.writeI32(this.status.getValue());
      oprot.writeFieldEnd();
    }
    if (this.statusDescription != null) {
      oprot.writeFieldBegin(STATUS_DESCRIPTION_FIELD_DESC);
      oprot.writeString(this.statusDescription);
      oprot.writeFieldEnd();
    }
    if (this.values != null) {
      oprot.writeFieldBegin(VALUES_FIELD_DESC);
      {
        oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.values.size()));
        for (Map.Entry<String, String> _iter8 : this.values.entrySet())
        {
          oprot.writeString(_iter8.getKey());
          oprot.writeString(_iter8.getValue());
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.counters != null) {
      oprot.writeFieldBegin(COUNTERS_FIELD_DESC);
      {
        oprot.writeMapBegin(new TMap(TType.STRING, TType.I64, this.counters.size()));
        for (Map.Entry<String, Long> _iter9 : this.counters.entrySet())
        {
          oprot.writeString(_iter9.getKey());
          oprot.writeI64(_iter9.getValue());
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
