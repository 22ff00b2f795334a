// Stand-in for the hidden android.security.KeyStore, which the SDK 35 framework lacks: a plain
// key-value store with a lock state and a last error, kept in memory for the process. Like a new
// device's credential storage it starts uninitialized; password() sets it up and unlocks it.
package android.security;

import java.util.HashMap;
import java.util.Map;

public class KeyStore {
    /** In the order platform/KeyStore maps them by position. */
    public enum State { UNLOCKED, LOCKED, UNINITIALIZED }

    public static final int NO_ERROR = 1;
    public static final int LOCKED = 2;
    public static final int UNINITIALIZED = 3;
    public static final int KEY_NOT_FOUND = 7;
    public static final int WRONG_PASSWORD = 10;

    private static final KeyStore sInstance = new KeyStore();

    private final Map<String, byte[]> mEntries = new HashMap<String, byte[]>();
    /** Null while uninitialized. */
    private String mPassword;
    private boolean mLocked;
    private int mError = NO_ERROR;

    public static KeyStore getInstance() {
        return sInstance;
    }

    public synchronized int test() {
        return mError = mPassword == null ? UNINITIALIZED : mLocked ? LOCKED : NO_ERROR;
    }

    public State state() {
        return State.values()[test() - NO_ERROR];
    }

    public synchronized boolean put(String key, byte[] value) {
        if (test() != NO_ERROR)
            return false;
        mEntries.put(key, value);
        return true;
    }

    public synchronized byte[] get(String key) {
        byte[] value = test() == NO_ERROR ? mEntries.get(key) : null;
        if (value == null && mError == NO_ERROR)
            mError = KEY_NOT_FOUND;
        return value;
    }

    public synchronized boolean delete(String key) {
        if (test() != NO_ERROR)
            return false;
        if (mEntries.remove(key) == null)
            mError = KEY_NOT_FOUND;
        return mError == NO_ERROR;
    }

    public synchronized boolean unlock(String password) {
        if (test() == UNINITIALIZED)
            return false;
        if (!mPassword.equals(password)) {
            mError = WRONG_PASSWORD;
            return false;
        }
        mLocked = false;
        mError = NO_ERROR;
        return true;
    }

    public synchronized int getLastError() {
        return mError;
    }

    /** Sets up the store or changes its password; either way it is unlocked afterwards. */
    public synchronized boolean password(String password) {
        mPassword = password;
        mLocked = false;
        mError = NO_ERROR;
        return true;
    }

    public synchronized boolean lock() {
        if (test() != NO_ERROR)
            return false;
        mLocked = true;
        return true;
    }

    /** Back to a new device's store: no entries, no password. */
    public synchronized boolean reset() {
        mEntries.clear();
        mPassword = null;
        mLocked = false;
        mError = NO_ERROR;
        return true;
    }
}
