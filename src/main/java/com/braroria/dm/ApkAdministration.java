/*
 * Applies app-management policies on a device: installing, uninstalling, disabling and enabling
 * listed apps, package-name and permission rules, restrictions on the corporate app list, and
 * antivirus settings. Policies arrive through setPolicies, and each handler records its outcome by
 * marking its DmSetting successful, failed or not supported. Installs are handed to a long-running
 * download thread through fields guarded by mDownloadThreadLock. That thread fetches each APK from
 * a server over a message socket, can check an MD5 hash, and asks the platform to install it.
 * Removals run on a Timer task that reschedules itself every minute until the tracked deletion
 * list is empty. Package broadcasts come in through PackageReceiver and processIntent, which
 * refresh the stored installed-app list and close out tracked installs and removals.
 */
package com.braroria.dm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.messagequeue.MessageQueueConnection;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.address.DefaultAddressIds;
import com.braroria.rpc.dm.SettingState;
import com.braroria.rpc.dm.StreamingDataRequest;
import com.braroria.rpc.dm.StreamingDataRequestType;
import com.braroria.rpc.dm.StreamingDataResponse;
import com.braroria.rpc.dm.StreamingDataState;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.thrift.MessageSocketStreamingRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initialize must run before setPolicies, processIntent or dailyHousekeepingCall, because they all
 * dereference mState, mPkgManager and mInstalledAppsList, and only initialize sets them.
 */
public class ApkAdministration  implements IDeviceManagerComponent 
{
  public static final String COMPONENT_NAME = "ApkAdministration";
  private static final String TAG = ApkAdministration.class.getSimpleName();
  public static final String ACTION_BLACKLIST_UPDATED = "com.braroria.dm.BLACKLIST_UPDATED";
  /**
   * Every policy and status value this component reads or writes through mDmSettingsUtil is stored
   * under this settings URI.
   */
  private static final String URI = SettingsDirectory.URI_APK_ADMIN;
  /**
   * Splits app entries of the form name, name-version or name-version-hash. For example,
   * "pkg-2.0-h" gives the package "pkg", the version "2.0" and the hash "h", so package names in
   * these lists cannot contain this character.
   */
  private static final String separator = "-";
  private DmSettingsUtil mDmSettingsUtil = null;
  private Timer mTimerUninstaller = null;
  /**
   * Maps a package-name pattern to "true" or "false". The map is rebuilt from scratch on every
   * updateNameRules call and then pushed whole to the device manager.
   */
  private HashMap<String, String> mInstallNameRules = null;
  private HashMap<String, String> mInstallPermRules = null;
  /**
   * Keyed by "package:permission" with the allowed flag as the value. The map is kept between
   * calls so that the next update can reverse earlier denials when the platform cannot clear them
   * in one call.
   */
  private HashMap<String, String> mPkgPermRules = null;
  private InstalledAppListManager mInstalledAppsList = null;
  private PackageManager mPkgManager;
  /**
   * Guards the handoff of a new install job: installApps writes the flag and the APK array, and
   * the download thread reads and resets both inside the same block.
   */
  private Object mDownloadThreadLock = new Object();
  private boolean mDownloadThreadNewJob = false;
  /**
   * The pending job's entries from the install_apps setting. A second installApps call before the
   * thread picks up the job replaces this array.
   */
  private String[] mDownloadThreadNewJobApks = null;
  private DownloadAndInstallApp mDownloadThread = null;
  /**
   * Set once by teardown. The download loop exits when it sees the flag, and scheduleForRemoval
   * refuses to start new timers after it is set.
   */
  private boolean mShuttingDown = false;
  private DeviceManager3LM mDmService;
  private DeviceManagerComponentState mState;
  
  /**
   * mDmService comes from the platform singleton. Some callers check it for null before use.
   */
  public ApkAdministration()
  {
    mInstallNameRules = new HashMap<String, String>();
    mInstallPermRules = new HashMap<String, String>();
    mPkgPermRules = new HashMap<String, String>();
    mDmSettingsUtil = new DmSettingsUtil();
    mDmService = DeviceManager3LM.getInstance();
  }
  
  /**
   * The order matters: mPkgManager must be set before InstalledAppListManager is built and before
   * the background refresh, which reads it. programDeviceManagerService re-disables apps recorded
   * as disabled. The download thread starts last because its loop uses mInstalledAppsList. The
   * method always returns true.
   */
  public boolean initialize(DeviceManagerComponentState state)
  {
    mState = state;
    mPkgManager = mState.deviceConnectionService.getPackageManager();
    mInstalledAppsList = new InstalledAppListManager(mDmSettingsUtil, mState);
    updateListOfInstalledApps();
    programDeviceManagerService();
    mDownloadThread = new DownloadAndInstallApp();
    mDownloadThread.start();
    AvScanner.start();
    return true;
  }
  
  public void postInitialize()
  {   
  }
  
  public String getURI()
  {
    return URI;
  }

  public void loadDefaultSettings()
  {   
  }
  
  /**
   * Sets the shutdown flag first, so that scheduleForRemoval rejects new timers and the download
   * loop stops. It then cancels any pending removal timer and wakes the download thread twice,
   * pausing DOWNLOAD_WAIT_TO_TEARDOWN_INTERVAL after each wake.
   */
  @Override
  public void teardown()
  {
    AvScanner.teardown();
    mShuttingDown = true;
    // Uses the same monitor as the synchronized scheduleForRemoval, so a timer cannot be replaced
    // between the null check and the cancel.
    synchronized(this)
    {
      if(mTimerUninstaller != null)
      {
        mTimerUninstaller.cancel();
        mTimerUninstaller = null;
      }
    }
    if (mDownloadThread != null)
    {
      // The download thread waits on this monitor for up to 120 seconds. notifyAll cuts that wait
      // short so the loop rechecks mShuttingDown.
      synchronized(mDownloadThread)
      {
        mDownloadThread.notifyAll();
      }
      SystemClock.sleep(DOWNLOAD_WAIT_TO_TEARDOWN_INTERVAL);
      synchronized(mDownloadThread)
      {
        mDownloadThread.notifyAll();
      }
      SystemClock.sleep(DOWNLOAD_WAIT_TO_TEARDOWN_INTERVAL);
    }
  }
    
  /**
   * Keys are handled in the map's iteration order, and keys the chain does not recognise are
   * ignored. A new corp_apps value also re-applies the three dependent corp policies from their
   * stored values, so those policies cover the new app list. This adds entries to the map the
   * caller passed in.
   */
  @Override
  public void setPolicies(final Map<String, DmSetting> newSettings)
  {
    Debug3LM.spew(TAG, "Processing new settings");
    if(newSettings.containsKey("corp_apps"))
    {
      for (String corpPolicyKey : new String[]{"corp_encryption", "corp_block_copy_paste", "corp_prevent_removal"})
      {
        if(!newSettings.containsKey(corpPolicyKey))
        {
          // Passing null as the default means a corp policy that was never stored is left out
          // rather than applied with an empty value.
          DmSetting policy = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, corpPolicyKey, null);
          if(policy!=null)
          {
            newSettings.put(corpPolicyKey, policy);
          }
        }
      }
    }
    for (String key: newSettings.keySet())
    {
      DmSetting setting = newSettings.get(key);
      if (key.equals("name_rules"))
      {
        updateNameRules(setting);
      }
      else if (key.equals("corp_apps"))
      {
        // corp_apps has no direct effect. The corp_* handlers read its stored value, so only
        // success is recorded here.
        setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
      }
      else if (key.equals("disable_apps"))
      {
        disableAppsPolicy(setting);
      }
      else if (key.equals("perm_rules"))
      {
        updatePermRules(setting);
      }
      else if (key.equals("pkg_perm_rules"))
      {
        updatePkgPermRules(setting);
      }
      else if (key.equals("custom_notification"))
      {
        setCustomNotification(setting);
      }
      else if (key.equals("install_apps"))
      {
        installApps(setting);
      }
      else if (key.equals("uninstall_apps"))
      {
        uninstallApps(setting);
      }
      else if (key.equals("corp_delete"))
      {
        corpAppsWipeData(setting);
      }
      else if (key.equals("corp_block_copy_paste"))
      {
        corpAppsBlockCopyPaste(setting);
      }
      else if (key.equals("corp_encryption"))
      {
        corpAppsEncryptionRequired(setting);
      }
      else if (key.equals("corp_prevent_removal"))
      {
        corpAppsPreventUninstall(setting);
      }
      else if (key.equals("enable_apps"))
      {
        enableApps(setting);
      }
      else if (key.equals("av_settings"))
      {
        // configure gets every collaborator the scanner needs, and a blacklist refresh is
        // requested right after any settings change.
        AvScanner.configure(setting, mDmSettingsUtil, mState.deviceConnectionService, this, mState.appContext, mState, mPkgManager);
        AvScanner.submitBlacklistUpdateRequest();
      }
    }
  }

  /**
   * Runs at startup and disables again every app the tracking list records as disabled. A missing
   * platform method is logged and the loop moves on to the next app.
   */
  private void programDeviceManagerService()
  {
    Debug3LM.spew(TAG, "Initialization -- disabling apps that should be disabled");
    ArrayList<DmSetting> disabledApps = mInstalledAppsList.getDisabledApps();
    for (DmSetting setting : disabledApps)
    {
      try
      {
        Debug3LM.spew(TAG, "Disabling app:"+setting.key);
        mState.deviceManager.disablePackage(setting.key);
      }
      catch(NoSuchMethodException ex)
      {
        Debug3LM.error(TAG, "Errm... Something bad happened and could not reach Device mgr service", ex);          
      }
    }
  }
  
  /**
   * Runs only for a valid, not-yet-executed value. Each comma-separated name is trimmed and
   * dropped from the removal tracking list before it is enabled, so the removal timer will not
   * disable it again. The setting is marked once per app, so its final mark comes from the last
   * app processed.
   */
  private void enableApps(final DmSetting setting)
  {
    Debug3LM.spew(TAG, "Enable apps:"+setting.value);
    if(!setting.isExecuted() && setting.isValidValue())
    {
      String[] listOfApps = setting.value.split(",");     
      for(String app : listOfApps)
      {
        mInstalledAppsList.delete(app.trim());
        try
        {
          mState.deviceManager.enablePackage(app.trim());
          setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
        catch(NoSuchMethodException ex)
        {
          Debug3LM.error(TAG, "Errm... Something bad happened and could not reach Device mgr service", ex);          
          setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
        }
      }
    }
  }
  
  /**
   * The text is also the body of every notifyUser notification, because notifyUser reads the
   * stored custom_notification value. The setting is marked successful even when the platform
   * method is missing.
   */
  private void setCustomNotification(final DmSetting setting)
  {
    Debug3LM.spew(TAG, "Setting custom notification to:"+setting.value);
    try
    {
      mState.deviceManager.setNotificationText(setting.value);
    }
    catch(NoSuchMethodException ex)
    {
      Debug3LM.error(TAG, "Errm... Something bad happened and could not reach Device mgr service", ex);  
    }
    setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
  }

  /**
   * Reads the stored corp_apps list, which defaults to empty. A value of exactly "1" passes true
   * to encryptPackage, and any other value passes false. Packages under this component's own
   * prefix are skipped. The first missing-method error marks the setting not supported and stops
   * processing the remaining packages.
   */
  private void corpAppsEncryptionRequired(final DmSetting setting)
  {
    Debug3LM.spew(TAG, "Encryption required for apps: "+setting.value);
    DmSetting corpApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "corp_apps", DmSetting.defaultPolicy(URI, "corp_apps", ""));
    ArrayList<String> pkgs = new ArrayList<String>();
    parseRules(pkgs, corpApps.value);
    boolean value = false;
    if(setting.isValidValue() && setting.value.equals("1"))
    {
      value = true;
    }
    for(String pkg : pkgs)
    {
      try
      {
        if(mDmService != null && !pkg.startsWith("com.braroria.dm"))
        {
          mDmService.encryptPackage(pkg, value, true);
        }
      }
      catch(NoSuchMethodException noe)
      {
        Debug3LM.spew(TAG, "Method not found while encrypting");
        setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
        return;
      }
    }
    setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
  }
    
  /**
   * The flag is inverted: "1" stores "false" for every corp app and any other value stores "true".
   * For example, corp_apps "a,b" with the setting "1" gives {a:"false", b:"false"}. An empty
   * corp_apps list sends an empty map.
   */
  private void corpAppsPreventUninstall(final DmSetting setting)
  {
    Debug3LM.spew(TAG, "Preventing uninstall of apps:"+setting.value);
    DmSetting corpApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "corp_apps", DmSetting.defaultPolicy(URI, "corp_apps", ""));
    HashMap<String, String> preventUninstallApps = new HashMap<String, String>();
    boolean value = true;
    if(setting.isValidValue() && setting.value.equals("1"))
    {
      value = false;
    }
    parseRules(preventUninstallApps, corpApps.value, value); 
    try
    {
      mState.deviceManager.setAppUninstallPkgNamePolicies(preventUninstallApps);
      setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
    }
    catch(NoSuchMethodException nme)
    {
      //no such method;
      Debug3LM.spew(TAG, "Method not found for corp apps prevent uninstall");
      setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
    }
  }
  
  /**
   * Only the value "1" fills the list with the corp apps. In every other case an empty list is
   * passed to setSecureClipboard.
   */
  private void corpAppsBlockCopyPaste(final DmSetting setting)
  {
    Debug3LM.spew(TAG, "Preventing copy and paste from apps:"+setting.value);
    DmSetting corpApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "corp_apps", DmSetting.defaultPolicy(URI, "corp_apps", ""));
    ArrayList<String> blockCopyPasteApps = new ArrayList<String>();
    if(setting.isValidValue() && setting.value.equals("1"))
    {
      parseRules(blockCopyPasteApps, corpApps.value);
    }
    try
    {
      mState.deviceManager.setSecureClipboard(blockCopyPasteApps);
      setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
    }
    catch(NoSuchMethodException nme)
    {
      //no such method;
      Debug3LM.spew(TAG, "Method not found for blocking copy and paste");
      setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
    }
  }
  
  
  /**
   * A one-shot action: it does nothing for an invalid value, for "0", or once executed. For each
   * corp app outside this component's prefix it clears the app's user data and deletes its
   * keystore key. If the stored corp_apps value is invalid, the setting is left unmarked.
   */
  private void corpAppsWipeData(DmSetting setting)
  {
    Debug3LM.spew(TAG, "Preventing uninstall of apps:"+setting.value);
    if(!setting.isValidValue() || setting.value.equals("0") || setting.isExecuted())
    {
      return;
    }
    else
    {
      DmSetting corpApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "corp_apps", DmSetting.defaultPolicy(URI, "corp_apps", ""));
      if(corpApps.isValidValue())
      {
        String[] pkgs = corpApps.value.split(",");
        for(String appKey : pkgs)
        { 
          DeviceManager3LM dmService = DeviceManager3LM.getInstance();
          if(dmService != null && !appKey.startsWith("com.braroria.dm"))
          {
            try
            {
              dmService.clearApplicationUserData(appKey);
              mState.deviceManager.keyStoreDeleteKey(appKey);
            }
            catch(NoSuchMethodException nme)
            {
              //no such method;
              Debug3LM.spew(TAG, "Method not found while clearing data");
              setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
              return;
            }
          }
        }
        setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
      }
    }
  }

  /**
   * Rebuilds the name rules from three stored sources. Entries from name_rules are parsed as
   * pattern:allowed, then every disable_apps name and every av_blacklist name is forced to
   * "false". Later puts override earlier ones, so name_rules "x:true" together with disable_apps
   * "x" ends up as x:"false".
   */
  private void updateNameRules(final DmSetting setting)
  {
    Debug3LM.spew(TAG, "Updating apk installation name rules");
    //update name rules map
    mInstallNameRules.clear();
    parseRules(mInstallNameRules, setting.value);
    //need to also pull the disable apps rules
    DmSetting disableAppsSetting = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "disable_apps", DmSetting.defaultPolicy(URI, "disable_apps", ""));
    parseDisableRules(mInstallNameRules, disableAppsSetting.value);
    //need to also pull the av blacklist rules
    DmSetting avBlacklist = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "av_blacklist", DmSetting.defaultPolicy(URI, "av_blacklist", ""));
    parseDisableRules(mInstallNameRules, avBlacklist.value);
    
    try
    {
      mState.deviceManager.setAppInstallPkgNamePolicies(mInstallNameRules);
      setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
    }
    catch(NoSuchMethodException ex)
    {
      Debug3LM.error(TAG, "Did not find method to apply name rules", ex);
      setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
    }
  }

  /**
   * Queues the listed apps for removal and starts the removal timer 100 ms later. It then enables
   * any previously disabled app that is no longer listed. With an invalid value nothing is queued
   * and every tracked disabled app is enabled. Name rules are always rebuilt afterwards, because
   * they include the disable list.
   */
  private void disableAppsPolicy(DmSetting setting)
  {
    Debug3LM.spew(TAG, "Apps disable policy:"+setting.value);
    //update the disable app rules
    if(!setting.isExecuted())
    {
      String[] listOfApps = setting.isValidValue() ? setting.value.split(",") : new String[0];
      if(setting.isValidValue())
      {
        mInstalledAppsList.addAppsForDeletion(listOfApps);    
        scheduleForRemoval(setting, 100);   
      }
      ArrayList<DmSetting> toEnableApps = mInstalledAppsList.getDisabledApps(); 
      //pull out all apps that are already marked for disabling because they will have current state DISABLED_SUCCESS
      //this list will be short, so a linear search should be ok
      for (String app : listOfApps)
      {
        DmSetting appSetting = DmSetting.defaultPolicy(SettingsDirectory.URI_INTERNAL_APP_REMOVE, app, InstalledAppListManager.ApplicationRemovalState.DISABLED_SUCCESS.toString());
        // Removal depends on DmSetting equality matching an entry built from the internal removal
        // URI, the app name and the DISABLED_SUCCESS state. Tracked apps in any other state stay
        // in toEnableApps.
        toEnableApps.remove(appSetting);
      }
      //apps that are not in the disable rule, need to be enabled
      for (Iterator<DmSetting> iter = toEnableApps.iterator() ; iter.hasNext(); )
      {
        DmSetting appSetting = iter.next();
        mInstalledAppsList.delete(appSetting.key);
        try
        {
          mState.deviceManager.enablePackage(appSetting.key);
        }
        catch(NoSuchMethodException ex)
        {
          Debug3LM.error(TAG, "Unable to enable app:"+appSetting.key, ex);          
        }
      }
    }

    // need to update name rules, since they include the apps to disable
    DmSetting disableAppNameSetting = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "name_rules", DmSetting.defaultPolicy(URI, "name_rules", ""));
    // updateNameRules also marks the stored name_rules setting, not only this disable_apps
    // setting.
    updateNameRules(disableAppNameSetting);
    setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
  }
  
  /**
   * The map is cleared first, so an empty or invalid value pushes an empty rule set to the
   * platform.
   */
  private void updatePermRules(DmSetting setting)
  {
    Debug3LM.spew(TAG, "Updating apk installation perm rules");
    //update perm rules map
    mInstallPermRules.clear();
    parseRules(mInstallPermRules, setting.value);
    
    try
    {
      mState.deviceManager.setAppInstallPermissionPolicies(mInstallPermRules);
      setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
    }
    catch(NoSuchMethodException ex)
    {
      Debug3LM.error(TAG, "Did not find platform method to apply perm rules", ex);
      setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
    }
  }
  
  
  /**
   * Splits at the last colon, so the pattern part may itself contain colons: "a:b:c" stores key
   * "a:b" with value "c". pos > 0 drops entries that have no colon or an empty pattern, such as
   * ":x". The map is not cleared here; callers clear it first.
   */
  private void parseRules(HashMap<String, String> rulesMap, String rulesEncoded)
  {
    //
    // Encode rules
    // rule1:allowed,rule2:allowed,.....
    // Rules without an allowed part are skipped
    //
    
    if (rulesEncoded != null && rulesEncoded.trim().length() != 0)
    {
      String[] ruleArray = rulesEncoded.split(",");
      
      int pos;
      for (String rule : ruleArray)
      {
        pos = rule.lastIndexOf(':');
        if(pos > 0)
        {
          String nameRegex = rule.substring(0, pos);
          String allowed = rule.substring(pos+1);
          rulesMap.put(nameRegex, allowed);
          Debug3LM.spew(TAG, "Rule:"+nameRegex+" : "+allowed);
        }
      }
    }
  }

  /**
   * Each non-empty name maps to "false". Empty items from ",," are skipped, and names are not
   * trimmed.
   */
  private void parseDisableRules(HashMap<String, String> rulesMap, String rulesEncoded)
  {
    if (rulesEncoded != null && rulesEncoded.trim().length() != 0)
    {
      String[] ruleArray = rulesEncoded.split(",");
      for (String appName : ruleArray)
      {
        if(appName.length() > 0)
        {
          rulesMap.put(appName, "false");
          Debug3LM.spew(TAG, "Rule:"+appName+" : false");
        }
      }
    }
  }
  /**
   * The map is cleared only when the input has content. Blank input leaves the map unchanged, so
   * callers pass a freshly built map.
   */
  private void parseRules(HashMap<String, String> rulesMap, String rulesEncoded,
      boolean value)
  {
    //
    // Encode rules
    // rule1,rule2,.....
    // Every rule gets the given value
    //
    
    if (rulesEncoded != null && rulesEncoded.trim().length() != 0)
    {
      String[] ruleArray = rulesEncoded.split(",");
      rulesMap.clear();
      for (String rule : ruleArray)
      {
        rulesMap.put(rule, Boolean.toString(value));
        Debug3LM.spew(TAG, "Rule:"+rule+" : "+Boolean.toString(value));
      }
    }
  }
  
  /**
   * Appends without trimming. split keeps empty items between consecutive commas but drops
   * trailing empty items.
   */
  private void parseRules(ArrayList<String> rulesList, String rulesEncoded)
  {
    //
    // Encode rules
    // rule1,rule2,.....
    //
    
    if (rulesEncoded != null && rulesEncoded.trim().length() != 0)
    {
      String[] ruleArray = rulesEncoded.split(",");
      for (String rule : ruleArray)
      {
        rulesList.add(rule);
      }
    }
  }
  
  /**
   * Acts only for the four listed permissions. For each installed package that requests the
   * permission and that the device manager reports as not holding it, the package's background
   * processes are killed. piList must have been fetched with GET_PERMISSIONS, otherwise
   * requestedPermissions is null.
   */
  @SuppressWarnings("deprecation")
  private void killApps(String permission, List<PackageInfo> piList)
  {
    if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
        permission.equals(Manifest.permission.BLUETOOTH_ADMIN) ||
        permission.equals(Manifest.permission.BLUETOOTH) ||
        permission.equals(Manifest.permission.INTERNET))
    {
      for(PackageInfo pi : piList)
      {
        if(pi.requestedPermissions != null)
        {
          for(String perm : pi.requestedPermissions)
          {
            try
            {
              if(perm.equals(permission) && 
                  !mState.deviceManager.checkPackagePermission(permission, pi.packageName))
              {
                ActivityManager am = (ActivityManager) mState.appContext.getSystemService(Context.ACTIVITY_SERVICE);
                Debug3LM.spew(TAG, "Background killing...: " + pi.packageName);
                am.killBackgroundProcesses(pi.packageName);
              }
            }
            catch(NoSuchMethodException noe)
            {
              Debug3LM.error(TAG, "Unable to connect to DeviceManager3LMService", noe);
            }
          }
        }
      }
    }    
  }
  
  /**
   * Has four steps. It clears the old platform rules, or reverses the previous denials one by one.
   * It parses the new rules. It applies each rule. It kills background processes of apps that
   * request any permission it touched. For example, ".*:android.permission.INTERNET:false" becomes
   * key ".*:android.permission.INTERNET" with allowed false, and then pkg null with perm INTERNET.
   */
  private void updatePkgPermRules(DmSetting setting)
  {
    Debug3LM.spew(TAG, "Updating apk installation name rules");
    HashSet<String> permSet = new HashSet<String>();
    //clear out old rules
    try
    {
      // When the platform cannot clear all rules at once, the catch block re-grants every pair
      // denied in the previous mPkgPermRules. A failure there marks the setting not supported and
      // ends the update.
      mDmService.clearPackagePermissions();
    }
    catch(NoSuchMethodException ex)
    {
      for(String rule : mPkgPermRules.keySet())
      {
        int pos = rule.lastIndexOf(':');
        String pkg = rule.substring(0, pos);
        if(pkg.equals(".*"))
        {
          // The all-packages pattern ".*" is passed to setPackagePermission as null, not as the
          // literal pattern.
          pkg = null;
        }
        String perm = rule.substring(pos+1);
        boolean allowed = Boolean.parseBoolean(mPkgPermRules.get(rule));
        if(!allowed)
        {
          try
          {
            permSet.add(perm);
            mState.deviceManager.setPackagePermission(perm, pkg, true);
          }
          catch(NoSuchMethodException ex2)
          {
            Debug3LM.error(TAG, "Didnt find method to apply dynamic permissions", ex2);
            setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
            return;
          }
        }
      }
    }
    //update package permission rules map
    if(!setting.isValidValue())
    {
      mPkgPermRules.clear();
    }
    else
    {
      mPkgPermRules.clear();
      parseRules(mPkgPermRules, setting.value);
    }
    for(String rule : mPkgPermRules.keySet())
    {
      int pos = rule.lastIndexOf(':');
      String pkg = rule.substring(0, pos);
      if(pkg.equals(".*"))
      {
        pkg = null;
      }
      String perm = rule.substring(pos+1);
      boolean allowed = Boolean.parseBoolean(mPkgPermRules.get(rule));
      try
      {
        permSet.add(perm);
        if(!allowed)
        {
          // Before a permission is denied, this component's own package pattern is explicitly
          // granted that permission.
          mState.deviceManager.setPackagePermission(perm, DeviceManager.getDmPackageName(mState.deviceConnectionService)+".*.*.*.*", true);
        }
        mState.deviceManager.setPackagePermission(perm, pkg, allowed);
      }
      catch(NoSuchMethodException ex)
      {
        Debug3LM.error(TAG, "Didn't find method to apply dynamic permissions.", ex);
        setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
        return;
      }
    }
    // GET_PERMISSIONS fills requestedPermissions, which killApps reads.
    List<PackageInfo> piList = mPkgManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
    for(String perm : permSet)
    {
      killApps(perm, piList);
    }
    setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
  }
  
  /**
   * Runs on a new thread each time. It stores all_apps as a CSV in which every name is followed by
   * a comma, and all_apps_new as a JSON array of pkg, name, ver and, for system apps, sysapp. It
   * then reconciles the current state of the stored install_apps and disable_apps settings against
   * the installed list.
   */
  public void updateListOfInstalledApps()
  {
    new Thread()
    {
      public void run()
      {
        List<PackageInfo> appList = mPkgManager.getInstalledPackages(0);
        StringBuffer list = new StringBuffer();
        ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
        for (PackageInfo app : appList)
        {
          list.append(app.packageName);
          list.append(",");
          JSONObject obj = new JSONObject();
          try
          {
            CharSequence name = app.applicationInfo.loadLabel(mPkgManager);
            obj.put("pkg", app.packageName);
            obj.put("name", (name==null)? "" : name.toString());
            obj.put("ver", (app.versionName==null)? "" : app.versionName);
            if(0 != (app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM))
            {
              obj.put("sysapp", true);
            }
          } catch (JSONException e){}
          jsonList.add(obj);
        }
        String allInstalled = list.toString();
        mDmSettingsUtil.update(mState.deviceConnectionService,
                               DmSetting.status(URI, "all_apps", allInstalled, SettingsDirectory.getCurrentWatermark(),
                                                SettingState.SUCCESS, System.currentTimeMillis(), System.currentTimeMillis(), ""));
        JSONArray jsonArray = new JSONArray(jsonList);
        mDmSettingsUtil.update(mState.deviceConnectionService,
            DmSetting.status(URI, "all_apps_new", jsonArray.toString(), SettingsDirectory.getCurrentWatermark(),
                             SettingState.SUCCESS, System.currentTimeMillis(), System.currentTimeMillis(), ""));
        boolean appMissing = false;
        int appIx;
        DmSetting installApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "install_apps", null);
        if (installApps != null && installApps.value != null)
        {
          String[] listOfApps = installApps.value.split(",");
          for(appIx = 0; appIx < listOfApps.length; appIx++)
          {
            String[] components = listOfApps[appIx].split(separator);
            if (components.length > 0)
            {
              // Because every name in the CSV ends with a comma, "name," at index 0 or ",name,"
              // anywhere matches whole names only. For example, with the list "xa,b," the app "a"
              // finds "a," at index 1 but no ",a,", so it counts as missing.
              if (allInstalled.indexOf(components[0] + ",") < 0 ||
                  (allInstalled.indexOf(components[0] + ",") > 0 && allInstalled.indexOf("," + components[0] + ",") < 0))
              {
              // We did not find the entry at the beginning of the List OR we did but it was not preceded by a ","
                appMissing = true;
                break;
              }
            }
          }
          
          // An empty install_apps value always counts as success.
          if (appMissing && !"".equals(installApps.value))
          {
            installApps.markCurrentStateFailed(mDmSettingsUtil, mState.deviceConnectionService);
          }
          else
          {
            installApps.markCurrentStateSuccess(mDmSettingsUtil, mState.deviceConnectionService);            
          }
        }
        
        boolean appPresent = false;
        DmSetting uninstallApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "disable_apps", null);
        if (uninstallApps != null && uninstallApps.value != null)
        {
          String[] listOfApps = uninstallApps.value.split(",");
          for(appIx = 0; appIx < listOfApps.length; appIx++)
          {
            String[] components = listOfApps[appIx].split(separator);
            if (components.length > 0)
            {
              if (allInstalled.indexOf(components[0] + ",") == 0 ||
                  allInstalled.indexOf("," + components[0] + ",") >= 0)
              {
                try
                {
                  // Only an installed app whose enabled state is neither DISABLED nor
                  // DISABLED_USER counts as still present.
                  if (mPkgManager.getApplicationEnabledSetting(components[0]) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                      && mPkgManager.getApplicationEnabledSetting(components[0]) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                  {
                    Debug3LM.warn(TAG, "App is not disabled: " + components[0] + " in state "
                                  + mPkgManager.getApplicationEnabledSetting(components[0]));
                    appPresent = true;
                    break;
                  }
                }
                catch(IllegalArgumentException ex)
                {
                  // Means the app is not installed.
                }
              }
            }
          }
          // Failure is reported only on API level 14 and above. On older releases the check always
          // records success.
          if (appPresent && !"".equals(uninstallApps.value) && android.os.Build.VERSION.SDK_INT >= 14 )
          {
            uninstallApps.markCurrentStateFailed(mDmSettingsUtil, mState.deviceConnectionService);
          }
          else
          {
            uninstallApps.markCurrentStateSuccess(mDmSettingsUtil, mState.deviceConnectionService);
          }
        }
      }
    }.start();
  }
  
  /**
   * An empty value completes at once. A valid, not-yet-executed value is posted to the download
   * thread as a pending job, and the setting is marked later by the thread. An executed setting is
   * ignored.
   */
  private void installApps(DmSetting setting)
  {
    if (!setting.isExecuted() && setting.value != null && setting.value.equals(""))
    {
      setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
      setting.markCurrentStateSuccess(mDmSettingsUtil, mState.deviceConnectionService);
    }
    else if (!setting.isExecuted() && setting.isValidValue())
    {
      Debug3LM.spew(TAG, "Submitting download job: " + setting.value);
      String[] listOfApps = setting.value.split(",");
      // hand the job over to the download thread
      synchronized(mDownloadThreadLock)
      {
        mDownloadThreadNewJob = true;
        mDownloadThreadNewJobApks = listOfApps;
      }
    }
  }
  
  /**
   * An empty value completes at once. Otherwise the apps join the shared deletion list and the
   * removal timer fires after 100 ms. The setting is marked successful only when that list has
   * emptied.
   */
  private void uninstallApps(DmSetting setting)
  {
    Debug3LM.spew(TAG, "Uninstalling apps setting:" + setting.value);
    if (!setting.isExecuted() && setting.value != null && setting.value.equals(""))
    {
      setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
      setting.markCurrentStateSuccess(mDmSettingsUtil, mState.deviceConnectionService);
    }
    else if (!setting.isExecuted() && setting.isValidValue())
    {
      String[] listOfApps = setting.value.split(",");
      mInstalledAppsList.addAppsForDeletion(listOfApps);
      scheduleForRemoval(setting, 100);
    }
  }
  
  /**
   * Shares the tracking list, the package manager and the job-handoff fields with the outer class.
   * One instance lives for the whole component lifetime.
   */
  class DownloadAndInstallApp extends Thread
  {
    /**
     * The delay between passes. The longer delay below applies while non-market installs are
     * blocked, and it is also passed as the connect argument in connectToEnterpriseServer.
     */
    private static final long DOWNLOAD_WAKEUP_INTERVAL = 5000; //for retrying exception prone download
    private static final long DOWNLOAD_WAKEUP_NON_MARKET_BLOCK = 120000; //for retrying non market block
    /**
     * A job ends when every app has at least this many attempts, or when the loop has made
     * MAX_RETRIES_MASTER passes on the job.
     */
    private static final int MAX_RETRIES_PER_APP = 5;
    private static final int MAX_RETRIES_MASTER = 1000;

    /**
     * Each pass waits, picks up a new job when the current one is finished or exhausted, checks
     * the preconditions, and then tries each APK whose tracked state is PENDING. Any check that
     * fails moves straight to the next pass.
     */
    public void run()
    {
      Debug3LM.spew(TAG, "Running app installer thread");
      boolean nonMarketBlocked = false;
      boolean lateExecutionMode = false;
      // When the device manager does not provide getVersion, every pass also requires the system
      // INSTALL_NON_MARKET_APPS setting to be on before downloading.
      try
      {
        mState.deviceManager.getVersion();
      }
      catch(NoSuchMethodException e1)
      {
        lateExecutionMode = true;
      }
      boolean needNewJob = true;
      String[] apksToInstall = null;
      int[] apksRetries = null;
      int retryCount = 0;

      while(!mShuttingDown)
      {
        try
        {
          synchronized(mDownloadThread)
          {
            // Waits 5 seconds normally and 120 seconds while non-market installs are blocked.
            // teardown's notifyAll ends the wait early.
            mDownloadThread.wait(nonMarketBlocked ? DOWNLOAD_WAKEUP_NON_MARKET_BLOCK : DOWNLOAD_WAKEUP_INTERVAL);
          }
        }
        catch(InterruptedException ie)
        {
          Debug3LM.warn(TAG, "Download thread wait interrupted");
          if (mShuttingDown)
          {
            continue;
          }
        }
        // On the first pass needNewJob is true, so tooManyRetries is never called while
        // apksRetries is still null.
        if (needNewJob || tooManyRetries(retryCount, apksRetries))
        {
          if (!needNewJob)
          {
            // Means too many retries. Will report success
            if (!mDownloadThreadNewJob && !nonMarketBlocked)
            {
              reportInstallSuccess();
            }
            Debug3LM.spew(TAG, "Download job aborted");
            needNewJob = true;
          }
          // Deletes downloaded files left over from the previous job before switching jobs. A null
          // array on the first pass is handled inside the method.
          removeAllDownloads(apksToInstall);
          synchronized(mDownloadThreadLock)
          {
            if (!mDownloadThreadNewJob)
            {
              // When no job is pending, needNewJob stays true and the loop goes back to waiting.
              continue;
            }
            apksToInstall = mDownloadThreadNewJobApks;
            mDownloadThreadNewJobApks = null;
            mDownloadThreadNewJob = false;
          }
          // Resets the tracked download list, the per-app counters and the non-market flag for the
          // new job.
          mInstalledAppsList.removeAllAppsForDownload();
          mInstalledAppsList.addAppsForDownload(apksToInstall);
          apksRetries = new int[apksToInstall.length];
          retryCount = 0;
          needNewJob = false;
          nonMarketBlocked = false;
          Debug3LM.spew(TAG, "Picked up a new download job");
        }
        // Counts every pass of the job, including passes that end early at the checks below.
        retryCount++;
        if(lateExecutionMode && Settings.Secure.getInt(mState.appContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0)
        {
          if(!nonMarketBlocked)
          {
            // The notification is posted only when the state changes to blocked, not on every
            // pass.
            notifyNonMarket();
          }
          Debug3LM.warn(TAG, "Non-Market apps are blocked. Please enable.");
          nonMarketBlocked = true;
          continue;
        }
        // getFileStreamPath serves as a readiness check on the service before any file is written.
        if(mState.deviceConnectionService == null || mState.deviceConnectionService.getFileStreamPath("a") == null)
        {
          Debug3LM.spew(TAG, "File stream dir is null.");
          continue;
        }
        MessageQueueConnection dmConnection = mState.deviceConnectionService.getSettingSync().getConnection();
        if (dmConnection == null)
        {
          Debug3LM.spew(TAG, "Router connection is null");
          continue;
        }

        // Stays false only when every app was skipped as already present, over its limit, or in a
        // state other than PENDING or INSTALLING. That case ends the job as complete.
        boolean attemptedInstall = false;
        for (int i=0; i<apksToInstall.length; i++)
        {
          if (apksRetries[i] > MAX_RETRIES_PER_APP)
          {
            continue;
          }
          String apk = apksToInstall[i];
          if (apk == null)
          {
            Debug3LM.spew(TAG, "Null Apk: unexpected!");
            apksRetries[i]++;
            continue;
          }
          // This is a package that may require download
          InstalledAppListManager.ApplicationInstallState appState = mInstalledAppsList.getInstalledAppStatus(apk);

          try
          {
            // Skip the download if the package is already present
            String[] components = apk.split(separator);
            // Looks up the package-name part of an entry that has a version or hash, and the whole
            // entry otherwise.
            PackageInfo pkgInfo = mPkgManager.getPackageInfo(components.length > 1 ? components[0] : apk, 0);
            // An entry with fewer than three parts counts as present whatever its version, so
            // "pkg-2.0" is never downloaded while pkg is installed. "pkg-2.0-h" is downloaded only
            // when the installed versionName differs from "2.0".
            if (components.length < 3 || components[1].equals(pkgInfo.versionName))
            {
              Debug3LM.spew(TAG, "Not downloading Apk: " + apk + " (already present)");
              if (appState != InstalledAppListManager.ApplicationInstallState.INSTALL_SUCCESS)
              {
                mInstalledAppsList.markAppInstallationSuccessful(apk);
              }
              // Present apps still add to their counter, so a job where everything is installed
              // eventually reaches the retry limit.
              apksRetries[i]++;
              continue;
            }
          }
          catch (PackageManager.NameNotFoundException e)
          {
            // Not installed yet, so it gets downloaded
          }
          
          // Only PENDING apps are downloaded. INSTALLING counts as an attempt, so the job stays
          // open until the package-added broadcast marks the install successful.
          if (appState != InstalledAppListManager.ApplicationInstallState.PENDING)
          {
            Debug3LM.spew(TAG, "Not downloading Apk: " + apk + " status: " + appState);
            if (appState == InstalledAppListManager.ApplicationInstallState.INSTALLING)
            {
              attemptedInstall = true;
            }

            continue;
          }
          
          attemptedInstall = true;
          
          Debug3LM.spew(TAG, "Downloading app: "+apk+"["+ appState + "]");
          // Opens a new socket for each APK and closes it after that APK's attempt.
          MessageSocket<PacketAddress> socket = connectToEnterpriseServer(dmConnection);
          if(socket == null)
          {
            Debug3LM.spew(TAG, "No connection to router, can't fetch Apk: "+apk);
            // No counter is added here, so a missing connection uses up only passes of the loop,
            // not this app's attempts.
            continue;
          }

          // The result is ignored, and the attempt counts whether it succeeded or failed.
          downloadAndInstallOneApp(apk, socket);
          apksRetries[i]++;
          try
          {
            socket.close();
          }
          catch(MessageTransportException ex)
          {
            Debug3LM.spew(TAG, "Error closing socket: "+apk);
          }
          if(mShuttingDown)
          {
            break;
          }
        }
        
        // Success is reported only when no newer job is queued, because that job's own result will
        // replace this one.
        if (!mShuttingDown && !attemptedInstall)
        {
          if (!mDownloadThreadNewJob)
          {
            reportInstallSuccess();
          }
          Debug3LM.spew(TAG, "Download job complete");
          needNewJob = true;
        }
      }
    }
    
    /**
     * Records the installed apps from the tracking list as CSV on the stored install_apps setting,
     * then refreshes the installed-app inventory.
     */
    private void reportInstallSuccess()
    {
      DmSetting installSetting = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "install_apps", null);

      if(installSetting != null)
      {
        installSetting.markSuccessful(mDmSettingsUtil, 
            mState.deviceConnectionService, 
            mInstalledAppsList.convertInstalledAppsToCsv());
      }
      updateListOfInstalledApps();
    }
    
    /**
     * appRetries becomes the smallest per-app counter, capped at MAX_RETRIES_PER_APP. For example,
     * counters {5,2} give 2 and the job continues, while {6,5} give 5 and the job ends. An empty
     * array leaves 5, so a job with no apps ends on its first check.
     */
    private boolean tooManyRetries(int masterRetries, int[] retries)
    {
      int appRetries = MAX_RETRIES_PER_APP;
      for (int i=0; i<retries.length; i++)
      {
        if (retries[i] < appRetries)
        {
          appRetries = retries[i];
        }
      }
      if (appRetries > 1 || masterRetries > MAX_RETRIES_PER_APP)
      {
        Debug3LM.spew(TAG, "Retrying downloads [M"+Integer.toString(masterRetries)+", A"+Integer.toString(appRetries)+"]");
      }
      return masterRetries >= MAX_RETRIES_MASTER || appRetries >= MAX_RETRIES_PER_APP;
    }

    /**
     * Returns null on a transport failure, and the caller then skips the app for this pass.
     */
    private MessageSocket<PacketAddress> connectToEnterpriseServer(MessageQueueConnection dmConnection)
    {
      MessageSocket<PacketAddress> socket;
      try
      {
        socket = dmConnection.rawConnect(DefaultAddressIds.ENTERPRISE_SERVER_SERVICE, DefaultAddressIds.ANY_SERVER, DefaultProperties.STREAMING_PROCESSING_MESSAGE_SOCKET_SERVER_PORT_ID, DOWNLOAD_WAKEUP_NON_MARKET_BLOCK, null);
      } 
      catch (TTransportException e1)
      {
        Debug3LM.spew(TAG, "Unable to connect to the enterprise server", e1);
        socket = null;
      }
      return socket;
    }
    
    /**
     * Strips a hash suffix the same way downloadAndInstallOneApp does, so the file names match.
     * For example, "pkg-2.0-h" maps to "apk_download_pkg-2.0". A path error is logged and the loop
     * moves to the next entry.
     */
    private void removeAllDownloads(String[] apks)
    {
      if (apks == null)
      {
        return;
      }
      
      for (int i=0; i<apks.length; i++)
      {
        String apk = apks[i];
        String[] components = apk.split(separator);
        if (components.length >= 3)
        {
          apk = apk.substring(0, apk.lastIndexOf(separator));
        }
        String file = null;    
        try
        {
          file = mState.deviceConnectionService.getFileStreamPath("apk_download_" + apk).getCanonicalPath();
          removeFile(file);
        } catch (IOException e)
        {
          Debug3LM.spew(TAG, "Could not clean up file: "+apk);
        }
      }
    }
    
    /**
     * startRequest sends the GET_APK request and fills the response header. finishRequest streams
     * the body into the file. The file is then hash-checked and handed to the installer. The
     * method returns true only when an install was requested, and returns false on any failure
     * before that.
     */
    private boolean downloadAndInstallOneApp(String name, MessageSocket<PacketAddress> socket)
    {
      MessageSocketStreamingRequest<PacketAddress, StreamingDataRequest, StreamingDataResponse> msgSocketRequest = 
          new MessageSocketStreamingRequest<PacketAddress, StreamingDataRequest, StreamingDataResponse>(socket);
      String hash = null;
      String serverRequestName;
      String[] components = name.split(separator);
      // Only entries with three or more parts carry a hash. The request name keeps the version but
      // drops the hash.
      if (components.length >= 3)
      {
        serverRequestName = name.substring(0, name.lastIndexOf(separator));
        hash = components[components.length - 1];
      }
      else
      {
        serverRequestName = name;
      }
      
      StreamingDataRequest request = new StreamingDataRequest();
      request.setName(serverRequestName);
      request.setRequestType(StreamingDataRequestType.GET_APK);
      StreamingDataResponse response = new StreamingDataResponse();
      
      String file = null;    
      FileOutputStream outputFile;
      try
      {
        file = mState.deviceConnectionService.getFileStreamPath("apk_download_" + serverRequestName).getCanonicalPath();
        outputFile = mState.deviceConnectionService.openFileOutput("apk_download_" + serverRequestName, Context.MODE_WORLD_READABLE);
        Debug3LM.spew(TAG, "Downloading apk to file:"+file);
      }
      catch (FileNotFoundException e)
      {
        Debug3LM.error(TAG, "File not found: " + file, e);
        return false;
      }
      catch (IOException e)
      {
        Debug3LM.error(TAG, "Error opening file: " + file, e);
        return false;
      }
      
      Debug3LM.spew(TAG, "Sending request " + request + " will download file to: " + file);
      try
      {
        msgSocketRequest.startRequest(request, response, null, 0);
        if(response.getEx() != StreamingDataState.OK)
        {
          Debug3LM.error(TAG, "Apk download error: " + response + " for Apk: " + serverRequestName, null);
          outputFile.close();
          // On an error status the empty file is deleted here. After exceptions the file is left
          // for removeAllDownloads to clean up when the job changes.
          removeFile(file);
          return false;
        }
      }
      catch(TException e)
      {
        Debug3LM.spew(TAG, "Error '"+e+"' while downloading: "+ serverRequestName);
        IOUtils.closeQuietly(outputFile);
        return false;
      }
      catch(IOException e)
      {
        Debug3LM.spew(TAG, "IO Error '"+e+"' while downloading: "+ serverRequestName);
        IOUtils.closeQuietly(outputFile);
        return false;
      }
      
      Debug3LM.spew(TAG, "Response: " + response);
      //notify that app download started
      String notifyText = mState.appContext.getString(R.string.installing_notify);
      // The install record is looked up by the package-name part, the text before the first
      // separator.
      DmSetting dbSetting = mInstalledAppsList.getAppInstallKey(getApkName(name));
      notifyUser(dbSetting, notifyText);
      // Now do the actual download
      try
      {
        msgSocketRequest.finishRequest(outputFile);
        outputFile.close();
        Debug3LM.spew(TAG, "Download finished: " + file);
      }
      catch(TException e)
      {
        Debug3LM.spew(TAG, "Error '"+e+"' finishing download: "+ serverRequestName);
        IOUtils.closeQuietly(outputFile);
        return false;
      }
      catch(IOException e)
      {
        Debug3LM.spew(TAG, "IO Error '"+e+"' finishing download: "+ serverRequestName);
        IOUtils.closeQuietly(outputFile);
        return false;
      }
      
      if (!verifyDownload(file, hash))
      {
        removeFile(file);
        return false;
      }
      
      // Marked as installing before the install request, so later passes treat the app as
      // INSTALLING and do not download it again. processIntent marks it successful when the
      // package-added broadcast arrives.
      mInstalledAppsList.markAppInstalling(name);
      try
      {
        Debug3LM.spew(TAG, "Install requested: "+file);
        mState.deviceManager.installPackage("file://"+file);
      }
      catch(NoSuchMethodException ex)
      {
        // If the platform install method is missing, the system package installer is opened on a
        // content URI from ApkProvider, with read permission granted to it.
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(ApkProvider.createUri(file), "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mState.appContext.startActivity(installIntent);
      }
      return true;
    }

    /**
     * With no hash the download is accepted. Otherwise the MD5 of the whole file is compared by
     * exact string match against EncryptionUtils.toHex output, so letter case matters. Any
     * exception counts as a mismatch.
     */
    private boolean verifyDownload(String file, String hash)
    {
      if (hash != null)
      {
        try
        {
          MessageDigest md5 = MessageDigest.getInstance("MD5");
          byte[] buffer = new byte[8192];
          try (DigestInputStream digestIn = new DigestInputStream(new FileInputStream(file), md5))
          {
            while (digestIn.read(buffer) != -1);
          }
          String computedHash = new String(EncryptionUtils.toHex(md5.digest()));
          if (computedHash.equals(hash))
          {
            Debug3LM.spew(TAG, "Downloaded file hash verified:"+computedHash);
            return true;
          }
          Debug3LM.error(TAG, "Downloaded file hash mismatch. Expected:"+hash+" found:"+computedHash, null);
        }
        catch(Exception ex)
        {
          Debug3LM.error(TAG, "Error computing MD5 of file", ex);
        }
        return false;
      }
      return true;
    }
    
    private void removeFile(String filePath)
    {
      File file = new File(filePath);
      if (file.exists())
        file.delete();
    }
  }
  
  /**
   * teardown sleeps for this interval twice, once after each wake-up of the download thread.
   */
  private final static long DOWNLOAD_WAIT_TO_TEARDOWN_INTERVAL = 2000; //wait for the download thread during teardown
  
  /**
   * Each run works through the shared deletion list. System and updated-system apps are disabled.
   * PENDING apps are uninstalled unless already gone, UNINSTALLING apps are checked for the
   * result, and UNINSTALL_FAILURE apps are disabled. Entries in other states are left alone. A
   * package the package manager cannot find counts as non-system.
   */
  class UninstallOrDisableApps extends TimerTask
  {
    /**
     * The policy setting, from disable_apps or uninstall_apps, that is marked successful once the
     * list has emptied.
     */
    DmSetting mSetting;
    
    UninstallOrDisableApps(final DmSetting setting)
    {
      mSetting = setting;
    }
    
    public void run()
    {
      ArrayList<DmSetting> apks = mInstalledAppsList.getAppsToDelete();
      Debug3LM.spew(TAG, "Removing "+apks.size()+" apps now");
      for(int i = 0; i < apks.size(); i++)
      {
        DmSetting setting = apks.get(i);
        Debug3LM.spew(TAG, "Processing removal of app:"+setting.key);
        boolean isSystem = true;
        ApplicationInfo ai;
        try {
          ai = mPkgManager.getApplicationInfo(setting.key, 0);
          if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
            isSystem = true;
          else
            isSystem = false;
        }
        catch (PackageManager.NameNotFoundException e)
        {
          isSystem = false;
        }

        if (isSystem)
        {
          disableApp(setting);
        }
        else if(setting.value.equals(InstalledAppListManager.ApplicationRemovalState.PENDING.toString()))
        {
          if(isAppAbsent(setting))
          {
            continue;
          }
          uninstallOneApp(setting);
        }
        else if(setting.value.equals(InstalledAppListManager.ApplicationRemovalState.UNINSTALLING.toString()))
        {
          isAppUninstalled(setting);
        }
        else if(setting.value.equals(InstalledAppListManager.ApplicationRemovalState.UNINSTALL_FAILURE.toString()))
        {
          disableApp(setting);
        }
      }
      checkIfRemovalCompleted();
    }
    
    /**
     * Reads the list again after the run. Entries still present cause another run after
     * APP_REMOVE_CHECK_INTERVAL, because uninstall results arrive later. This call comes from
     * inside the timer's own task, where cancelling the old Timer still lets the current run
     * finish.
     */
    private void checkIfRemovalCompleted()
    {
      if(mInstalledAppsList.getAppsToDelete().size() != 0)
      {
        //schedule again as all requests may not have succeeded
        scheduleForRemoval(mSetting, APP_REMOVE_CHECK_INTERVAL);
        Debug3LM.spew(TAG, "Rescheduling removal thread");
      }
      else
      {
        mSetting.markSuccessful(mDmSettingsUtil,
            mState.deviceConnectionService, 
            mInstalledAppsList.convertRemovedAppsToCsv());
        updateListOfInstalledApps();
        Debug3LM.spew(TAG, "Completed removal");
      }
    }
    
    /**
     * The fallback path returns before markAppDeleting, so the entry stays PENDING. The next run
     * either finds the app gone or opens the uninstall screen again.
     */
    private void uninstallOneApp(final DmSetting setting)
    {
      try
      {
        Debug3LM.spew(TAG, "Removing app:"+setting.key);
        mState.deviceManager.deletePackage(setting.key, true);
      }
      catch(NoSuchMethodException ex)
      {
        //force delete won't work - lets just use the UI
        Intent deleteIntent = new Intent(Intent.ACTION_DELETE);
        deleteIntent.setData(Uri.parse("package:"+setting.key));
        deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mState.appContext.startActivity(deleteIntent);
        String notifyText = mState.appContext.getString(R.string.uninstall_required_text);
        notifyUser(setting, notifyText);        
        return;
      }
      mInstalledAppsList.markAppDeleting(setting);
      Debug3LM.spew(TAG, "Marking app as DELETING: "+setting.key);
      // Checks right after the request. If the package is still there, the entry stays
      // UNINSTALLING and the next run's isAppUninstalled decides the outcome.
      if(isAppAbsent(setting))
      {
        mInstalledAppsList.markAppDeletionSuccessful(setting);
        //Notify that app got deleted
        String notifyText = mState.appContext.getString(R.string.uninstall_notify);
        notifyUser(setting, notifyText);
      }
    }
    
    /**
     * Besides answering the question, this marks the entry as deleted when the package is gone.
     */
    private boolean isAppAbsent(final DmSetting setting)
    {
      try
      {
        mPkgManager.getPackageInfo(setting.key, 0);
        Debug3LM.spew(TAG, "Package is present:"+setting.key);
      }
      catch(PackageManager.NameNotFoundException ex)
      {
        //pkg not found - so assume app has been deleted
        mInstalledAppsList.markAppDeletionSuccessful(setting); 
        Debug3LM.spew(TAG, "Package missing - marking as successfully deleted:"+setting.key);
        return true;
      }
      return false;
    }
    
    /**
     * Gives one verdict per run. A package still present becomes UNINSTALL_FAILURE, and the next
     * run disables it instead.
     */
    private void isAppUninstalled(final DmSetting setting)
    {
      try
      {
        mPkgManager.getPackageInfo(setting.key, 0);
        //pkg still present - so mark App as failure
        mInstalledAppsList.markAppDeletionFailure(setting);
        Debug3LM.spew(TAG, "Package present - marking app deletion failure:"+setting.key);
      }
      catch(PackageManager.NameNotFoundException ex)
      {
        //pkg not found - so assume app has been deleted
        mInstalledAppsList.markAppDeletionSuccessful(setting); 
        Debug3LM.spew(TAG, "Package missing - app deletion successful:"+setting.key);
        String notifyText = mState.appContext.getString(R.string.uninstall_notify);
        notifyUser(setting, notifyText);        
      }
    }
    
    /**
     * When the platform method is missing, the entry is left unmarked. It then stays on the list
     * and keeps the timer rescheduling.
     */
    private void disableApp(final DmSetting setting)
    {
      try
      {
        Debug3LM.spew(TAG, "Disabling app:"+setting.key);
        mState.deviceManager.disablePackage(setting.key);
      }
      catch(NoSuchMethodException ex)
      {
        Debug3LM.error(TAG, "Errm... Something bad happened and could not reach Device mgr service", ex);          
        return;
      }
      mInstalledAppsList.markAppDisabled(setting);
      Debug3LM.spew(TAG, "App disable success:"+setting.key);
      String notifyText = mState.appContext.getString(R.string.disable_notify);
      notifyUser(setting, notifyText);        
    }
  }     
  
  private final static long APP_REMOVE_CHECK_INTERVAL = 60000;
  /**
   * At most one removal timer exists at a time. A new call cancels the previous timer along with
   * its unrun task. For example, if uninstall_apps and then disable_apps arrive within 100 ms,
   * only the disable_apps task runs, and it processes both lists' entries because the deletion
   * list is shared.
   */
  private synchronized void scheduleForRemoval(final DmSetting setting, long time)
  {
    if(mShuttingDown)
    {
      return;
    }
    if(mTimerUninstaller != null)
    {
      mTimerUninstaller.cancel();
    }
    mTimerUninstaller = new Timer();
    mTimerUninstaller.schedule(new UninstallOrDisableApps(setting), time);
  }
    
  /**
   * On API 11 and above this opens the security settings screen, and below that the application
   * settings screen. Both are explicit activities of the system settings package.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private Intent createNonMarketEnableIntent()
  {
    Intent intent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
       intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
       intent.setClassName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity");
    }
    else
    {
      intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
      intent.setClassName("com.android.settings", "com.android.settings.ApplicationSettings");
    }
    return intent;
  }
  
  /**
   * The fixed id means each new post replaces the earlier one. The notification clears when tapped
   * and opens the settings screen.
   */
  private void notifyNonMarket()
  {
    int icon = R.drawable.download;        // icon from resources
    long when = System.currentTimeMillis();  // notification time
    int id = 9;
    
    CharSequence contentTitle = mState.appContext.getString(R.string.non_market_notify); // message title
    CharSequence contentText = mState.appContext.getString(R.string.please_contact_it);        // message text
    
    Notification notification = new Notification(icon, contentTitle, when);
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    Intent notificationIntent = createNonMarketEnableIntent();
    PendingIntent contentIntent = PendingIntent.getActivity(mState.deviceConnectionService, 0, notificationIntent, 0);
    notification.setLatestEventInfo(mState.appContext, contentTitle, contentText, contentIntent);
    NotificationManager notificationManager = (NotificationManager)mState.deviceConnectionService.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(id, notification); 
  }
  
  /**
   * The title is the given text plus the app's label, or the package-name part when the package
   * cannot be found. The id is 200 plus the setting's id, so each app keeps its own notification
   * and later messages replace earlier ones. A null setting gives id 200 and a bare title. The
   * body is the stored custom_notification text, or please_contact_it by default.
   */
  public void notifyUser(final DmSetting dbSetting, String titleText)
  {
    int icon = R.drawable.download;        // icon from resources
    long when = System.currentTimeMillis();  // notification time
    int id = 200;
    if(dbSetting != null)
    {
      PackageInfo pkgInfo;
      try
      {
        pkgInfo = mPkgManager.getPackageInfo(getApkName(dbSetting.key), PackageManager.GET_UNINSTALLED_PACKAGES);
        CharSequence name = pkgInfo.applicationInfo.loadLabel(mPkgManager);
        titleText += " " + name.toString();
      }
      catch(PackageManager.NameNotFoundException ne)
      {
        titleText += " " + getApkName(dbSetting.key);
      }
      id += dbSetting.id;
    }
    DmSetting infoText = mDmSettingsUtil.retrieve(mState.deviceConnectionService,
                                                  SettingsDirectory.URI_APK_ADMIN, "custom_notification", 
                                                  DmSetting.defaultPolicy(SettingsDirectory.URI_APK_ADMIN, "custom_notification", 
                                                                          mState.appContext.getString(R.string.please_contact_it)));
    CharSequence contentTitle = titleText; // message title
    CharSequence contentText = infoText.value;      // message text
    
    Notification notification = new Notification(icon, contentTitle, when);
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    // the next two lines initialize the Activity, which will be started when the user clicks the notification
    Intent notificationIntent = new Intent(mState.deviceConnectionService, DeviceStatusActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(mState.deviceConnectionService, 0, notificationIntent, 0);
    
    notification.setLatestEventInfo(mState.appContext, contentTitle, contentText, contentIntent);
    NotificationManager notificationManager = (NotificationManager)mState.deviceConnectionService.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(id, notification); 
  }
  
  /**
   * Returns the text before the first separator, so "pkg-2.0-h" gives "pkg". A name that starts
   * with the separator, or has none, is returned whole.
   */
  private String getApkName(String name)
  {
    int index = name.indexOf(separator);
    return (index > 0)? name.substring(0, index) : name;
  }
  
  /**
   * Every intent refreshes the installed-app inventory first. ACTION_PACKAGE_DATA_CLEARED, which
   * PackageReceiver also forwards, has no branch below and gets only this refresh.
   */
  public void processIntent(Intent intent)
  {
    updateListOfInstalledApps();
    // A blacklist update rebuilds the name rules from stored settings, which brings in the new
    // av_blacklist names.
    if (intent.getAction().equals(ACTION_BLACKLIST_UPDATED))
    {
      DmSetting appNameRules = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "name_rules", DmSetting.defaultPolicy(URI, "name_rules", ""));
      updateNameRules(appNameRules);
    }
    else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
    {
      String data = intent.getDataString();
      Debug3LM.spew(TAG, "App uninstalled: "+data);
      // strip the "package:" prefix
      if(data != null && data.length() > 8)
      {
        // Only removals tracked under the internal removal URI are marked successful. Other
        // uninstalls just refresh the inventory.
        String key = data.substring(8);
        DmSetting appState = mDmSettingsUtil.retrieve(mState.deviceConnectionService,
            SettingsDirectory.URI_INTERNAL_APP_REMOVE, 
            key, null);
        if(appState != null)
        {
          Debug3LM.spew(TAG, "Marking successful, from "+appState.value);
          mInstalledAppsList.markAppDeletionSuccessful(appState);
        }
      }
    }
    else if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
    {
      String data = intent.getDataString();
      if(data != null && data.length() > 8)
      {
        data = data.substring(8);
        // Every added package is submitted for an antivirus scan, whether or not it belongs to an
        // install job.
        AvScanner.submitScanRequest(data);
        DmSetting installApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, "install_apps", DmSetting.defaultPolicy(URI, "install_apps", ""));
        ArrayList<String> pkgs = new ArrayList<String>();
        parseRules(pkgs, installApps.value);
        for(String pkg : pkgs)
        {
          // Matches the package-name part of each install_apps entry. The first match marks the
          // tracked install successful, posts a notification and returns.
          if(getApkName(pkg).equals(data))
          {
            String notifyText = mState.appContext.getString(R.string.install_success_notify); 
            DmSetting dbSetting = mInstalledAppsList.getAppInstallKey(data);
            mInstalledAppsList.markAppInstallationSuccessful(dbSetting.key);
            notifyUser(dbSetting, notifyText);
            Debug3LM.spew(TAG, "App installed: "+dbSetting.key);
            return;
          }
        }
      }
    }
  }

  /**
   * Runs the same inventory refresh and blacklist update request as the other paths, once per
   * housekeeping cycle.
   */
  @Override
  public void dailyHousekeepingCall()
  {
    updateListOfInstalledApps();
    AvScanner.submitBlacklistUpdateRequest();
  }
  
  /**
   * Forwards package added, removed and data-cleared broadcasts to the device connection service,
   * addressed to this component. For one specific package name, the same intent is also sent to a
   * second component.
   */
  public static class PackageReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      Debug3LM.spew(TAG, "Package:%s:%s", intent.getAction(), intent.getDataString());
      if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
          intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) ||
          intent.getAction().equals(Intent.ACTION_PACKAGE_DATA_CLEARED))
      {
        DeviceConnectionService.launchService(context, COMPONENT_NAME, intent);
        String data = intent.getDataString();
        if(data != null && data.equals("package:com.nitrodesk.nd3lm.nitroid"))
        {
          DeviceConnectionService.launchService(context, "TouchDownComponent", intent);
        }
      }
    } 
  } 
}
