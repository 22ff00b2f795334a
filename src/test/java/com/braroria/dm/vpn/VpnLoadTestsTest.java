package com.braroria.dm.vpn;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braroria.dm.DefaultProperties;
import com.braroria.dm.DeviceStatusActivity;
import com.braroria.dm.R;
import com.braroria.standin.UpdateStandIn;

/**
 * Job J25: the status screen's hidden "Start load tests" starts a thread per URL of the property
 * ro.3LM.vpn_load_test_urls; here the URLs name a vpn_streams port, so each thread fetches through
 * the VPN from an HTTP server on loopback and logs its iterations.
 */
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

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VpnLoadTests")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test(timeout = 60000)
    public void eachThreadFetchesThroughTheVpnAndLogsItsIterations() throws Exception {
        File pages = data.newFolder("pages");
        // A fetch counts once it has read 10 lines.
        for (String page : new String[] {"index.html", "setup_vpn_server.html"}) {
            Files.write(new File(pages, page).toPath(), "line\n".repeat(11).getBytes());
        }
        UpdateStandIn http = new UpdateStandIn(pages, 0);
        int port = freePort();
        startDevice("vpn_streams " + port + ":localhost:" + new URL(http.url("")).getPort());
        // The property is read once, when the class loads: a run sets it on the device.
        String tunnel = "http://localhost:" + port + "/";
        DefaultProperties.VPN_LOAD_TEST_URLS = tunnel + "index.html," + tunnel + "setup_vpn_server.html";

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
        while (!logged("Load test, thread 1: iteration 2") || !logged("Load test, thread 2: iteration 2")) {
            Thread.sleep(50);
        }
        http.stop();
    }
}
