/*
 * Tracks app install and removal requests as DmSetting records in two settings directories,
 * URI_INTERNAL_APP_INSTALL and URI_INTERNAL_APP_REMOVE. Each record is keyed by the string the
 * caller passes, usually a package name, and holds a state enum's name as its value. add methods
 * enqueue entries as PENDING, get methods filter the stored records by state, mark methods
 * overwrite a record's state through mDmSettingsUtil.update, and the CSV methods report finished
 * keys. Every storage call goes through mDmSettingsUtil with the connection service from mState,
 * and most public methods are synchronized on this instance so state checks and updates do not
 * interleave.
 */
package com.braroria.dm;

import com.braroria.dm.components.DeviceManagerComponentState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a convenience class to save / check on installed apps.
 */
class InstalledAppListManager {

    public static final String TAG = "InstalledAppListManager";

    private DmSettingsUtil mDmSettingsUtil;
    private DeviceManagerComponentState mState;
    /**
     * Time limits in milliseconds: 2*60*1000 = 120000 (2 minutes) and 10*60*1000 = 600000 (10
     * minutes), of the kind checkIfAppNeedsRedownloading takes as maxTime.
     */
    public static final long MAX_INSTALL_TIME = 2*60*1000;
    public static final long MAX_DOWNLOAD_TIME = 10*60*1000;

    InstalledAppListManager(DmSettingsUtil dmSettingsUtil, DeviceManagerComponentState state) {
        mState = state;
        mDmSettingsUtil = dmSettingsUtil;
    }

    /**
     * Stored by name in the install directory; getInstalledAppStatus parses the name back with
     * valueOf.
     */
    public static enum ApplicationInstallState {
        PENDING, DOWNLOADING, INSTALLING, INSTALL_SUCCESS, INSTALL_FAILURE
    }

    /**
     * Stored by name in the removal directory; UNINSTALL_SUCCESS and DISABLED_SUCCESS count as
     * finished, and the other three as still to delete.
     */
    public static enum ApplicationRemovalState {
        PENDING, UNINSTALLING, UNINSTALL_FAILURE, UNINSTALL_SUCCESS, DISABLED_SUCCESS
    }

    /**
     * Names are trimmed before they are used as keys. An app already uninstalled or disabled is
     * reset to PENDING so it gets removed again, while any other or missing entry is passed to
     * insertIfAbsent with PENDING.
     */
    public synchronized void addAppsForDeletion(String[] listOfApps) {
        for(String app : listOfApps) {
            DmSetting appState = mDmSettingsUtil.retrieve(mState.deviceConnectionService,
                    SettingsDirectory.URI_INTERNAL_APP_REMOVE, app.trim(), null);
            if ((appState != null)
                    && ((appState.value.equals(ApplicationRemovalState.UNINSTALL_SUCCESS.toString())
                    || ((appState.value.equals(ApplicationRemovalState.DISABLED_SUCCESS.toString()))))))
                markAppDeletionPending(appState);
            else
                mDmSettingsUtil.insertIfAbsent(
                        mState.deviceConnectionService,
                        DmSetting.status(SettingsDirectory.URI_INTERNAL_APP_REMOVE, app.trim(), ApplicationRemovalState.PENDING.toString(), 0) );
        }
    }

    /**
     * Returns PENDING, UNINSTALLING and UNINSTALL_FAILURE records, so failed or interrupted
     * removals come back on the next call; the list is empty if the directory lookup yields null.
     */
    public synchronized ArrayList<DmSetting> getAppsToDelete() {
        ArrayList<DmSetting> list = new ArrayList<DmSetting>();
        HashMap <String, DmSetting> listOfApps = mDmSettingsUtil.retrieve(
                mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_REMOVE, 0);

        if(listOfApps != null) {
            for(DmSetting setting : listOfApps.values()) {
                if(setting.value.equals(ApplicationRemovalState.PENDING.toString())
                        || setting.value.equals(ApplicationRemovalState.UNINSTALLING.toString())
                        || setting.value.equals(ApplicationRemovalState.UNINSTALL_FAILURE.toString()))
                    list.add(setting);
            }
        }
        return list;
    }

    /**
     * Returns only records in DISABLED_SUCCESS, or an empty list if the lookup yields null.
     */
    public synchronized ArrayList<DmSetting> getDisabledApps() {
        ArrayList<DmSetting> list = new ArrayList<DmSetting>();
        HashMap <String, DmSetting> listOfApps = mDmSettingsUtil.retrieve(
                mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_REMOVE, 0);

        if(listOfApps != null) {
            for(DmSetting setting : listOfApps.values()) {
                if(setting.value.equals(ApplicationRemovalState.DISABLED_SUCCESS.toString()))
                    list.add(setting);
            }
        }
        return list;
    }

    public synchronized void markAppDeletionSuccessful(DmSetting appState) {
        saveRemoveAppSetting(appState, ApplicationRemovalState.UNINSTALL_SUCCESS);
    }

    public synchronized void markAppDeletionFailure(DmSetting appState) {
        saveRemoveAppSetting(appState, ApplicationRemovalState.UNINSTALL_FAILURE);
    }

    /**
     * addAppsForDeletion calls this to re-queue an entry that had already finished.
     */
    public synchronized void markAppDeletionPending(DmSetting appState) {
        saveRemoveAppSetting(appState, ApplicationRemovalState.PENDING);
    }

    public synchronized void markAppDisabled(DmSetting appState) {
        saveRemoveAppSetting(appState, ApplicationRemovalState.DISABLED_SUCCESS);
    }

    /**
     * Moves only PENDING to UNINSTALLING, so a record that has failed, finished or is missing is
     * left as it is.
     */
    public synchronized void markAppDeleting(DmSetting appState) {
        DmSetting appOnList = mDmSettingsUtil.retrieve(mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_REMOVE, appState.key, null);
        if( appOnList != null) {
            if (appOnList.value.equals(ApplicationRemovalState.PENDING.toString())) {
                saveRemoveAppSetting(appState, ApplicationRemovalState.UNINSTALLING);
            }
        }
    }

    /**
     * Returns null when no record exists; a stored value that is not an enum name makes valueOf
     * throw IllegalArgumentException.
     */
    public synchronized ApplicationInstallState getInstalledAppStatus(String packageName) {
        DmSetting appState = mDmSettingsUtil.retrieve(mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_INSTALL, packageName, null);
        return  (appState != null) ? ApplicationInstallState.valueOf(appState.value) : null;
    }

    /**
     * Writes a new record with the given key and state instead of changing appState, so only
     * appState.key matters here.
     */
    private void saveRemoveAppSetting(DmSetting appState, ApplicationRemovalState state) {
        DmSetting settingSave = DmSetting.status(
                SettingsDirectory.URI_INTERNAL_APP_REMOVE, appState.key, state.toString(), 0);
        mDmSettingsUtil.update(mState.deviceConnectionService, settingSave);
    }

    /**
     * Joins the keys of uninstalled and disabled apps into CSV.
     */
    public String convertRemovedAppsToCsv() {
        HashMap <String, DmSetting> listOfApps = mDmSettingsUtil.retrieve(
                mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_REMOVE, 0);
        ArrayList<DmSetting> list = new ArrayList<DmSetting>();
        if(listOfApps != null) {
            for(DmSetting setting : listOfApps.values()) {
                if(setting.value.equals(ApplicationRemovalState.UNINSTALL_SUCCESS.toString()) || 
                   setting.value.equals(ApplicationRemovalState.DISABLED_SUCCESS.toString()))
                    list.add(setting);
            }
        }
        return convertToCsv(list);
    }

    /**
     * Blank names are skipped, but the key is stored as given, without trimming.
     */
    public synchronized void addAppsForDownload(String[] listOfApps) {
        for(String app : listOfApps) {
            if(app.trim().length() != 0) {
                mDmSettingsUtil.insertIfAbsent(
                        mState.deviceConnectionService,
                        DmSetting.status(SettingsDirectory.URI_INTERNAL_APP_INSTALL, app,
                                ApplicationInstallState.PENDING.toString(), 0));
            }
        }
    }

    /**
     * Returns the keys, not the records, of entries still PENDING; downloading, installing and
     * finished entries are left out.
     */
    public synchronized ArrayList<String> getAppsToDownload() {
        ArrayList<String> list = new ArrayList<String>();
        HashMap <String, DmSetting> listOfApps = mDmSettingsUtil.retrieve(
                mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_INSTALL, 0);
        if(listOfApps != null) {
            for(DmSetting setting : listOfApps.values()) {
                if(setting.value.trim().length() != 0 && setting.value.equals(ApplicationInstallState.PENDING.toString())) {
                    list.add(setting.key);
                }
            }
        }
        return list;
    }

    /**
     * True when the record is in installState and was last modified more than maxTime ago. With
     * maxTime 600000, a DOWNLOADING record modified 11 minutes ago qualifies, but one modified 9
     * minutes ago does not.
     */
    private boolean checkIfAppNeedsRedownloading(DmSetting app, ApplicationInstallState installState, long maxTime) {
        return(app.value.equals(installState.toString()) &&
                (app.timestampModified < System.currentTimeMillis() - maxTime) );
    }

    public synchronized void markAppInstalling(String packageName) {
        saveInstallAppSetting(packageName, ApplicationInstallState.INSTALLING);
    }

    /**
     * After recording INSTALL_SUCCESS, delete clears any entry with the same key from the removal
     * directory.
     */
    public synchronized void markAppInstallationSuccessful(String packageName) {
        saveInstallAppSetting(packageName, ApplicationInstallState.INSTALL_SUCCESS);
        delete(packageName);
    }

    public synchronized void markAppInstallationFailure(String packageName) {
        saveInstallAppSetting(packageName, ApplicationInstallState.INSTALL_FAILURE);
    }

    public synchronized void markAppInstallPending(String packageDownloadUrl) {
        saveInstallAppSetting(packageDownloadUrl, ApplicationInstallState.PENDING);
    }

    private void saveInstallAppSetting(String packageDownloadUrl, ApplicationInstallState state) {
        DmSetting setting = DmSetting.status(SettingsDirectory.URI_INTERNAL_APP_INSTALL,
                packageDownloadUrl, state.toString(), 0);
        mDmSettingsUtil.update(mState.deviceConnectionService, setting);
    }

    /**
     * Joins the keys of INSTALL_SUCCESS records into CSV.
     */
    public synchronized String convertInstalledAppsToCsv() {
        HashMap <String, DmSetting> listOfApps = mDmSettingsUtil.retrieve(mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_INSTALL, 0);
        ArrayList<DmSetting> list = new ArrayList<DmSetting>();
        if(listOfApps != null) {
            for(DmSetting setting : listOfApps.values()) {
                if(setting.value.equals(ApplicationInstallState.INSTALL_SUCCESS.toString()))
                    list.add(setting);
            }
        }
        return convertToCsv(list);
    }

    /**
     * Joins keys with commas and drops the trailing comma: keys a and b give "a,b", and an empty
     * list gives an empty string.
     */
    private String convertToCsv(ArrayList<DmSetting> list) {
        StringBuffer buffer = new StringBuffer();
        for(DmSetting setting : list) {
            buffer.append(setting.key);
            buffer.append(",");
        }
        if(buffer.length() >= 1)
            buffer.deleteCharAt(buffer.length() -1);
        return buffer.toString();
    }

    /**
     * Acts on the removal directory only, passing a blank value; the install directory entry is
     * untouched.
     */
    public synchronized void delete(String packageName) {
        mDmSettingsUtil.delete(mState.deviceConnectionService,
                DmSetting.status(SettingsDirectory.URI_INTERNAL_APP_REMOVE, packageName, "", 0));
    }

    /**
     * Returns the first record from retrieveKeyLike for packageName, and otherwise falls back to
     * the exact key, which can be null, as the other callers here check.
     */
    public synchronized DmSetting getAppInstallKey(String packageName) {
        ArrayList<DmSetting> settings = mDmSettingsUtil.retrieveKeyLike(mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_INSTALL, packageName);
        for(DmSetting setting : settings) {
            return setting;
        }
        // An entry without a version is kept under the bare package name.
        return mDmSettingsUtil.retrieve(mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_INSTALL, packageName, null);
    }

    /**
     * Deletes each record that retrieveKeyLike returns for a null pattern, with one delete call
     * per record.
     */
    public synchronized void removeAllAppsForDownload() {
            ArrayList<DmSetting> settings = mDmSettingsUtil.retrieveKeyLike(
                    mState.deviceConnectionService, SettingsDirectory.URI_INTERNAL_APP_INSTALL, null); //remove all records for this state
            for(DmSetting setting : settings) {
                mDmSettingsUtil.delete(mState.deviceConnectionService, setting);
            }
        }
}
