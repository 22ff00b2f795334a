/*
 * Holds one router packet as a Thrift struct and serializes it field by field. read walks the
 * incoming fields by id and wire type, skipping unknown ids and mismatched types, while write
 * always emits fields 3 to 5 and the others only when present. Object fields count as present when
 * non-null; the primitives messageId, connectionLow, connectionHigh, serverPort and errorCode use
 * bits in __isset_bit_vector, raised by setters and read, cleared by the unset methods without
 * zeroing the value. getError and setError translate errorCode to and from MessageStatus for the
 * IMessage side.
 */
package com.braroria.messagequeue;

import com.braroria.transport.IMessage;
import com.braroria.transport.MessageStatus;

import java.io.Serializable;
import java.nio.ByteBuffer;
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
 * The packet exchanged with message routers (Thrift struct; WireProtocol frames it). It is also the
 * IMessage of the message sockets that run over routers. Fields 1 to 6 are always present; a DATA
 * packet carries its payload in message, other packet types use the optional fields that fit them.
 * The error code holds a MessageStatus value.
 */
public class Message implements TBase<Message, Message._Fields>, IMessage<PacketAddress>, Serializable {
  /**
   * Name handed to writeStructBegin; each field descriptor below carries a field's name, wire type
   * and id, and the id and type are what read matches an incoming field against.
   */
  private static final TStruct STRUCT_DESC = new TStruct("Message");

  private static final TField FROM_FIELD_DESC = new TField("from", TType.STRUCT, (short)1);
  private static final TField TO_FIELD_DESC = new TField("to", TType.STRUCT, (short)2);
  private static final TField MESSAGE_ID_FIELD_DESC = new TField("messageId", TType.I32, (short)3);
  private static final TField CONNECTION_LOW_FIELD_DESC = new TField("connectionLow", TType.I64, (short)4);
  private static final TField CONNECTION_HIGH_FIELD_DESC = new TField("connectionHigh", TType.I64, (short)5);
  private static final TField PACKET_TYPE_FIELD_DESC = new TField("packetType", TType.I32, (short)6);
  private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short)7);
  private static final TField SERVER_PORT_FIELD_DESC = new TField("serverPort", TType.I16, (short)8);
  private static final TField ERROR_CODE_FIELD_DESC = new TField("errorCode", TType.I32, (short)9);
  private static final TField CONFIG_FIELD_DESC = new TField("config", TType.STRUCT, (short)10);
  private static final TField ROUTER_METADATA_FIELD_DESC = new TField("routerMetadata", TType.STRUCT, (short)11);
  private static final TField TRACES_FIELD_DESC = new TField("traces", TType.LIST, (short)12);

  /**
   * Positions in __isset_bit_vector for the five primitive fields, which cannot use null to mark
   * absence; object fields need no bit.
   */
  private static final int __MESSAGEID_ISSET_ID = 0;
  private static final int __CONNECTIONLOW_ISSET_ID = 1;
  private static final int __CONNECTIONHIGH_ISSET_ID = 2;
  private static final int __SERVERPORT_ISSET_ID = 3;
  private static final int __ERRORCODE_ISSET_ID = 4;
  /**
   * One bit per position above; a bit goes up through the matching setter or read, and down
   * through the unset method or clear().
   */
  private BitSet __isset_bit_vector = new BitSet(5);
  public PacketAddress from;
  public PacketAddress to;
  public int messageId;
  public long connectionLow;
  public long connectionHigh;
  /**
   * @see PacketType
   */
  public PacketType packetType;
  /**
   * Payload of DATA packets; null means absent, so setMessage(null) and unsetMessage() have the
   * same effect.
   */
  public ByteBuffer message; // optional
  /**
   * Assigning serverPort or errorCode directly leaves its bit down, so write, toString and
   * getError treat it as absent; setServerPort and setErrorCode raise the bit.
   */
  public short serverPort; // optional
  public int errorCode; // optional
  public QueueConfig config; // optional
  public RouterMetadata routerMetadata; // optional
  public List<Trace> traces; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant repeats the id and name of the matching descriptor above; findByThriftId maps
     * ids back to these constants.
     */
    FROM((short)1, "from"),

    TO((short)2, "to"),

    MESSAGE_ID((short)3, "messageId"),

    CONNECTION_LOW((short)4, "connectionLow"),

    CONNECTION_HIGH((short)5, "connectionHigh"),

    PACKET_TYPE((short)6, "packetType"),

    MESSAGE((short)7, "message"),

    SERVER_PORT((short)8, "serverPort"),

    ERROR_CODE((short)9, "errorCode"),

    CONFIG((short)10, "config"),

    ROUTER_METADATA((short)11, "routerMetadata"),

    TRACES((short)12, "traces");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire id to its constant, for example 9 to ERROR_CODE; any id outside 1 to 12 gives
      // null, which fieldForId passes on unchanged.
      switch(fieldId) {
        case 1: // FROM
          return FROM;
        case 2: // TO
          return TO;
        case 3: // MESSAGE_ID
          return MESSAGE_ID;
        case 4: // CONNECTION_LOW
          return CONNECTION_LOW;
        case 5: // CONNECTION_HIGH
          return CONNECTION_HIGH;
        case 6: // PACKET_TYPE
          return PACKET_TYPE;
        case 7: // MESSAGE
          return MESSAGE;
        case 8: // SERVER_PORT
          return SERVER_PORT;
        case 9: // ERROR_CODE
          return ERROR_CODE;
        case 10: // CONFIG
          return CONFIG;
        case 11: // ROUTER_METADATA
          return ROUTER_METADATA;
        case 12: // TRACES
          return TRACES;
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
   * Leaves every field absent: object fields null, primitives zero and every bit down; read fills
   * such an instance.
   */
  public Message() {
  }

  /**
   * Raises the bits of the three primitives it takes, so they count as set; from, to and
   * packetType may still be passed as null and then stay absent.
   */
  public Message(
    PacketAddress from,
    PacketAddress to,
    int messageId,
    long connectionLow,
    long connectionHigh,
    PacketType packetType)
  {
    this();
    this.from = from;
    this.to = to;
    this.messageId = messageId;
    setMessageIdIsSet(true);
    this.connectionLow = connectionLow;
    setConnectionLowIsSet(true);
    this.connectionHigh = connectionHigh;
    setConnectionHighIsSet(true);
    this.packetType = packetType;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Message(Message other) {
    // The bits are copied first, so primitive presence in the copy matches other's exactly,
    // including values copied below while their bit is down.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetFrom()) {
      // Nested structs are copied through their own copy constructors, so the copy shares no
      // mutable struct with other.
      this.from = new PacketAddress(other.from);
    }
    if (other.isSetTo()) {
      this.to = new PacketAddress(other.to);
    }
    this.messageId = other.messageId;
    this.connectionLow = other.connectionLow;
    this.connectionHigh = other.connectionHigh;
    if (other.isSetPacketType()) {
      // Enum constants are shared rather than copied.
      this.packetType = other.packetType;
    }
    if (other.isSetMessage()) {
      // copyBinary gives the copy its own buffer of the payload bytes, so reading or writing
      // either buffer leaves the other's position and contents alone.
      this.message = TBaseHelper.copyBinary(other.message);
    }
    // serverPort and errorCode are copied even when absent; whether they count is decided by the
    // bits copied above.
    this.serverPort = other.serverPort;
    this.errorCode = other.errorCode;
    if (other.isSetConfig()) {
      this.config = new QueueConfig(other.config);
    }
    if (other.isSetRouterMetadata()) {
      this.routerMetadata = new RouterMetadata(other.routerMetadata);
    }
    if (other.isSetTraces()) {
      // Each trace is copied into a new list, so adding to either list leaves the other untouched.
      List<Trace> __this__traces = new ArrayList<Trace>();
      for (Trace other_element : other.traces) {
        __this__traces.add(new Trace(other_element));
      }
      this.traces = __this__traces;
    }
  }

  public Message deepCopy() {
    return new Message(this);
  }

  /**
   * Returns the struct to the state of the no-argument constructor: object fields null, primitives
   * zero, every bit down; read does not do this by itself.
   */
  public void clear() {
    this.from = null;
    this.to = null;
    setMessageIdIsSet(false);
    this.messageId = 0;
    setConnectionLowIsSet(false);
    this.connectionLow = 0;
    setConnectionHighIsSet(false);
    this.connectionHigh = 0;
    this.packetType = null;
    this.message = null;
    setServerPortIsSet(false);
    this.serverPort = 0;
    setErrorCodeIsSet(false);
    this.errorCode = 0;
    this.config = null;
    this.routerMetadata = null;
    this.traces = null;
  }

  public PacketAddress getFrom() {
    return this.from;
  }

  public Message setFrom(PacketAddress from) {
    this.from = from;
    return this;
  }

  public void unsetFrom() {
    this.from = null;
  }

  /** Returns true if field from is set (has been assigned a value) and false otherwise */
  public boolean isSetFrom() {
    return this.from != null;
  }

  public PacketAddress getTo() {
    return this.to;
  }

  public Message setTo(PacketAddress to) {
    this.to = to;
    return this;
  }

  public void unsetTo() {
    this.to = null;
  }

  /** Returns true if field to is set (has been assigned a value) and false otherwise */
  public boolean isSetTo() {
    return this.to != null;
  }

  public int getMessageId() {
    return this.messageId;
  }

  public Message setMessageId(int messageId) {
    this.messageId = messageId;
    setMessageIdIsSet(true);
    return this;
  }

  /**
   * Clears only the bit and keeps the value; write and toString still show field 3 whatever the
   * bit, so only isSetMessageId and compareTo see the change.
   */
  public void unsetMessageId() {
    __isset_bit_vector.clear(__MESSAGEID_ISSET_ID);
  }

  /** Returns true if field messageId is set (has been assigned a value) and false otherwise */
  public boolean isSetMessageId() {
    return __isset_bit_vector.get(__MESSAGEID_ISSET_ID);
  }

  public void setMessageIdIsSet(boolean value) {
    __isset_bit_vector.set(__MESSAGEID_ISSET_ID, value);
  }

  public long getConnectionLow() {
    return this.connectionLow;
  }

  public Message setConnectionLow(long connectionLow) {
    this.connectionLow = connectionLow;
    setConnectionLowIsSet(true);
    return this;
  }

  /**
   * As with messageId, write still sends field 4 whatever this bit says.
   */
  public void unsetConnectionLow() {
    __isset_bit_vector.clear(__CONNECTIONLOW_ISSET_ID);
  }

  /** Returns true if field connectionLow is set (has been assigned a value) and false otherwise */
  public boolean isSetConnectionLow() {
    return __isset_bit_vector.get(__CONNECTIONLOW_ISSET_ID);
  }

  public void setConnectionLowIsSet(boolean value) {
    __isset_bit_vector.set(__CONNECTIONLOW_ISSET_ID, value);
  }

  public long getConnectionHigh() {
    return this.connectionHigh;
  }

  public Message setConnectionHigh(long connectionHigh) {
    this.connectionHigh = connectionHigh;
    setConnectionHighIsSet(true);
    return this;
  }

  public void unsetConnectionHigh() {
    __isset_bit_vector.clear(__CONNECTIONHIGH_ISSET_ID);
  }

  /** Returns true if field connectionHigh is set (has been assigned a value) and false otherwise */
  public boolean isSetConnectionHigh() {
    return __isset_bit_vector.get(__CONNECTIONHIGH_ISSET_ID);
  }

  public void setConnectionHighIsSet(boolean value) {
    __isset_bit_vector.set(__CONNECTIONHIGH_ISSET_ID, value);
  }

  public PacketType getPacketType() {
    return this.packetType;
  }

  public Message setPacketType(PacketType packetType) {
    this.packetType = packetType;
    return this;
  }

  public void unsetPacketType() {
    this.packetType = null;
  }

  /** Returns true if field packetType is set (has been assigned a value) and false otherwise */
  public boolean isSetPacketType() {
    return this.packetType != null;
  }

  public ByteBuffer getMessage() {
    return this.message;
  }

  public Message setMessage(ByteBuffer message) {
    this.message = message;
    return this;
  }

  public void unsetMessage() {
    this.message = null;
  }

  /** Returns true if field message is set (has been assigned a value) and false otherwise */
  public boolean isSetMessage() {
    return this.message != null;
  }

  public short getServerPort() {
    return this.serverPort;
  }

  public Message setServerPort(short serverPort) {
    this.serverPort = serverPort;
    setServerPortIsSet(true);
    return this;
  }

  /**
   * Clears the bit but keeps the value; write and toString then leave field 8 out, and
   * setServerPortIsSet(true) later brings the old value back.
   */
  public void unsetServerPort() {
    __isset_bit_vector.clear(__SERVERPORT_ISSET_ID);
  }

  /** Returns true if field serverPort is set (has been assigned a value) and false otherwise */
  public boolean isSetServerPort() {
    return __isset_bit_vector.get(__SERVERPORT_ISSET_ID);
  }

  public void setServerPortIsSet(boolean value) {
    __isset_bit_vector.set(__SERVERPORT_ISSET_ID, value);
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public Message setErrorCode(int errorCode) {
    this.errorCode = errorCode;
    setErrorCodeIsSet(true);
    return this;
  }

  /**
   * With the bit down, write omits field 9 and getError returns null whatever errorCode holds.
   */
  public void unsetErrorCode() {
    __isset_bit_vector.clear(__ERRORCODE_ISSET_ID);
  }

  /** Returns true if field errorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    return __isset_bit_vector.get(__ERRORCODE_ISSET_ID);
  }

  public void setErrorCodeIsSet(boolean value) {
    __isset_bit_vector.set(__ERRORCODE_ISSET_ID, value);
  }

  public QueueConfig getConfig() {
    return this.config;
  }

  public Message setConfig(QueueConfig config) {
    this.config = config;
    return this;
  }

  public void unsetConfig() {
    this.config = null;
  }

  /** Returns true if field config is set (has been assigned a value) and false otherwise */
  public boolean isSetConfig() {
    return this.config != null;
  }

  public RouterMetadata getRouterMetadata() {
    return this.routerMetadata;
  }

  public Message setRouterMetadata(RouterMetadata routerMetadata) {
    this.routerMetadata = routerMetadata;
    return this;
  }

  public void unsetRouterMetadata() {
    this.routerMetadata = null;
  }

  /** Returns true if field routerMetadata is set (has been assigned a value) and false otherwise */
  public boolean isSetRouterMetadata() {
    return this.routerMetadata != null;
  }

  public List<Trace> getTraces() {
    return this.traces;
  }

  public Message setTraces(List<Trace> traces) {
    this.traces = traces;
    return this;
  }

  /**
   * A null list counts as 0 traces, the same as an empty one.
   */
  public int getTracesSize() {
    return (this.traces == null) ? 0 : this.traces.size();
  }

  /**
   * Creates the list on the first add, which makes traces present, so write sends field 12 even
   * for a single element.
   */
  public void addToTraces(Trace elem) {
    if (this.traces == null) {
      this.traces = new ArrayList<Trace>();
    }
    this.traces.add(elem);
  }

  public void unsetTraces() {
    this.traces = null;
  }

  /** Returns true if field traces is set (has been assigned a value) and false otherwise */
  public boolean isSetTraces() {
    return this.traces != null;
  }

  /**
   * The error code as a MessageStatus; null when no error code is set (or it is unknown).
   */
  public MessageStatus getError() {
    // The stored code reaches findByValue only while its bit is up; with the bit down any
    // errorCode value gives null.
    return isSetErrorCode() ? MessageStatus.findByValue(this.errorCode) : null;
  }

  public Message setError(MessageStatus status) {
    // Stores the status's numeric value and raises the bit through setErrorCode; status must not
    // be null, since its getValue is called.
    return setErrorCode(status.getValue());
  }

  /**
   * A null value unsets the field; any other value is cast to the field's type, boxed for
   * primitives (Integer, Long, Short), and a value of another type throws ClassCastException.
   */
  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case FROM:
      if (value == null) {
        unsetFrom();
      } else {
        setFrom((PacketAddress)value);
      }
      break;

    case TO:
      if (value == null) {
        unsetTo();
      } else {
        setTo((PacketAddress)value);
      }
      break;

    case MESSAGE_ID:
      if (value == null) {
        unsetMessageId();
      } else {
        setMessageId((Integer)value);
      }
      break;

    case CONNECTION_LOW:
      if (value == null) {
        unsetConnectionLow();
      } else {
        setConnectionLow((Long)value);
      }
      break;

    case CONNECTION_HIGH:
      if (value == null) {
        unsetConnectionHigh();
      } else {
        setConnectionHigh((Long)value);
      }
      break;

    case PACKET_TYPE:
      if (value == null) {
        unsetPacketType();
      } else {
        setPacketType((PacketType)value);
      }
      break;

    case MESSAGE:
      if (value == null) {
        unsetMessage();
      } else {
        setMessage((ByteBuffer)value);
      }
      break;

    case SERVER_PORT:
      if (value == null) {
        unsetServerPort();
      } else {
        setServerPort((Short)value);
      }
      break;

    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        setErrorCode((Integer)value);
      }
      break;

    case CONFIG:
      if (value == null) {
        unsetConfig();
      } else {
        setConfig((QueueConfig)value);
      }
      break;

    case ROUTER_METADATA:
      if (value == null) {
        unsetRouterMetadata();
      } else {
        setRouterMetadata((RouterMetadata)value);
      }
      break;

    case TRACES:
      if (value == null) {
        unsetTraces();
      } else {
        setTraces((List<Trace>)value);
      }
      break;

    }
  }

  /**
   * Primitives are boxed whatever their bit, so an absent serverPort reads as 0, not null; isSet
   * tells absence apart.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case FROM:
      return getFrom();

    case TO:
      return getTo();

    case MESSAGE_ID:
      return Integer.valueOf(getMessageId());

    case CONNECTION_LOW:
      return Long.valueOf(getConnectionLow());

    case CONNECTION_HIGH:
      return Long.valueOf(getConnectionHigh());

    case PACKET_TYPE:
      return getPacketType();

    case MESSAGE:
      return getMessage();

    case SERVER_PORT:
      return Short.valueOf(getServerPort());

    case ERROR_CODE:
      return Integer.valueOf(getErrorCode());

    case CONFIG:
      return getConfig();

    case ROUTER_METADATA:
      return getRouterMetadata();

    case TRACES:
      return getTraces();

    }
    // Reached only for a constant with no case above; all twelve are handled.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case FROM:
      return isSetFrom();
    case TO:
      return isSetTo();
    case MESSAGE_ID:
      return isSetMessageId();
    case CONNECTION_LOW:
      return isSetConnectionLow();
    case CONNECTION_HIGH:
      return isSetConnectionHigh();
    case PACKET_TYPE:
      return isSetPacketType();
    case MESSAGE:
      return isSetMessage();
    case SERVER_PORT:
      return isSetServerPort();
    case ERROR_CODE:
      return isSetErrorCode();
    case CONFIG:
      return isSetConfig();
    case ROUTER_METADATA:
      return isSetRouterMetadata();
    case TRACES:
      return isSetTraces();
    }
    throw new IllegalStateException();
  }

  /**
   * Orders messages field by field in id order: for each field an absent one sorts before a
   * present one, and two present values are compared through TBaseHelper; the first difference
   * decides. For example, two messages alike except that only the second has serverPort set
   * compare as negative, since false sorts before true.
   */
  public int compareTo(Message other) {
    // Instances of different classes are ordered by class name before any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    Message typedOther = (Message)other;

    lastComparison = Boolean.valueOf(isSetFrom()).compareTo(typedOther.isSetFrom());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFrom()) {
      lastComparison = TBaseHelper.compareTo(this.from, typedOther.from);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTo()).compareTo(typedOther.isSetTo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTo()) {
      lastComparison = TBaseHelper.compareTo(this.to, typedOther.to);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMessageId()).compareTo(typedOther.isSetMessageId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMessageId()) {
      lastComparison = TBaseHelper.compareTo(this.messageId, typedOther.messageId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetConnectionLow()).compareTo(typedOther.isSetConnectionLow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConnectionLow()) {
      lastComparison = TBaseHelper.compareTo(this.connectionLow, typedOther.connectionLow);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetConnectionHigh()).compareTo(typedOther.isSetConnectionHigh());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConnectionHigh()) {
      lastComparison = TBaseHelper.compareTo(this.connectionHigh, typedOther.connectionHigh);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPacketType()).compareTo(typedOther.isSetPacketType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPacketType()) {
      lastComparison = TBaseHelper.compareTo(this.packetType, typedOther.packetType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMessage()).compareTo(typedOther.isSetMessage());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMessage()) {
      lastComparison = TBaseHelper.compareTo(this.message, typedOther.message);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServerPort()).compareTo(typedOther.isSetServerPort());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServerPort()) {
      lastComparison = TBaseHelper.compareTo(this.serverPort, typedOther.serverPort);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorCode()).compareTo(typedOther.isSetErrorCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorCode()) {
      lastComparison = TBaseHelper.compareTo(this.errorCode, typedOther.errorCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetConfig()).compareTo(typedOther.isSetConfig());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConfig()) {
      lastComparison = TBaseHelper.compareTo(this.config, typedOther.config);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRouterMetadata()).compareTo(typedOther.isSetRouterMetadata());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRouterMetadata()) {
      lastComparison = TBaseHelper.compareTo(this.routerMetadata, typedOther.routerMetadata);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTraces()).compareTo(typedOther.isSetTraces());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTraces()) {
      lastComparison = TBaseHelper.compareTo(this.traces, typedOther.traces);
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
   * Reads fields until the STOP marker and does not clear the struct first, so a field missing
   * from the stream keeps whatever value the instance already held.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The STOP marker that write puts last ends the loop.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // FROM
          // A field whose wire type differs from the expected one is skipped whole and the field
          // keeps its value, so the stream stays aligned on the next field.
          if (field.type == TType.STRUCT) {
            this.from = new PacketAddress();
            this.from.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // TO
          if (field.type == TType.STRUCT) {
            this.to = new PacketAddress();
            this.to.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // MESSAGE_ID
          if (field.type == TType.I32) {
            // Primitive fields raise their bit on read, so after a read into a cleared instance
            // they count as set exactly when they were on the wire.
            this.messageId = iprot.readI32();
            setMessageIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // CONNECTION_LOW
          if (field.type == TType.I64) {
            this.connectionLow = iprot.readI64();
            setConnectionLowIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // CONNECTION_HIGH
          if (field.type == TType.I64) {
            this.connectionHigh = iprot.readI64();
            setConnectionHighIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // PACKET_TYPE
          if (field.type == TType.I32) {
            // The wire carries the enum's int value, as write sends getValue();
            // PacketType.findByValue maps it back.
            this.packetType = PacketType.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // MESSAGE
          if (field.type == TType.STRING) {
            this.message = iprot.readBinary();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // SERVER_PORT
          if (field.type == TType.I16) {
            this.serverPort = iprot.readI16();
            setServerPortIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // ERROR_CODE
          if (field.type == TType.I32) {
            this.errorCode = iprot.readI32();
            setErrorCodeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // CONFIG
          if (field.type == TType.STRUCT) {
            this.config = new QueueConfig();
            this.config.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // ROUTER_METADATA
          if (field.type == TType.STRUCT) {
            this.routerMetadata = new RouterMetadata();
            this.routerMetadata.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // TRACES
          if (field.type == TType.LIST) {
            {
              // The list header gives the element count, which sizes the ArrayList and bounds the
              // loop; each element is read as a nested Trace struct.
              TList _list0 = iprot.readListBegin();
              this.traces = new ArrayList<Trace>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1)
              {
                Trace _elem2;
                _elem2 = new Trace();
                _elem2.read(iprot);
                this.traces.add(_elem2);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Ids this struct does not know are skipped by their wire type, so a peer that sends
          // extra fields can still be read.
          TProtocolUtil.skip(iprot, field.type);
      }
      // Each field, known, mismatched or skipped, is closed here before the next header is read.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // from and to are written only when non-null, so a Message lacking them omits fields 1 and 2
    // entirely.
    if (this.from != null) {
      oprot.writeFieldBegin(FROM_FIELD_DESC);
      this.from.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.to != null) {
      oprot.writeFieldBegin(TO_FIELD_DESC);
      this.to.write(oprot);
      oprot.writeFieldEnd();
    }
    // Fields 3 to 5 are written whatever their bits, so a Message from the no-argument constructor
    // sends 0 for each.
    oprot.writeFieldBegin(MESSAGE_ID_FIELD_DESC);
    oprot.writeI32(this.messageId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CONNECTION_LOW_FIELD_DESC);
    oprot.writeI64(this.connectionLow);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CONNECTION_HIGH_FIELD_DESC);
    oprot.writeI64(this.connectionHigh);
    oprot.writeFieldEnd();
    if (this.packetType != null) {
      oprot.writeFieldBegin(PACKET_TYPE_FIELD_DESC);
      // The enum goes on the wire as its int value, the form read maps back.
      oprot.writeI32(this.packetType.getValue());
      oprot.writeFieldEnd();
    }
    // From here on each optional field is written only when present: message and the nested
    // structs by non-null, serverPort and errorCode by their bits.
    if (isSetMessage()) {
      oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
      oprot.writeBinary(this.message);
      oprot.writeFieldEnd();
    }
    if (isSetServerPort()) {
      oprot.writeFieldBegin(SERVER_PORT_FIELD_DESC);
      oprot.writeI16(this.serverPort);
      oprot.writeFieldEnd();
    }
    if (isSetErrorCode()) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.errorCode);
      oprot.writeFieldEnd();
    }
    if (isSetConfig()) {
      oprot.writeFieldBegin(CONFIG_FIELD_DESC);
      this.config.write(oprot);
      oprot.writeFieldEnd();
    }
    if (isSetRouterMetadata()) {
      oprot.writeFieldBegin(ROUTER_METADATA_FIELD_DESC);
      this.routerMetadata.write(oprot);
      oprot.writeFieldEnd();
    }
    if (isSetTraces()) {
      oprot.writeFieldBegin(TRACES_FIELD_DESC);
      {
        // The header declares STRUCT elements and the count, and the reader loops on that count,
        // so the list must not change while it is written.
        oprot.writeListBegin(new TList(TType.STRUCT, this.traces.size()));
        for (Trace _iter3 : this.traces)
        {
          _iter3.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // Ends the struct; read's loop breaks on this marker.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Lists from, to, messageId, connectionLow, connectionHigh and packetType every time, then
    // each optional field only when present, separated by commas.
    StringBuilder sb = new StringBuilder("Message(");
    boolean first = true;

    sb.append("from:");
    if (this.from == null) {
      sb.append("null");
    } else {
      sb.append(this.from);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("to:");
    if (this.to == null) {
      sb.append("null");
    } else {
      sb.append(this.to);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("messageId:");
    sb.append(this.messageId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("connectionLow:");
    sb.append(this.connectionLow);
    first = false;
    if (!first) sb.append(", ");
    sb.append("connectionHigh:");
    sb.append(this.connectionHigh);
    first = false;
    if (!first) sb.append(", ");
    sb.append("packetType:");
    if (this.packetType == null) {
      sb.append("null");
    } else {
      sb.append(this.packetType);
    }
    first = false;
    // A set message is never null here, so its bytes always go through TBaseHelper.toString rather
    // than the ByteBuffer's own toString.
    if (isSetMessage()) {
      if (!first) sb.append(", ");
      sb.append("message:");
      if (this.message == null) {
        sb.append("null");
      } else {
        TBaseHelper.toString(this.message, sb);
      }
      first = false;
    }
    // serverPort and errorCode appear only with their bits raised, matching what write would send.
    if (isSetServerPort()) {
      if (!first) sb.append(", ");
      sb.append("serverPort:");
      sb.append(this.serverPort);
      first = false;
    }
    if (isSetErrorCode()) {
      if (!first) sb.append(", ");
      sb.append("errorCode:");
      sb.append(this.errorCode);
      first = false;
    }
    if (isSetConfig()) {
      if (!first) sb.append(", ");
      sb.append("config:");
      if (this.config == null) {
        sb.append("null");
      } else {
        sb.append(this.config);
      }
      first = false;
    }
    if (isSetRouterMetadata()) {
      if (!first) sb.append(", ");
      sb.append("routerMetadata:");
      if (this.routerMetadata == null) {
        sb.append("null");
      } else {
        sb.append(this.routerMetadata);
      }
      first = false;
    }
    if (isSetTraces()) {
      if (!first) sb.append(", ");
      sb.append("traces:");
      if (this.traces == null) {
        sb.append("null");
      } else {
        sb.append(this.traces);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

}
