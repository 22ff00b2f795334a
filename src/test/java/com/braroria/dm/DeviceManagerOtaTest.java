/*
 * Points DeviceManagerOta at a local UpdateStandIn that serves a temporary folder, runs the
 * critical-update check as DeviceManager does, and follows any offered download activity to the
 * install intent it starts. setUp places a three-byte dm.apk and makes the app report the release
 * certificate as its own signature. update() writes the update file and sets the downloaded
 * archive's signature, so each test varies only those two inputs. A null from update() means
 * nothing was offered or nothing was installed.
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.braroria.standin.UpdateStandIn;

/** A newer critical version in the update file is downloaded and offered for install. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerOtaTest {
    /**
     * The rule creates the served folder before setUp and deletes it after each test, so no update
     * file carries over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateStandIn server;
    private Signature release;

    @Before
    public void setUp() throws Exception {
        server = new UpdateStandIn(folder.getRoot(), 0);
        // UPDATE_URL is static, so every test points it at its own server before the check reads
        // it.
        DeviceManagerOta.UPDATE_URL = server.url("update.txt");
        // Three bytes, so a test can recognise this file by its length once it reaches the cache.
        Files.write(new File(folder.getRoot(), "dm.apk").toPath(), new byte[] {1, 2, 3});
        // This build is signed with the release certificate, so the update file's release lines apply.
        release = new Signature(IOUtils.toByteArray(app.getResources().openRawResource(R.raw.release_cert)));
        // Editing the internal package info makes the package manager report this certificate for
        // the app itself, which the downloaded archive's signer is then compared with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {release};
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the check as DeviceManager does and, if offered, the download activity; returns the install intent. */
    private Intent update(String updateFile, Signature downloadSignedWith) throws Exception {
        // Each call overwrites update.txt, so one test can try several files in turn.
        Files.write(new File(folder.getRoot(), "update.txt").toPath(), updateFile.getBytes());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {downloadSignedWith};
        // Registers the archive at the cache path where the download lands, so the signature read
        // from the downloaded file is downloadSignedWith.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getExternalCacheDir(), "dm.apk").getPath(), archive);

        new DeviceManagerOta(app).checkForCriticalOta();
        Intent offered = await();
        if (offered == null) {
            return null;
        }
        assertEquals(DeviceManagerOta.DeviceManagerOtaActivity.class.getName(), offered.getComponent().getClassName());
        // setup() creates and resumes the activity with the offered intent; the install intent, if
        // any, is collected by the second await().
        Robolectric.buildActivity(DeviceManagerOta.DeviceManagerOtaActivity.class, offered).setup();
        return await();
    }

    /**
     * Polls up to 50 times with 20 ms pauses, about one second plus looper time, and returns null
     * if nothing starts. The main looper is idled on every pass, also after an intent is taken, so
     * work posted to the main thread, such as dismissing the progress dialog, has run before the
     * caller asserts.
     */
    private Intent await() throws InterruptedException {
        ShadowApplication shadow = shadowOf(app);
        for (int i = 0; i < 50; i++) {
            Intent next = shadow.getNextStartedActivity();
            shadowOf(Looper.getMainLooper()).idle();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void newerCriticalReleaseIsDownloadedAndOfferedForInstall() throws Exception {
        // The first line has a fourth field and an unreachable URL; the three-byte file arriving
        // shows that the version 5 line without that field is the one acted on.
        Intent install = update("1,http://unused/debug.apk,0,debug\n5," + server.url("dm.apk") + ",0\n", release);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(3, new File(install.getData().getPath()).length());
    }

    @Test
    public void updateInADirectoryIsDownloadedIntoTheCacheWithFullProgress() throws Exception {
        Intent install = update("5," + server.url("builds/dm.apk") + ",0\n", release);
        // The directory in the URL does not carry over: the file lands at the cache path
        // registered in update().
        assertEquals(new File(app.getExternalCacheDir(), "dm.apk").getPath(), install.getData().getPath());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    @Test
    public void blankLinesInTheUpdateFileAreSkipped() throws Exception {
        assertEquals(Intent.ACTION_VIEW, update("\n5," + server.url("dm.apk") + ",0\n\n", release).getAction());
    }

    @Test
    public void failedDownloadDismissesTheProgressDialog() throws Exception {
        // missing.apk is never written to the served folder, so the download fails and no install
        // intent follows.
        assertNull(update("5," + server.url("missing.apk") + ",0\n", release));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void olderOrNonCriticalVersionsAreNotOffered() throws Exception {
        // Version 0 is not newer; in the second file the third field is 1 rather than 0, so the
        // entry is not critical.
        assertNull(update("0," + server.url("dm.apk") + ",0\n", release));
        assertNull(update("5," + server.url("dm.apk") + ",1\n", release));
    }

    @Test
    public void downloadSignedByAnotherKeyIsNotInstalled() throws Exception {
        // These bytes differ from the release certificate, so the archive's signer does not match
        // the app's.
        assertNull(update("5," + server.url("dm.apk") + ",0\n", new Signature(new byte[] {9, 9})));
    }
}
