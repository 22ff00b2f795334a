package com.braroria.dm.api;

/**
 * Device-manager API for other apps, served by ApiDeviceManager3LM for the bind action named after
 * this interface.
 */
interface IDeviceManagerApi {
    boolean setPackagePermission(String permName, String pkgName, boolean enable);
    boolean checkPackagePermission(String permName, String pkgName);
    boolean checkUidPermission(String permName, int uid);
    void setPackageScanner(String scannerComponent, boolean failOnTimeout, int timeoutMillis);
    String[] getPackageScanner();
    void completePackageScan(int scanId, int result);
    void deletePackage(String pkgName, boolean deleteData);
    int getVersion();
    boolean getBluetoothEnabled();
    void installPackage(String packageURIAsString);
    void setBluetoothEnabled(boolean enable);
    boolean setAppInstallPermissionPolicies(in Map permNameRegexPermMap);
    boolean setAppInstallPkgNamePolicies(in Map pkgNameRegexPermMap);
    boolean checkAppInstallPolicies(String pkgName, in List<String> requestedPermissions, in List<String> pkgSigs);
    boolean connectToVpn(String abstractSocketName, String vpnSubnets);
    boolean setupVpnDns(String vpnSuffixes);
    boolean checkVpnDns(String vpnSuffixes);
    boolean restoreOriginalDns(String vpnSuffixes);
    boolean disconnectFromVpn(boolean doReset);
    int keyStoreTest();
    int keyStoreGetLastError();
    void keyStoreSetPassword(String password);
    boolean keyStoreUnlock(String password);
    boolean keyStoreDeleteKey(String name);
    String keyStoreGetKey(String name);
    boolean keyStoreLock();
    boolean keyStorePutKey(String name, String key);
    boolean keyStoreContains(String name);
    boolean keyStoreReset();
    boolean keyStoreChangePassword(String oldPassword, String newPassword);
    void disablePackage(String pkgName);
    void enablePackage(String pkgName);
    boolean isPackageDisabled(String pkgName);
    boolean setAppUninstallPkgNamePolicies(in Map pkgNameRegexPermMap);
    boolean checkAppUninstallPolicies(String pkgName);
    boolean setAppInstallPubkeyPolicies(in Map pubkeyRegexPermMap);
    boolean putSettingsSecureString(String name, String value);
    boolean putSettingsSecureInt(String name, int value);
    boolean isSdEncrypted();
    boolean isSdEncryptionRequired();
    void setSdEncryptionRequired(boolean required);
    boolean isDataEncryptionRequired();
    boolean isDataEncrypted();
    void setDataEncryptionRequired(boolean required);
    boolean isPackageEncrypted(String pkgName);
    boolean isPackageEncryptionRequired(String pkgName);
    void encryptPackage(String pkgName, boolean encrypt, boolean required);
    void setNotificationText(String text);
    void setBootLock(boolean lock);
    void unlock();
    int[] getPackageGids(String pkgName);
    void clear();
    boolean setAllowedPackages(in Map regex);
    void notification(int barId, int titleId, int textId);
    int getNfcState();
    void setNfcState(int state);
    int getWifiState();
    void setWifiState(int state);
    boolean clearApplicationUserData(String packageName);
    void blockAdb(boolean block);
    boolean isAdbBlocked();
    void setSsidFilter(in List<String> filter);
    boolean isSsidAllowed(String ssid);
    boolean checkSignature(int uid);
    void blockUsb(boolean block);
    boolean isUsbBlocked();
    void lockAdmin(boolean lock);
    boolean isAdminLocked();
    void setOtaDelay(int delay);
    int getOtaDelay();
    int getOwnerInfoEnabled();
    String getOwnerInfo();
    boolean isPackage3LM(String pkg);
    void setLocationProviderEnabled(String provider, boolean enabled);
    void setSecureClipboard(in List<String> packageNames);
    void clearPackagePermissions();
      
}
