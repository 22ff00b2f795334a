/*
 * Stores device settings rows in one SQLite table named "settings" and serves them through a
 * ContentProvider for two URI shapes: the whole collection, or a single row by numeric id. A
 * nested SQLiteOpenHelper creates the schema and migrates older versions of it. onCreate only
 * builds that helper, so the database opens when the first query or write runs. Queries go through
 * SQLiteQueryBuilder with a fixed projection map and, by default, list the newest modified rows
 * first. Inserts must supply every data column. Writes notify observers of the URI, so cursors
 * registered with setNotificationUri see the change. The URI matcher and projection map are
 * static, built once when the class loads, and shared by all instances.
 */
package com.braroria.dm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.braroria.dm.components.Debug3LM;

import java.util.HashMap;

public class DmSettingsProvider extends ContentProvider {
   private static final String TAG = DmSettingsProvider.class.getSimpleName();

   private static final String SETTINGS_TABLE_NAME = "settings";
   public static final String DATABASE_NAME = "device_settings.db";
   /**
    * Raising this runs onUpgrade on existing databases, while new installs go straight to
    * onCreate, so createTable must already hold every column that the upgrade steps add.
    */
   private static final int DATABASE_VERSION = 7;

   /**
    * Maps an incoming URI to SETTING or SETTING_ID; any other URI yields NO_MATCH, which each
    * public method rejects with IllegalArgumentException.
    */
   private static final UriMatcher sUriMatcher;

   /**
    * Identity mapping from requested column name to table column, which limits query projections
    * to these fourteen columns.
    */
   private static HashMap<String, String> settingsProjectionMap;

   private static final int SETTING = 1;
   private static final int SETTING_ID = 2;

   private static class DatabaseHelper extends SQLiteOpenHelper {

      DatabaseHelper(Context context) {
         super(context, DmSettingsProvider.DATABASE_NAME, null, DmSettingsProvider.DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         createTable (db, SETTINGS_TABLE_NAME);
         Debug3LM.spew(TAG, "Created new database");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Versions below 5 are not migrated in place: the table is dropped and rebuilt with the
         // current schema, and all stored rows are lost.
         if (oldVersion < 5) {
            Debug3LM.spew(TAG, "Upgrading database from version " + oldVersion + 
                  " to " + newVersion + ", which will destroy all old data");

            db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME);
            onCreate(db);
         } else {

            Debug3LM.spew(TAG, "Upgrading database from version " + oldVersion + " to "
                  + newVersion + " -> upgrading DB");

            // Steps run cumulatively through the fall-through. From version 5, case 5 adds three
            // columns and case 6 then adds current_state; from version 6, only current_state is
            // added.
            switch (oldVersion) {
            case (5):
               db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD COLUMN state_new INTEGER");
               db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD COLUMN error_code INTEGER");
               db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD COLUMN error_reason TEXT");

               /**
                *  Fall through so that version 5 also gets the current_state
                *  column added for version 6.
                */
            case (6):
               db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD COLUMN current_state INTEGER");
               break;
            }
         }
      }

      private void createTable (SQLiteDatabase db, String tableName) {
         db.execSQL("CREATE TABLE " + tableName + " (" + 
               "_id INTEGER PRIMARY KEY," +
               "app TEXT," +
               "key TEXT," +
               "value TEXT," +
               "result TEXT," +
               "modified INTEGER," +
               "modified_timestamp INTEGER," +
               "setting_type INTEGER," +
               "state INTEGER," +
               "executed_timestamp INTEGER," +
               "state_new INTEGER," +
               "error_code INTEGER," +
               "error_reason TEXT," +
               "current_state INTEGER" +
               ");"
               );
      }
   }

   @Override
   public boolean onCreate() {
      // No disk access happens here; the helper opens or creates the database when
      // getReadableDatabase or getWritableDatabase is first called.
      mOpenHelper = new DatabaseHelper(getContext());

      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection,
         String[] selectionArgs, String sortOrder) {
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      qb.setTables(SETTINGS_TABLE_NAME);

      switch (sUriMatcher.match(uri)) {
      case SETTING:
         qb.setProjectionMap(settingsProjectionMap);
         break;

      case SETTING_ID:
         qb.setProjectionMap(settingsProjectionMap);
         // For a URI whose path is settings/42, the path segments are ["settings", "42"], so index
         // 1 is the row id; the # pattern in the matcher ensures that it is numeric.
         qb.appendWhere ("_id=" + uri.getPathSegments().get(1));
         break;


      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      String orderBy;
      // When no order is given, the most recently modified rows come first.
      if (TextUtils.isEmpty(sortOrder)) {
         orderBy = "modified_timestamp DESC";
      } else {
         orderBy = sortOrder;
      }

      SQLiteDatabase db = mOpenHelper.getReadableDatabase();

      Cursor c = qb.query(
            db,            // The database to query
            projection,    // The columns to return from the query
            selection,     // The columns for the where clause
            selectionArgs, // The values for the where clause
            null,          // don't group the rows
            null,          // don't filter by row groups
            orderBy        // The sort order
            );

      // Tells the Cursor what URI to watch, so it knows when its source data changes
      c.setNotificationUri(getContext().getContentResolver(), uri);

      return c;
   }

   @Override
   public String getType(Uri uri) {
      switch (sUriMatcher.match(uri)) {
      case SETTING:
         // Collection URIs report the dir MIME type; single-row URIs report the item type.
         return "vnd.android.cursor.dir/vnd.braroria.setting";

      case SETTING_ID:
         return "vnd.android.cursor.item/vnd.braroria.setting";

      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      // Validate the requested uri
      if (sUriMatcher.match(uri) != SETTING) {
         // Inserts accept only the collection URI; a row-id URI is rejected here.
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      // Make sure that the fields are all set
      if (
            values.containsKey("key") == false 
            || values.containsKey("value") == false
            || values.containsKey("result") == false
            || values.containsKey("app") == false
            || values.containsKey("modified") == false
            || values.containsKey("modified_timestamp") == false
            || values.containsKey("setting_type") == false
            || values.containsKey("state") == false
            || values.containsKey("state_new") == false
            || values.containsKey("error_code") == false
            || values.containsKey("error_reason") == false
            || values.containsKey("executed_timestamp") == false
            || values.containsKey("current_state") == false
            )
      {
         // Thrown when any one of the thirteen non-_id columns is absent, whatever the message
         // says.
         throw new SQLException("Key, value, app, modified tuple not provided");
      }

      SQLiteDatabase db = mOpenHelper.getWritableDatabase();

      // db.insert returns -1 on failure, so only a positive id counts as success; "value" is
      // passed as the null-column hack for empty inserts.
      long rowId = db.insert(SETTINGS_TABLE_NAME, "value", values);
      if (rowId > 0) {
         // The returned and notified URI is built from DmSetting.CONTENT_URI plus the new id, not
         // from the caller's URI.
         Uri settingUri = ContentUris.withAppendedId(DmSetting.CONTENT_URI, rowId);
         getContext().getContentResolver().notifyChange(settingUri, null);
         return settingUri;
      }

      throw new SQLException("Failed to insert row into " + uri);
   }

   @Override
   public int delete(Uri uri, String where, String[] whereArgs) {
      SQLiteDatabase db = mOpenHelper.getWritableDatabase();

      int count;
      switch (sUriMatcher.match(uri)) {
      case SETTING:
         // Only the collection URI is accepted; the caller's where clause picks the rows, and a
         // null clause deletes every row.
         count = db.delete(SETTINGS_TABLE_NAME, where, whereArgs);
         break;
      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      // Observers are notified even when no row was deleted.
      getContext().getContentResolver().notifyChange(uri, null);

      return count;
   }

   @Override
   public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
      SQLiteDatabase db = mOpenHelper.getWritableDatabase();
      int count=0;

      switch (sUriMatcher.match(uri)) {
      case SETTING:
         count = db.update(SETTINGS_TABLE_NAME, values, where, whereArgs);
         break;

      case SETTING_ID:
         String settingId = uri.getPathSegments().get(1);
         // The row id is ANDed with any caller clause; for example, settings/7 with where "app=?"
         // becomes "_id=7 AND (app=?)".
         count = db.update(SETTINGS_TABLE_NAME, values, "_id=" + settingId +
               (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs
               );
         break;

      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      // Notifies on the URI as given, whether or not any row changed.
      getContext().getContentResolver().notifyChange(uri, null);
      return count;
   }

   /**
    * Assigned in onCreate; every query and write gets its database through this helper.
    */
   private DatabaseHelper mOpenHelper;
   static {
      sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      // Authority "com.braroria.dm": "settings" matches the whole table, and "settings/#" matches
      // one row by id.
      sUriMatcher.addURI("com.braroria.dm", "settings", SETTING);
      sUriMatcher.addURI("com.braroria.dm", "settings/#", SETTING_ID);

      settingsProjectionMap = new HashMap<String, String>();
      settingsProjectionMap.put("_id", "_id");
      settingsProjectionMap.put("key", "key");
      settingsProjectionMap.put("value", "value");
      settingsProjectionMap.put("result", "result");
      settingsProjectionMap.put("app", "app");
      settingsProjectionMap.put("modified_timestamp", "modified_timestamp");
      settingsProjectionMap.put("setting_type", "setting_type");
      settingsProjectionMap.put("state", "state");
      settingsProjectionMap.put("executed_timestamp", "executed_timestamp");
      settingsProjectionMap.put("modified", "modified");
      settingsProjectionMap.put("state_new", "state_new");
      settingsProjectionMap.put("error_code", "error_code");
      settingsProjectionMap.put("error_reason", "error_reason");
      settingsProjectionMap.put("current_state", "current_state");
   }
}
