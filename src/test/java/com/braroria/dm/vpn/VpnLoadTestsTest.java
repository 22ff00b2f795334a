package com.braroria.dm.vpn;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braroria.dm.DeviceStatusActivity;
import com.braroria.dm.R;
import com.sun.net.httpserver.HttpServer;

/**
 * The status screen's hidden "Start load tests" starts a thread per URL of the property
 * ro.3LM.vpn_load_test_urls; here the URLs name a vpn_streams port, so each thread fetches through
 * the VPN from an HTTP server on loopback. The app reads the property once, when DefaultProperties
 * loads: the package named below holds nothing, and gives this test a sandbox of its own, where that
 * class loads after the property is set.
 */
@Config(instrumentedPackages = "com.braroria.dm.vpn.loadtests")
public class VpnLoadTestsTest extends VpnDevice {
    /** Nothing in the app stops the threads: their flag is set as a stop would. */
    @After
    public void stopLoadTests() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == VpnLoadTests.class) {
                ReflectionHelpers.setField(ReflectionHelpers.getField(thread, "this$0"), "mStopVpnLoadTest", true);
            }
        }
    }

    @Test(timeout = 60000)
    public void eachThreadFetchesItsUrlThroughTheVpn() throws Exception {
        // The HTTP server keeps the host each request named and its path.
        Set<String> requested = ConcurrentHashMap.newKeySet();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            requested.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        int port = freePort();
        String tunnel = "localhost:" + port + "/";
        ShadowSystemProperties.override("ro.3LM.vpn_load_test_urls",
                "http://" + tunnel + "index.html,http://" + tunnel + "setup_vpn_server.html");
        startDevice("vpn_streams " + port + ":localhost:" + http.getAddress().getPort());

        DeviceStatusActivity screen = statusScreen();
        View title = screen.findViewById(R.id.title);
        for (int tap = 0; tap < 3; tap++) {
            title.performClick();
        }
        ViewGroup buttons = screen.findViewById(R.id.debug_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            if (screen.getString(R.string.button_start_load_tests).contentEquals(button.getText())) {
                button.performClick();
            }
        }
        // The VPN monitor opens the vpn_streams port within 5 s.
        for (long end = System.currentTimeMillis() + 30000; requested.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        http.stop(0);
        assertEquals(Set.of(tunnel + "index.html", tunnel + "setup_vpn_server.html"), requested);
    }
}
