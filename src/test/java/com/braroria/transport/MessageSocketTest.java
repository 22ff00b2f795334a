/*
 * Runs five cases of the library's MessageSocketTestSuite on port 7 between managers at addresses
 * 1 and 2, with a fresh router for each test.
 */
package com.braroria.transport;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The library's own MessageSocketTestSuite, run on two MessageSocketManagers joined by an
 * InProcessRouter.
 */
public class MessageSocketTest {
    private InProcessRouter<Long> router;
    private MessageSocketTestSuite<Long> suite;

    @Before
    public void setUp() throws Exception {
        // The test interface is static, so it is set again before each test. That routes the
        // suite's checks into JUnit's Assert.
        MessageSocketTestSuite.setTestInterface(new MessageSocketTestSuite.ITestInterface() {
            public void assertEquals(Object x, Object y) {
                Assert.assertEquals(x, y);
            }

            public void fail(String s) {
                Assert.fail(s);
            }
        });
        router = new InProcessRouter<Long>();
        suite = new MessageSocketTestSuite<Long>(router.manager(1L), router.manager(2L), (short) 7);
    }

    @After
    public void tearDown() {
        // Stops the wire thread, so deliveries still pending from this test cannot run during the
        // next one.
        router.shutdown();
    }

    @Test(timeout = 10000)
    public void connectWriteAndClose() throws Exception {
        suite.TestMessageSocketsConnect();
    }

    @Test(timeout = 10000)
    public void untrackedErrorPacket() throws Exception {
        suite.TestUntrackedErrorPacket();
    }

    @Test(timeout = 10000)
    public void clientDisconnected() throws Exception {
        suite.TestMessageSocketsClientDisconnected();
    }

    @Test(timeout = 10000)
    public void serverDisconnected() throws Exception {
        suite.TestMessageSocketsServerDisconnected();
    }

    @Test(timeout = 10000)
    public void multipleSockets() throws Exception {
        suite.TestMessageSocketsMultiple();
    }
}
