/*
 * Defines the listRouters remote call on both ends of a Thrift connection. Client writes a CALL
 * message holding a listRouters_args struct, then reads the REPLY into a listRouters_result and
 * turns it into a return value or a thrown exception. Processor reads the CALL, dispatches by
 * method name to an Iface implementation and writes a REPLY carrying the same sequence id. The
 * args and result structs are the only payloads, and each leaves absent fields out of the
 * encoding. listRouters sends and then blocks in the receive on the same pair of protocols.
 */
package com.braroria.rpc.entperisemgmt;

import java.util.HashMap;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Router listing asked of the provisioning server.
 *
 * Thrift service, written by hand in the layout of Thrift 0.4/0.5 generated code (no IDL exists).
 * Arguments take field ids 1.. in parameter order; results carry success as id 0 and a declared
 * exception as id 1.
 */
public class EnterpriseProvisioningServer {

  /**
   * Server-side contract: a RouterListException thrown here reaches the caller as result field 1,
   * while Processor catches no other exception.
   */
  public interface Iface {

    public RouterListResponse listRouters(RouterListRequest request) throws RouterListException, TException;

  }

  /**
   * Holds the two protocols and the sequence counter; each call runs send_listRouters and then
   * recv_listRouters on them.
   */
  public static class Client implements TServiceClient, Iface {
    /**
     * Uses one protocol both to write calls and to read replies.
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
     * Incremented before each send, so the first call carries 1. recv_listRouters checks the reply
     * id against the latest value, so each receive must follow its own send before the next send
     * starts.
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

    public RouterListResponse listRouters(RouterListRequest request) throws RouterListException, TException
    {
      send_listRouters(request);
      return recv_listRouters();
    }

    public void send_listRouters(RouterListRequest request) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("listRouters", TMessageType.CALL, ++seqid_));
      listRouters_args args = new listRouters_args();
      args.request = request;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // Flushing pushes the buffered call out; without it a buffered transport could hold the
      // request while the client waits for a reply.
      oprot_.getTransport().flush();
    }

    public RouterListResponse recv_listRouters() throws RouterListException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      // A server-level failure, such as an unknown method name, arrives as an EXCEPTION message
      // and is rethrown as a TApplicationException before any result is read.
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      // A reply with a different id, for example 3 while seqid_ is 4, belongs to another call and
      // is rejected with BAD_SEQUENCE_ID without reading its body.
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "listRouters failed: out of sequence response");
      }
      listRouters_result result = new listRouters_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // Success is checked before ex. If neither is set, the reply carried no result, and the call
      // fails with MISSING_RESULT.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.ex != null) {
        throw result.ex;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "listRouters failed: unknown result");
    }
  }

  /**
   * Maps each incoming method name to a handler that is bound to one Iface implementation.
   */
  public static class Processor implements TProcessor {
    public Processor(Iface iface)
    {
      iface_ = iface;
      // Handlers are keyed by the method name read from the message header, so this key must match
      // the name Client writes.
      processMap_.put("listRouters", new listRouters());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }

    private Iface iface_;
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true whether or not the name is known; an unknown name still gets an EXCEPTION
     * reply, so the client is not left waiting.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The arguments of an unknown call are skipped as one struct, so the input is positioned
        // after this message.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return true;
      }
      // The handler reads the rest of the message and writes its own reply, echoing seqid.
      fn.process(msg.seqid, iprot, oprot);
      return true;
    }

    private class listRouters implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        listRouters_args args = new listRouters_args();
        args.read(iprot);
        iprot.readMessageEnd();
        listRouters_result result = new listRouters_result();
        // Only RouterListException becomes a reply. A TException or runtime exception from the
        // implementation propagates out of process, and no REPLY is written.
        try {
          result.success = iface_.listRouters(args.request);
        } catch (RouterListException ex) {
          result.ex = ex;
        }
        oprot.writeMessageBegin(new TMessage("listRouters", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

  }

  /**
   * Wire wrapper for the parameters of listRouters; its single request parameter is field 1.
   */
  public static class listRouters_args implements TBase<listRouters_args, listRouters_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("listRouters_args");

    private static final TField REQUEST_FIELD_DESC = new TField("request", TType.STRUCT, (short)1);

    /**
     * Null means absent, and field 1 is then not written.
     */
    public RouterListRequest request;

    public enum _Fields implements TFieldIdEnum {
      REQUEST((short)1, "request");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // REQUEST
            return REQUEST;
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

    public listRouters_args deepCopy() {
      listRouters_args copy = new listRouters_args();
      if (this.request != null) {
        // The nested request is copied, not shared.
        copy.request = (RouterListRequest)this.request.deepCopy();
      }
      return copy;
    }

    public void clear() {
      this.request = null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case REQUEST:
        this.request = (RouterListRequest)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case REQUEST:
        return this.request;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case REQUEST:
        return this.request != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(listRouters_args other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // With only one field, two args compare first by whether request is set, then by
        // TBaseHelper on the two requests.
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
          case 1: // REQUEST
            // A fresh struct is built and reads its own fields, up to its own STOP, before this
            // loop continues.
            if (field.type == TType.STRUCT) {
              this.request = new RouterListRequest();
              this.request.read(iprot);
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
      // A null request leaves field 1 out; the receiving Processor then passes null to
      // listRouters.
      if (this.request != null) {
        oprot.writeFieldBegin(REQUEST_FIELD_DESC);
        this.request.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Wire wrapper for the outcome of listRouters: a response on success, or the declared exception.
   */
  public static class listRouters_result implements TBase<listRouters_result, listRouters_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("listRouters_result");

    /**
     * Success uses id 0 and the declared exception id 1, the layout that recv_listRouters checks.
     */
    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField EX_FIELD_DESC = new TField("ex", TType.STRUCT, (short)1);

    public RouterListResponse success;
    public RouterListException ex;

    public enum _Fields implements TFieldIdEnum {
      SUCCESS((short)0, "success"),
      EX((short)1, "ex");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 0: // SUCCESS
            return SUCCESS;
          case 1: // EX
            return EX;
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

    public listRouters_result deepCopy() {
      listRouters_result copy = new listRouters_result();
      if (this.success != null) {
        copy.success = (RouterListResponse)this.success.deepCopy();
      }
      if (this.ex != null) {
        copy.ex = (RouterListException)this.ex.deepCopy();
      }
      return copy;
    }

    public void clear() {
      this.success = null;
      this.ex = null;
    }

    /**
     * Presence is simply non-null, as with every object field here.
     */
    public boolean isSetSuccess() {
      return this.success != null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (RouterListResponse)value;
        break;

      case EX:
        this.ex = (RouterListException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      case EX:
        return this.ex;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success != null;
      case EX:
        return this.ex != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(listRouters_result other) {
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
            // If both success and ex arrive, both are decoded, and the client then prefers
            // success.
            if (field.type == TType.STRUCT) {
              this.success = new RouterListResponse();
              this.success.read(iprot);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 1: // EX
            if (field.type == TType.STRUCT) {
              this.ex = new RouterListException();
              this.ex.read(iprot);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          default:
            // Unknown ids are skipped, so a result carrying an extra field still decodes.
            TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // At most one of the two is written: success when set, otherwise ex, otherwise nothing,
      // which the client reports as MISSING_RESULT.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      } else if (isSet(_Fields.EX)) {
        oprot.writeFieldBegin(EX_FIELD_DESC);
        this.ex.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

}
