/*
 * Decides whether this app must be replaced by a newer critical build and then downloads and
 * installs it. checkForCriticalOta runs a background thread in which findReleaseType sets the
 * build type by comparing the app's signatures with a bundled certificate, getRemoteUpdateFile
 * picks the first update line for that build type, and isCriticalOtaNeeded compares version codes.
 * When an update is due it starts DeviceManagerOtaActivity, which repeats the check on its own
 * instance and thread, downloads the APK while posting percent progress to a handler, checks that
 * the archive matches the installed package and installs it. The mDownload fields carry state from
 * parsing to download to install, so these steps must run in that order on one instance.
 */
package com.braroria.dm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.platform.DeviceManager3LM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class DeviceManagerOta {
    /**
     * Public and static, read afresh each time the update file is fetched.
     */
    public static String UPDATE_URL = "https://updates.example/update.txt";
    public static String TAG = DeviceManagerOta.class.getSimpleName();
    private URL mUpdate = null;
    private Context mContext = null;
    /**
     * Version 0 and severity -1 mean no update until a matching line is parsed.
     */
    private int mDownloadVersion = 0;
    private URL mDownloadURL = null;
    private int mOtaSeverity = -1;
    /**
     * Stays "debug" unless findReleaseType finds a matching signature; compared against the
     * optional fourth field of each update line.
     */
    private String mIsReleaseVersion = "debug";

    private DeviceManager3LM mDeviceManager3LM;
    private Uri mDownloadLocation = null;
    private Handler dialogHandler = null;

    public DeviceManagerOta(Context context) {
        mContext = context;
        mDeviceManager3LM = DeviceManager3LM.getInstance();
        if (mDeviceManager3LM == null) {
            // A null service is only logged; installPackage checks for null and falls back to the
            // package installer.
            Debug3LM.error(TAG, "Unable to bind to 3LM device admin service", null);
        }
    }

    // Marks this build as a release build if one of its signatures
    // matches the bundled release certificate.
    private void findReleaseType() {
        PackageManager mPackageManager = mContext.getPackageManager();
        PackageInfo pkgInfo;
        try {
            pkgInfo = mPackageManager.getPackageInfo(DeviceManager.getDmPackageName(mContext),
                    PackageManager.GET_SIGNATURES);

            for (Signature pkgCert : pkgInfo.signatures) {
                // The certificate resource is reread for every signature; the first exact byte
                // match marks the build "release", and a missing package leaves it "debug".
                if (Arrays.equals(pkgCert.toByteArray(), IOUtils.toByteArray(mContext.getResources().openRawResource(R.raw.release_cert)))) {
                    mIsReleaseVersion = "release";
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException pmne) {
        } catch (IOException e) {
            Debug3LM.error(TAG, "Unable to read the release certificate", e);
        }
    }

    /**
     * Off the caller's thread: a newer critical version in the update file is offered for
     * download and install by DeviceManagerOtaActivity.
     */
    public void checkForCriticalOta() {
        // Network and package queries run off the caller's thread; the flag is needed because
        // mContext may not be an activity.
        new Thread() {
            public void run() {
                if (isCriticalOtaNeeded()) {
                    Intent intent = new Intent(mContext, DeviceManagerOtaActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        }.start();
    }

    private boolean getRemoteUpdateFile() {

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader buffreader = null;

        boolean returnVal = true;

        try {
            mUpdate = new URL(UPDATE_URL);
            is = mUpdate.openStream();
            isr = new InputStreamReader(is);
            buffreader = new BufferedReader(isr);
            String data = "";
            // Each line: version,url,severity[,buildType]
            while ((data = buffreader.readLine()) != null) {
                String[] updateInfo = data.split(",");
                // Lines with fewer than three comma-separated fields are skipped.
                if (updateInfo.length < 3) {
                    continue;
                }
                // Worked example: "120,U,0" has no fourth field and applies to release builds
                // only, while "121,U,0,debug" applies only to debug builds.
                String isCriticalVersion = "release";
                if (updateInfo.length == 4) {
                    isCriticalVersion = updateInfo[3];
                }

                if (mIsReleaseVersion.equals(isCriticalVersion)) {
                    mDownloadVersion = Integer.parseInt(updateInfo[0]);
                    mDownloadURL = new URL(updateInfo[1]);
                    mOtaSeverity = Integer.parseInt(updateInfo[2]);
                    Debug3LM.spew(TAG, "Relevant update file contents: " + mDownloadVersion + "," + mDownloadURL + ","
                            + mOtaSeverity + "," + mIsReleaseVersion);
                    // The first matching line wins and later lines are never read.
                    break;
                }
                else {
                    Debug3LM.spew(TAG, "Skipping over file contents: " + updateInfo[0] + "," + updateInfo[1] + ","
                            + updateInfo[2] + "," + isCriticalVersion);
                }
            }

        } catch (IOException e) {
            Debug3LM.error(TAG, "Unable to get update file -- connected to network?", e);
            e.printStackTrace();
            // On failure the download fields keep their earlier values and isCriticalOtaNeeded
            // returns false.
            returnVal = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e) {
                }
            }
        }
        return returnVal;
    }

    private boolean isCriticalOtaNeeded() {
        // The build type is set before the file is read because line matching depends on it.
        findReleaseType();
        // Check whether we need to be downloaded
        if (getRemoteUpdateFile()) {
            PackageManager mPackageManager = mContext.getPackageManager();
            try {
                // Get current version
                PackageInfo pkgInfo = mPackageManager.getPackageInfo(DeviceManager.getDmPackageName(mContext), 0);
                int currentVersion = pkgInfo.versionCode;

                // Worked example: installed 118 with a line of version 120 and severity 0 gives
                // true; severity 1, or version 118, gives false.
                if (currentVersion < mDownloadVersion && mOtaSeverity == 0) {
                    Debug3LM.spew(TAG, "Need to update DM from version:" + currentVersion + " to:"
                            + mDownloadVersion);
                    return true;
                }
            } catch (PackageManager.NameNotFoundException pmne) {
                Debug3LM.error(TAG, "Unable to get packagemanager", pmne);
                pmne.printStackTrace();
            }
        }
        return false;
    }

    private void downloadAndInstallPackage(Handler handler) {
        // Stored for downloadPackage, which posts progress messages to it.
        dialogHandler = handler;
        if (downloadPackage()) {
            // A mismatched archive stops the install; the downloaded file stays in the cache
            // directory.
            if (!isDownloadSignedLikeInstalledPackage()) {
                Debug3LM.error(TAG, "Downloaded DM package does not match the installed package signatures", null);
                return;
            }
            Debug3LM.spew(TAG, "DM downloaded. Installing now...");
            installPackage();
        }
    }

    private boolean isDownloadSignedLikeInstalledPackage() {
        PackageManager pm = mContext.getPackageManager();
        String dmPkg = DeviceManager.getDmPackageName(mContext);
        // The archive must exist, be signed and carry this app's package name before its signer
        // set is compared.
        PackageInfo archive = pm.getPackageArchiveInfo(mDownloadLocation.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !dmPkg.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(dmPkg, PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            Set<Signature> installedSigs = new HashSet<Signature>(Arrays.asList(installed.signatures));
            Set<Signature> archiveSigs = new HashSet<Signature>(Arrays.asList(archive.signatures));
            // Compared as sets, so signature order does not matter but every signer must match in
            // both.
            return installedSigs.equals(archiveSigs);
        } catch (PackageManager.NameNotFoundException pmne) {
            return false;
        }
    }

    private boolean downloadPackage() {
        Debug3LM.spew(TAG, "DM outdated. Latest version: " + mDownloadVersion);

        // The URL is only set by a successful parse of a matching update line.
        if (mDownloadURL == null) {
            Debug3LM.warn(TAG, "Download URL is null");
            return false;
        }
        try {
            File root = Environment.getExternalStorageDirectory();
            // Writability is checked on the external storage root, while the file itself goes into
            // the app's external cache directory.
            if (root.canWrite()) {
                File apkDir = mContext.getExternalCacheDir();

                // The file takes the URL path's last segment, so a path ending "/dm-120.apk"
                // writes dm-120.apk there, replacing any earlier file of that name.
                File apkFile = new File(apkDir, new File(mDownloadURL.getPath()).getName());

                URLConnection conn = mDownloadURL.openConnection();
                conn.connect();
                // This first connection is used only for the content length; the data comes from a
                // second stream opened below.
                int apklen = conn.getContentLength();

                Debug3LM.spew(TAG, "Downloading file from:" + mDownloadURL + " to:" + apkFile);

                byte buf[] = new byte[1024];
                InputStream is = mDownloadURL.openStream();

                FileOutputStream out = new FileOutputStream(apkFile);

                int len;
                long read = 0;
                while ((len = is.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    read += len;
                    Message msg = dialogHandler.obtainMessage();
                    Bundle b = new Bundle();
                    // Progress is a percent of the content length: after 512 of 2048 bytes it
                    // posts 25; read is a long, so read * 100 cannot overflow before the division.
                    b.putInt("total", (int) (read * 100 / apklen));
                    msg.setData(b);
                    dialogHandler.sendMessage(msg);
                }
                out.close();
                Debug3LM.spew(TAG, "Downloaded APK");

                // Set only after the whole file is written; installPackage and the signature check
                // read it.
                mDownloadLocation = Uri.fromFile(apkFile);
                return true;
            } else {
                Debug3LM.error(TAG, "Cannot write to:" + root, null);
                return false;
            }
        } catch (IOException e) {
            Debug3LM.error(TAG, "Unable to download file", e);
            e.printStackTrace();
            return false;
        }
    }

    private void installPackage() {
        Debug3LM.spew(TAG, "Installing package at URI:" + mDownloadLocation);

        // The platform service is tried first and a successful call returns at once.
        if (mDeviceManager3LM != null) {
            try {
                mDeviceManager3LM.installPackage(mDownloadLocation.toString());
                return;
            }
            catch (NoSuchMethodException nsme) {
                // No 3LM service on this device: the package installer below installs it
                Debug3LM.error(TAG, nsme);
            }
        }
        // Use the Open with intent to install the package
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type lets the system package installer handle the file.
        viewIntent.setDataAndType(mDownloadLocation, "application/vnd.android.package-archive");
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(viewIntent);
    }

    /**
     * Shows download progress and performs the update using its own DeviceManagerOta instance.
     */
    public static class DeviceManagerOtaActivity extends Activity {
        private DeviceManagerOta mOtaManager;
        private ProgressDialog mProgressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mOtaManager = new DeviceManagerOta(this);
            downloadAndInstall();
        }

        public void onDestroy() {
            super.onDestroy();
        }

        private void downloadAndInstall() {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.critical_update));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
            // Not cancelable, so the user cannot dismiss it while the download runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // Updates the progress dialog from the download thread's messages
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int total = msg.getData().getInt("total");
                    mProgressDialog.setProgress(total);
                    // The dialog closes once progress reaches 100.
                    if (mProgressDialog.getProgress() >= 100) {
                        mProgressDialog.dismiss();
                    }
                }
            };

            new Thread() {
                public void run() {
                    // The check is repeated because this new instance has no parsed update data
                    // yet.
                    if (mOtaManager.isCriticalOtaNeeded()) {
                        mOtaManager.downloadAndInstallPackage(handler);
                    }
                    // The dialog is dismissed on the UI thread whether or not an update was needed
                    // or the download succeeded.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressDialog.dismiss();
                        }
                    });
                }
            }.start();
        }
    }
}
