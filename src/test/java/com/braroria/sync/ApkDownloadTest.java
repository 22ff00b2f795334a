/*
 * Sends an APK from an EnterpriseStandIn to a device and checks it against the MD5 hex carried at
 * the end of the requested name. The EnterpriseStandIn reads the APK from its apks folder and is
 * reached through a RouterStandIn. The device (ENTERPRISE,3,0) links with a MessageQueueThread
 * whose transformer uses the same AES key that the lambda returns for any device. download() runs
 * an ApkDownload against (ENTERPRISE,1,0) with file access sent into a given folder. A correct
 * hash saves "app-1.0" with the same bytes. A wrong hash returns APK_DOWNLOAD_CORRUPT_APK and
 * leaves no file.
 */
package com.braroria.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.TestRouting;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.client.MessageQueueThread;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.monitoring.Mon;
import com.braroria.standin.EnterpriseStandIn;
import com.braroria.standin.ProvisioningStandIn;
import com.braroria.standin.RouterStandIn;
import com.braroria.transport.thrift.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ApkDownload fetches an APK by name from the enterprise stand-in's port 2 through the
 * router stand-in, checked against the MD5 its name ends with.
 */
public class ApkDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void downloadsAndChecksMd5() throws Exception {
        byte[] apk = new byte[40000];
        // Seed 1 gives the same 40000 bytes on every run.
        new Random(1).nextBytes(apk);
        Files.write(new File(folder.newFolder("apks"), "app-1.0").toPath(), apk);
        SecretKey key = new SecretKeySpec(new byte[24], "AES");
        RouterStandIn router = new RouterStandIn(0);
        // The lambda ignores the device and returns the one key, the same object given to the
        // device's transformer below, so both ends use it. The enterprise object is not kept.
        new EnterpriseStandIn(folder.getRoot(), router.port(), device -> key, Mon.NO_MONITORING_THREAD);

        DeviceAddress device = new DeviceAddress(ProvisioningStandIn.ENTERPRISE, 3, 0);
        RoutingContext.Options options = TestRouting.options(folder.getRoot(), device, "127.0.0.1:" + router.port());
        options.transformer = new SimpleDeviceMessageTransformer(key);
        MessageQueueThread queue = new MessageQueueThread(options, MessageQueueThread.NO_CLUSTER);
        queue.start();
        ServiceManager<PacketAddress> services = new ServiceManager<PacketAddress>(device.toAddress(), queue.channel(),
                Mon.mon.counters());
        File out = folder.newFolder("out");
        // The requested name is the file name, a dash, then the hex MD5 of the bytes. For example
        // "app-1.0-" plus the digest asks for file app-1.0 with that hash.
        String md5 = EncryptionUtils.toHex(MessageDigest.getInstance("MD5").digest(apk));
        // Failed until the enterprise server's own link to the router is up.
        ApkDownload.Result result;
        // A failed result is retried every 200 ms. The 60-second timeout bounds the loop if
        // success never comes.
        while ((result = download(services, out, "app-1.0-" + md5)) == ApkDownload.Result.APK_DOWNLOAD_FAILED) {
            Thread.sleep(200);
        }
        assertEquals(ApkDownload.Result.APK_DOWNLOAD_SUCCESS, result);
        // The file is saved under the name without the hash suffix, with the exact bytes sent.
        assertArrayEquals(apk, Files.readAllBytes(new File(out, "app-1.0").toPath()));

        // The same file requested with a hash that does not match is reported as corrupt.
        assertEquals(ApkDownload.Result.APK_DOWNLOAD_CORRUPT_APK, download(services, out, "app-1.0-0123abcd"));
        // After the corrupt result, no file named app-1.0 is left in the output folder.
        assertFalse(new File(out, "app-1.0").exists());
        queue.shutdown();
        router.stop();
    }

    private static ApkDownload.Result download(ServiceManager<PacketAddress> services, File folder, String apk)
            throws Exception {
        // The parameter folder hides the test's field. Both overrides resolve names inside the
        // given directory, so the download writes into out.
        return new ApkDownload(services, new EnterpriseServerAddress(ProvisioningStandIn.ENTERPRISE, 1, 0), apk) {
            protected File getFileStreamPath(String name) {
                return new File(folder, name);
            }

            protected FileOutputStream openFileOutput(String name) throws IOException {
                return new FileOutputStream(new File(folder, name));
            }
        }.call();
    }
}
