/*
 * Holds one router entry, made of hostname, primary port and cluster, and encodes it as a Thrift
 * struct with ids 1, 2 and 3. The two strings count as set when non-null. The int port keeps its
 * set state in a one-bit BitSet because a primitive cannot be null, and setters, setFieldValue,
 * read and clear keep that bit in step with the value. compareTo walks the fields in id order and
 * uses the same set test.
 */
package com.braroria.rpc.entperisemgmt;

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
 * A message router: its host, its primary port and its cluster.
 */
public class RouterInfo implements TBase<RouterInfo, RouterInfo._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("RouterInfo");

  private static final TField HOSTNAME_FIELD_DESC = new TField("hostname", TType.STRING, (short)1);
  private static final TField PRIMARY_PORT_FIELD_DESC = new TField("primaryPort", TType.I32, (short)2);
  private static final TField CLUSTER_FIELD_DESC = new TField("cluster", TType.STRING, (short)3);

  public String hostname;
  /**
   * Defaults to 0; only the isset bit tells whether 0 was assigned or never set.
   */
  public int primaryPort;
  public String cluster;

  public enum _Fields implements TFieldIdEnum {
    HOSTNAME((short)1, "hostname"),
    PRIMARY_PORT((short)2, "primaryPort"),
    CLUSTER((short)3, "cluster");

    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // HOSTNAME
          return HOSTNAME;
        case 2: // PRIMARY_PORT
          return PRIMARY_PORT;
        case 3: // CLUSTER
          return CLUSTER;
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

  // isset id assignments
  private static final int __PRIMARYPORT_ISSET_ID = 0;
  /**
   * Bit 0 marks primaryPort as set; only the port needs a bit.
   */
  private BitSet __isset_bit_vector = new BitSet(1);

  public RouterInfo deepCopy() {
    RouterInfo copy = new RouterInfo();
    // OR-ing into the new copy's empty vector carries over the port's set state along with its
    // value.
    copy.__isset_bit_vector.or(__isset_bit_vector);
    copy.hostname = this.hostname;
    copy.primaryPort = this.primaryPort;
    copy.cluster = this.cluster;
    return copy;
  }

  public void clear() {
    this.hostname = null;
    // The bit is cleared and the value zeroed, so a cleared entry matches a newly built one.
    __isset_bit_vector.clear(__PRIMARYPORT_ISSET_ID);
    this.primaryPort = 0;
    this.cluster = null;
  }

  public String getHostname() {
    return this.hostname;
  }

  public RouterInfo setHostname(String hostname) {
    this.hostname = hostname;
    return this;
  }

  public int getPrimaryPort() {
    return this.primaryPort;
  }

  public RouterInfo setPrimaryPort(int primaryPort) {
    this.primaryPort = primaryPort;
    __isset_bit_vector.set(__PRIMARYPORT_ISSET_ID);
    return this;
  }

  public String getCluster() {
    return this.cluster;
  }

  public RouterInfo setCluster(String cluster) {
    this.cluster = cluster;
    return this;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case HOSTNAME:
      this.hostname = (String)value;
      break;

    case PRIMARY_PORT:
      // A null value only clears the bit and leaves the old port number in place; a non-null value
      // must be an Integer, or the cast throws ClassCastException.
      if (value == null) {
        __isset_bit_vector.clear(__PRIMARYPORT_ISSET_ID);
      } else {
        this.primaryPort = (Integer)value;
        __isset_bit_vector.set(__PRIMARYPORT_ISSET_ID);
      }
      break;

    case CLUSTER:
      this.cluster = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case HOSTNAME:
      return this.hostname;
    case PRIMARY_PORT:
      // The port is boxed even when unset, so callers get 0 rather than null; isSet tells the two
      // cases apart.
      return Integer.valueOf(this.primaryPort);
    case CLUSTER:
      return this.cluster;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    switch (field) {
    case HOSTNAME:
      return this.hostname != null;
    case PRIMARY_PORT:
      return __isset_bit_vector.get(__PRIMARYPORT_ISSET_ID);
    case CLUSTER:
      return this.cluster != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(RouterInfo other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      // For example, equal hostnames with port 443 set here and unset on the other give 1 at the
      // port field, since set sorts after unset.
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
      // Fields may come in any order; an id above 3, or a type mismatch, is skipped.
      switch (field.id) {
        case 1: // HOSTNAME
          if (field.type == TType.STRING) {
            this.hostname = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // PRIMARY_PORT
          if (field.type == TType.I32) {
            // Reading the port also marks it set, so isSet reports it after a round trip.
            this.primaryPort = iprot.readI32();
            __isset_bit_vector.set(__PRIMARYPORT_ISSET_ID);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // CLUSTER
          if (field.type == TType.STRING) {
            this.cluster = iprot.readString();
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
    // Null strings are left out of the output and read back as null.
    if (this.hostname != null) {
      oprot.writeFieldBegin(HOSTNAME_FIELD_DESC);
      oprot.writeString(this.hostname);
      oprot.writeFieldEnd();
    }
    // The port is written with no isset check, so an entry whose port was never set still sends 0,
    // and the reader then sees it as set to 0.
    oprot.writeFieldBegin(PRIMARY_PORT_FIELD_DESC);
    oprot.writeI32(this.primaryPort);
    oprot.writeFieldEnd();
    if (this.cluster != null) {
      oprot.writeFieldBegin(CLUSTER_FIELD_DESC);
      oprot.writeString(this.cluster);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Null strings print as null, and the port prints its value whether set or not.
    return "RouterInfo(hostname:" + this.hostname + ", primaryPort:" + this.primaryPort
        + ", cluster:" + this.cluster + ")";
  }
}
