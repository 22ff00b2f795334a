/*
 * Carries seven device-facing calls over Thrift: Client turns each Iface call into a CALL message
 * and decodes the REPLY, and Processor reads a CALL, dispatches on its method name to an Iface
 * implementation and writes the REPLY. Each method has an _args struct for its parameters and a
 * _result struct for its return value or declared exception. A call runs send_x and x_args.write
 * on the client, then Processor.process, x_args.read, the handler and x_result.write on the
 * server, then recv_x and x_result.read. The sides match only on method names, sequence ids, field
 * ids and types, so changing any of them breaks existing peers.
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
 * Provisioning and check-in calls made by the device: served over TLS by the provisioning server
 * and over the message routers by the enterprise server.
 *
 * Thrift service, written by hand in the layout of Thrift 0.4/0.5 generated code (no IDL exists).
 * Arguments take field ids 1.. in parameter order; results carry success as id 0 and a declared
 * exception as id 1.
 */
public class BackendCheckinServer {

  /**
   * Both the server's handler and Client implement this, so code written against Iface can call a
   * remote server or a local handler alike. Only lookupProvisioningServer declares an exception
   * that travels inside its result; a failed reply to the other methods reaches the Client's
   * caller as TApplicationException.
   */
  public interface Iface {

    /**
     * The three strings pass through Client and Processor unchanged; any meaning of initVector and
     * encRequest belongs to the Iface implementation.
     */
    public ProvisionResponse provisionDevice(String userEmail, String initVector, String encRequest) throws TException;

    public ProvisionResponse reprovisionDevice(String userEmail, String initVector, String encRequest) throws TException;

    /**
     * ZoneNotConfiguredException is the only declared exception in the service; it goes back as
     * field 1 of the result inside an ordinary REPLY, not as an EXCEPTION message.
     */
    public LookupProvisioningResponse lookupProvisioningServer(LookupProvisioningRequest request) throws ZoneNotConfiguredException, TException;

    /**
     * Returns a primitive, so its result struct marks presence with a bit rather than null; a
     * false answer is still a real reply.
     */
    public boolean activationPing(ActivationType activationType, List<Setting> settings) throws TException;

    /**
     * The long reaches the client only if the server marked it set; 0 is a valid result, distinct
     * from no result.
     */
    public long checkin(String deviceId, long watermark, List<Setting> settings) throws TException;

    /**
     * The password travels as an ordinary string field of the args struct; whatever protection it
     * gets comes from the transport under the protocol.
     */
    public boolean authenticateUser(String user, String password) throws TException;

    /**
     * Request and reply share the CheckinMessage type; a null return from the handler reaches the
     * client as a MISSING_RESULT error.
     */
    public CheckinMessage fetchTickle(CheckinMessage request) throws TException;

  }

  /**
   * A blocking client: each Iface method writes a request, then waits on the input protocol for
   * the matching reply. The sequence counter and both protocols are shared by all methods without
   * locking, so one Client must serve one call at a time.
   */
  public static class Client implements TServiceClient, Iface {
    public Client(TProtocol prot)
    {
      // Uses one protocol for both directions, as when a single socket transport carries requests
      // and replies.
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
     * Starts at 0, so the first request carries id 1; every send increments it and the matching
     * recv expects the same value back. After 2147483647 calls it wraps to a negative id, which
     * still matches because Processor echoes whatever id it received.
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

    public ProvisionResponse provisionDevice(String userEmail, String initVector, String encRequest) throws TException
    {
      // send and recv must run as a pair in this order, because recv checks the reply id against
      // the seqid_ the send just used.
      send_provisionDevice(userEmail, initVector, encRequest);
      return recv_provisionDevice();
    }

    public void send_provisionDevice(String userEmail, String initVector, String encRequest) throws TException
    {
      // The id is taken before the args are written. If a call fails after this and the next call
      // proceeds, a late reply to the failed one carries the older id and is rejected as
      // BAD_SEQUENCE_ID.
      oprot_.writeMessageBegin(new TMessage("provisionDevice", TMessageType.CALL, ++seqid_));
      provisionDevice_args args = new provisionDevice_args();
      args.userEmail = userEmail;
      args.initVector = initVector;
      args.encRequest = encRequest;
      // Parameters go out as an args struct with ids 1 to 3; a null string is left out, and the
      // server then sees that field as null.
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // Flushing pushes the message to the peer; without it a buffered or framed transport could
      // keep the request while recv blocks.
      oprot_.getTransport().flush();
    }

    public ProvisionResponse recv_provisionDevice() throws TException
    {
      // The header's type decides whether a result struct or an application exception body
      // follows.
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        // The exception body is read and the message closed before throwing, so the input stays
        // aligned for the next call on this Client.
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      // Checked after the exception case, so a server-side EXCEPTION message is thrown even when
      // its id does not match.
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "provisionDevice failed: out of sequence response");
      }
      provisionDevice_result result = new provisionDevice_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // isSetSuccess is a null test here: a handler that returned null makes the server write a
      // result with no field 0, and the call ends with MISSING_RESULT below.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "provisionDevice failed: unknown result");
    }

    /**
     * Same request and reply pattern as provisionDevice, under the message name reprovisionDevice
     * and with its own args and result classes carrying the same field ids.
     */
    public ProvisionResponse reprovisionDevice(String userEmail, String initVector, String encRequest) throws TException
    {
      send_reprovisionDevice(userEmail, initVector, encRequest);
      return recv_reprovisionDevice();
    }

    public void send_reprovisionDevice(String userEmail, String initVector, String encRequest) throws TException
    {
      // The message name selects the server's handler; it must match the key registered in
      // Processor, or the server answers UNKNOWN_METHOD.
      oprot_.writeMessageBegin(new TMessage("reprovisionDevice", TMessageType.CALL, ++seqid_));
      reprovisionDevice_args args = new reprovisionDevice_args();
      args.userEmail = userEmail;
      args.initVector = initVector;
      args.encRequest = encRequest;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    /**
     * Reply handling follows the same order as every recv here: header, exception case, id check,
     * result struct, message end.
     */
    public ProvisionResponse recv_reprovisionDevice() throws TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "reprovisionDevice failed: out of sequence response");
      }
      reprovisionDevice_result result = new reprovisionDevice_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "reprovisionDevice failed: unknown result");
    }

    public LookupProvisioningResponse lookupProvisioningServer(LookupProvisioningRequest request) throws ZoneNotConfiguredException, TException
    {
      // Returns the response, or rethrows the server's ZoneNotConfiguredException from recv; other
      // failures arrive as TException.
      send_lookupProvisioningServer(request);
      return recv_lookupProvisioningServer();
    }

    public void send_lookupProvisioningServer(LookupProvisioningRequest request) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("lookupProvisioningServer", TMessageType.CALL, ++seqid_));
      lookupProvisioningServer_args args = new lookupProvisioningServer_args();
      // The request struct is written as field 1 by lookupProvisioningServer_args.write; a null
      // request leaves the field out.
      args.request = request;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public LookupProvisioningResponse recv_lookupProvisioningServer() throws ZoneNotConfiguredException, TException
    {
      // The message end is read before the result fields are examined, so the input is positioned
      // for the next call even when an exception is then thrown.
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "lookupProvisioningServer failed: out of sequence response");
      }
      lookupProvisioningServer_result result = new lookupProvisioningServer_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // Success is checked first, so a reply carrying both fields returns the response and ignores
      // ex.
      if (result.isSetSuccess()) {
        return result.success;
      }
      // The exception decoded from field 1 is thrown as received, so callers can catch
      // ZoneNotConfiguredException apart from TException.
      if (result.ex != null) {
        throw result.ex;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "lookupProvisioningServer failed: unknown result");
    }

    public boolean activationPing(ActivationType activationType, List<Setting> settings) throws TException
    {
      // The boolean comes back through a presence bit; false with the bit set is a normal answer.
      send_activationPing(activationType, settings);
      return recv_activationPing();
    }

    public void send_activationPing(ActivationType activationType, List<Setting> settings) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("activationPing", TMessageType.CALL, ++seqid_));
      activationPing_args args = new activationPing_args();
      args.activationType = activationType;
      // A null settings list leaves field 2 out rather than sending an empty list.
      args.settings = settings;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public boolean recv_activationPing() throws TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "activationPing failed: out of sequence response");
      }
      activationPing_result result = new activationPing_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // Tests the bit that read sets on a BOOL field 0; a reply whose server never set the bit
      // carries no field and ends in MISSING_RESULT even if the handler returned true.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "activationPing failed: unknown result");
    }

    public long checkin(String deviceId, long watermark, List<Setting> settings) throws TException
    {
      // watermark is assigned directly in send_checkin, which leaves checkin_args' presence bit
      // clear; its write sends the watermark anyway, so even 0 reaches the server.
      send_checkin(deviceId, watermark, settings);
      return recv_checkin();
    }

    public void send_checkin(String deviceId, long watermark, List<Setting> settings) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("checkin", TMessageType.CALL, ++seqid_));
      checkin_args args = new checkin_args();
      args.deviceId = deviceId;
      args.watermark = watermark;
      args.settings = settings;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public long recv_checkin() throws TException
    {
      // Same reply handling as recv_provisionDevice; only the message name and result type differ.
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "checkin failed: out of sequence response");
      }
      checkin_result result = new checkin_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // A set bit returns the long as read, e.g. a field 0 of 42 returns 42; an empty result
      // throws below.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "checkin failed: unknown result");
    }

    public boolean authenticateUser(String user, String password) throws TException
    {
      send_authenticateUser(user, password);
      return recv_authenticateUser();
    }

    public void send_authenticateUser(String user, String password) throws TException
    {
      // user and password are written as fields 1 and 2 on the same output protocol every other
      // call uses.
      oprot_.writeMessageBegin(new TMessage("authenticateUser", TMessageType.CALL, ++seqid_));
      authenticateUser_args args = new authenticateUser_args();
      args.user = user;
      args.password = password;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public boolean recv_authenticateUser() throws TException
    {
      // A server failure before the reply was written leaves this read waiting for the next
      // message on the input protocol.
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authenticateUser failed: out of sequence response");
      }
      authenticateUser_result result = new authenticateUser_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "authenticateUser failed: unknown result");
    }

    public CheckinMessage fetchTickle(CheckinMessage request) throws TException
    {
      // Sends one CheckinMessage and blocks for one back.
      send_fetchTickle(request);
      return recv_fetchTickle();
    }

    public void send_fetchTickle(CheckinMessage request) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("fetchTickle", TMessageType.CALL, ++seqid_));
      fetchTickle_args args = new fetchTickle_args();
      // A null request omits field 1; the server's args then hold null and the handler receives
      // it.
      args.request = request;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public CheckinMessage recv_fetchTickle() throws TException
    {
      // Reads the reply the same way as the other recv methods; only the result type differs.
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "fetchTickle failed: out of sequence response");
      }
      fetchTickle_result result = new fetchTickle_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "fetchTickle failed: unknown result");
    }
  }

  /**
   * Server side of the service: holds one Iface handler and a table from message name to the code
   * that decodes arguments, calls the handler and writes the reply. The table is filled in the
   * constructor and only read by process.
   */
  public static class Processor implements TProcessor {
    public Processor(Iface iface)
    {
      // The handler is shared by every call this Processor serves; if process runs on several
      // threads, so does the handler.
      iface_ = iface;
      // Keys must equal the names Client puts in writeMessageBegin; a name missing here makes
      // process answer with UNKNOWN_METHOD.
      processMap_.put("provisionDevice", new provisionDevice());
      processMap_.put("reprovisionDevice", new reprovisionDevice());
      processMap_.put("lookupProvisioningServer", new lookupProvisioningServer());
      processMap_.put("activationPing", new activationPing());
      processMap_.put("checkin", new checkin());
      processMap_.put("authenticateUser", new authenticateUser());
      processMap_.put("fetchTickle", new fetchTickle());
    }

    /**
     * Receives the caller's sequence id so the reply can echo it; the message header has already
     * been consumed by process.
     */
    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }

    private Iface iface_;
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Handles exactly one message per call and returns true whether it was dispatched or rejected;
     * protocol and handler failures leave as TException.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      // Only the header is read here; the arguments stay in the stream for the chosen
      // ProcessFunction.
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The arguments of an unknown call are skipped as one struct and the message closed, so
        // the input is positioned at the next message.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        // The error reply reuses the caller's name and seqid: a call named ping with seqid 7 gets
        // back an EXCEPTION message ping/7, which Client's recv turns into a
        // TApplicationException.
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return true;
      }
      // The chosen function reads the arguments, runs the handler and writes the REPLY itself.
      fn.process(msg.seqid, iprot, oprot);
      return true;
    }

    private class provisionDevice implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        // Arguments are read and the request message closed before the handler runs, so the input
        // side is complete even if the handler then fails.
        provisionDevice_args args = new provisionDevice_args();
        args.read(iprot);
        iprot.readMessageEnd();
        provisionDevice_result result = new provisionDevice_result();
        // A handler exception propagates out before writeMessageBegin, so no reply is written for
        // this seqid; a null return is written as an empty result.
        result.success = iface_.provisionDevice(args.userEmail, args.initVector, args.encRequest);
        // The reply echoes the request's seqid, which is what Client's recv compares with its own
        // counter.
        oprot.writeMessageBegin(new TMessage("provisionDevice", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        // Flushing after each reply sends it before process returns to read the next request.
        oprot.getTransport().flush();
      }
    }

    private class reprovisionDevice implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        reprovisionDevice_args args = new reprovisionDevice_args();
        args.read(iprot);
        iprot.readMessageEnd();
        reprovisionDevice_result result = new reprovisionDevice_result();
        // Mirrors provisionDevice with the reprovision handler; the three argument fields are
        // passed in id order.
        result.success = iface_.reprovisionDevice(args.userEmail, args.initVector, args.encRequest);
        oprot.writeMessageBegin(new TMessage("reprovisionDevice", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

    private class lookupProvisioningServer implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        lookupProvisioningServer_args args = new lookupProvisioningServer_args();
        args.read(iprot);
        iprot.readMessageEnd();
        lookupProvisioningServer_result result = new lookupProvisioningServer_result();
        // Only the declared ZoneNotConfiguredException is caught; it is stored as result.ex and
        // sent inside a normal REPLY, while any other exception leaves without a reply.
        try {
          result.success = iface_.lookupProvisioningServer(args.request);
        } catch (ZoneNotConfiguredException ex) {
          result.ex = ex;
        }
        oprot.writeMessageBegin(new TMessage("lookupProvisioningServer", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

    private class activationPing implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        activationPing_args args = new activationPing_args();
        args.read(iprot);
        iprot.readMessageEnd();
        activationPing_result result = new activationPing_result();
        // success is a primitive, so this assignment alone does not mark it present.
        result.success = iface_.activationPing(args.activationType, args.settings);
        // Without this, write would see the bit clear and leave out field 0, and the client would
        // raise MISSING_RESULT even for true.
        result.setSuccessIsSet(true);
        oprot.writeMessageBegin(new TMessage("activationPing", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

    private class checkin implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        checkin_args args = new checkin_args();
        args.read(iprot);
        iprot.readMessageEnd();
        checkin_result result = new checkin_result();
        // Arguments are passed as read; a request without field 2 would give watermark 0.
        result.success = iface_.checkin(args.deviceId, args.watermark, args.settings);
        // Marks the long as present, so a handler result of 0 is still sent and returned by the
        // client as 0.
        result.setSuccessIsSet(true);
        oprot.writeMessageBegin(new TMessage("checkin", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

    private class authenticateUser implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        authenticateUser_args args = new authenticateUser_args();
        args.read(iprot);
        iprot.readMessageEnd();
        authenticateUser_result result = new authenticateUser_result();
        // The handler sees user or password as null when the request left that field out.
        result.success = iface_.authenticateUser(args.user, args.password);
        // As in activationPing, the bit must be set for the boolean to reach the client at all.
        result.setSuccessIsSet(true);
        oprot.writeMessageBegin(new TMessage("authenticateUser", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

    private class fetchTickle implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        fetchTickle_args args = new fetchTickle_args();
        args.read(iprot);
        iprot.readMessageEnd();
        fetchTickle_result result = new fetchTickle_result();
        // No presence bit is needed for a struct result: a non-null CheckinMessage is written as
        // field 0 and null is left out.
        result.success = iface_.fetchTickle(args.request);
        oprot.writeMessageBegin(new TMessage("fetchTickle", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
    }

  }

  /**
   * Parameters of provisionDevice: three strings with ids 1 to 3; null marks a field absent and
   * keeps it off the wire.
   */
  public static class provisionDevice_args implements TBase<provisionDevice_args, provisionDevice_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("provisionDevice_args");

    /**
     * Each descriptor pairs a field's name with its wire type and id; read here matches incoming
     * fields by id and type, so those two must stay fixed.
     */
    private static final TField USER_EMAIL_FIELD_DESC = new TField("userEmail", TType.STRING, (short)1);
    private static final TField INIT_VECTOR_FIELD_DESC = new TField("initVector", TType.STRING, (short)2);
    private static final TField ENC_REQUEST_FIELD_DESC = new TField("encRequest", TType.STRING, (short)3);

    public String userEmail;
    public String initVector;
    public String encRequest;

    /**
     * Maps each Thrift id to a constant; declaration order is id order, which compareTo walks
     * through _Fields.values().
     */
    public enum _Fields implements TFieldIdEnum {
      USER_EMAIL((short)1, "userEmail"),
      INIT_VECTOR((short)2, "initVector"),
      ENC_REQUEST((short)3, "encRequest");

      /**
       * An id with no field returns null, e.g. 4 here.
       */
      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // USER_EMAIL
            return USER_EMAIL;
          case 2: // INIT_VECTOR
            return INIT_VECTOR;
          case 3: // ENC_REQUEST
            return ENC_REQUEST;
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
     * Copying the references suffices because Strings cannot change; reassigning a field on either
     * object leaves the other alone.
     */
    public provisionDevice_args deepCopy() {
      provisionDevice_args copy = new provisionDevice_args();
      copy.userEmail = this.userEmail;
      copy.initVector = this.initVector;
      copy.encRequest = this.encRequest;
      return copy;
    }

    public void clear() {
      this.userEmail = null;
      this.initVector = null;
      this.encRequest = null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    /**
     * Generic setter by field constant; value must be a String or null, and any other type throws
     * ClassCastException.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case USER_EMAIL:
        this.userEmail = (String)value;
        break;

      case INIT_VECTOR:
        this.initVector = (String)value;
        break;

      case ENC_REQUEST:
        this.encRequest = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case USER_EMAIL:
        return this.userEmail;
      case INIT_VECTOR:
        return this.initVector;
      case ENC_REQUEST:
        return this.encRequest;
      }
      // Reached only by a constant with no case above; each of the three constants returns first.
      throw new IllegalStateException();
    }

    /**
     * Presence is a null test for all three fields.
     */
    public boolean isSet(_Fields field) {
      switch (field) {
      case USER_EMAIL:
        return this.userEmail != null;
      case INIT_VECTOR:
        return this.initVector != null;
      case ENC_REQUEST:
        return this.encRequest != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(provisionDevice_args other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // E.g. with both userEmail values set, the strings themselves decide; with only other's
        // set, false compared with true gives -1 and this sorts first.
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

    /**
     * Reads fields in any order until STOP and leaves fields missing from the stream as they were,
     * since nothing is cleared first; Processor reads into a fresh instance, so its missing fields
     * are null.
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
          case 1: // USER_EMAIL
            // A known id with another type is skipped whole instead of failing, leaving the string
            // null.
            if (field.type == TType.STRING) {
              this.userEmail = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2: // INIT_VECTOR
            if (field.type == TType.STRING) {
              this.initVector = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 3: // ENC_REQUEST
            if (field.type == TType.STRING) {
              this.encRequest = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          default:
            // Unknown ids are skipped, so requests with extra fields still decode.
            TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    /**
     * Present fields go out in id order; an args struct with all three null writes only the STOP
     * marker.
     */
    public void write(TProtocol oprot) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.userEmail != null) {
        oprot.writeFieldBegin(USER_EMAIL_FIELD_DESC);
        oprot.writeString(this.userEmail);
        oprot.writeFieldEnd();
      }
      if (this.initVector != null) {
        oprot.writeFieldBegin(INIT_VECTOR_FIELD_DESC);
        oprot.writeString(this.initVector);
        oprot.writeFieldEnd();
      }
      if (this.encRequest != null) {
        oprot.writeFieldBegin(ENC_REQUEST_FIELD_DESC);
        oprot.writeString(this.encRequest);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Reply of provisionDevice: only field 0, the ProvisionResponse; the method declares no
   * exception, so there is no field 1.
   */
  public static class provisionDevice_result implements TBase<provisionDevice_result, provisionDevice_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("provisionDevice_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

    public ProvisionResponse success;

    /**
     * Field 0 is the return slot; findByThriftId maps 0 to SUCCESS and any other id, including 1,
     * to null.
     */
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

    public provisionDevice_result deepCopy() {
      provisionDevice_result copy = new provisionDevice_result();
      if (this.success != null) {
        // The nested response is copied through ProvisionResponse.deepCopy rather than shared by
        // reference.
        copy.success = (ProvisionResponse)this.success.deepCopy();
      }
      return copy;
    }

    public void clear() {
      this.success = null;
    }

    /**
     * Client's recv relies on this null test to tell a reply from an empty result.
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
        this.success = (ProvisionResponse)value;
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

    public int compareTo(provisionDevice_result other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // Two results both holding a response fall through to TBaseHelper.compareTo on the
        // responses; one holding none sorts first.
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
            if (field.type == TType.STRUCT) {
              // A fresh ProvisionResponse reads the nested struct up to its own STOP, then the
              // outer loop resumes with the next field header.
              this.success = new ProvisionResponse();
              this.success.read(iprot);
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
      // A null success writes an empty struct, which the client reports as MISSING_RESULT.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Parameters of reprovisionDevice, laid out like provisionDevice_args: the same three strings
   * under ids 1 to 3.
   */
  public static class reprovisionDevice_args implements TBase<reprovisionDevice_args, reprovisionDevice_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("reprovisionDevice_args");

    private static final TField USER_EMAIL_FIELD_DESC = new TField("userEmail", TType.STRING, (short)1);
    private static final TField INIT_VECTOR_FIELD_DESC = new TField("initVector", TType.STRING, (short)2);
    private static final TField ENC_REQUEST_FIELD_DESC = new TField("encRequest", TType.STRING, (short)3);

    public String userEmail;
    public String initVector;
    public String encRequest;

    public enum _Fields implements TFieldIdEnum {
      USER_EMAIL((short)1, "userEmail"),
      INIT_VECTOR((short)2, "initVector"),
      ENC_REQUEST((short)3, "encRequest");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // USER_EMAIL
            return USER_EMAIL;
          case 2: // INIT_VECTOR
            return INIT_VECTOR;
          case 3: // ENC_REQUEST
            return ENC_REQUEST;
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
     * Shares the three String references with the original; reassigning a field on either side
     * does not affect the other.
     */
    public reprovisionDevice_args deepCopy() {
      reprovisionDevice_args copy = new reprovisionDevice_args();
      copy.userEmail = this.userEmail;
      copy.initVector = this.initVector;
      copy.encRequest = this.encRequest;
      return copy;
    }

    public void clear() {
      this.userEmail = null;
      this.initVector = null;
      this.encRequest = null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case USER_EMAIL:
        this.userEmail = (String)value;
        break;

      case INIT_VECTOR:
        this.initVector = (String)value;
        break;

      case ENC_REQUEST:
        this.encRequest = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case USER_EMAIL:
        return this.userEmail;
      case INIT_VECTOR:
        return this.initVector;
      case ENC_REQUEST:
        return this.encRequest;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case USER_EMAIL:
        return this.userEmail != null;
      case INIT_VECTOR:
        return this.initVector != null;
      case ENC_REQUEST:
        return this.encRequest != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(reprovisionDevice_args other) {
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

    /**
     * Same decoding rules as provisionDevice_args.read: id and type must both match, and
     * everything else is skipped.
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
          case 1: // USER_EMAIL
            if (field.type == TType.STRING) {
              this.userEmail = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2: // INIT_VECTOR
            if (field.type == TType.STRING) {
              this.initVector = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 3: // ENC_REQUEST
            if (field.type == TType.STRING) {
              this.encRequest = iprot.readString();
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
     * Null strings are left out; a reader then keeps its field null.
     */
    public void write(TProtocol oprot) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.userEmail != null) {
        oprot.writeFieldBegin(USER_EMAIL_FIELD_DESC);
        oprot.writeString(this.userEmail);
        oprot.writeFieldEnd();
      }
      if (this.initVector != null) {
        oprot.writeFieldBegin(INIT_VECTOR_FIELD_DESC);
        oprot.writeString(this.initVector);
        oprot.writeFieldEnd();
      }
      if (this.encRequest != null) {
        oprot.writeFieldBegin(ENC_REQUEST_FIELD_DESC);
        oprot.writeString(this.encRequest);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Reply of reprovisionDevice, holding the ProvisionResponse as field 0 with no declared
   * exception.
   */
  public static class reprovisionDevice_result implements TBase<reprovisionDevice_result, reprovisionDevice_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("reprovisionDevice_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

    public ProvisionResponse success;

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

    public reprovisionDevice_result deepCopy() {
      reprovisionDevice_result copy = new reprovisionDevice_result();
      if (this.success != null) {
        copy.success = (ProvisionResponse)this.success.deepCopy();
      }
      return copy;
    }

    public void clear() {
      this.success = null;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (ProvisionResponse)value;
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

    public int compareTo(reprovisionDevice_result other) {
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
            if (field.type == TType.STRUCT) {
              // The nested struct is read in place into a new ProvisionResponse, replacing any
              // response held before.
              this.success = new ProvisionResponse();
              this.success.read(iprot);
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
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Parameter of lookupProvisioningServer: one nested LookupProvisioningRequest under id 1.
   */
  public static class lookupProvisioningServer_args implements TBase<lookupProvisioningServer_args, lookupProvisioningServer_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("lookupProvisioningServer_args");

    private static final TField REQUEST_FIELD_DESC = new TField("request", TType.STRUCT, (short)1);

    public LookupProvisioningRequest request;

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

    public lookupProvisioningServer_args deepCopy() {
      lookupProvisioningServer_args copy = new lookupProvisioningServer_args();
      if (this.request != null) {
        // Copies the request through its own deepCopy instead of sharing it.
        copy.request = (LookupProvisioningRequest)this.request.deepCopy();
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
        this.request = (LookupProvisioningRequest)value;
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

    public int compareTo(lookupProvisioningServer_args other) {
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
          case 1: // REQUEST
            if (field.type == TType.STRUCT) {
              // The nested request reads itself from the stream; a field 1 of another type is
              // skipped and request stays null.
              this.request = new LookupProvisioningRequest();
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
      // A null request leaves field 1 out; the handler then receives null.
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
   * Reply of lookupProvisioningServer: field 0 carries the response and field 1 the declared
   * ZoneNotConfiguredException, which Client checks in that order.
   */
  public static class lookupProvisioningServer_result implements TBase<lookupProvisioningServer_result, lookupProvisioningServer_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("lookupProvisioningServer_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField EX_FIELD_DESC = new TField("ex", TType.STRUCT, (short)1);

    public LookupProvisioningResponse success;
    /**
     * Being a struct, the exception is written and read like any other field; Processor stores the
     * caught instance here.
     */
    public ZoneNotConfiguredException ex;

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

    public lookupProvisioningServer_result deepCopy() {
      lookupProvisioningServer_result copy = new lookupProvisioningServer_result();
      if (this.success != null) {
        copy.success = (LookupProvisioningResponse)this.success.deepCopy();
      }
      if (this.ex != null) {
        // The exception is copied through its deepCopy, as the response is.
        copy.ex = (ZoneNotConfiguredException)this.ex.deepCopy();
      }
      return copy;
    }

    public void clear() {
      this.success = null;
      this.ex = null;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (LookupProvisioningResponse)value;
        break;

      case EX:
        this.ex = (ZoneNotConfiguredException)value;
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

    public int compareTo(lookupProvisioningServer_result other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // Field 0 decides first; only results equal on success go on to compare ex.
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

    /**
     * Both fields are decoded if present; a reply carrying both keeps both here, and Client's recv
     * then returns success.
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
          case 0: // SUCCESS
            if (field.type == TType.STRUCT) {
              this.success = new LookupProvisioningResponse();
              this.success.read(iprot);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 1: // EX
            if (field.type == TType.STRUCT) {
              // The exception body is read into a new ZoneNotConfiguredException, which Client
              // then throws.
              this.ex = new ZoneNotConfiguredException();
              this.ex.read(iprot);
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
      // Writes at most one field: success if set, else ex if set, else none. With both set, only
      // field 0 goes out and the exception is not sent.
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

  /**
   * Parameters of activationPing: the ActivationType as an i32 under id 1 and a list of Setting
   * structs under id 2.
   */
  public static class activationPing_args implements TBase<activationPing_args, activationPing_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("activationPing_args");

    private static final TField ACTIVATION_TYPE_FIELD_DESC = new TField("activationType", TType.I32, (short)1);
    private static final TField SETTINGS_FIELD_DESC = new TField("settings", TType.LIST, (short)2);

    public ActivationType activationType;
    public List<Setting> settings;

    public enum _Fields implements TFieldIdEnum {
      ACTIVATION_TYPE((short)1, "activationType"),
      SETTINGS((short)2, "settings");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // ACTIVATION_TYPE
            return ACTIVATION_TYPE;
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

    public activationPing_args deepCopy() {
      activationPing_args copy = new activationPing_args();
      // The enum constant is shared, which suffices since each constant exists once.
      copy.activationType = this.activationType;
      if (this.settings != null) {
        // A new ArrayList of per-element deep copies in the same order; a null list stays null.
        copy.settings = new ArrayList<Setting>();
        for (Setting element : this.settings) {
          copy.settings.add((Setting)element.deepCopy());
        }
      }
      return copy;
    }

    public void clear() {
      this.activationType = null;
      this.settings = null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case ACTIVATION_TYPE:
        // The value must be an ActivationType or null; an int is not converted here.
        this.activationType = (ActivationType)value;
        break;

      case SETTINGS:
        this.settings = (List<Setting>)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case ACTIVATION_TYPE:
        return this.activationType;
      case SETTINGS:
        return this.settings;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case ACTIVATION_TYPE:
        return this.activationType != null;
      case SETTINGS:
        return this.settings != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(activationPing_args other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // The settings lists are compared through TBaseHelper only when both are set; the
        // activation type decides first.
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
          case 1: // ACTIVATION_TYPE
            if (field.type == TType.I32) {
              // findByValue maps 0, 1 and 2 to constants and anything else to null, so e.g. 5
              // leaves activationType null and a later write of these args omits field 1.
              this.activationType = ActivationType.findByValue(iprot.readI32());
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2: // SETTINGS
            if (field.type == TType.LIST) {
              // The list header gives the element count; the ArrayList is sized to it and each
              // Setting reads itself in turn.
              TList _list = iprot.readListBegin();
              this.settings = new ArrayList<Setting>(_list.size);
              for (int _i = 0; _i < _list.size; ++_i)
              {
                Setting _elem = new Setting();
                _elem.read(iprot);
                // Elements keep their wire order.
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
      if (this.activationType != null) {
        oprot.writeFieldBegin(ACTIVATION_TYPE_FIELD_DESC);
        // The enum goes out as its int value, 0 to 2.
        oprot.writeI32(this.activationType.getValue());
        oprot.writeFieldEnd();
      }
      if (this.settings != null) {
        oprot.writeFieldBegin(SETTINGS_FIELD_DESC);
        // The header declares STRUCT elements and the count, then each Setting writes itself; an
        // empty list still sends a header with count 0.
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

  /**
   * Reply of activationPing: a primitive boolean plus one presence bit, since a boolean cannot be
   * null.
   */
  public static class activationPing_result implements TBase<activationPing_result, activationPing_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("activationPing_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short)0);

    public boolean success;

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
    /**
     * Bit 0 records whether success holds a received or assigned value; a new result has it clear.
     */
    private BitSet __isset_bit_vector = new BitSet(1);

    public activationPing_result deepCopy() {
      activationPing_result copy = new activationPing_result();
      // ORing into the copy's empty BitSet copies the presence bit exactly.
      copy.__isset_bit_vector.or(__isset_bit_vector);
      copy.success = this.success;
      return copy;
    }

    public void clear() {
      // Clearing the bit and resetting the value together return the struct to its new state.
      __isset_bit_vector.clear(__SUCCESS_ISSET_ID);
      this.success = false;
    }

    public boolean isSetSuccess() {
      return __isset_bit_vector.get(__SUCCESS_ISSET_ID);
    }

    /**
     * Processor calls this after assigning success directly; the public field alone does not set
     * the bit.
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
        // A null value only clears the bit; the stored boolean stays as it was, but isSet reports
        // false.
        if (value == null) {
          __isset_bit_vector.clear(__SUCCESS_ISSET_ID);
        } else {
          // Unboxes the Boolean and marks it present.
          this.success = (Boolean)value;
          __isset_bit_vector.set(__SUCCESS_ISSET_ID);
        }
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        // Returns the boxed value even when unset, e.g. false for a new result, so test isSet
        // first.
        return Boolean.valueOf(this.success);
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

    public int compareTo(activationPing_result other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // For two set booleans the values decide, false before true; set false against set true
        // gives a negative result.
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
            if (field.type == TType.BOOL) {
              this.success = iprot.readBool();
              // The bit is set only when a BOOL field 0 arrives; a field 0 of another type is
              // skipped and the result stays unset.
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
      // Field 0 is sent only with the bit set; otherwise the struct is just STOP.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeBool(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Parameters of checkin: device id string (1), watermark long (2) and Setting list (3).
   */
  public static class checkin_args implements TBase<checkin_args, checkin_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("checkin_args");

    private static final TField DEVICE_ID_FIELD_DESC = new TField("deviceId", TType.STRING, (short)1);
    private static final TField WATERMARK_FIELD_DESC = new TField("watermark", TType.I64, (short)2);
    private static final TField SETTINGS_FIELD_DESC = new TField("settings", TType.LIST, (short)3);

    public String deviceId;
    /**
     * A primitive long whose presence lives in the bit below; write sends it whatever the bit
     * says.
     */
    public long watermark;
    public List<Setting> settings;

    public enum _Fields implements TFieldIdEnum {
      DEVICE_ID((short)1, "deviceId"),
      WATERMARK((short)2, "watermark"),
      SETTINGS((short)3, "settings");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // DEVICE_ID
            return DEVICE_ID;
          case 2: // WATERMARK
            return WATERMARK;
          case 3: // SETTINGS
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
    private static final int __WATERMARK_ISSET_ID = 0;
    /**
     * One bit, for watermark; the string and list fields use null for absence instead.
     */
    private BitSet __isset_bit_vector = new BitSet(1);

    public checkin_args deepCopy() {
      checkin_args copy = new checkin_args();
      // Copies the watermark bit along with the value, so isSet gives the same answer on the copy.
      copy.__isset_bit_vector.or(__isset_bit_vector);
      copy.deviceId = this.deviceId;
      copy.watermark = this.watermark;
      if (this.settings != null) {
        copy.settings = new ArrayList<Setting>();
        for (Setting element : this.settings) {
          copy.settings.add((Setting)element.deepCopy());
        }
      }
      return copy;
    }

    public void clear() {
      this.deviceId = null;
      // A clear bit plus value 0 matches a new instance.
      __isset_bit_vector.clear(__WATERMARK_ISSET_ID);
      this.watermark = 0;
      this.settings = null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case DEVICE_ID:
        this.deviceId = (String)value;
        break;

      case WATERMARK:
        if (value == null) {
          __isset_bit_vector.clear(__WATERMARK_ISSET_ID);
        } else {
          // Unboxes a Long; passing an Integer throws ClassCastException rather than widening.
          this.watermark = (Long)value;
          __isset_bit_vector.set(__WATERMARK_ISSET_ID);
        }
        break;

      case SETTINGS:
        this.settings = (List<Setting>)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case DEVICE_ID:
        return this.deviceId;
      case WATERMARK:
        // Boxed even when unset, so an unset watermark reads as 0.
        return Long.valueOf(this.watermark);
      case SETTINGS:
        return this.settings;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case DEVICE_ID:
        return this.deviceId != null;
      case WATERMARK:
        // Reports only the bit, so a watermark assigned directly, as send_checkin does, reads as
        // unset here until write and read carry it across.
        return __isset_bit_vector.get(__WATERMARK_ISSET_ID);
      case SETTINGS:
        return this.settings != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(checkin_args other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // Fields compare in id order; e.g. equal device ids with watermarks 5 and 9 give a
        // negative result at field 2, and settings are not reached.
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
          case 1: // DEVICE_ID
            if (field.type == TType.STRING) {
              this.deviceId = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2: // WATERMARK
            if (field.type == TType.I64) {
              this.watermark = iprot.readI64();
              // Only a field 2 of type I64 sets the bit; a request without it leaves watermark 0
              // and the bit clear.
              __isset_bit_vector.set(__WATERMARK_ISSET_ID);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 3: // SETTINGS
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
      if (this.deviceId != null) {
        oprot.writeFieldBegin(DEVICE_ID_FIELD_DESC);
        oprot.writeString(this.deviceId);
        oprot.writeFieldEnd();
      }
      // Written with no presence test, so every checkin_args sends field 2: a directly assigned
      // watermark reaches the server and is marked set on arrival, and an untouched one arrives as
      // 0.
      oprot.writeFieldBegin(WATERMARK_FIELD_DESC);
      oprot.writeI64(this.watermark);
      oprot.writeFieldEnd();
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

  /**
   * Reply of checkin: a primitive long with a presence bit, set by Processor after the handler
   * returns.
   */
  public static class checkin_result implements TBase<checkin_result, checkin_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("checkin_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.I64, (short)0);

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

    public checkin_result deepCopy() {
      checkin_result copy = new checkin_result();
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
     * Needed after a direct assignment to success; Processor's checkin calls it.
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
        // null clears only the bit; success keeps its last number.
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
        // Boxed without a presence check, so an unset result reads as 0.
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

    public int compareTo(checkin_result other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // E.g. both set with 3 and 8: the longs compare and 3 sorts first.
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
            if (field.type == TType.I64) {
              this.success = iprot.readI64();
              // Marks presence only for a field 0 of type I64.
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
      // Field 0 is sent only while the bit is set, unlike checkin_args' watermark.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeI64(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Parameters of authenticateUser: user (1) and password (2), both strings where null means
   * absent.
   */
  public static class authenticateUser_args implements TBase<authenticateUser_args, authenticateUser_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("authenticateUser_args");

    private static final TField USER_FIELD_DESC = new TField("user", TType.STRING, (short)1);
    private static final TField PASSWORD_FIELD_DESC = new TField("password", TType.STRING, (short)2);

    public String user;
    public String password;

    public enum _Fields implements TFieldIdEnum {
      USER((short)1, "user"),
      PASSWORD((short)2, "password");

      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // USER
            return USER;
          case 2: // PASSWORD
            return PASSWORD;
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
     * Copies both references, the password string included.
     */
    public authenticateUser_args deepCopy() {
      authenticateUser_args copy = new authenticateUser_args();
      copy.user = this.user;
      copy.password = this.password;
      return copy;
    }

    public void clear() {
      this.user = null;
      this.password = null;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case USER:
        this.user = (String)value;
        break;

      case PASSWORD:
        this.password = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case USER:
        return this.user;
      case PASSWORD:
        return this.password;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      switch (field) {
      case USER:
        return this.user != null;
      case PASSWORD:
        return this.password != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(authenticateUser_args other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // user is compared before password, so different users order by user whatever the
        // passwords.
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
          case 1: // USER
            if (field.type == TType.STRING) {
              this.user = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2: // PASSWORD
            // A password field of a type other than STRING is skipped and leaves password null.
            if (field.type == TType.STRING) {
              this.password = iprot.readString();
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
      if (this.user != null) {
        oprot.writeFieldBegin(USER_FIELD_DESC);
        oprot.writeString(this.user);
        oprot.writeFieldEnd();
      }
      // A null password is left out, so the server's handler receives null rather than an empty
      // string.
      if (this.password != null) {
        oprot.writeFieldBegin(PASSWORD_FIELD_DESC);
        oprot.writeString(this.password);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Reply of authenticateUser: a primitive boolean tracked by a presence bit, as in
   * activationPing_result.
   */
  public static class authenticateUser_result implements TBase<authenticateUser_result, authenticateUser_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("authenticateUser_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short)0);

    public boolean success;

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

    public authenticateUser_result deepCopy() {
      authenticateUser_result copy = new authenticateUser_result();
      copy.__isset_bit_vector.or(__isset_bit_vector);
      copy.success = this.success;
      return copy;
    }

    public void clear() {
      __isset_bit_vector.clear(__SUCCESS_ISSET_ID);
      this.success = false;
    }

    public boolean isSetSuccess() {
      return __isset_bit_vector.get(__SUCCESS_ISSET_ID);
    }

    public void setSuccessIsSet(boolean value) {
      __isset_bit_vector.set(__SUCCESS_ISSET_ID, value);
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        // A null value clears only the bit; the last boolean stays in success.
        if (value == null) {
          __isset_bit_vector.clear(__SUCCESS_ISSET_ID);
        } else {
          this.success = (Boolean)value;
          __isset_bit_vector.set(__SUCCESS_ISSET_ID);
        }
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        // Returns the stored boolean even when unset, so false means nothing without isSet.
        return Boolean.valueOf(this.success);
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

    public int compareTo(authenticateUser_result other) {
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
            if (field.type == TType.BOOL) {
              this.success = iprot.readBool();
              // Set only for a BOOL field 0; anything else leaves the reply without a result.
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
      // Without the bit, field 0 is left out even when success is true.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeBool(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Parameter of fetchTickle: one CheckinMessage under id 1.
   */
  public static class fetchTickle_args implements TBase<fetchTickle_args, fetchTickle_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("fetchTickle_args");

    private static final TField REQUEST_FIELD_DESC = new TField("request", TType.STRUCT, (short)1);

    public CheckinMessage request;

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

    public fetchTickle_args deepCopy() {
      fetchTickle_args copy = new fetchTickle_args();
      if (this.request != null) {
        // Copies the request through CheckinMessage.deepCopy rather than sharing it.
        copy.request = (CheckinMessage)this.request.deepCopy();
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
        this.request = (CheckinMessage)value;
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

    public int compareTo(fetchTickle_args other) {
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
          case 1: // REQUEST
            if (field.type == TType.STRUCT) {
              // A new CheckinMessage reads the nested struct, replacing any request held before.
              this.request = new CheckinMessage();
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
   * Reply of fetchTickle: one CheckinMessage as field 0, with null meaning no result.
   */
  public static class fetchTickle_result implements TBase<fetchTickle_result, fetchTickle_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("fetchTickle_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

    public CheckinMessage success;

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

    public fetchTickle_result deepCopy() {
      fetchTickle_result copy = new fetchTickle_result();
      if (this.success != null) {
        // The message is copied through its own deepCopy, as in the args.
        copy.success = (CheckinMessage)this.success.deepCopy();
      }
      return copy;
    }

    public void clear() {
      this.success = null;
    }

    /**
     * Client's recv_fetchTickle uses this null test to choose between returning and
     * MISSING_RESULT.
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
        this.success = (CheckinMessage)value;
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

    public int compareTo(fetchTickle_result other) {
      // Field by field in id order: unset sorts before set, then the values decide.
      for (_Fields field : _Fields.values()) {
        // Both set: the messages compare through TBaseHelper; one unset: it sorts first.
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
            if (field.type == TType.STRUCT) {
              // Reads the returned message into a new CheckinMessage; a field 0 of another type is
              // skipped and success stays null.
              this.success = new CheckinMessage();
              this.success.read(iprot);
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
      // Field 0 goes out only for a non-null message; the struct always ends with STOP.
      if (this.isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

}
