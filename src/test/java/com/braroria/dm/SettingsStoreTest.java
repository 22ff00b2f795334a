/*
 * Exercises the settings store in two ways: through DmSettingsUtil, and directly through the
 * content resolver at the settings URI. The first test shows that retrieve answers null before any
 * write, that deDupAndUpdate stores a Setting with the watermark it is given, and that a second
 * Setting with the same app and key replaces the value instead of adding a row. The second test
 * inserts a row, updates it through its row URI, then deletes it by app through the collection
 * URI. Both tests need the store to start empty.
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;

/** The settings store behind content://com.braroria.dm/settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DmSettingsUtil util = new DmSettingsUtil();

    @Test
    public void keepsFindsAndUpdatesSettings() {
        assertNull(util.retrieve(context, "com.example.App", "color", null));
        // Watermark 5 is kept with the row and read back as stored.watermark.
        util.deDupAndUpdate(context, Arrays.asList(new Setting("com.example.App", "color", "red", SettingType.POLICY)), 5);
        DmSetting stored = util.retrieve(context, "com.example.App", "color", null);
        assertEquals("red", stored.value);
        assertEquals(5, stored.watermark);

        // The same app and key arrive with watermark 6, so the stored value changes from red to
        // blue.
        util.deDupAndUpdate(context, Arrays.asList(new Setting("com.example.App", "color", "blue", SettingType.POLICY)), 6);
        assertEquals("blue", util.retrieve(context, "com.example.App", "color", null).value);

        // The provider is queried directly with app and key as selection arguments; a count of 1
        // shows that the second write replaced the first row and added none.
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.braroria.dm/settings"),
                new String[] {"value"}, "app=? AND key=?", new String[] {"com.example.App", "color"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("blue", c.getString(0));
        c.close();
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesRows() {
        ContentResolver resolver = context.getContentResolver();
        Uri settings = Uri.parse("content://com.braroria.dm/settings");
        // defaultPolicy builds a DmSetting whose ContentValues become the new row; the answer is
        // the collection URI with the row id appended.
        Uri row = resolver.insert(settings, DmSetting.defaultPolicy("com.example.App", "color", "red").toContentValues());
        // The URI is passed as the failure message, so a mismatch shows what the provider
        // returned.
        assertTrue(row.toString(), row.toString().matches("content://com.braroria.dm/settings/\\d+"));

        ContentValues blue = new ContentValues();
        blue.put("value", "blue");
        // On one row, a where clause narrows the row and never widens it.
        assertEquals(0, resolver.update(row, blue, "value=?", new String[] {"green"}));
        // The row's value is still red, so this where clause matches and exactly one row changes.
        assertEquals(1, resolver.update(row, blue, "value=?", new String[] {"red"}));
        Cursor c = resolver.query(row, new String[] {"value"}, null, null, null);
        c.moveToFirst();
        assertEquals("blue", c.getString(0));
        c.close();

        // The delete goes through the collection URI and selects by app, and only the one inserted
        // row matches.
        assertEquals(1, resolver.delete(settings, "app=?", new String[] {"com.example.App"}));
        // The deleted row's URI gives an empty cursor, not null, since getCount is called on it.
        c = resolver.query(row, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
