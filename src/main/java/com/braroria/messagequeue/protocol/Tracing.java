/*
 * Builds probe packets and their responses, and records the points a probe passes through as a
 * list of traces on the message. Each point calls track. track either appends a timestamped trace
 * or, when the message is back at the point that made the last trace, fills in that trace's
 * elapsed time. logTrace sums up the path from the first trace to the last.
 */
package com.braroria.messagequeue.protocol;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.PacketType;
import com.braroria.messagequeue.Trace;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.MessageStatus;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracing
{
	public static final String TAG_ROUTER = "router";
	public static final String TAG_CLIENT = "client";

	private static final Logger logger = LoggerFactory.getLogger(Tracing.class);

	/**
	 * Copies the probe and addresses the copy back to the probe's source from localAddress with
	 * PROBE_RESPONSE. A trace is added only when the probe already carries traces.
	 */
	public static Message constructProbeResponse(PacketAddress localAddress, Message m, String tag)
	{
		Message response = m.deepCopy();
		response.setTo(m.getFrom());
		response.setFrom(localAddress);
		response.setError(MessageStatus.PROBE_RESPONSE);
		if (response.isSetTraces())
		{
			response = track(response, localAddress, tag);
		}
		return response;
	}

	/**
	 * A null tag leaves the message untouched. For example, if the last trace has the same tag and
	 * point and a timestamp of 1000, and the clock reads 1250, its elapsed time becomes 250 and no
	 * trace is added. Otherwise a new trace with the current time is appended. Changes m and
	 * returns it.
	 */
	public static Message track(Message m, PacketAddress localAddress, String tag)
	{
		if (tag != null)
		{
			boolean updated = false;
			if (m.getTracesSize() > 0)
			{
				Trace t = m.getTraces().get(m.getTracesSize() - 1);
				if ((t.getTag() != null && t.getTag().equals(tag) &&
						t.getPoint() != null && t.getPoint().equals(localAddress) &&
						t.isSetTimestamp()))
				{
					t.setElapsedMillis((int) (System.currentTimeMillis() - t.getTimestamp()));
					updated = true;
				}
			}
			if (!updated)
			{
				Trace trace = new Trace();
				trace.setPoint(localAddress);
				trace.setTag(tag);
				trace.setTimestamp(System.currentTimeMillis());
				m.addToTraces(trace);
			}
		}
		return m;
	}

  /**
   * A probe is an ERROR packet with PROBE status, message id 0 and a random UUID as its connection
   * id, traced at its origin.
   */
  public static Message constructProbe(PacketAddress localAddress, PacketAddress remote, String tag)
	{
		UUID uuid = UUID.randomUUID();
		Message message = new Message(localAddress, remote,
				0,
				uuid.getLeastSignificantBits(),
				uuid.getMostSignificantBits(),
				PacketType.ERROR);
		message.setError(MessageStatus.PROBE);
		return track(message, localAddress, tag);
	}

	/**
	 * Logs nothing unless the first trace has a timestamp. The delta is the milliseconds from the
	 * first trace to now. Each end is shown by its address when it has a point, otherwise by its
	 * tag.
	 */
	public static void logTrace(Message m)
	{
		if (m.isSetTraces() && m.getTracesSize() > 0 && m.getTraces().get(0).isSetTimestamp())
		{
			Trace first = m.getTraces().get(0);
			long delta = System.currentTimeMillis() - first.getTimestamp();
			Trace last = m.getTraces().get(m.getTracesSize() - 1);
			String lastStr;
			if (last.getPoint() == null)
			{
				lastStr = last.getTag();
			}
			else
			{
				lastStr = RoutingAddress.parseNullable(last.getPoint()).toString();
			}

			String s;
			if (first.getPoint() == null)
			{
				s = first.getTag();
			}
			else
			{
				s = RoutingAddress.parseNullable(first.getPoint()).toString();
			}
			logger.info(String.format("start[%d] time[%d] tag[%s->%s]",
					first.getTimestamp(),
					delta,
					s,
					lastStr));
			String traceInfo = "Trace information {}".
					toString();
			logger.debug(traceInfo, m.toString());
		}
	}

}
