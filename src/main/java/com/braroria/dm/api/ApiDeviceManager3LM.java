/*
 * Exposes a bound Android service whose binder forwards device-management calls to the shared
 * platform object from DeviceManager3LM.getInstance(). Those calls cover package permissions and
 * install policies, VPN and DNS, the key store, encryption, radios, USB and ADB blocking, and boot
 * and admin locks. onCreate loads that object once into a static field and captures the package
 * manager and this process's uid. onBind hands out the binder only when the object loaded and the
 * intent action names IDeviceManagerApi. Most stub methods first call isAccessPermitted, which
 * admits the own uid, callers whose package signer is matched by PublicKeyWhitelist, or any caller
 * when running as the debug package; on a grant it also records the caller's package and may start
 * an activation ping. Denied calls return a fixed default instead of throwing, and a
 * NoSuchMethodException from the platform object reaches the client as a RemoteException.
 */
package com.braroria.dm.api;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.braroria.dm.ActivationPing;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.rpc.dm.ActivationType;

import java.util.List;
import java.util.Map;

/**
 * Android Service whose only entry point is the binder returned from onBind; all state it needs is
 * set up in onCreate, which the framework runs before onBind.
 */
public final class ApiDeviceManager3LM extends Service
{
    /**
     * Log tag passed to every Debug3LM call in this class, taken from the simple class name.
     */
    private static final String TAG = ApiDeviceManager3LM.class.getSimpleName();

    /**
     * Static, so shared by every instance of this service in the process; startService assigns it
     * only while it is still null, and a null value keeps onBind from returning the binder, which
     * is why the stub methods dereference it without a null check.
     */
    private static DeviceManager3LM mDeviceManager3LM = null;

    /** The package manager for checking calling package signature. */
    private PackageManager mPackageManager = null;
    /**
     * Uid of this process, captured in onCreate; a binder call whose calling uid equals it is
     * admitted by isAccessPermitted with no signature lookup and no activation bookkeeping.
     */
    private int mUid;

    /**
     * Used only after a granted signature or debug check, to store the calling package name in the
     * sync settings before the activation ping starts.
     */
    private DmSettingsUtil mDmSettingsUtil = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so the client receives no interface, when the platform object failed to
        // load or the action differs; an intent whose action is the fully qualified
        // IDeviceManagerApi name binds only if getInstance produced an object.
        if (mDeviceManager3LM != null && IDeviceManagerApi.class.getName().equals(intent.getAction()))
        {
            return mBinder;
        }
        return null;
    }

    /**
     * Implement the "operation" interface for the remote process
     */
    private final IDeviceManagerApi.Stub mBinder = new IDeviceManagerApi.Stub() {

        // Guarded boolean calls share this shape: a denied caller gets false without reaching the
        // platform, so false cannot tell a refusal from a real platform answer, and a
        // NoSuchMethodException becomes a message-less RemoteException thrown back to the binder
        // client.
        @Override
        public boolean setPackagePermission(String permName, String pkgName, boolean enable) throws RemoteException
        {
            try
            {
                // isAccessPermitted runs first in the ternary; on a grant it may clear the calling
                // identity and write settings before the platform method is invoked.
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.setPackagePermission(permName, pkgName, enable);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // A denied caller gets false here even when the package does hold the permission.
        @Override
        public boolean checkPackagePermission(String permName, String pkgName) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.checkPackagePermission(permName, pkgName);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // The uid argument is chosen by the client and is separate from the binder calling uid
        // that isAccessPermitted inspects.
        @Override
        public boolean checkUidPermission(String permName, int uid) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.checkUidPermission(permName, uid);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Guarded void calls do nothing for a denied caller and return normally, so the client
        // gets no signal that the scanner was not set; only a missing platform method is reported,
        // as RemoteException.
        @Override
        public void setPackageScanner(String scannerComponent, boolean failOnTimeout, int timeoutMillis)
                throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setPackageScanner(scannerComponent, failOnTimeout, timeoutMillis);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // Denied callers get null rather than an empty array, so clients must null-check the
        // result.
        @Override
        public String[] getPackageScanner() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? null :
                            mDeviceManager3LM.getPackageScanner();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // scanId and result pass through unchanged; no range or matching check against an earlier
        // scan happens at this layer.
        @Override
        public void completePackageScan(int scanId, int result) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.completePackageScan(scanId, result);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // Both arguments are forwarded as given; whether pkgName names an installed package is
        // left to the platform object.
        @Override
        public void deletePackage(String pkgName, boolean deleteData) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.deletePackage(pkgName, deleteData);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // The only stub method that swallows NoSuchMethodException, and it calls the platform
        // without isAccessPermitted, so every bound client can read the version.
        @Override
        public int getVersion() throws RemoteException
        {
            // Stays 0 when the platform lacks the call, so a client sees the same 0 whether the
            // method is missing or the platform itself returns 0.
            int version = 0;
            try
            {
                version = mDeviceManager3LM.getVersion();
            }
            catch (NoSuchMethodException e)
            {
                // Platform lacks this call; report version 0
            }
            return version;
        }

        // A denied caller reads false, the same value as Bluetooth being off.
        @Override
        public boolean getBluetoothEnabled() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.getBluetoothEnabled();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // The package location stays a String here and is passed to the platform unparsed.
        @Override
        public void installPackage(String packageURIAsString) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.installPackage(packageURIAsString);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public void setBluetoothEnabled(boolean enable) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setBluetoothEnabled(enable);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // The raw Map from the binder interface is forwarded without inspecting its keys or
        // values; the same holds for the other policy setters that take a Map.
        @Override
        public boolean setAppInstallPermissionPolicies(Map permNameRegexPermMap) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.setAppInstallPermissionPolicies(permNameRegexPermMap);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean setAppInstallPkgNamePolicies(Map pkgNameRegexPermMap) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.setAppInstallPkgNamePolicies(pkgNameRegexPermMap);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Denied callers get false, which reads the same as the platform rejecting the install.
        @Override
        public boolean checkAppInstallPolicies(String pkgName, List<String> requestedPermissions,
                List<String> pkgSigs) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.checkAppInstallPolicies(pkgName, requestedPermissions, pkgSigs);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // The VPN and DNS calls below share the boolean guard; their string arguments go to the
        // platform object unchanged.
        @Override
        public boolean connectToVpn(String abstractSocketName,
                String vpnSubnets) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.connectToVpn(abstractSocketName, vpnSubnets);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean setupVpnDns(String vpnSuffixes) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.setupVpnDns(vpnSuffixes);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean checkVpnDns(String vpnSuffixes) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.checkVpnDns(vpnSuffixes);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean restoreOriginalDns(String vpnSuffixes) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.restoreOriginalDns(vpnSuffixes);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // doReset is forwarded as given; a denied caller leaves any VPN connection untouched and
        // sees false.
        @Override
        public boolean disconnectFromVpn(boolean doReset) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.disconnectFromVpn(doReset);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Reaches the platform object for every bound caller, since no isAccessPermitted call
        // precedes it; a missing method still surfaces as RemoteException.
        @Override
        public int keyStoreTest() throws RemoteException
        {
            try
            {
                return mDeviceManager3LM.keyStoreTest();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // -1 marks a denied caller here, so a platform error code of -1 would be indistinguishable
        // from a refusal.
        @Override
        public int keyStoreGetLastError() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? -1 :
                            mDeviceManager3LM.keyStoreGetLastError();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Denied callers return normally with the key store password unchanged.
        @Override
        public void keyStoreSetPassword(String password) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.keyStoreSetPassword(password);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public boolean keyStoreUnlock(String password) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.keyStoreUnlock(password);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean keyStoreDeleteKey(String name) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.keyStoreDeleteKey(name);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // A denied caller gets null, so null alone does not tell the client anything about whether
        // the key exists.
        @Override
        public String keyStoreGetKey(String name) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? null :
                            mDeviceManager3LM.keyStoreGetKey(name);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean keyStoreLock() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.keyStoreLock();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean keyStorePutKey(String name, String key) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.keyStorePutKey(name, key);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean keyStoreContains(String name) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.keyStoreContains(name);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean keyStoreReset() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.keyStoreReset();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Both passwords are forwarded as received; a denied caller sees false, the same as a
        // rejected change.
        @Override
        public boolean keyStoreChangePassword(String oldPassword, String newPassword) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.keyStoreChangePassword(oldPassword, newPassword);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // disablePackage and enablePackage are guarded void calls; a denied caller's request is
        // dropped without error.
        @Override
        public void disablePackage(String pkgName) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.disablePackage(pkgName);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public void enablePackage(String pkgName) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.enablePackage(pkgName);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public boolean isPackageDisabled(String pkgName) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.isPackageDisabled(pkgName);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Same pass-through of a raw Map as the install policy setters, for uninstall rules.
        @Override
        public boolean setAppUninstallPkgNamePolicies(Map pkgNameRegexPermMap) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.setAppUninstallPkgNamePolicies(pkgNameRegexPermMap);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean checkAppUninstallPolicies(String pkgName) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.checkAppUninstallPolicies(pkgName);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean setAppInstallPubkeyPolicies(Map pubkeyRegexPermMap) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.setAppInstallPubkeyPolicies(pubkeyRegexPermMap);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean putSettingsSecureString(String name, String value) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.putSettingsSecureString(name, value);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean putSettingsSecureInt(String name, int value) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.putSettingsSecureInt(name, value);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // The encryption status queries below (SD, data and per-package, both state and
        // requirement) call the platform without isAccessPermitted, while their setters are
        // guarded.
        @Override
        public boolean isSdEncrypted() throws RemoteException
        {
            try
            {
                return mDeviceManager3LM.isSdEncrypted();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean isSdEncryptionRequired() throws RemoteException
        {
            try
            {
                return mDeviceManager3LM.isSdEncryptionRequired();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Only the setter is guarded; any bound client can read the requirement back through
        // isSdEncryptionRequired.
        @Override
        public void setSdEncryptionRequired(boolean required) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setSdEncryptionRequired(required);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public boolean isDataEncryptionRequired() throws RemoteException
        {
            try
            {
                return mDeviceManager3LM.isDataEncryptionRequired();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean isDataEncrypted() throws RemoteException
        {
            try
            {
                return mDeviceManager3LM.isDataEncrypted();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public void setDataEncryptionRequired(boolean required) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setDataEncryptionRequired(required);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public boolean isPackageEncrypted(String pkgName) throws RemoteException
        {
            try
            {
                return mDeviceManager3LM.isPackageEncrypted(pkgName);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public boolean isPackageEncryptionRequired(String pkgName) throws RemoteException
        {
            try
            {
                return mDeviceManager3LM.isPackageEncryptionRequired(pkgName);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Both flags pass through together; a denied caller changes neither.
        @Override
        public void encryptPackage(String pkgName, boolean encrypt, boolean required) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.encryptPackage(pkgName, encrypt, required);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public void setNotificationText(String text) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setNotificationText(text);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // Denied callers leave the boot lock as it was and receive no error.
        @Override
        public void setBootLock(boolean lock) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setBootLock(lock);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public void unlock() throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.unlock();
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // Denied callers get null, not an empty array.
        @Override
        public int[] getPackageGids(String pkgName) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? null :
                            mDeviceManager3LM.getPackageGids(pkgName);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Guarded like the other void calls; the effect of clear is decided by the platform
        // object.
        @Override
        public void clear() throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.clear();
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // The allowed-package Map is forwarded as received; a denied caller sees false.
        @Override
        public boolean setAllowedPackages(Map regex) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.setAllowedPackages(regex);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Ignores all three ids and never calls isAccessPermitted, so it neither grants access nor
        // triggers the activation bookkeeping.
        @Override
        public void notification(int barId, int titleId, int textId) throws RemoteException
        {
            // Intentionally does nothing
        }

        // -1 stands for a denied caller, so a client cannot tell it apart from a platform state of
        // -1.
        @Override
        public int getNfcState() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? -1 :
                            mDeviceManager3LM.getNfcState();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public void setNfcState(int state) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setNfcState(state);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // Uses the same -1 denial value as getNfcState.
        @Override
        public int getWifiState() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? -1 :
                            mDeviceManager3LM.getWifiState();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public void setWifiState(int state) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setWifiState(state);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // Denied callers get false, which looks the same as a failed clear.
        @Override
        public boolean clearApplicationUserData(String packageName) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.clearApplicationUserData(packageName);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // blockAdb and blockUsb forward the flag only for permitted callers; otherwise the current
        // blocking stays as it was.
        @Override
        public void blockAdb(boolean block) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.blockAdb(block);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public boolean isAdbBlocked() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.isAdbBlocked();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // The SSID list is passed through as received, with no filtering or copying at this layer.
        @Override
        public void setSsidFilter(List<String> filter) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setSsidFilter(filter);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // A denied caller reads false, the same answer as an SSID that is not allowed.
        @Override
        public boolean isSsidAllowed(String ssid) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.isSsidAllowed(ssid);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Asks the platform about the given uid, which is unrelated to the certificate whitelist
        // that isAccessPermitted applies to the binder caller.
        @Override
        public boolean checkSignature(int uid) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false :
                            mDeviceManager3LM.checkSignature(uid);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        @Override
        public void blockUsb(boolean block) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.blockUsb(block);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public boolean isUsbBlocked() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false : mDeviceManager3LM.isUsbBlocked();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Guarded toggle; a denied caller cannot change the admin lock and is not told so.
        @Override
        public void lockAdmin(boolean lock) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.lockAdmin(lock);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        @Override
        public boolean isAdminLocked() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false : mDeviceManager3LM.isAdminLocked();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // The delay is forwarded unchanged; no unit or range is enforced here.
        @Override
        public void setOtaDelay(int delay) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setOtaDelay(delay);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // 0 is returned to a denied caller, the same value as a platform delay of 0.
        @Override
        public int getOtaDelay() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? 0 : mDeviceManager3LM.getOtaDelay();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Also returns 0 for a denied caller, which reads the same as a platform result of 0.
        @Override
        public int getOwnerInfoEnabled() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? 0 : mDeviceManager3LM.getOwnerInfoEnabled();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // null for a denied caller, so clients must handle null even when the platform would
        // supply a value.
        @Override
        public String getOwnerInfo() throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? null : mDeviceManager3LM.getOwnerInfo();
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }
        // Denied callers get false whatever the package is.
        @Override
        public boolean isPackage3LM(String pkg) throws RemoteException
        {
            try
            {
                return (!isAccessPermitted()) ? false : mDeviceManager3LM.isPackage3LM(pkg);
            }
            catch (NoSuchMethodException e)
            {
                throw new RemoteException();
            }
        }

        // Provider name and flag pass through unchanged for permitted callers only.
        @Override
        public void setLocationProviderEnabled(String provider, boolean enabled) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setLocationProviderEnabled(provider, enabled);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // The package name list is forwarded as received; a denied caller's list is dropped
        // silently.
        @Override
        public void setSecureClipboard(List<String> packageNames) throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.setSecureClipboard(packageNames);
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }

        // Last guarded void call; like the others, a missing platform method is the only failure
        // the client sees.
        @Override
        public void clearPackagePermissions() throws RemoteException
        {
            if (isAccessPermitted())
            {
                try
                {
                    mDeviceManager3LM.clearPackagePermissions();
                }
                catch (NoSuchMethodException e)
                {
                    throw new RemoteException();
                }
            }
        }
    };

    /**
     * Runs before any onBind, so every field that isAccessPermitted reads (mPackageManager, mUid,
     * mDmSettingsUtil) is set here before a client can call in.
     */
    @Override
    public void onCreate()
    {
        mDmSettingsUtil = new DmSettingsUtil();
        mPackageManager = getPackageManager();
        // Captured once; later comparisons against Binder.getCallingUid rely on this being the
        // service's own uid.
        mUid = android.os.Process.myUid();
        // Given this service as context before the first Debug3LM logging call in this method.
        Debug3LM.setContext(this);
        // Loads the static platform object unless an earlier instance in this process already did;
        // after this, onBind can tell whether the binder may be handed out.
        startService();

        // Report if the platform service couldn't be loaded
        if (mDeviceManager3LM == null)
            Debug3LM.error(TAG, "Unable to bind to 3LM service", null);

        // Logged even when the platform object is missing, since that case is only reported and
        // does not stop the service.
        Debug3LM.spew(TAG, "ApiDeviceManager3LM started");
    }

    /**
     * Static because it touches only the static field; a null from getInstance leaves the field
     * null, so a later onCreate tries again.
     */
    private static void startService()
    {
        if (mDeviceManager3LM == null)
        {
            mDeviceManager3LM = DeviceManager3LM.getInstance();
        }
    }

    /**
     * Check whether the calling process is allowed to access APIs.
     */
    private boolean isAccessPermitted()
    {
        // When this service runs as the debug package, a caller with no whitelisted signer is
        // still granted further down.
        boolean debugMode = "com.braroria.dm.app.debug".equals(getPackageName());
        // Read before any clearCallingIdentity, which later replaces the caller identity for the
        // rest of the binder call.
        int callingUid = Binder.getCallingUid();
        // Calls from this process, or from another process running under the same uid, skip the
        // certificate lookup and the activation-ping bookkeeping.
        if (callingUid == mUid)
        {
            return true;
        }
        else
        {
            try
            {
                String packageName = null;

                // A uid maps to several packages when they share it; a whitelisted signer on any
                // one of them grants access.
                String[] packages = mPackageManager.getPackagesForUid(callingUid);
                // getPackagesForUid can return null for an unknown uid; the empty array makes the
                // loop run zero times, so only debug mode can then grant.
                if (packages == null)
                    packages = new String[0];
                for (String pkg : packages)
                {
                    // Throws NameNotFoundException if a listed package is gone by now, which
                    // aborts the whole loop and denies even if a later package would have matched.
                    PackageInfo info = mPackageManager.getPackageInfo(pkg,
                            PackageManager.GET_SIGNATURES); // 64
                    // Certificates are checked in order; the first non-null name from
                    // PublicKeyWhitelist ends this loop, and the check below ends the outer one.
                    // For example, if packages A and B share the uid and only B's signer is
                    // whitelisted, packageName is still null after A and is set from B's
                    // certificate.
                    for (Signature signature : info.signatures)
                    {
                        byte[] cert = signature.toByteArray();
                        // The lookup also receives this service's own package name; a non-null
                        // result becomes the name that is logged and stored as the API user.
                        packageName = PublicKeyWhitelist.getPackageForWhitelistedKey(cert, getPackageName());
                        if (packageName != null)
                            break;
                    }
                    if (packageName != null)
                        break;
                }

                // Grants when a signer matched or in debug mode; otherwise execution falls through
                // to return false.
                if (packageName != null || debugMode)
                {
                    // If we're debugging, use some obvious identifiers
                    if (packageName == null)
                        packageName = "com.braroria.dm.app.debug";

                    // Either a signer key is whitelisted or this is the debug build
                    Debug3LM.spew(TAG, "Access granted to " + callingUid + " / " + packageName);

                    // Act with this service's own identity from here on
                    Binder.clearCallingIdentity();

                    // Record the API user and send the activation ping once
                    if (!SettingsDirectory.getInstance().isActivationPingSent(this, ActivationType.API_ACTIVATION))
                    {
                        // Runs only while SettingsDirectory reports the API activation ping as
                        // unsent; it stores the caller's package under API_USER_PACKAGE, and in
                        // debug mode with no match the stored name is the debug package id.
                        mDmSettingsUtil.update(this,
                            DmSetting.status(SettingsDirectory.URI_SETTINGS_SYNC,
                                    SettingsDirectory.API_USER_PACKAGE,
                                    packageName,
                                    0L));

                        // Created and started right after the settings write, only when
                        // isActivationPingSent returned false for API_ACTIVATION.
                        ActivationPing altPing = new ActivationPing(this,ActivationType.API_ACTIVATION);
                        altPing.start();
                    }
                    // After this return, the forwarded platform call runs with the calling
                    // identity already cleared to this service's own.
                    return true;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // The error is logged and the method falls through to deny, so a package lookup
                // failure yields false rather than an exception to the client.
                Debug3LM.error(TAG, "Unable to talk to package manager", e);
                e.printStackTrace();
            }
            // Reached when no signer matched outside debug mode, or after a failed package lookup.
            return false;
        }
    }
}
