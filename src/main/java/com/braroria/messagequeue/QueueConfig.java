/*
 * Holds the settings a queue sends to its router and converts them to and from Thrift's wire
 * format. Eight public fields, numbered 1 to 8 by the _Fields enum and the TField descriptors, are
 * read by read, written by write, and walked in id order by compareTo and toString. Object fields
 * count as set when they are non-null. The fields meshed, timestamp and routerPort record their
 * presence in a shared bit vector, which their setters, read and the copy constructor keep in
 * step. Generic callers reach any field through setFieldValue, getFieldValue and isSet, keyed by
 * _Fields.
 */
package com.braroria.messagequeue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * What a queue tells its router in the SYN (Thrift struct): its address (origin), the address
 * regions routed to it, the regions whose events it wants, and, for a router, how to reach it.
 * timestamp is in seconds since the epoch.
 */
public class QueueConfig implements TBase<QueueConfig, QueueConfig._Fields>, Serializable {
  /**
   * Struct name that write emits at the start of every serialized QueueConfig.
   */
  private static final TStruct STRUCT_DESC = new TStruct("QueueConfig");

  /**
   * Each descriptor pairs a field name with the wire type and id that write emits. read matches on
   * the same ids and types, so changing one here without changing read breaks round trips.
   */
  private static final TField ORIGIN_FIELD_DESC = new TField("origin", TType.STRUCT, (short)1);
  private static final TField ACCEPTED_ROUTES_FIELD_DESC = new TField("acceptedRoutes", TType.LIST, (short)2);
  private static final TField EVENT_INTERESTS_FIELD_DESC = new TField("eventInterests", TType.LIST, (short)3);
  private static final TField MESHED_FIELD_DESC = new TField("meshed", TType.BOOL, (short)4);
  private static final TField TIMESTAMP_FIELD_DESC = new TField("timestamp", TType.I32, (short)5);
  private static final TField ROUTER_HOST_FIELD_DESC = new TField("routerHost", TType.STRING, (short)6);
  private static final TField ROUTER_PORT_FIELD_DESC = new TField("routerPort", TType.I32, (short)7);
  private static final TField ROUTER_CLUSTER_FIELD_DESC = new TField("routerCluster", TType.STRING, (short)8);

  /**
   * Indices into __isset_bit_vector for the three primitive fields. Primitives cannot use null to
   * mean unset; object fields count as set whenever they are non-null.
   */
  private static final int __MESHED_ISSET_ID = 0;
  private static final int __TIMESTAMP_ISSET_ID = 1;
  private static final int __ROUTERPORT_ISSET_ID = 2;
  /**
   * Sized for the three indices above. All bits start clear, so a new struct reports meshed,
   * timestamp and routerPort as unset while their values read as false and 0.
   */
  private BitSet __isset_bit_vector = new BitSet(3);
  /**
   * Assigning a primitive public field directly leaves its bit untouched. write would then still
   * omit timestamp or routerPort, so use the setters to mark them present.
   */
  public PacketAddress origin;
  public List<RoutingRegion> acceptedRoutes;
  public List<RoutingRegion> eventInterests;
  public boolean meshed;
  public int timestamp; // optional
  public String routerHost; // optional
  public int routerPort; // optional
  public String routerCluster; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the same id and name as the matching TField descriptor above.
     */
    ORIGIN((short)1, "origin"),

    ACCEPTED_ROUTES((short)2, "acceptedRoutes"),

    EVENT_INTERESTS((short)3, "eventInterests"),

    MESHED((short)4, "meshed"),

    TIMESTAMP((short)5, "timestamp"),

    ROUTER_HOST((short)6, "routerHost"),

    ROUTER_PORT((short)7, "routerPort"),

    ROUTER_CLUSTER((short)8, "routerCluster");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids outside 1 to 8 fall through to default and yield null, and fieldForId passes that null
      // on to its caller.
      switch(fieldId) {
        case 1: // ORIGIN
          return ORIGIN;
        case 2: // ACCEPTED_ROUTES
          return ACCEPTED_ROUTES;
        case 3: // EVENT_INTERESTS
          return EVENT_INTERESTS;
        case 4: // MESHED
          return MESHED;
        case 5: // TIMESTAMP
          return TIMESTAMP;
        case 6: // ROUTER_HOST
          return ROUTER_HOST;
        case 7: // ROUTER_PORT
          return ROUTER_PORT;
        case 8: // ROUTER_CLUSTER
          return ROUTER_CLUSTER;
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

  public QueueConfig() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public QueueConfig(QueueConfig other) {
    // Clearing first and then OR-ing makes this object's presence bits an exact mirror of other's.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetOrigin()) {
      // The nested address is rebuilt through its copy constructor rather than shared with other.
      this.origin = new PacketAddress(other.origin);
    }
    if (other.isSetAcceptedRoutes()) {
      // A fresh ArrayList is filled with per-element copies, so adding to or removing from this
      // list leaves other's list unchanged.
      List<RoutingRegion> __this__acceptedRoutes = new ArrayList<RoutingRegion>();
      for (RoutingRegion other_element : other.acceptedRoutes) {
        __this__acceptedRoutes.add(new RoutingRegion(other_element));
      }
      this.acceptedRoutes = __this__acceptedRoutes;
    }
    if (other.isSetEventInterests()) {
      List<RoutingRegion> __this__eventInterests = new ArrayList<RoutingRegion>();
      for (RoutingRegion other_element : other.eventInterests) {
        __this__eventInterests.add(new RoutingRegion(other_element));
      }
      this.eventInterests = __this__eventInterests;
    }
    // Primitive values are copied whether or not they are set; their presence state already
    // arrived with the bit vector above.
    this.meshed = other.meshed;
    this.timestamp = other.timestamp;
    if (other.isSetRouterHost()) {
      // Strings are immutable, so sharing the reference is enough.
      this.routerHost = other.routerHost;
    }
    this.routerPort = other.routerPort;
    if (other.isSetRouterCluster()) {
      this.routerCluster = other.routerCluster;
    }
  }

  public QueueConfig deepCopy() {
    return new QueueConfig(this);
  }

  public void clear() {
    this.origin = null;
    this.acceptedRoutes = null;
    this.eventInterests = null;
    // Both the bit and the value are reset, so afterwards isSetMeshed is false and isMeshed is
    // false.
    setMeshedIsSet(false);
    this.meshed = false;
    setTimestampIsSet(false);
    this.timestamp = 0;
    this.routerHost = null;
    setRouterPortIsSet(false);
    this.routerPort = 0;
    this.routerCluster = null;
  }

  public PacketAddress getOrigin() {
    return this.origin;
  }

  public QueueConfig setOrigin(PacketAddress origin) {
    this.origin = origin;
    return this;
  }

  public void unsetOrigin() {
    this.origin = null;
  }

  /** Returns true if field origin is set (has been assigned a value) and false otherwise */
  public boolean isSetOrigin() {
    return this.origin != null;
  }

  public List<RoutingRegion> getAcceptedRoutes() {
    // Returns the held list itself, so changes made through it show up in write, compareTo and
    // toString.
    return this.acceptedRoutes;
  }

  /**
   * Stores the given reference as is. Passing null is the same as unsetAcceptedRoutes.
   */
  public QueueConfig setAcceptedRoutes(List<RoutingRegion> acceptedRoutes) {
    this.acceptedRoutes = acceptedRoutes;
    return this;
  }

  public void addToAcceptedRoutes(RoutingRegion elem) {
    // Creates the list on the first add. After one call, isSetAcceptedRoutes is true even if the
    // field started as null.
    if (this.acceptedRoutes == null) {
      this.acceptedRoutes = new ArrayList<RoutingRegion>();
    }
    this.acceptedRoutes.add(elem);
  }

  public void unsetAcceptedRoutes() {
    this.acceptedRoutes = null;
  }

  /** Returns true if field acceptedRoutes is set (has been assigned a value) and false otherwise */
  public boolean isSetAcceptedRoutes() {
    return this.acceptedRoutes != null;
  }

  public List<RoutingRegion> getEventInterests() {
    return this.eventInterests;
  }

  public QueueConfig setEventInterests(List<RoutingRegion> eventInterests) {
    this.eventInterests = eventInterests;
    return this;
  }

  public void addToEventInterests(RoutingRegion elem) {
    // Creates the list on the first add, just as addToAcceptedRoutes does.
    if (this.eventInterests == null) {
      this.eventInterests = new ArrayList<RoutingRegion>();
    }
    this.eventInterests.add(elem);
  }

  public void unsetEventInterests() {
    this.eventInterests = null;
  }

  /** Returns true if field eventInterests is set (has been assigned a value) and false otherwise */
  public boolean isSetEventInterests() {
    return this.eventInterests != null;
  }

  public boolean isMeshed() {
    return this.meshed;
  }

  public QueueConfig setMeshed(boolean meshed) {
    // Sets the presence bit along with the value. Assigning the public field directly would not
    // set the bit.
    this.meshed = meshed;
    setMeshedIsSet(true);
    return this;
  }

  public void unsetMeshed() {
    // Clears only the bit. meshed keeps its value, and write still emits that value because it
    // writes meshed unconditionally.
    __isset_bit_vector.clear(__MESHED_ISSET_ID);
  }

  /** Returns true if field meshed is set (has been assigned a value) and false otherwise */
  public boolean isSetMeshed() {
    return __isset_bit_vector.get(__MESHED_ISSET_ID);
  }

  public void setMeshedIsSet(boolean value) {
    __isset_bit_vector.set(__MESHED_ISSET_ID, value);
  }

  public int getTimestamp() {
    return this.timestamp;
  }

  public QueueConfig setTimestamp(int timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    return this;
  }

  public void unsetTimestamp() {
    // Clears only the bit. write and toString then skip timestamp, but getTimestamp still returns
    // the old value.
    __isset_bit_vector.clear(__TIMESTAMP_ISSET_ID);
  }

  /** Returns true if field timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestamp() {
    return __isset_bit_vector.get(__TIMESTAMP_ISSET_ID);
  }

  public void setTimestampIsSet(boolean value) {
    __isset_bit_vector.set(__TIMESTAMP_ISSET_ID, value);
  }

  public String getRouterHost() {
    return this.routerHost;
  }

  public QueueConfig setRouterHost(String routerHost) {
    this.routerHost = routerHost;
    return this;
  }

  public void unsetRouterHost() {
    this.routerHost = null;
  }

  /** Returns true if field routerHost is set (has been assigned a value) and false otherwise */
  public boolean isSetRouterHost() {
    return this.routerHost != null;
  }

  public int getRouterPort() {
    return this.routerPort;
  }

  public QueueConfig setRouterPort(int routerPort) {
    // Marks routerPort present, so write will emit it as field 7.
    this.routerPort = routerPort;
    setRouterPortIsSet(true);
    return this;
  }

  public void unsetRouterPort() {
    // Clears only the bit. getRouterPort still returns the old number, but write leaves field 7
    // out.
    __isset_bit_vector.clear(__ROUTERPORT_ISSET_ID);
  }

  /** Returns true if field routerPort is set (has been assigned a value) and false otherwise */
  public boolean isSetRouterPort() {
    return __isset_bit_vector.get(__ROUTERPORT_ISSET_ID);
  }

  public void setRouterPortIsSet(boolean value) {
    __isset_bit_vector.set(__ROUTERPORT_ISSET_ID, value);
  }

  public String getRouterCluster() {
    return this.routerCluster;
  }

  public QueueConfig setRouterCluster(String routerCluster) {
    this.routerCluster = routerCluster;
    return this;
  }

  public void unsetRouterCluster() {
    this.routerCluster = null;
  }

  /** Returns true if field routerCluster is set (has been assigned a value) and false otherwise */
  public boolean isSetRouterCluster() {
    return this.routerCluster != null;
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    // A null value unsets the field. Any other value is cast to the field's type, so a value of
    // the wrong type throws ClassCastException. For MESHED, TIMESTAMP and ROUTER_PORT the Boolean
    // or Integer is unboxed and the presence bit is set.
    switch (field) {
    case ORIGIN:
      if (value == null) {
        unsetOrigin();
      } else {
        setOrigin((PacketAddress)value);
      }
      break;

    case ACCEPTED_ROUTES:
      if (value == null) {
        unsetAcceptedRoutes();
      } else {
        setAcceptedRoutes((List<RoutingRegion>)value);
      }
      break;

    case EVENT_INTERESTS:
      if (value == null) {
        unsetEventInterests();
      } else {
        setEventInterests((List<RoutingRegion>)value);
      }
      break;

    case MESHED:
      if (value == null) {
        unsetMeshed();
      } else {
        setMeshed((Boolean)value);
      }
      break;

    case TIMESTAMP:
      if (value == null) {
        unsetTimestamp();
      } else {
        setTimestamp((Integer)value);
      }
      break;

    case ROUTER_HOST:
      if (value == null) {
        unsetRouterHost();
      } else {
        setRouterHost((String)value);
      }
      break;

    case ROUTER_PORT:
      if (value == null) {
        unsetRouterPort();
      } else {
        setRouterPort((Integer)value);
      }
      break;

    case ROUTER_CLUSTER:
      if (value == null) {
        unsetRouterCluster();
      } else {
        setRouterCluster((String)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    // Primitives are boxed from their current value even when unset. For example, an unset
    // timestamp yields Integer 0, not null.
    switch (field) {
    case ORIGIN:
      return getOrigin();

    case ACCEPTED_ROUTES:
      return getAcceptedRoutes();

    case EVENT_INTERESTS:
      return getEventInterests();

    case MESHED:
      return Boolean.valueOf(isMeshed());

    case TIMESTAMP:
      return Integer.valueOf(getTimestamp());

    case ROUTER_HOST:
      return getRouterHost();

    case ROUTER_PORT:
      return Integer.valueOf(getRouterPort());

    case ROUTER_CLUSTER:
      return getRouterCluster();

    }
    // Reached only if a constant is added to _Fields without a matching case here.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case ORIGIN:
      return isSetOrigin();
    case ACCEPTED_ROUTES:
      return isSetAcceptedRoutes();
    case EVENT_INTERESTS:
      return isSetEventInterests();
    case MESHED:
      return isSetMeshed();
    case TIMESTAMP:
      return isSetTimestamp();
    case ROUTER_HOST:
      return isSetRouterHost();
    case ROUTER_PORT:
      return isSetRouterPort();
    case ROUTER_CLUSTER:
      return isSetRouterCluster();
    }
    throw new IllegalStateException();
  }

  public int compareTo(QueueConfig other) {
    // When the runtime classes differ, ordering falls back to comparing class names, and no fields
    // are compared.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    QueueConfig typedOther = (QueueConfig)other;

    // Fields are compared in id order. First the code checks whether each side has the field set;
    // an unset field sorts before a set one because false compares below true. Values are compared
    // only when both sides are set. For example, an object with a null origin against one with an
    // origin gets -1 without looking further.
    lastComparison = Boolean.valueOf(isSetOrigin()).compareTo(typedOther.isSetOrigin());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOrigin()) {
      lastComparison = TBaseHelper.compareTo(this.origin, typedOther.origin);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAcceptedRoutes()).compareTo(typedOther.isSetAcceptedRoutes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAcceptedRoutes()) {
      lastComparison = TBaseHelper.compareTo(this.acceptedRoutes, typedOther.acceptedRoutes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEventInterests()).compareTo(typedOther.isSetEventInterests());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEventInterests()) {
      lastComparison = TBaseHelper.compareTo(this.eventInterests, typedOther.eventInterests);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMeshed()).compareTo(typedOther.isSetMeshed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMeshed()) {
      // meshed values take part only when both bits are set. A true value whose bit is clear is
      // ignored here.
      lastComparison = TBaseHelper.compareTo(this.meshed, typedOther.meshed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(typedOther.isSetTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimestamp()) {
      lastComparison = TBaseHelper.compareTo(this.timestamp, typedOther.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRouterHost()).compareTo(typedOther.isSetRouterHost());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRouterHost()) {
      lastComparison = TBaseHelper.compareTo(this.routerHost, typedOther.routerHost);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRouterPort()).compareTo(typedOther.isSetRouterPort());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRouterPort()) {
      lastComparison = TBaseHelper.compareTo(this.routerPort, typedOther.routerPort);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRouterCluster()).compareTo(typedOther.isSetRouterCluster());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRouterCluster()) {
      lastComparison = TBaseHelper.compareTo(this.routerCluster, typedOther.routerCluster);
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
    // Consumes fields in whatever order they arrive until a STOP marker. Fields absent from the
    // stream keep whatever value this object held before read was called.
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      // An unknown id, or a known id arriving with an unexpected wire type, is skipped with
      // TProtocolUtil.skip. This keeps the stream positioned at the next field header.
      switch (field.id) {
        case 1: // ORIGIN
          if (field.type == TType.STRUCT) {
            // A new PacketAddress replaces any origin already held and reads its own nested
            // fields.
            this.origin = new PacketAddress();
            this.origin.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // ACCEPTED_ROUTES
          if (field.type == TType.LIST) {
            {
              // The list header gives the element count, which presizes the ArrayList. For a
              // header of size 2, two RoutingRegion structs are read before readListEnd.
              TList _list0 = iprot.readListBegin();
              this.acceptedRoutes = new ArrayList<RoutingRegion>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1)
              {
                RoutingRegion _elem2;
                _elem2 = new RoutingRegion();
                _elem2.read(iprot);
                this.acceptedRoutes.add(_elem2);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // EVENT_INTERESTS
          if (field.type == TType.LIST) {
            {
              // Same pattern as acceptedRoutes. Any existing eventInterests list is replaced, not
              // appended to.
              TList _list3 = iprot.readListBegin();
              this.eventInterests = new ArrayList<RoutingRegion>(_list3.size);
              for (int _i4 = 0; _i4 < _list3.size; ++_i4)
              {
                RoutingRegion _elem5;
                _elem5 = new RoutingRegion();
                _elem5.read(iprot);
                this.eventInterests.add(_elem5);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // MESHED
          if (field.type == TType.BOOL) {
            this.meshed = iprot.readBool();
            // Setting the bit after reading makes write, compareTo and toString treat meshed as
            // present.
            setMeshedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // TIMESTAMP
          if (field.type == TType.I32) {
            this.timestamp = iprot.readI32();
            // Without this bit, a received timestamp would not be written back out or shown by
            // toString.
            setTimestampIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // ROUTER_HOST
          if (field.type == TType.STRING) {
            this.routerHost = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // ROUTER_PORT
          if (field.type == TType.I32) {
            this.routerPort = iprot.readI32();
            setRouterPortIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // ROUTER_CLUSTER
          if (field.type == TType.STRING) {
            this.routerCluster = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, including skipped ones, so the protocol's field framing stays
      // balanced.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // Object fields are written only when non-null; a null field leaves no trace on the wire.
    if (this.origin != null) {
      oprot.writeFieldBegin(ORIGIN_FIELD_DESC);
      this.origin.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.acceptedRoutes != null) {
      oprot.writeFieldBegin(ACCEPTED_ROUTES_FIELD_DESC);
      {
        // The header records STRUCT elements and the count, and then each region writes itself. An
        // empty list still writes a header of size 0, which a reader sees as set. A null list
        // writes nothing.
        oprot.writeListBegin(new TList(TType.STRUCT, this.acceptedRoutes.size()));
        for (RoutingRegion _iter6 : this.acceptedRoutes)
        {
          _iter6.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.eventInterests != null) {
      oprot.writeFieldBegin(EVENT_INTERESTS_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.eventInterests.size()));
        for (RoutingRegion _iter7 : this.eventInterests)
        {
          _iter7.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // meshed is written regardless of its presence bit, so a receiver's read always ends up with
    // isSetMeshed true.
    oprot.writeFieldBegin(MESHED_FIELD_DESC);
    oprot.writeBool(this.meshed);
    oprot.writeFieldEnd();
    // Optional primitives are guarded by their bits. An unset timestamp is absent on the wire, and
    // the receiver keeps its own value and bit.
    if (isSetTimestamp()) {
      oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
      oprot.writeI32(this.timestamp);
      oprot.writeFieldEnd();
    }
    if (isSetRouterHost()) {
      oprot.writeFieldBegin(ROUTER_HOST_FIELD_DESC);
      oprot.writeString(this.routerHost);
      oprot.writeFieldEnd();
    }
    if (isSetRouterPort()) {
      oprot.writeFieldBegin(ROUTER_PORT_FIELD_DESC);
      oprot.writeI32(this.routerPort);
      oprot.writeFieldEnd();
    }
    if (isSetRouterCluster()) {
      oprot.writeFieldBegin(ROUTER_CLUSTER_FIELD_DESC);
      oprot.writeString(this.routerCluster);
      oprot.writeFieldEnd();
    }
    // The STOP marker is what ends read's loop on the receiving side.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("QueueConfig(");
    // first turns false right after origin, so each later field is preceded by a comma separator.
    boolean first = true;

    sb.append("origin:");
    if (this.origin == null) {
      sb.append("null");
    } else {
      sb.append(this.origin);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("acceptedRoutes:");
    if (this.acceptedRoutes == null) {
      sb.append("null");
    } else {
      sb.append(this.acceptedRoutes);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("eventInterests:");
    if (this.eventInterests == null) {
      sb.append("null");
    } else {
      sb.append(this.eventInterests);
    }
    first = false;
    if (!first) sb.append(", ");
    // The first four fields are always printed, and meshed is printed whatever its bit says.
    sb.append("meshed:");
    sb.append(this.meshed);
    first = false;
    // Optional fields appear only when set. For example, with origin and lists null, meshed false
    // and timestamp set to 5, the result is QueueConfig(origin:null, acceptedRoutes:null,
    // eventInterests:null, meshed:false, timestamp:5).
    if (isSetTimestamp()) {
      if (!first) sb.append(", ");
      sb.append("timestamp:");
      sb.append(this.timestamp);
      first = false;
    }
    if (isSetRouterHost()) {
      if (!first) sb.append(", ");
      sb.append("routerHost:");
      if (this.routerHost == null) {
        sb.append("null");
      } else {
        sb.append(this.routerHost);
      }
      first = false;
    }
    // routerPort is printed only when its bit is set, even if the field holds a nonzero value.
    if (isSetRouterPort()) {
      if (!first) sb.append(", ");
      sb.append("routerPort:");
      sb.append(this.routerPort);
      first = false;
    }
    if (isSetRouterCluster()) {
      if (!first) sb.append(", ");
      sb.append("routerCluster:");
      if (this.routerCluster == null) {
        sb.append("null");
      } else {
        sb.append(this.routerCluster);
      }
      first = false;
    }
    // The closing parenthesis is appended after all fields, whichever optional fields were
    // included.
    sb.append(")");
    return sb.toString();
  }

}
