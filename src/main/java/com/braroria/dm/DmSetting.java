package com.braroria.dm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.braroria.dm.settings.InvalidSettingException;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingState;
import com.braroria.rpc.dm.SettingType;

/**
 * The data class for ease of working with the database results.
 *
 * <p/>For semantic simplicity it is good practice to always retrieve objects
 * from the database and set their state as required for use within the
 * application, rather than building new objects in memory.
 *
 * While this means a round trip to get the data, it is almost certainly already
 * loaded. Being disciplined in this way will avoid strange synchronization
 * traps and timing race conditions.
 */
public class DmSetting implements BaseColumns {

    /**
     * The authority in this URI must stay equal to AUTHORITY.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.braroria.dm/settings");

    /**
     * Both sort orders name raw column names. "modified_timestamp" is MODIFIED_DATE.
     */
    public static final String DEFAULT_SORT_ORDER = "modified_timestamp DESC";
    /**
     * "modified" is the WATERMARK column, not MODIFIED_DATE, despite the similar name.
     */
    public static final String WATERMARK_SORT_ORDER = "modified DESC";

    /**
     * The timestamp indicating that this item has not been executed yet.
     */
    private static final int NOT_EXECUTED_TIMESTAMP = 0;

    /**
     * Denotes that we don't know when this setting was modified.
     */
    private static final int NOT_MODIFIED_TIMESTAMP = 0;

    /**
     * Denotes that we don't know the database or setting ID.
     */
    private static final int NO_ID = 0;

    /**
     * Denotes that there is no result text for this setting.
     */
    private static final String NO_RESULT = "";

    /**
     * The identifying URI for this DmAP application or device status source.
     *
     * <p/><b>Type</b>: TEXT
     */
    public static final String URI = "app";

    /**
     * The key of the setting.
     *
     * <p/><b>Type</b>: TEXT
     */
    public static final String KEY = "key";

    /**
     * The value of the settings.
     *
     * <p/><b>Type</b>: TEXT
     */
    public static final String VALUE = "value";

    /**
     * The result or response of this setting.
     *
     * <p/><b>Type</b>: TEXT
     */
    public static final String RESULT = "result";

    /**
     * The watermark timestamp sent back from the DM server that marks the last
     * setting that was processed.
     *
     * <p/><b>Type</b>: INTEGER
     */
    public static final String WATERMARK = "modified";

    /**
     * The date when we successfully executed this setting.
     *
     * <p/><b>Type</b>: INTEGER
     */
    public static final String EXECUTED_DATE = "executed_timestamp";

    /**
     * The date when the corresponding setting or source data modified timestamp
     * when our data changed.
     *
     * <p/><b>Type</b>: INTEGER
     */
    public static final String MODIFIED_DATE = "modified_timestamp";

    /**
     * The state of the setting or source data.
     *
     * <p/><b>Type</b>: INTEGER
     */
    public static final String STATE = "state";

    /**
     * The type of this setting.
     * 
     * <p/><b>Type</b>: INTEGER
     */
    public static final String SETTING_TYPE = "setting_type";

    /**
     * The state of this setting after the execution was attempted.
     *
     * <p/><b>Type</b>: INTEGER
     */
    public static final String EXECUTION_STATE_NEW = "state_new";

    /**
     * The state of the settings (e.g. network, battery, filehandles etc.)
     *
     * <p/><b>Type</b>: INTEGER
     */
    public static final String CURRENT_STATE = "current_state";

    /**
     * The execution error code, defined by {@link ExecutionErrorCodes}.
     *
     * <p/><b>Type</b>: INTEGER
     */
    public static final String ERROR_CODE = "error_code";

    /**
     * The execution error reason, mostly for debugging and not sent to the
     * server.
     *
     * <p/><b>Type</b>: TEXT
     */
    public static final String ERROR_REASON = "error_reason";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single setting.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.braroria.setting";

    /**
     * The MIME type of {@link #CONTENT_URI} directory.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.braroria.setting";
    public static final String AUTHORITY = "com.braroria.dm";

    /**
     * The {@link #_ID} of the record in the database or zero if unknown.
     */
    public final int id;

    /**
     * The {@link Setting#getUri()} value.
     */
    public final String app;

    /**
     * The {@link Setting#getKey()} value.
     */
    public final String key;

    /**
     * The {@link Setting#getValue()} value.
     */
    public final String value;

    /**
     * The {@link Setting#getWatermark()} value.
     */
    public final long watermark;

    /**
     * The {@link #STATE} value.
     */
    public SettingState state;

    /**
     * The {@link DmSetting#SETTING_TYPE} value.
     */
    public final SettingType settingType;

    /**
     * The {@link Setting#getTimestamp()} value.
     */
    public final long timestampExecuted;

    /**
     * The {@link #MODIFIED_DATE} of this database record.
     */
    public final long timestampModified;

    /**
     * The {@link #RESULT} of this database record.
     */
    public final String result;

    /**
     * A received setting waiting execution. See
     * {@link DmSetting#EXECUTION_STATE_NEW}.
     */
    public SettingState executionStateNew;

    /**
     * The execution error code. See {@link ExecutionErrorCodes}.
     */
    public final ExecutionErrorCodes errorCode;

    /**
     * The execution error reason that we only store locally.
     */
    public final String errorReason;

    /**
     * The current state of this setting. E.g. network disabled even though this
     * setting should come on.
     */
    public SettingState currentState;

    /**
     * Convenience method to create a setting to store in the database marked as
     * not executed with an unknown modified time.
     *
     * @param setting the setting received from the server
     * @param watermark the watermark to set for this record
     *
     * @return the setting object to be persisted
     *
     * @throws InvalidSettingException if the setting is a device alert or
     *         device status
     */
    public static DmSetting receive(Setting setting, long watermark) throws
            InvalidSettingException {
        // The null checks must come before the equals calls, or a missing type would fail inside
        // them. Device alert and status types may only be created locally, so the server cannot
        // overwrite them through this path.
        if(setting == null) {
            throw new NullPointerException("Null setting in create.");
        } else if(setting.getSettingType() == null) {
            throw new NullPointerException("No setting type present");
        } else if(setting.getSettingType().equals(SettingType.DEVICE_ALERT)
                || setting.getSettingType().equals(SettingType.DEVICE_STATUS)) {
            throw new InvalidSettingException(setting, "Cannot update device "
                    + "state from the server");
        }
        // A received setting starts with id 0, both states RECEIVED, zero executed and modified
        // times, no error, and currentState IGNORE, so toSetting will omit the current state.
        return new DmSetting(NO_ID, setting.getUri(), setting.getKey(),
                setting.getValue(), watermark, SettingState.RECEIVED,
                setting.getSettingType(), NOT_EXECUTED_TIMESTAMP,
                NOT_MODIFIED_TIMESTAMP, NO_RESULT,
                SettingState.RECEIVED, ExecutionErrorCodes.NO_ERROR,
                "", SettingState.IGNORE);
    }

    /**
     * Convenience method to creating a status type setting.
     *
     * @param app the uri of this setting
     * @param key the key of this setting
     * @param value the value of this setting
     * @param watermark the watermark of this setting
     * @param state the state of this setting
     * @param executed the executed timestamp of this setting
     * @param modified the modified timestamp of this setting
     * @param result the setting result
     *
     * @return the setting object to be persisted
     */
    public static DmSetting status(String app, String key, String value,
            long watermark, SettingState state, long executed,
            long modified, String result) {
        // The same state is written to both state and executionStateNew. The error is cleared and
        // currentState is IGNORE.
        return new DmSetting(NO_ID, app, key, value, watermark, state,
                SettingType.DEVICE_STATUS, executed, modified, result,
                state, ExecutionErrorCodes.NO_ERROR, "", SettingState.IGNORE);
    }

    /**
     * Convenience method to creating a status type setting with default values.
     *
     * @param app the uri of this setting
     * @param key the key of this setting
     * @param value the value of this setting
     * @param watermark the watermark of this setting
     *
     * @return the setting object to be persisted
     */
    public static DmSetting status(String app, String key, String value,
            long watermark) {
        // The modified time is set to now while the executed time stays 0, so the record reads as
        // new and not yet executed.
        final long timestamp = System.currentTimeMillis();
        return status(app, key, value, watermark, SettingState.RECEIVED,
                NOT_EXECUTED_TIMESTAMP, timestamp, NO_RESULT);
    }

    /**
     * Create a setting from a database Cursor where the caller has move()d to
     * some position in the result set.
     *
     * @param cursor the db cursor positioned on the desired setting result
     * @return the setting object to be persisted
     */
    public static DmSetting load(Cursor cursor) {
        // Cache this stuff in case of error so we can log state.
        String uri = cursor.getString(cursor.getColumnIndex(URI));
        // The numeric columns are stored as text by toContentValues, so they are read as strings
        // and parsed back here.
        String key = cursor.getString(cursor.getColumnIndex(KEY));
        String value = cursor.getString(cursor.getColumnIndex(VALUE));
        String result = cursor.getString(cursor.getColumnIndex(RESULT));
        // Long.parseLong throws NumberFormatException on a null or non-numeric column, so every
        // row must hold all three timestamps as digits.
        Long watermark = Long.parseLong(cursor.getString(cursor
                .getColumnIndex(WATERMARK)));
        Long modified = Long.parseLong(cursor.getString(cursor
                .getColumnIndex(MODIFIED_DATE)));

        // Be careful with the type and type values.
        int typeValue = cursor.getInt(cursor.getColumnIndex(SETTING_TYPE));
        int stateValue = cursor.getInt(cursor.getColumnIndex(STATE));
        Long executed = Long.parseLong(cursor.getString(cursor
                .getColumnIndex(EXECUTED_DATE)));
        int executionStateNewValue = cursor.getInt(cursor
                .getColumnIndex(EXECUTION_STATE_NEW));
        int currentStateValue = cursor.getInt(cursor
                .getColumnIndex(CURRENT_STATE));
        int errorCode = cursor.getInt(cursor.getColumnIndex(ERROR_CODE));
        String errorReason = cursor.getString(cursor.getColumnIndex
                (ERROR_REASON));
        int id = cursor.getInt(cursor.getColumnIndex(_ID));

        // An unknown stored integer stops the load with EnumConstantNotPresentException. The
        // message carries the key and the raw value, for example "wifi:DATABASE_VALUE:9".
        SettingType type = SettingType.findByValue(typeValue);
        if(type == null) {
            throw new EnumConstantNotPresentException(SettingType.class,
                    key + ":DATABASE_VALUE:" + typeValue);
        }
        SettingState state = SettingState.findByValue(stateValue);
        if(state == null) {
            throw new EnumConstantNotPresentException(SettingState.class,
                    key + ":DATABASE_VALUE:" + stateValue);
        }
        SettingState executionStateNew = SettingState.findByValue
                (executionStateNewValue);
        if(executionStateNew == null) {
            throw new EnumConstantNotPresentException(SettingState.class,
                    key + ":DATABASE_VALUE:" + executionStateNewValue);
        }
        SettingState currentState = SettingState.findByValue(currentStateValue);
        if(currentState == null) {
            throw new EnumConstantNotPresentException(SettingState.class,
                    key + ":DATABASE_VALUE:" + currentStateValue);
        }

        // The error code is stored as an enum ordinal and is used as an array index. The order of
        // ExecutionErrorCodes therefore must not change, and new codes belong at the end. For
        // example, SOFTWARE_NA is stored as 2, and a value of 4 or more throws
        // ArrayIndexOutOfBoundsException.
        return new DmSetting(id, uri, key, value, watermark, state, type,
                executed, modified, result, executionStateNew, ExecutionErrorCodes
                .values()[errorCode], errorReason, currentState);
    }

    /**
     * Create a new object with the an update state and result.
     *
     * @param current the current state
     * @param state the new state
     * @param result the result
     * @return the update Dm setting
     */
    public static DmSetting updateState(DmSetting current,
            final SettingState state, final String result) {
        // This sets the executed time to now and keeps the original modified time. It writes the
        // new state to both state fields, clears the error, and resets currentState to IGNORE.
        return new DmSetting(current.id, current.app, current.key,
                current.value, current.watermark, state, current.settingType,
                System.currentTimeMillis(), current.timestampModified,
                result, state, ExecutionErrorCodes.NO_ERROR, "", SettingState
                .IGNORE);
    }

    /**
     * Set the new state, result, execution state, execution error code and the
     * current state.
     *
     * @param current the current dm setting
     * @param state the new state
     * @param result the result text to set
     * @param currentState the current system state
     * @param executionErrorCode the error code to set
     * @param executionState the new setting execution state
     * @return the update dm setting
     */
    public static DmSetting updateState(DmSetting current,
            final SettingState state, final String result,
            final SettingState executionState, final ExecutionErrorCodes
            executionErrorCode, final SettingState currentState) {
        // Unlike the shorter form, this takes the execution state, error code and current state
        // from the caller. The error reason is still always reset to an empty string.
        return new DmSetting(current.id, current.app, current.key,
                current.value, current.watermark, state, current.settingType,
                System.currentTimeMillis(), current.timestampModified,
                result, executionState, executionErrorCode, "", currentState);
    }

    /**
     * Creates a default policy setting a user would define in the Settings menu
     * item.
     *
     * @param uri the uri of the source of the setting
     * @param key the key of the setting
     * @param value the value to set the setting
     * @return the default setting
     */
    public static DmSetting defaultPolicy(String uri, String key, String value) {
        // The watermark is 0, which the constructor accepts because only negative watermarks are
        // rejected.
        return new DmSetting(NO_ID, uri, key, value,
                NOT_MODIFIED_TIMESTAMP, SettingState.RECEIVED,
                SettingType.POLICY, NOT_EXECUTED_TIMESTAMP,
                NOT_MODIFIED_TIMESTAMP, NO_RESULT, SettingState.RECEIVED,
                ExecutionErrorCodes.NO_ERROR, "", SettingState.IGNORE);
    }

    /**
     * Construct a new DmSetting.
     *
     * @param id the database record id or {@link DmSetting#NO_ID} if not in the
     *        database (i.e. created in memory by a server setting)
     * @param app the {@link Setting#getUri()} value
     * @param key the {@link Setting#getKey()} value
     * @param value the {@link Setting#getValue()} value
     * @param watermark the {@link Setting#getWatermark()} value
     * @param state the record {@link #STATE} value
     * @param settingType the {@link Setting} type
     * @param timestampExecuted the {@link Setting#getTimestamp()} value
     * @param timestampModified the record {@link #MODIFIED_DATE} value
     * @param result the execution result response
     * @param executionStateNew the execution state
     * @param errorCode the execution error code
     * @param errorReason the execution error reason
     * @param currentState the current state of the setting
     */
    protected DmSetting(int id, String app, String key, String value, long watermark,
            SettingState state, SettingType settingType, long timestampExecuted,
            long timestampModified, String result,
            SettingState executionStateNew, ExecutionErrorCodes errorCode,
            String errorReason, SettingState currentState) {
        // Only app, key, value, watermark, settingType, state and result are checked.
        // executionStateNew, errorCode and currentState must still be non-null, because
        // toContentValues and toSetting call methods on them.
        if(app == null) {
            throw new NullPointerException("No uri present");
        } else if(key == null) {
            throw new NullPointerException("No key present for " + app);
        } else if(value == null) {
            throw new NullPointerException("No value present for " + app + ":" + key);
        } else if(watermark < 0) {
            throw new IllegalArgumentException("Negative watermark " +
                    watermark + " for " + app + ":" + key);
        } else if(settingType == null) {
            throw new NullPointerException("No setting type present for " + app + ":" +
                    key);
        } else if(state == null) {
            throw new NullPointerException("No setting state present for " + app + ":" +
                    key);
        } else if(result == null) {
            throw new NullPointerException("No result present for " + app +
                    ":" + key);
        }

        this.id = id;
        this.app = app;
        this.key = key;
        this.value = value;
        this.watermark = watermark;
        this.state = state;
        this.settingType = settingType;
        this.timestampExecuted = timestampExecuted;
        this.timestampModified = timestampModified;
        this.result = result;
        this.executionStateNew = executionStateNew;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
        this.currentState = currentState;
    }

    /**
     * Dump the state of this object. DO NOT USE OTHER THAN FOR DEBUGGING.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("App:").append(app);
        sb.append(" Key:").append(key);
        sb.append(" Value:").append((value == null) ? "null" : value);
        sb.append(" Result:").append((result == null) ? "null" : result);
        sb.append(" Watermark:").append(watermark);
        sb.append(" State:").append(state);
        sb.append(" Type:").append(settingType);
        sb.append(" Modified:").append(timestampModified);
        sb.append(" Executed:").append(timestampExecuted);
        sb.append(" New State:").append(executionStateNew);
        sb.append(" Error code:").append(errorCode);
        sb.append(" Error reason:").append(errorReason);
        sb.append(" Current State:").append(currentState);
        return sb.toString();
    }

    /**
     * Returns true if the setting has not been successfully executed by the
     * target.
     *
     * @return true if NOT successfully executed
     */
    public boolean isNotExecuted() {
        // Only RECEIVED counts as not executed. Every mark method sets state to SUCCESS, so failed
        // and unsupported settings also report as executed.
        return (state == SettingState.RECEIVED);
    }

    /**
     * Returns true if the setting has been executed by the target.
     *
     * @return true if successfully executed
     */
    public boolean isExecuted() {
        return (!isNotExecuted());
    }

    /**
     * True if this isn't null and its length is not zero.
     *
     * @return true if the value is valid (i.e. non-zero length and not null)
     */
    public boolean isValidValue() {
        // Whitespace-only values count as invalid here. isValueNotSet does not trim, and treats
        // "0" as unset instead.
        return ((value == null) || (value.trim().length() == 0)) ? false : true;
    }

    /**
     * Helper to convert to a setting for sending back to the DM server or for
     * metadata purposes.
     *
     * @return a server-formatted setting
     */
    public Setting toSetting() {
        Setting setting = new Setting(app, key, value, settingType);
        setting.setWatermark(watermark);
        setting.setTimestamp(timestampExecuted);
        setting.setExecutionState(state);
        setting.setExecutionStateNew(executionStateNew);
        setting.setErrorCode(errorCode.ordinal());
        setting.setErrorReason(errorReason);
        // IGNORE means no current state is sent to the server at all.
        if(!currentState.equals(SettingState.IGNORE)) {
            setting.setCurrentState(currentState);
        }
        return setting;
    }

    /**
     * Convert this setting to a a ContentValues object to for db store and
     * retreival.
     *
     * @return The content values .
     */
    public ContentValues toContentValues() {
        ContentValues val = new ContentValues();
        val.put(URI, app);
        val.put(KEY, key);
        val.put(VALUE, value);
        val.put(RESULT, result);
        // All numbers are written as decimal strings, for example a watermark of 1500 becomes
        // "1500". load parses them back with Long.parseLong and getInt.
        val.put(MODIFIED_DATE, Long.toString(timestampModified));
        val.put(WATERMARK, Long.toString(watermark));
        val.put(SETTING_TYPE, Integer.toString(settingType.getValue()));
        val.put(STATE, Integer.toString(state.getValue()));
        val.put(EXECUTED_DATE, Long.toString(timestampExecuted));
        val.put(EXECUTION_STATE_NEW, Integer.toString(executionStateNew.getValue()));
        val.put(CURRENT_STATE, Integer.toString(currentState.getValue()));
        // This uses the same ordinal encoding as load and toSetting. HARDWARE_NA is written as
        // "1".
        val.put(ERROR_CODE, Integer.toString(errorCode.ordinal()));
        val.put(ERROR_REASON, errorReason);
        return val;
    }

    /***
     * True if the value of this setting is empty, "0" or null.
     *
     * @return true if the setting value is not set.
     */
    public boolean isValueNotSet() {
        // A value of "0" counts as unset, so a numeric setting whose value is zero is reported as
        // not set.
        return ((value == null) || (value.length() == 0) || value.equals("0"));
    }

    /***
     * True if the value of this setting is not empty, "0" or null.
     *
     * @return true if the setting value is set.
     */
    public boolean isValueSet() {
        return !isValueNotSet();
    }

    /**
     * Marks the setting as successful with the default message or response.
     *
     * @param dmSettingsUtil the open helper to use for db updates
     * @param dcs the application context
     */
    public void markSuccessful(DmSettingsUtil dmSettingsUtil, Context dcs) {
        // The existing result is reused as the response text.
        markSuccessful(dmSettingsUtil, dcs, result);
    }

    /**
     * Marks the setting as successful.
     *
     * @param dmSettingsUtil the open helper to use for db updates
     * @param dcs the application context
     * @param res the response to send for this setting.
     */
    public void markSuccessful(DmSettingsUtil dmSettingsUtil, Context dcs, String res) {
    	// The guard skips the database write when execution is already SUCCESS, so repeated calls
    	// write only once. The in-memory fields change before the write, so they reflect the new
    	// state even if the write fails.
    	if(executionStateNew != SettingState.SUCCESS){
	        state = SettingState.SUCCESS;
	        executionStateNew = SettingState.SUCCESS;
	        dmSettingsUtil.updateState(dcs, this,
	                SettingState.SUCCESS, res, SettingState.SUCCESS, ExecutionErrorCodes.NO_ERROR,
	                currentState);
    	}
    }

    /**
     * Marks the setting as not supported by the target hardware or software
     * configuration.
     *
     * @param dmSettingsUtil the open helper to use for db updates
     * @param dcs the application context
     * @param errorCode the error code to set for this failure
     */
    public void markNotSupported(DmSettingsUtil dmSettingsUtil, Context dcs, ExecutionErrorCodes errorCode) {
    	if(executionStateNew != SettingState.NOT_SUPPORTED){
	        // state is set to SUCCESS to mark the setting as processed, and the actual outcome is
	        // kept in executionStateNew. errorCode is final, so only the stored row receives the
	        // new code, not this object.
	        state = SettingState.SUCCESS;
	        executionStateNew = SettingState.NOT_SUPPORTED;
	        dmSettingsUtil.updateState(dcs, this,
	                SettingState.SUCCESS, result, SettingState.NOT_SUPPORTED, errorCode,
	                currentState);
    	}
    }

    /**
     * Marks the setting as failed. The failure code should be set
     * for debugging and possibly retry.
     *
     * @param dmSettingsUtil the open helper to use for db updates
     * @param dcs the application context
     * @param errorCode the error code to set for this failure
     */
    public void markFailed(DmSettingsUtil dmSettingsUtil, Context dcs, ExecutionErrorCodes errorCode) {
    	if(executionStateNew != SettingState.FAILURE){
	        // As with markNotSupported, state becomes SUCCESS and the failure is recorded only in
	        // executionStateNew. The passed error code reaches the stored row but not this
	        // object's errorCode field.
	        state = SettingState.SUCCESS;
	        executionStateNew = SettingState.FAILURE;
	        dmSettingsUtil.updateState(dcs, this,
	                SettingState.SUCCESS, result, SettingState.FAILURE, errorCode,
	                currentState);
    	}
    }

    /**
     * Marks the setting as failed in the current system state, but does not
     * imply the failure of the setting itself. A new notification is sent back
     * to the Comms Platform.
     *
     * @param dmSettingsUtil the open helper to use for db updates
     * @param dcs the application context
     */
    public void markCurrentStateFailed(DmSettingsUtil dmSettingsUtil, Context dcs) {
    	// Only the current state changes. Every other stored field is rewritten with its present
    	// value, and the guard skips the write when the state is already FAILURE.
    	if(currentState != SettingState.FAILURE){
	        currentState = SettingState.FAILURE;
	        dmSettingsUtil.updateState(dcs, this,
	                state, result, executionStateNew, errorCode, SettingState.FAILURE);
    	}
    }

    /**
     * Marks the setting as succeeded in the current system state, but does not
     * imply the success of the setting itself. A new notification is sent back
     * to the Comms Platform.
     *
     * @param dmSettingsUtil the open helper to use for db updates
     * @param dcs the application context
     */
    public void markCurrentStateSuccess(DmSettingsUtil dmSettingsUtil, Context dcs) {
    	// This mirrors markCurrentStateFailed. The write is skipped when the current state is
    	// already SUCCESS.
    	if(currentState != SettingState.SUCCESS){
	        currentState = SettingState.SUCCESS;
	        dmSettingsUtil.updateState(dcs, this,
	                state, result, executionStateNew, errorCode, SettingState.SUCCESS);
    	}
    }

    /**
     * Check the app, key and value for equality.
     *
     * @param obj the object to check
     * @return true if the app, key and value of the dm setting match exactly
     */
    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if(obj != null && obj instanceof DmSetting) {
            DmSetting rhs = (DmSetting) obj;
            // Two settings are equal when app, key and value match. id, state, watermark, type and
            // timestamps are ignored, so a stored copy equals a freshly received one with the same
            // content.
            same = (!(rhs.app.equals(this.app) == false || rhs.key.equals(this.key)
                    == false || rhs.value.equals(this.value) == false));
        }
        return same;
    }

    /**
     * Hash code consistent with {@link #equals(Object)}, using the app, key and value.
     *
     * @return the hash code of this setting
     */
    @Override
    public int hashCode() {
        int hash = app.hashCode();
        hash = 31 * hash + key.hashCode();
        hash = 31 * hash + value.hashCode();
        return hash;
    }

    /**
     * Different possible errors when completing executions
     */
    public enum ExecutionErrorCodes{
    	/**
    	 * default state, there is no error
    	 */
    	NO_ERROR,
    	/**
    	 * the device hardware is incompatible with the setting
    	 */
    	HARDWARE_NA,
    	/**
    	 * the device os is incompatible with the setting
    	 */
    	SOFTWARE_NA,
    	/**
    	 * the server sent an unsupported command to the client
    	 */
    	BAD_SERVER_COMMAND
    }

}
