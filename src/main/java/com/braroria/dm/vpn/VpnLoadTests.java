/*
 * Starts one background thread per comma-separated URL in a default property. Each thread fetches
 * its URL over and over with plain java.net connections, and it logs an iteration only when a
 * response has more than ten lines. It then sleeps 50 ms and repeats for as long as the shared
 * stop flag stays false. Every thread reads that one instance field.
 */
package com.braroria.dm.vpn;

import android.os.SystemClock;

import com.braroria.dm.DefaultProperties;
import com.braroria.dm.components.Debug3LM;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class VpnLoadTests {
	// Should not (and does not) modify any SharedPreference
	private static final String TAG = VpnLoadTests.class.getSimpleName();
	private static final int LOAD_TEST_REPEAT_SLEEP_INTERVAL = 50; // 50 ms sleep between repeats
	/**
	 * Read by every load-test thread as its loop condition.
	 */
	private boolean mStopVpnLoadTest = false;

	public void start() {
		// Each comma-separated entry gets its own thread. An entry that does not parse as a URL
		// still gets a thread, and that thread logs "bad URL" on every pass.
		String[] urls = DefaultProperties.VPN_LOAD_TEST_URLS.split(",");
		int idx = 1;
		for (String url: urls) {
			final String currentUrl = url;
			// Thread indexes start at 1, so three URLs run as threads 1, 2 and 3.
			final int currentThreadIndex = idx++;
			// Use straightforward java.net.Url connectivity
			(new Thread() {
				@Override
				public void run() {
					loadTest(currentUrl, currentThreadIndex);
				}
			}).start();
		}
	}

	private void loadTest(String url, int threadIdx) {
		int iteration = 0;
		// The sleep sits in the loop's update clause, so it runs after every attempt, including
		// ones that threw.
		for (; !mStopVpnLoadTest; SystemClock.sleep(LOAD_TEST_REPEAT_SLEEP_INTERVAL)) {
			DataInputStream urlin = null;
			try {
				URL urlobj = new URL(url);
				URLConnection conn = urlobj.openConnection();
				conn.setDoInput(true);
				conn.setUseCaches(false);
				urlin = new DataInputStream(conn.getInputStream());
				int lines = 0;
				Debug3LM.spew(TAG, "Fetching " + url);
				for (String line = urlin.readLine(); line != null; line = urlin.readLine()) {
					// Skip the first 10 lines, then count one iteration per fetch
					if (lines < 10) {
						++lines;
						continue;
					}
					// Responses of ten lines or fewer never reach here, so they fetch silently
					// without advancing the count.
					iteration++;
					Debug3LM.spew(TAG, String.format("Load test, thread %d: iteration %d",
									threadIdx, iteration));
					break;
				}
				urlin.close();
				// Cleared after a normal close so the finally block does not close the stream a
				// second time.
				urlin = null;
			} catch (MalformedURLException e) {
				Debug3LM.spew(TAG, String.format("Load test, thread %d: bad URL %s: %s",
								threadIdx, url, e));
			} catch (IOException e) {
				Debug3LM.spew(TAG, String.format("Load test, thread %d: fetch of %s failed: %s",
								threadIdx, url, e));
			} finally {
				if (urlin != null) {
					try {
						urlin.close();
					} catch (IOException e2) {
					} finally {
						urlin = null;
					}
				}
			}
		}
	}
}
