/*
 * Carries two blocking calls, a health-info request and a settings push, between a Client and a
 * Processor over Thrift protocols. A Client call writes a CALL message holding the args struct and
 * a fresh sequence id, flushes, then reads the reply, rejects exceptions and mismatched ids, and
 * unpacks the result struct. The Processor reads the message name, looks up a handler in
 * processMap_, reads the args, invokes the Iface implementation, and writes a REPLY with the
 * caller's sequence id. Because seqid_ remembers only the last id sent, each send on a Client must
 * be followed by its recv before the next send.
 */
package com.braroria.rpc.dm;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Calls the enterprise server makes on the device: the device implements Iface and serves the
 * Processor, the server uses the Client.
 *
 * Thrift service, written by hand in the layout of Thrift 0.4/0.5 generated code (no IDL exists).
 * Arguments take field ids 1.. in parameter order; results carry success as id 0 and a declared
 * exception as id 1.
 */
public class DeviceSettingsServer {

  /**
   * The Client implements this too, so calling code can use a remote Client or a local
   * implementation through the same type.
   */
  public interface Iface {

    public List<Setting> getDeviceHealthInfo() throws TException;

    public long pushSettings(long version, List<Setting> settings) throws TException;

  }

  public static class Client implements TServiceClient, Iface {
    /**
     * Uses one protocol object for both directions.
     */
    public Client(TProtocol prot)
    {
      this(prot, prot);
    }

    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    /**
     * Incremented before every send and compared with each reply's id; it starts at 0, so the
     * first call carries id 1.
     */
    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    /**
     * Blocks until the reply is read; any TApplicationException from recv reaches the caller.
     */
    public List<Setting> getDeviceHealthInfo() throws TException
    {
      send_getDeviceHealthInfo();
      return recv_getDeviceHealthInfo();
    }

    public void send_getDeviceHealthInfo() throws TException
    {
      oprot_.writeMessageBegin(new TMessage("getDeviceHealthInfo", TMessageType.CALL, ++seqid_));
      getDeviceHealthInfo_args args = new getDeviceHealthInfo_args();
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // Flushing pushes buffered bytes out before recv blocks waiting for the reply.
      oprot_.getTransport().flush();
    }

    public List<Setting> recv_getDeviceHealthInfo() throws TException
    {
      TMessage msg = iprot_.readMessageBegin();
      // The peer reported an error, so the exception body is read, the message is closed and the
      // exception is rethrown.
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      // For example, if 3 was sent and the reply carries 2, this throws BAD_SEQUENCE_ID before the
      // body is read.
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceHealthInfo failed: out of sequence response");
      }
      getDeviceHealthInfo_result result = new getDeviceHealthInfo_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // Presence means a non-null list, so an empty list returns normally; a reply without field 0
      // ends in MISSING_RESULT.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceHealthInfo failed: unknown result");
    }

    public long pushSettings(long version, List<Setting> settings) throws TException
    {
      send_pushSettings(version, settings);
      return recv_pushSettings();
    }

    public void send_pushSettings(long version, List<Setting> settings) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("pushSettings", TMessageType.CALL, ++seqid_));
      pushSettings_args args = new pushSettings_args();
      // Assigned directly without setting the isset bit; pushSettings_args.write sends version
      // regardless of that bit.
      args.version = version;
      // The caller's list is passed as is; a null list leaves field 2 out of the message.
      args.settings = settings;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public long recv_pushSettings() throws TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "pushSettings failed: out of sequence response");
      }
      pushSettings_result result = new pushSettings_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // True only if read met field 0 with type I64, so a reply lacking it throws MISSING_RESULT
      // instead of returning 0.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "pushSettings failed: unknown result");
    }
  }

  public static class Processor implements TProcessor {
    public Processor(Iface iface)
    {
      // Map keys must equal the message names the Client writes, or calls fall into the
      // unknown-method path.
      iface_ = iface;
      processMap_.put("getDeviceHealthInfo", new getDeviceHealthInfo());
      processMap_.put("pushSettings", new pushSettings());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }

    private Iface iface_;
    /**
     * Keyed by method name; protected so subclasses can register more handlers.
     */
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true on both paths; a TException thrown by a handler or Iface method propagates out
     * with no reply written.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // Skipping the unread args struct positions the input at the message end, so
        // readMessageEnd and the next message line up.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        // Echoes the request's name and seqid with type EXCEPTION, so the Client's recv rethrows
        // UNKNOWN_METHOD instead of failing the sequence check.
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return true;
      }
      fn.process(msg.seqid, iprot, oprot);
      return true;
    }

    private class getDeviceHealthInfo implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        getDeviceHealthInfo_args args = new getDeviceHealthInfo_args();
        args.read(iprot);
        // The whole request is consumed before the implementation runs.
        iprot.readMessageEnd();
        getDeviceHealthInfo_result result = new getDeviceHealthInfo_result();
        // A null return leaves success unset, so write omits field 0 and the Client throws
        // MISSING_RESULT.
        result.success = iface_.getDeviceHealthInfo();
        oprot.writeMessageBegin(new TMessage("getDeviceHealthInfo", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

    private class pushSettings implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        pushSettings_args args = new pushSettings_args();
        args.read(iprot);
        iprot.readMessageEnd();
        pushSettings_result result = new pushSettings_result();
        result.success = iface_.pushSettings(args.version, args.settings);
        // Setting the primitive's bit is what makes write send it; without this line even a
        // returned 0 would reach the Client as MISSING_RESULT.
        result.setSuccessIsSet(true);
        oprot.writeMessageBegin(new TMessage("pushSettings", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

  }

  /**
   * The request for getDeviceHealthInfo carries no fields, so its members do nothing or throw.
   */
  public static class getDeviceHealthInfo_args implements TBase<getDeviceHealthInfo_args, getDeviceHealthInfo_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getDeviceHealthInfo_args");

    public enum _Fields implements TFieldIdEnum {
      /**
       * No constants, so findByThriftId has nothing to return.
       */
      ;

      public static _Fields findByThriftId(int fieldId) {
        return null;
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

    public getDeviceHealthInfo_args deepCopy() {
      return new getDeviceHealthInfo_args();
    }

    public void clear() {
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
    }

    public Object getFieldValue(_Fields field) {
      // Throws for every argument, since the struct has no fields to report.
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      throw new IllegalStateException();
    }

    public int compareTo(getDeviceHealthInfo_args other) {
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
        // Any field that arrives is skipped, so extra fields from a peer are ignored.
        TProtocolUtil.skip(iprot, field.type);
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // The output is an empty struct: only the stop marker.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  public static class getDeviceHealthInfo_result implements TBase<getDeviceHealthInfo_result, getDeviceHealthInfo_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getDeviceHealthInfo_result");

    /**
     * Id 0 follows the result convention that success travels as field 0.
     */
    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.LIST, (short)0);

    public List<Setting> success;

    public enum _Fields implements TFieldIdEnum {
      SUCCESS((short)0, "success");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 0: // SUCCESS
            return SUCCESS;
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

    public getDeviceHealthInfo_result deepCopy() {
      getDeviceHealthInfo_result copy = new getDeviceHealthInfo_result();
      if (this.success != null) {
        copy.success = new ArrayList<Setting>();
        for (Setting element : this.success) {
          // Each Setting is copied through deepCopy, so the copied list shares no elements with
          // this one.
          copy.success.add((Setting)element.deepCopy());
        }
      }
      return copy;
    }

    public void clear() {
      this.success = null;
    }

    /**
     * The list field counts as present when non-null; an empty list is still present.
     */
    public boolean isSetSuccess() {
      return this.success != null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (List<Setting>)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(getDeviceHealthInfo_result other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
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
        switch (field.id) {
          case 0: // SUCCESS
            // Only a LIST-typed field 0 is accepted; anything else is skipped and leaves success
            // null.
            if (field.type == TType.LIST) {
              TList _list = iprot.readListBegin();
              this.success = new ArrayList<Setting>(_list.size);
              for (int _i = 0; _i < _list.size; ++_i)
              {
                Setting _elem = new Setting();
                _elem.read(iprot);
                this.success.add(_elem);
              }
              iprot.readListEnd();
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
      // An empty list is written with count 0, which the reader turns back into an empty list
      // rather than null.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
        for (Setting _iter : this.success)
        {
          _iter.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  public static class pushSettings_args implements TBase<pushSettings_args, pushSettings_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("pushSettings_args");

    /**
     * Ids 1 and 2 follow the parameter order of pushSettings(version, settings).
     */
    private static final TField VERSION_FIELD_DESC = new TField("version", TType.I64, (short)1);
    private static final TField SETTINGS_FIELD_DESC = new TField("settings", TType.LIST, (short)2);

    public long version;
    public List<Setting> settings;

    public enum _Fields implements TFieldIdEnum {
      VERSION((short)1, "version"),
      SETTINGS((short)2, "settings");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // VERSION
            return VERSION;
          case 2: // SETTINGS
            return SETTINGS;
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
    private static final int __VERSION_ISSET_ID = 0;
    /**
     * Bit 0 tracks whether version arrived or was set through setFieldValue.
     */
    private BitSet __isset_bit_vector = new BitSet(1);

    public pushSettings_args deepCopy() {
      pushSettings_args copy = new pushSettings_args();
      copy.__isset_bit_vector.or(__isset_bit_vector);
      copy.version = this.version;
      if (this.settings != null) {
        copy.settings = new ArrayList<Setting>();
        for (Setting element : this.settings) {
          copy.settings.add((Setting)element.deepCopy());
        }
      }
      return copy;
    }

    public void clear() {
      __isset_bit_vector.clear(__VERSION_ISSET_ID);
      this.version = 0;
      this.settings = null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case VERSION:
        // Null clears the presence bit and keeps the old version number.
        if (value == null) {
          __isset_bit_vector.clear(__VERSION_ISSET_ID);
        } else {
          this.version = (Long)value;
          __isset_bit_vector.set(__VERSION_ISSET_ID);
        }
        break;

      case SETTINGS:
        this.settings = (List<Setting>)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case VERSION:
        // Boxed even when unset, so an unset version reads as 0.
        return Long.valueOf(this.version);
      case SETTINGS:
        return this.settings;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case VERSION:
        return __isset_bit_vector.get(__VERSION_ISSET_ID);
      case SETTINGS:
        return this.settings != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(pushSettings_args other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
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
        switch (field.id) {
          case 1: // VERSION
            if (field.type == TType.I64) {
              this.version = iprot.readI64();
              // Set only when field 1 arrives as I64; the Processor still passes version on even
              // if the bit is off, as 0.
              __isset_bit_vector.set(__VERSION_ISSET_ID);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2: // SETTINGS
            if (field.type == TType.LIST) {
              TList _list = iprot.readListBegin();
              this.settings = new ArrayList<Setting>(_list.size);
              for (int _i = 0; _i < _list.size; ++_i)
              {
                Setting _elem = new Setting();
                _elem.read(iprot);
                this.settings.add(_elem);
              }
              iprot.readListEnd();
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
      // Written on every call with no isset check, so an args struct whose version was never set
      // still sends 0.
      oprot.writeFieldBegin(VERSION_FIELD_DESC);
      oprot.writeI64(this.version);
      oprot.writeFieldEnd();
      // Without settings, field 2 is omitted and the Processor hands null to pushSettings.
      if (this.settings != null) {
        oprot.writeFieldBegin(SETTINGS_FIELD_DESC);
        oprot.writeListBegin(new TList(TType.STRUCT, this.settings.size()));
        for (Setting _iter : this.settings)
        {
          _iter.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  public static class pushSettings_result implements TBase<pushSettings_result, pushSettings_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("pushSettings_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.I64, (short)0);

    /**
     * A primitive, so __isset_bit_vector rather than null records whether a result is present.
     */
    public long success;

    public enum _Fields implements TFieldIdEnum {
      SUCCESS((short)0, "success");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 0: // SUCCESS
            return SUCCESS;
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
    private static final int __SUCCESS_ISSET_ID = 0;
    private BitSet __isset_bit_vector = new BitSet(1);

    public pushSettings_result deepCopy() {
      pushSettings_result copy = new pushSettings_result();
      copy.__isset_bit_vector.or(__isset_bit_vector);
      copy.success = this.success;
      return copy;
    }

    public void clear() {
      __isset_bit_vector.clear(__SUCCESS_ISSET_ID);
      this.success = 0;
    }

    public boolean isSetSuccess() {
      return __isset_bit_vector.get(__SUCCESS_ISSET_ID);
    }

    /**
     * The Processor calls this after assigning success directly, since plain assignment leaves the
     * bit unchanged.
     */
    public void setSuccessIsSet(boolean value) {
      __isset_bit_vector.set(__SUCCESS_ISSET_ID, value);
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        // Null clears the bit and keeps the old number, so write then omits field 0.
        if (value == null) {
          __isset_bit_vector.clear(__SUCCESS_ISSET_ID);
        } else {
          this.success = (Long)value;
          __isset_bit_vector.set(__SUCCESS_ISSET_ID);
        }
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return Long.valueOf(this.success);
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case SUCCESS:
        return __isset_bit_vector.get(__SUCCESS_ISSET_ID);
      }
      throw new IllegalStateException();
    }

    public int compareTo(pushSettings_result other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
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
        switch (field.id) {
          case 0: // SUCCESS
            // A field 0 of any other type is skipped with the bit left off, and the Client then
            // throws MISSING_RESULT.
            if (field.type == TType.I64) {
              this.success = iprot.readI64();
              __isset_bit_vector.set(__SUCCESS_ISSET_ID);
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
      // Gated on the bit rather than the value, so a success of 0 is still written once marked.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeI64(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

}
