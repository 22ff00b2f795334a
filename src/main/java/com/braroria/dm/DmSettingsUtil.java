package com.braroria.dm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.settings.InvalidSettingException;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingState;
import com.braroria.rpc.dm.SettingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes settings through the provider, identifying a setting by its app and key. Most
 * write methods log IllegalArgumentException and SQLException and report failure as false instead
 * of throwing.
 */
public class DmSettingsUtil {
   private static final String TAG = DmSettingsUtil.class.getSimpleName();

   /**
    * Projection for every query in this class. Each name must also be in the provider's projection
    * map, or the query throws.
    */
   String [] cols = new String[]{
         "app",
         "key",
         "value",
         "result",
         "modified",
         "setting_type",
         "state",
         "executed_timestamp", 
         "modified_timestamp",
         "state_new",
         "error_code",
         "error_reason",
         "_id",
         "current_state"
   };

   private boolean insert(Context ctx, DmSetting setting) {
      ContentValues val = setting.toContentValues();
      ContentResolver cr = ctx.getContentResolver();

      try {
         cr.insert(DmSetting.CONTENT_URI, val);
      } catch (IllegalArgumentException exc) {
         Debug3LM.error(TAG, "Illegal app/key/value arguments supplied", exc);
         return false;
      } catch (SQLException exc) {
         Debug3LM.error(TAG, "Error storing values in DB", exc);
         return false;
      }

      return true;
   }

   /**
    * Returns true only when no row had this app and key and the insert succeeded. An existing row
    * gives false, and a null cursor counts as no row.
    */
   public boolean insertIfAbsent(Context ctx, DmSetting setting) {
      try {
         ContentResolver cr = ctx.getContentResolver();
         String [] whereArgs = new String[]{setting.app, setting.key};
         Cursor c = cr.query(
               DmSetting.CONTENT_URI,
               cols,
               "app=? AND key=?",       // The columns for the where clause
               whereArgs,  // The values for the where clause
               null         // Use the default sort order.
         );

         if (c == null) {
            return insert(ctx, setting);
         } else if (c.getCount() == 0) {
            c.close();
            return insert(ctx, setting);
         } else {
            c.close();
         }
      } catch (IllegalArgumentException exc) {
         Debug3LM.error(TAG, "Illegal app/key/value arguments supplied", exc);
         return false;
      } catch (SQLException exc) {
         Debug3LM.error(TAG, "Error storing values in DB", exc);
         return false;
      }

      return false;
   }

   /**
    * Returns true even when no row matched. False means the provider threw.
    */
   public boolean delete(Context ctx, DmSetting setting) {
      ContentResolver cr = ctx.getContentResolver();

      try {
         String [] whereArgs = new String[]{setting.app, setting.key};

         if (cr.delete(DmSetting.CONTENT_URI, "app = ? AND key = ?", whereArgs) == 0) {
            Debug3LM.spew(TAG, "No records found to delete");
         }
      } catch (IllegalArgumentException exc) {
         Debug3LM.error(TAG, "Illegal app/key/value arguments supplied", exc);
         return false;
      } catch (SQLException exc) {
         Debug3LM.error(TAG, "Error deleting values in DB", exc);
         return false;
      }

      return true;
   }

   public boolean delete(Context ctx, String app) {
      ContentResolver cr = ctx.getContentResolver();

      try {
         String [] whereArgs = new String[]{app};

         if (cr.delete(DmSetting.CONTENT_URI, "app = ?", whereArgs) == 0) {
            Debug3LM.spew(TAG, "No records found to delete");
         }
      } catch (IllegalArgumentException exc) {
         Debug3LM.error(TAG, "Illegal app arguments supplied", exc);
         return false;
      } catch (SQLException exc) {
         Debug3LM.error(TAG, "Error deleting values in DB", exc);
         return false;
      }

      return true;
   }

   /**
    * Upsert that overwrites every column of the matching rows. If none match, the setting is
    * inserted instead.
    */
   public boolean update(Context ctx, DmSetting setting) {
      ContentValues val = setting.toContentValues();
      ContentResolver cr = ctx.getContentResolver();

      try {
         String [] whereArgs = new String[]{setting.app, setting.key};

         if (cr.update(DmSetting.CONTENT_URI, val, "app = ? AND key = ?", whereArgs) == 0) {
            return insert(ctx, setting);
         }
      } catch (IllegalArgumentException exc) {
         Debug3LM.error(TAG, "Illegal app/key/value arguments supplied", exc);
         return false;
      } catch (SQLException exc) {
         Debug3LM.error(TAG, "Error storing values in DB", exc);
         return false;
      }

      return true;
   }

   public boolean updateIfValueIsDifferent(Context ctx, DmSetting setting) {
      ContentResolver cr = ctx.getContentResolver();

      try {
         String [] whereArgs = new String[]{setting.app, setting.key};
         Cursor c = cr.query(
               DmSetting.CONTENT_URI,         // The content URI for setting table
               cols,      // The columns to return
               "app=? AND key=?",       // The columns for the where clause
               whereArgs,  // The values for the where clause
               null         // Use the default sort order.
         );

         if (c == null || c.getCount() == 0) {
            insert(ctx, setting);
         } else {
            // Only the first row is compared, and by default that is the one with the largest
            // modified_timestamp.
            c.moveToFirst();
            String settingValue = c.getString(c.getColumnIndex("value"));
            // A stored null value is never replaced, and an equal value leaves the row untouched.
            if (settingValue!=null && !settingValue.equals(setting.value)) {
               update(ctx, setting);
            }
         }
         if (c != null) {
            c.close();
         }
      } 
      catch (IllegalArgumentException exc) {
         Debug3LM.error(TAG, "Illegal app/key/value arguments supplied", exc);
         return false;
      } 
      catch (SQLException exc) {
         Debug3LM.error(TAG, "Error storing values in DB", exc);
         return false;
      }
      return true;
   }

   public void deDupAndUpdate(Context ctx, List<Setting> updatedSettings, long newWatermark) {
      for (Setting newSetting : updatedSettings) {
         // save the update
         DmSetting setting;
         try {
            // A malformed setting is skipped so the rest of the batch is still stored.
            setting = DmSetting.receive(newSetting, newWatermark);
         } catch (InvalidSettingException e) {
            Debug3LM.error(TAG, "Ignoring malformed setting %s", e, newSetting);
            continue;
         }

         // Policy commands always overwrite the whole row, while other types are written only when
         // the value differs.
         if (setting.settingType.equals(SettingType.POLICY_COMMAND)) {
            this.update (ctx, setting);
         } else {
            // overwrite (value only) if a setting exists
            // else insert
            this.updateIfValueIsDifferent(ctx, setting);
         }
      }
   }

   /** Retrieve the settings of an app modified at or after the given timestamp, keyed by setting key.
    * @return the settings, or null if none exist
    */
   public HashMap<String, DmSetting> retrieve(Context context, String app, long timeStamp) {
      HashMap<String, DmSetting> settings = new HashMap<String, DmSetting>();

      Cursor c = retrieveDataset(context, app, timeStamp);
      if (c == null) {
         Debug3LM.spew(TAG, "No data exists for given parameters");
         settings = null;
      }
      else if (c.getCount() == 0) {
         c.close();
         Debug3LM.spew(TAG, "No data exists for given parameters");
         settings = null;
      }
      else {
         // Move to the first record in the Cursor
         if (c.moveToFirst()) {
            do {
               DmSetting setting;
               try {
                  // Get the field values
                  setting = DmSetting.load(c);
               } catch (Throwable t) {
                  // A row that fails to load is skipped so the other rows are still returned.
                  Debug3LM.bug(TAG, "Possible data corruption while loading settings", t);
                  continue;
               }

               // When rows repeat a key, later rows replace earlier ones. With the default
               // newest-first order, the oldest row for that key is the one kept.
               settings.put(setting.key, setting);

            } while (c.moveToNext());
         }

         // Releases all the resources and closes it
         c.close();
      }
      return settings;
   }

   public HashMap<String, DmSetting> retrieveCommands(Context context, String app, long timeStamp) {
      HashMap<String, DmSetting> settings = retrieve(context, app, timeStamp);
      if (settings == null) {
         return new HashMap<String, DmSetting>();
      }

      // Keep only the policy commands
      Iterator<String> keys = settings.keySet().iterator();
      while (keys.hasNext()) {
         DmSetting setting = settings.get(keys.next());

         if (!setting.settingType.equals(SettingType.POLICY_COMMAND)) {
            // Removing through the iterator is required, because removing from the map while
            // iterating throws ConcurrentModificationException.
            keys.remove();
         }
      }
      return settings;
   }

   public int retrieveCount (Context context, String app, long timeStamp) {
      Cursor c = retrieveDataset(context, app, timeStamp);

      int i = 0;
      if (c == null) {
         Debug3LM.spew(TAG, "No data exists for given parameters: " + app);
      } else {
         // Counts matching rows without loading them. A null cursor gives 0.
         i = c.getCount();
         c.close();
      }

      return i;
   }


   /** Query the settings of an app modified at or after the given timestamp.
    * @return the cursor, or null if the query failed
    */
   private Cursor retrieveDataset(Context context, String app, long timeStamp) {
      Cursor c;
      ContentResolver cr = context.getContentResolver();

      // Define the string that will be used for comparison purposes
      String [] whereArgs = new String[]{app, Long.toString(timeStamp)};

      // The timestamp is bound as text, but SQLite applies the INTEGER affinity of "modified"
      // before comparing. So 1000 versus 999 compares as numbers, not as strings.
      c = cr.query(
            DmSetting.CONTENT_URI,         // The content URI for setting table
            cols,      // The columns to return
            "app=? AND modified>=?",       // The columns for the where clause
            whereArgs,  // The values for the where clause
            null         // Use the default sort order.
      );
      return c;
   }

   /** Retrieve a setting from the database, falling back to a default policy built from the given value.
    */
   public DmSetting retrieveWithDefault(Context context, String app, String key, String defaultVal) {
      // A null default yields null when nothing is stored.
      return retrieve(context, app, key, defaultVal==null?null:DmSetting.defaultPolicy(app, key, defaultVal));
   }

   public DmSetting retrieve(Context context, String app, String key, DmSetting def) {
      Cursor c;
      ContentResolver cr = context.getContentResolver();

      // Define the string that will be used for comparison purposes
      String [] whereArgs = new String[]{app, key};

      c = cr.query(
            DmSetting.CONTENT_URI,         // The content URI for setting table
            cols,      // The columns to return
            "app=? AND key=?",       // The columns for the where clause
            whereArgs,  // The values for the where clause
            null         // Use the default sort order.
      );

      // The first row wins, which is the newest by the default order. The cursor is closed on
      // every path, including when load throws.
      if (c == null) {
         Debug3LM.spew(TAG, "Category+Key does not exist");
      } else if (c.moveToFirst()){
         try {
            // Get the field values
            return DmSetting.load(c);
         } finally {
            // Releases all the resources and closes it
            c.close();
         }
      }  else {
         c.close ();
      }

      return def;
   }

   public ArrayList<DmSetting> retrieveKeyLike(Context context, String app, String key) {
      Cursor c;
      ContentResolver cr = context.getContentResolver();
      ArrayList<DmSetting> settings = new ArrayList<DmSetting>();

      // This matches keys beginning with key plus "-": "net" matches "net-1" but not "net" itself.
      // A null key matches every key of the app. Any % or _ inside key also acts as a LIKE
      // wildcard.
      String [] whereArgs = new String[]{app, (key==null?"%":(key + "-%"))};

      c = cr.query(
            DmSetting.CONTENT_URI,         // The content URI for setting table
            cols,      // The columns to return
            "app=? AND key LIKE ?",       // The columns for the where clause
            whereArgs,  // The values for the where clause
            null         // Use the default sort order.
      );

      if (c == null) {
         Debug3LM.spew(TAG, "Category+Key does not exist");
      } else if (c.getCount() == 0) {
         c.close();
         Debug3LM.spew(TAG, "No data exists for given parameters");
      } else {
         // Move to the first record in the Cursor
         if (c.moveToFirst()) {
            do {
               // Get the field values
               try {
                  DmSetting dmSetting = DmSetting.load(c);
                  settings.add(dmSetting);
               } catch (Throwable t) {
                  Debug3LM.bug(TAG, "Failed to load setting from database", t);
               }
            } while (c.moveToNext());
         }

         // Releases all the resources and closes it
         c.close();
      }
      // The result is never null; it is empty when nothing matches.
      return settings;
   }

   public String retrieveValueUtil(HashMap<String, DmSetting> settings, String key, String def) {
      DmSetting setting = settings.get(key);
      // A present setting whose value is null returns null, not def.
      return (setting != null)?setting.value:def;
   }

   /**
    * Existing entries in props are overwritten. A null settings map leaves props unchanged.
    */
   public void mergeSettings(Map<String, String> props, Map<String, DmSetting> settings) {
      if (settings!=null) {
         for (String s : settings.keySet()) {
            props.put(s, settings.get(s).value);
         }
      }
   }

   public void debug (String tag, String msg, Map <String, DmSetting> s) {
      if (s!=null) {
         Debug3LM.spew(tag, msg);
         for (String setting : s.keySet()) {
            DmSetting d = s.get(setting);
            Debug3LM.spew(tag, String.format("%s.%s=%s", d.app, d.key, d.value));
         }
      } else {
         Debug3LM.spew(tag, msg + ": null settings found");
      }
   }

   public ArrayList<Setting> getPendingResults(Context context, long last_results_timestamp) {
      Cursor c;
      ContentResolver cr = context.getContentResolver();
      ArrayList<Setting> settings = new ArrayList<Setting>();

      // Reads every row of the table across all apps. Rows that fail to load or convert are
      // skipped.
      c = cr.query(
            DmSetting.CONTENT_URI,         // The content URI for setting table
            cols,      // The columns to return
            null,       // The columns for the where clause
            null,  // The values for the where clause
            null         // Use the default sort order.
      );

      if (c == null) {
         Debug3LM.spew(TAG, "No data exists for given parameters");
      } else if (c.getCount() == 0) {
         c.close();
         Debug3LM.spew(TAG, "No data exists for given parameters");
      } else {
         // Move to the first record in the Cursor
         if (c.moveToFirst()) {
            do {
               try {
                  // Get the field values
                  DmSetting dmSetting = DmSetting.load(c);
                  settings.add(dmSetting.toSetting());
               } catch (Throwable t) {
                  Debug3LM.bug(TAG, "Failed to load setting from database", t);
               }
            } while (c.moveToNext());
         }

         // Releases all the resources and closes it
         c.close();
      }
      return settings;
   }

   public void updateState (Context context, DmSetting setting, SettingState state, String result, 
         SettingState executionStateNew, DmSetting.ExecutionErrorCodes errorCode, SettingState currentState) {
      DmSetting executedSetting = DmSetting.updateState(
            setting,
            state, 
            result,
            executionStateNew,
            errorCode,
            currentState);

      // Goes through update, so the row is inserted again if it was deleted meanwhile.
      update(context, executedSetting);
   }
}
