// Stand-in for the OEM firmware's device-manager service (binder interface
// android.os.IDeviceManager3LM, service "DeviceManager3LM"), which only a managed device's
// firmware provides. A plain in-process service: setters keep their values in STATE and getters
// answer from it; setters without a getter keep their arguments under their own name, where tests
// read them. Key store calls go to the android.security.KeyStore stand-in. The service is its own
// binder, so Stub.asInterface is a cast.
package android.os;

import android.security.KeyStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDeviceManager3LM extends Binder {
    /** The firmware's state, kept for the process; IOemExtendedApi3LM writes the owner info. */
    public static final Map<String, Object> STATE =
            Collections.synchronizedMap(new HashMap<String, Object>());

    public static class Stub {
        public static IDeviceManager3LM asInterface(IBinder binder) {
            // A standard Android Stub.asInterface wraps a binder from another process in a proxy.
            // This cast works only when the binder is a stub object itself, and any other binder
            // throws ClassCastException.
            return (IDeviceManager3LM) binder;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String key, T absent) {
        Object value = STATE.get(key);
        return value == null ? absent : (T) value;
    }

    /**
     * Rules map a name regex to "true" or "false"; the longest regex that matches decides, and a
     * name no rule matches is allowed.
     */
    private static boolean allowed(String rules, String name) {
        Map<String, String> map = get(rules, Collections.<String, String>emptyMap());
        String decisive = null;
        for (String regex : map.keySet())
            if (name.matches(regex) && (decisive == null || regex.length() > decisive.length()))
                decisive = regex;
        return decisive == null || Boolean.parseBoolean(map.get(decisive));
    }

    /** Kept as a copy, as a binder call would pass it. */
    private static boolean setRules(String rules, Map<String, String> map) {
        STATE.put(rules, new HashMap<String, String>(map));
        return true;
    }

    public void clear() {
        STATE.clear();
    }

    /** Any value up to 1000 makes DeviceManager3LM.getDmType() WITH_3LM. */
    public int getVersion() {
        return 1;
    }

    public int getOwnerInfoEnabled() {
        return get("ownerInfoEnabled", 0);
    }

    public String getOwnerInfo() {
        return get("ownerInfo", null);
    }

    public boolean isPackage3LM(String packageName) {
        return get("package3LM " + packageName, false);
    }

    public void setLocationProviderEnabled(String provider, boolean enabled) {
        STATE.put("setLocationProviderEnabled " + provider, enabled);
    }

    public void setBootLock(boolean lock) {
        STATE.put("setBootLock", lock);
    }

    public void unlock() {
        STATE.put("unlock", true);
    }

    public void setBluetoothEnabled(boolean enabled) {
        STATE.put("bluetoothEnabled", enabled);
    }

    public boolean getBluetoothEnabled() {
        return get("bluetoothEnabled", true);
    }

    public void setNotificationText(String text) {
        STATE.put("setNotificationText", text);
    }

    public boolean connectToVpn(String abstractSocketName, String vpnSubnets) {
        STATE.put("connectToVpn", Arrays.asList(abstractSocketName, vpnSubnets));
        return true;
    }

    public boolean setupVpnDns(String dnsSuffix) {
        STATE.put("setupVpnDns", dnsSuffix);
        return true;
    }

    public boolean restoreOriginalDns(String dnsSuffix) {
        STATE.remove("setupVpnDns");
        return true;
    }

    public boolean disconnectFromVpn(boolean force) {
        STATE.remove("connectToVpn");
        return true;
    }

    public boolean checkUidPermission(String permission, int uid) {
        // Uids are not mapped to packages: only a rule for every package (".*") applies.
        return checkPackagePermission(permission, "");
    }

    public boolean checkPackagePermission(String permission, String packageName) {
        return allowed("permission " + permission, packageName);
    }

    /** A null package stands for every package. */
    public boolean setPackagePermission(String permission, String packageName, boolean grant) {
        synchronized (STATE) {
            Map<String, String> rules = new HashMap<String, String>(
                    get("permission " + permission, Collections.<String, String>emptyMap()));
            rules.put(packageName == null ? ".*" : packageName, Boolean.toString(grant));
            STATE.put("permission " + permission, rules);
            return true;
        }
    }

    public void clearPackagePermissions() {
        synchronized (STATE) {
            STATE.keySet().removeIf(key -> key.startsWith("permission "));
        }
    }

    public void disablePackage(String packageName) {
        STATE.put("disabled " + packageName, true);
    }

    public void enablePackage(String packageName) {
        STATE.remove("disabled " + packageName);
    }

    public boolean isPackageDisabled(String packageName) {
        return get("disabled " + packageName, false);
    }

    public boolean setAllowedPackages(Map<String, String> map) {
        return setRules("setAllowedPackages", map);
    }

    public boolean setAppInstallPkgNamePolicies(Map<String, String> pkgNameRegexMap) {
        return setRules("installPkgNamePolicies", pkgNameRegexMap);
    }

    public boolean setAppInstallPermissionPolicies(Map<String, String> permNameRegexMap) {
        return setRules("installPermissionPolicies", permNameRegexMap);
    }

    public boolean setAppInstallPubkeyPolicies(Map<String, String> pubkeyPolicies) {
        return setRules("installPubkeyPolicies", pubkeyPolicies);
    }

    public boolean checkAppInstallPolicies(String pkgName, List<String> permissions, List<String> certs) {
        boolean allowed = allowed("installPkgNamePolicies", pkgName);
        for (String permission : permissions)
            allowed &= allowed("installPermissionPolicies", permission);
        for (String cert : certs)
            allowed &= allowed("installPubkeyPolicies", cert);
        return allowed;
    }

    public boolean setAppUninstallPkgNamePolicies(Map<String, String> uninstallPkgNameRegexPermMap) {
        return setRules("uninstallPkgNamePolicies", uninstallPkgNameRegexPermMap);
    }

    public boolean checkAppUninstallPolicies(String pkgName) {
        return allowed("uninstallPkgNamePolicies", pkgName);
    }

    public void installPackage(String packageURIAsString) {
        STATE.put("installPackage", packageURIAsString);
    }

    public void deletePackage(String packageName, boolean flag) {
        STATE.put("deletePackage", Arrays.asList(packageName, flag));
    }

    public int keyStoreTest() {
        return KeyStore.getInstance().test();
    }

    public boolean keyStorePutKey(String name, String value) {
        return KeyStore.getInstance().put(name, value.getBytes(StandardCharsets.UTF_8));
    }

    public String keyStoreGetKey(String name) {
        byte[] value = KeyStore.getInstance().get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public boolean keyStoreDeleteKey(String name) {
        return KeyStore.getInstance().delete(name);
    }

    public void keyStoreSetPassword(String password) {
        KeyStore.getInstance().password(password);
    }

    public boolean keyStoreLock() {
        return KeyStore.getInstance().lock();
    }

    public boolean keyStoreUnlock(String password) {
        return KeyStore.getInstance().unlock(password);
    }

    public int keyStoreGetLastError() {
        return KeyStore.getInstance().getLastError();
    }

    public boolean keyStoreContains(String alias) {
        return KeyStore.getInstance().get(alias) != null;
    }

    public boolean keyStoreReset() {
        return KeyStore.getInstance().reset();
    }

    public boolean keyStoreChangePassword(String oldPassword, String newPassword) {
        return KeyStore.getInstance().unlock(oldPassword) && KeyStore.getInstance().password(newPassword);
    }

    public boolean putSettingsSecureString(String name, String value) {
        STATE.put("settingsSecure " + name, value);
        return true;
    }

    public boolean putSettingsSecureInt(String name, int value) {
        STATE.put("settingsSecure " + name, value);
        return true;
    }

    public boolean isSdEncrypted() {
        return get("sdEncrypted", false);
    }

    public boolean isSdEncryptionRequired() {
        return get("sdEncryptionRequired", false);
    }

    public void setSdEncryptionRequired(boolean required) {
        STATE.put("sdEncryptionRequired", required);
    }

    public boolean isDataEncrypted() {
        return get("dataEncrypted", false);
    }

    public boolean isDataEncryptionRequired() {
        return get("dataEncryptionRequired", false);
    }

    public void setDataEncryptionRequired(boolean required) {
        STATE.put("dataEncryptionRequired", required);
    }

    public boolean isPackageEncrypted(String pkgName) {
        return get("packageEncrypted " + pkgName, false);
    }

    public boolean isPackageEncryptionRequired(String pkgName) {
        return get("packageEncryptionRequired " + pkgName, false);
    }

    public void encryptPackage(String pkgName, boolean encrypt, boolean required) {
        STATE.put("packageEncrypted " + pkgName, encrypt);
        STATE.put("packageEncryptionRequired " + pkgName, required);
    }

    public int[] getPackageGids(String pkgName) {
        return get("packageGids " + pkgName, null);
    }

    public int getNfcState() {
        return get("nfcState", 1);
    }

    public void setNfcState(int state) {
        STATE.put("nfcState", state);
    }

    public int getWifiState() {
        return get("wifiState", 1);
    }

    public void setWifiState(int state) {
        STATE.put("wifiState", state);
    }

    public boolean clearApplicationUserData(String packageName) {
        STATE.put("clearApplicationUserData", packageName);
        return true;
    }

    public void blockAdb(boolean block) {
        STATE.put("adbBlocked", block);
    }

    public boolean isAdbBlocked() {
        return get("adbBlocked", false);
    }

    /** An empty filter allows every SSID. */
    public void setSsidFilter(List<String> allowedSsidList) {
        STATE.put("ssidFilter", new ArrayList<String>(allowedSsidList));
    }

    public boolean isSsidAllowed(String ssid) {
        List<String> filter = get("ssidFilter", Collections.<String>emptyList());
        return filter.isEmpty() || filter.contains(ssid);
    }

    /** Returns the response already given to this request, if any. */
    public String setAuthenticationRequest(String request) {
        STATE.put("authenticationRequest", request);
        return getAuthenticationResponse(request);
    }

    public String getAuthenticationRequest() {
        return get("authenticationRequest", null);
    }

    /** The app passes the whole request and its answer, "1" or "0". */
    public void setAuthenticationResponse(String request, String response) {
        STATE.put("authenticationResponse " + request, response);
    }

    public String getAuthenticationResponse(String request) {
        return get("authenticationResponse " + request, null);
    }

    public boolean checkSignature(int uid) {
        return get("signature " + uid, false);
    }

    public void blockUsb(boolean block) {
        STATE.put("usbBlocked", block);
    }

    public boolean isUsbBlocked() {
        return get("usbBlocked", false);
    }

    public void lockAdmin(boolean lock) {
        STATE.put("adminLocked", lock);
    }

    public boolean isAdminLocked() {
        return get("adminLocked", false);
    }

    public void setOtaDelay(int delay) {
        STATE.put("otaDelay", delay);
    }

    public int getOtaDelay() {
        return get("otaDelay", 0);
    }

    public void setSecureClipboard(List<String> packageNames) {
        STATE.put("setSecureClipboard", new ArrayList<String>(packageNames));
    }

    public void setPackageScanner(String componentName, boolean failOnTimeout, int timeoutMillis) {
        STATE.put("packageScanner", new String[] {
                componentName, Boolean.toString(failOnTimeout), Integer.toString(timeoutMillis) });
    }

    /** The scanner component, fail-on-timeout flag and timeout as set, or null. */
    public String[] getPackageScanner() {
        return get("packageScanner", null);
    }

    public void completePackageScan(int token, int status) {
        STATE.put("completePackageScan " + token, status);
    }
}
