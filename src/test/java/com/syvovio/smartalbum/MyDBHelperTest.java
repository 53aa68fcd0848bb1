/*
 * Opens the app database through MyDBHelper and checks that the created schema contains all four
 * expected tables.
 */
package com.syvovio.smartalbum;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDBHelperTest {

    @Test
    public void createsTheFourTables() {
        SQLiteDatabase db = new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Counting the matching sqlite_master rows gives 4 only if every named table exists.
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in (?,?,?,?)",
                new String[] {"geoInfo", "AllFaces", "AllImages", "message_table"});
        assertEquals(4, c.getCount());
        c.close();
        db.close();
    }
}
