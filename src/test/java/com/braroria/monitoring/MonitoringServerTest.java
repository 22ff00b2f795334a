/*
 * Registers a counter and a value on Mon.mon, then starts Mon's monitoring HTTP server once for
 * the class on a free localhost port. The tests fetch its pages with HttpURLConnection. body()
 * insists on status 200 and an exact content type before reading the UTF-8 body. The index links
 * to var/. /var/ shows each variable as an HTML table row, /var/?format=text shows it as a "name
 * value" line, and unknown paths give 404.
 */
package com.braroria.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The status pages served by Mon's monitoring server on loopback. */
public class MonitoringServerTest {
    private static int sPort;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 finds a free port. The socket is closed before the monitoring thread
        // binds that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            sPort = s.getLocalPort();
        }
        // The variables are set before the server starts; the pages are expected to show 42 and
        // alpha.
        Mon.mon.addCounter("monitoring_test_hits");
        Mon.mon.increment("monitoring_test_hits", 42);
        Mon.mon.setValue("monitoring_test_name", "alpha");
        Mon.startMonitoringThread(sPort);
    }

    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sPort + path).openConnection();
        // The five-second timeouts make a server that hangs fail the request before the 20-second
        // test timeout.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        return c;
    }

    private static String body(String path, String contentType) throws Exception {
        HttpURLConnection c = get(path);
        assertEquals(200, c.getResponseCode());
        // The content type is compared as a whole string, so any added charset parameter would
        // fail the match.
        assertEquals(contentType, c.getContentType());
        try (InputStream in = c.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test(timeout = 20000)
    public void servesIndexAndVariables() throws Exception {
        assertTrue(body("/", "text/html").contains("<a href=\"/var/\">var/</a>"));
        String html = body("/var/", "text/html");
        assertTrue(html, html.contains("<tr><td><b>monitoring_test_hits</b></td><td>42</td></tr>"));
        assertTrue(html, html.contains("<tr><td><b>monitoring_test_name</b></td><td>alpha</td></tr>"));
        String text = body("/var/?format=text", "text/plain");
        assertTrue(text, text.contains("monitoring_test_hits 42\n"));
        assertTrue(text, text.contains("monitoring_test_name alpha\n"));
    }

    @Test(timeout = 20000)
    public void unknownPathIsNotFound() throws Exception {
        // Only the status is read; no body is fetched for the 404.
        assertEquals(404, get("/nothing/here").getResponseCode());
    }
}
