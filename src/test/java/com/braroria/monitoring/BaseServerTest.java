/*
 * Stores a counter, a value and a WARNING status on the process-wide Mon.mon. It then serializes
 * BaseServer().state() with Thrift's default binary protocol and reads it back into a fresh
 * ServiceState. The test checks that all three values survive the round trip.
 */
package com.braroria.monitoring;

import static org.junit.Assert.assertEquals;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.junit.Test;

/** BaseServer's state(), as Thrift carries it, gives Mon's status, counters and values. */
public class BaseServerTest {
    @Test
    public void stateCarriesWhatMonHolds() throws Exception {
        // The names are specific to this test because Mon.mon is a static instance shared by every
        // test in the JVM.
        Mon.mon.addCounter("base_server_test_calls");
        Mon.mon.increment("base_server_test_calls", 3);
        Mon.mon.setValue("base_server_test_name", "beta");
        Mon.mon.setStatus(ServerStatus.WARNING);
        ServiceState state = new ServiceState();
        // The round trip shows the fields are carried by Thrift and not only held in the Java
        // object.
        new TDeserializer().deserialize(state, new TSerializer().serialize(new BaseServer().state()));
        assertEquals(ServerStatus.WARNING, state.getStatus());
        assertEquals(Long.valueOf(3), state.getCounters().get("base_server_test_calls"));
        assertEquals("beta", state.getValues().get("base_server_test_name"));
    }
}
