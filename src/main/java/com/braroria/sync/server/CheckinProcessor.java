/*
 * Serves one device checkin over a Thrift protocol pair as a fixed exchange. It authenticates the
 * caller's routing address, reads a CheckinMessage, and replies with what the IServerStore
 * returns. It then reads a second CheckinMessage carrying the watermark and hands it to the store.
 * Each stage is timed with its own perf4j stopwatch, and any failure is logged and ends the
 * exchange before later stages run.
 */
package com.braroria.sync.server;

import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.protocol.MessageTransportErrors;
import com.braroria.messagequeue.server.AuthUtils;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;
import com.braroria.sync.CheckinException;
import com.braroria.sync.store.IServerStore;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.perf4j.aop.Profiled;
import org.perf4j.slf4j.Slf4JStopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckinProcessor implements TProcessor {
  private static Logger logger = LoggerFactory.getLogger(CheckinProcessor.class);

  private IServerStore mStore;

  public CheckinProcessor(IServerStore store) {
    mStore = store;
  }

  @Override
  @Profiled (tag = "Process_checkin")
  public boolean process(TProtocol in, TProtocol out) throws TException {
    RoutingAddress address;
    try {
      // The routing address comes from the incoming protocol itself, before any message body is
      // read.
      address = AuthUtils.getAddress(in);
    } catch (RoutingException e) {
      logger.error("Failed to parse remote routing address in checkin.", e);
      return false;
    }

    DeviceAddress deviceAddress = null;
    try {
      // Only device endpoints may check in; the cast fails for any other RoutingAddress subtype.
      deviceAddress = (DeviceAddress) address;
    } catch (ClassCastException ce) {
      logger.error("Checkin attempted by non-device endpoint {}", address, ce);
      return false;
    }

    // Only application ids 1 and 2 are accepted, the same two ids that TickleUtil contacts on each
    // device.
    if (deviceAddress.applicationId != 1 && deviceAddress.applicationId != 2) {
      logger.error("Checkin attempted by non-device manager application: {}", deviceAddress);
      return false;
    }

    CheckinMessage request = new CheckinMessage();
    Slf4JStopWatch readStopWatch = new Slf4JStopWatch("Read Request", logger, 10000, 10000);
    try {
      request.read(in);
    } catch (TException te) {
      MessageTransportErrors.handle("Failed to read checkin request", deviceAddress, te, logger, true);
      // Failure paths stop under a distinct tag so failed stages are timed separately from
      // successful ones.
      readStopWatch.stop("Read Request Failure");
      return false;
    }
    readStopWatch.stop();

    CheckinMessage response;
    Slf4JStopWatch policyStopWatch = new Slf4JStopWatch("Status And Policy", logger, 10000, 10000);
    policyStopWatch.start();
    try {
      // store status, and return policy
      response = mStore.handleCheckinRequest(deviceAddress, request);
      policyStopWatch.stop();
    } catch (CheckinException e) {
      policyStopWatch.stop("Status and Policy failure");
      logger.error("Failed checkin request for {}", deviceAddress, e);
      // A CheckinException with a success status cannot be turned into an error reply, so the
      // exchange is dropped without any response.
      if (e.status.equals(CheckinStatusType.CHECKIN_SUCCESS)) {
        logger.error("Invalid checkin exception with status SUCCESS for {}", deviceAddress, e);
        return false;
      }

      // Other failures still get a reply carrying only the error status and message, so the device
      // learns why its checkin failed.
      response = new CheckinMessage();
      response.setStatus(e.status);
      response.setErrorMessage(e.message);
    }
    Slf4JStopWatch responseStopWatch = new Slf4JStopWatch("Request Response", logger, 10000, 10000);
    try {
      response.write(out);
      // The flush pushes the reply to the device before the server blocks reading the watermark
      // update, which the device sends only after it has the response.
      out.getTransport().flush();
    } catch (TException te) {
      MessageTransportErrors.handle("Failed to send checkin response", deviceAddress, te, logger, true);
      responseStopWatch.stop("Request Response Failure");
      return false;
    }

    // the response timer also covers reading the watermark update
    CheckinMessage watermarkUpdate = new CheckinMessage();
    try {
      // The watermark update is a second message on the same input stream, read only after the
      // response has gone out.
      watermarkUpdate.read(in);
    } catch (TException te) {
      MessageTransportErrors.handle("Failed to read watermark update", deviceAddress, te, logger, true);
      responseStopWatch.stop("Request Response Failure");
      return false;
    }
    responseStopWatch.stop();

    Slf4JStopWatch watermarkStopWatch = new Slf4JStopWatch("Watermark", logger, 10000, 10000);
    watermarkStopWatch.start();
    try {
      // store watermark update
      mStore.storeWatermarkUpdate(deviceAddress, watermarkUpdate);
      watermarkStopWatch.stop();
    } catch (CheckinException e) {
      watermarkStopWatch.stop("Watermark failed");
      logger.error("Failed to store watermark update for {}", deviceAddress, e);
      return false;
    }

    // One line per checkin gathers the four stage timings; it is reached only when every stage
    // succeeded.
    logger.info("Checkin for {}. read [{} ms], policy [{} ms], response [{} ms], watermark [{} ms]",
        new Object[] {
        deviceAddress, readStopWatch.getElapsedTime(), policyStopWatch.getElapsedTime(), responseStopWatch.getElapsedTime(), watermarkStopWatch.getElapsedTime() });
    return false;
  }
}
