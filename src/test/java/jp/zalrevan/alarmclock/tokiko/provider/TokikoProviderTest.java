/*
 * Tests TokikoFreeProvider both through a ContentResolver and through direct calls, then tests how
 * TokikoDBOpenHelper upgrades old databases. The first test loops over the group, unit and mylist
 * paths and checks each one's MIME types, insert, query, update and delete on the directory URI
 * and the item URI. It then checks that unknown paths, and inserts on an item URI, throw
 * IllegalArgumentException. The second test writes version 1 and version 2 schemas into main.db by
 * hand and sets the stored version. It then lets the helper open the file and checks that the rows
 * survive and that the new columns read back with their defaults.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class TokikoProviderTest {

    /**
     * Base URI; table names and ids are appended to it to form directory and item URIs.
     */
    private static final String AUTH = "content://jp.zalrevan.alarmclock.tokikofree.provider/";
    private Application app;
    private TokikoFreeProvider provider;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Every value is put as its string form, so ids and text go through the same path.
     */
    private static ContentValues values(String column, Object value) {
        ContentValues v = new ContentValues();
        v.put(column, String.valueOf(value));
        return v;
    }

    /**
     * Queries the URI and returns the column only when exactly one row matches, otherwise null; a
     * deleted item URI therefore reads as null.
     */
    private String column(Uri uri, String column) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        try {
            return c.moveToFirst() && c.getCount() == 1 ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void groupUnitAndMyListUrisQueryInsertUpdateDeleteAndTypes() {
        ContentResolver cr = app.getContentResolver();
        // For each table, a text column that the test writes and reads back; the unit table uses
        // its name column.
        String[][] tables = {{"group", "name"}, {"unit", "name"}, {"mylist", "uri"}};
        for (String[] t : tables) {
            Uri dir = Uri.parse(AUTH + t[0]);
            // The type is built from the path segment followed by "columns", with the dir form for
            // the collection and the item form for an id URI.
            assertEquals("vnd.android.cursor.dir/vnd.jp.favorite.alarmclock.tokiko." + t[0] + "columns", cr.getType(dir));
            assertEquals("vnd.android.cursor.item/vnd.jp.favorite.alarmclock.tokiko." + t[0] + "columns",
                    cr.getType(ContentUris.withAppendedId(dir, 3)));
            // A row count taken first lets the count checks hold whatever rows the table already
            // has.
            int start = cr.query(dir, null, null, null, null).getCount();

            Uri a = cr.insert(dir, values(t[1], "a"));
            Uri b = cr.insert(dir, values(t[1], "b"));
            // The returned URI is the directory URI plus "/" and the new row id.
            assertEquals(dir + "/" + ContentUris.parseId(b), b.toString());
            assertEquals("b", column(b, t[1]));
            assertEquals(start + 2, cr.query(dir, null, null, null, null).getCount());
            // The same _id again is refused with null.
            ContentValues dup = values(t[1], "c");
            dup.put("_id", ContentUris.parseId(a));
            // Inserting an _id that already exists returns null rather than throwing.
            assertNull(cr.insert(dir, dup));

            // An item URI narrows update and delete to its row, also with a selection.
            assertEquals(1, cr.update(a, values(t[1], "a2"), null, null));
            // Row a now holds "a2", so the item URI together with name=b matches nothing and b's
            // row stays untouched.
            assertEquals(0, cr.update(a, values(t[1], "x"), t[1] + "=?", new String[] {"b"}));
            assertEquals("a2", column(a, t[1]));
            assertEquals("b", column(b, t[1]));
            // On the directory URI the selection alone picks the row, so only b is changed.
            assertEquals(1, cr.update(dir, values(t[1], "b2"), t[1] + "=?", new String[] {"b"}));
            assertEquals("b2", column(b, t[1]));
            assertEquals(1, cr.delete(a, null, null));
            assertNull(column(a, t[1]));
            assertEquals(1, cr.delete(dir, t[1] + "=?", new String[] {"b2"}));
            // Both inserted rows are gone, so the table is back to its starting count.
            assertEquals(start, cr.query(dir, null, null, null, null).getCount());
        }

        Uri unknown = Uri.parse(AUTH + "alarm");
        // A valid item URI, but insert accepts only the directory form, so it must throw.
        Uri itemInsert = Uri.parse(AUTH + "group/1");
        try { provider.getType(unknown); fail(); } catch (IllegalArgumentException expected) { }
        try { provider.query(unknown, null, null, null, null); fail(); } catch (IllegalArgumentException expected) { }
        try { provider.insert(itemInsert, new ContentValues()); fail(); } catch (IllegalArgumentException expected) { }
        try { provider.update(unknown, new ContentValues(), null, null); fail(); } catch (IllegalArgumentException expected) { }
        try { provider.delete(unknown, null, null); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void upgradeFromVersionsOneAndTwoKeepsRowsAndAddsColumns() {
        // Version 1 group table, which has no snooze or timeout columns; the upgrade must add
        // them.
        String groupV1 = "CREATE TABLE t_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER DEFAULT 0,"
                + " uni_enabled INTEGER DEFAULT 0, week INTEGER DEFAULT 0, manner INTEGER DEFAULT 0,"
                + " alarm_mode INTEGER DEFAULT 0, name TEXT DEFAULT '', sort_rank INTEGER, page INTEGER DEFAULT 0);";
        String unitV1 = "CREATE TABLE t_unit (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER,"
                + " hour INTEGER DEFAULT 0, minute INTEGER DEFAULT 0, time INTEGER DEFAULT 0,"
                + " sound_path TEXT DEFAULT '', sound_title TEXT DEFAULT '', volume INTEGER,"
                + " fadein INTEGER DEFAULT 0, vibration INTEGER DEFAULT 0, name TEXT DEFAULT ''";
        String mylist = "CREATE TABLE t_mylist (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT UNIQUE DEFAULT '',"
                + " album TEXT DEFAULT '', artist TEXT DEFAULT '', title TEXT DEFAULT '');";
        for (int version = 1; version <= 2; version++) {
            // Removes any main.db from the provider setup or the previous loop pass, so the
            // hand-built schema is the only one present.
            app.deleteDatabase("main.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("main.db"), null);
            old.execSQL(mylist);
            old.execSQL(groupV1);
            old.execSQL(unitV1 + (version == 2 ? ", skip_flg INTEGER DEFAULT 0, skip_time INTEGER DEFAULT 0);" : ");"));
            old.execSQL("INSERT INTO t_group (name, week, sort_rank) VALUES ('Old', 62, 1);");
            old.execSQL("INSERT INTO t_unit (group_id, hour, minute, volume) VALUES (1, 6, 45, 4);");
            // Stores the schema version that the helper compares with its own version, 3, to
            // decide which upgrade steps to run.
            old.setVersion(version);
            old.close();

            TokikoDBOpenHelper helper = new TokikoDBOpenHelper(app);
            // Opening the database here is what runs the upgrade from the stored version.
            SQLiteDatabase db = helper.getReadableDatabase();
            assertEquals(3, db.getVersion());
            Cursor g = db.rawQuery("SELECT name, week, use_snooze, snooze_time, alarm_timeout FROM t_group", null);
            g.moveToFirst();
            // Name and week come from the old row, while use_snooze 0, snooze_time 5 and
            // alarm_timeout 10 can only come from the upgrade, because the old schema lacks these
            // columns.
            assertEquals("v" + version, "Old 62 0 5 10", g.getString(0) + " " + g.getInt(1) + " "
                    + g.getInt(2) + " " + g.getInt(3) + " " + g.getInt(4));
            g.close();
            Cursor u = db.rawQuery("SELECT hour, minute, volume, skip_flg, skip_time FROM t_unit", null);
            u.moveToFirst();
            // For version 1 the skip columns are added by the upgrade; for version 2 they already
            // exist. Both paths must read 0.
            assertEquals("v" + version, "6 45 4 0 0", u.getInt(0) + " " + u.getInt(1) + " "
                    + u.getInt(2) + " " + u.getInt(3) + " " + u.getLong(4));
            u.close();
            helper.close();
        }
    }
}
