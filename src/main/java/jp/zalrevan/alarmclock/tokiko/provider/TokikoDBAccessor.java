/*
 * Static helpers that move alarm data between plain Group, Unit and MyList objects and the app's
 * content provider through the ContentResolver. Write paths turn only the non-null fields of an
 * object into ContentValues, so an update writes just the columns that were set. Read paths map
 * the cursor's current row back to an object, turning flag columns into booleans by comparing them
 * with TokikoDB.FLG_ON. The query methods hand back open cursors that the caller must close, while
 * the count and single-row helpers close their own cursors in finally blocks. Deleting a group
 * removes its units first, and turning skip on starts a background thread that fills skip_time for
 * each unit of the group.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.worker.Alarms;

public class TokikoDBAccessor {
    /**
     * Private constructor, so the class cannot be instantiated from outside; it is used only
     * through its static members.
     */
    private TokikoDBAccessor() {}

    /**
     * Builds the column map for a group insert or update. A field left null is not put at all, so
     * that column is not written. A null group yields an empty map.
     */
    private static ContentValues getContentValues(Group parts){
        ContentValues values = new ContentValues();

        if(parts == null){
            return values;
        }

        if(parts.id != null){
            values.put("_id",         parts.id);
        }
        if(parts.enabled != null){
            values.put("enabled",     parts.enabled);
        }
        if(parts.unitEnabled != null){
            values.put("uni_enabled", parts.unitEnabled);
        }
        if(parts.week != null){
            values.put("week",        parts.week);
        }
        if(parts.manner != null){
            values.put("manner",      parts.manner);
        }
        if(parts.alarmMode != null){
            values.put("alarm_mode",  parts.alarmMode);
        }
        if(parts.name != null){
            values.put("name",        parts.name);
        }
        if(parts.sortRank != null){
            values.put("sort_rank",        parts.sortRank);
        }
        if(parts.page != null){
            values.put("page",        parts.page);
        }
        if(parts.useSnooze != null){
            values.put("use_snooze",        parts.useSnooze);
        }
        if(parts.snoozeTime != null){
            values.put("snooze_time",        parts.snoozeTime);
        }
        if(parts.alarmTimeout != null){
            values.put("alarm_timeout",        parts.alarmTimeout);
        }
        return values;
    }

    /**
     * Same pattern for the unit table: only non-null fields become columns. skip is stored under
     * skip_flg, the column name the read side in getUnit uses.
     */
    private static ContentValues getContentValues(Unit parts){
        ContentValues values = new ContentValues();

        if(parts == null){
            return values;
        }

        if(parts.id != null){
            values.put("_id",          parts.id);
        }
        if(parts.groupId != null){
            values.put("group_id",     parts.groupId);
        }
        if(parts.hour != null){
            values.put("hour",         parts.hour);
        }
        if(parts.minute != null){
            values.put("minute",       parts.minute);
        }
        if(parts.time != null){
            values.put("time",         parts.time);
        }
        if(parts.soundPath != null){
            values.put("sound_path",    parts.soundPath);
        }
        if(parts.soundTitle != null){
            values.put("sound_title",   parts.soundTitle);
        }
        if(parts.volume != null){
            values.put("volume",       parts.volume);
        }
        if(parts.fadein != null){
            values.put("fadein",       parts.fadein);
        }
        if(parts.vibration != null){
            values.put("vibration",    parts.vibration);
        }
        if(parts.name != null){
            values.put("name",         parts.name);
        }
        if(parts.skip != null){
            values.put("skip_flg",     parts.skip);
        }
        if(parts.skipTime != null){
            values.put("skip_time",         parts.skipTime);
        }
        return values;
    }

    /**
     * Column map for the mylist table, with the same null-skipping rule as the other two builders.
     */
    private static ContentValues getContentValues(MyList parts){
        ContentValues values = new ContentValues();

        if(parts == null){
            return values;
        }

        if(parts.id != null){
            values.put("_id",    parts.id);
        }
        if(parts.uri != null){
            values.put("uri",    parts.uri);
        }
        if(parts.album != null){
            values.put("album",  parts.album);
        }
        if(parts.artist != null){
            values.put("artist", parts.artist);
        }
        if(parts.title != null){
            values.put("title",  parts.title);
        }
        return values;
    }

    /**
     * Reads the row the cursor is already on and never moves it, so the caller must position it
     * first. The cursor must hold every listed column, as a query with a null projection does.
     * enabled and useSnooze are true only when the stored int equals FLG_ON; every other value
     * reads as false.
     */
    public static Group getGroup(Cursor cursor){
        Group group = new Group();
        group.id         = cursor.getLong(cursor.getColumnIndex("_id"));
        group.enabled    = (cursor.getInt(cursor.getColumnIndex("enabled")) == TokikoDB.FLG_ON.intValue());
        group.unitEnabled= cursor.getInt(cursor.getColumnIndex("uni_enabled"));
        group.week       = cursor.getInt(cursor.getColumnIndex("week"));
        group.manner     = cursor.getInt(cursor.getColumnIndex("manner"));
        group.alarmMode  = cursor.getInt(cursor.getColumnIndex("alarm_mode"));
        group.name       = cursor.getString(cursor.getColumnIndex("name"));
        group.sortRank   = cursor.getInt(cursor.getColumnIndex("sort_rank"));
        group.page       = cursor.getInt(cursor.getColumnIndex("page"));
        group.useSnooze  = (cursor.getInt(cursor.getColumnIndex("use_snooze")) == TokikoDB.FLG_ON.intValue());
        group.snoozeTime = cursor.getInt(cursor.getColumnIndex("snooze_time"));
        group.alarmTimeout = cursor.getInt(cursor.getColumnIndex("alarm_timeout"));

        return group;
    }

    /**
     * Maps the current unit row. fadein, vibration and skip_flg become booleans by the same FLG_ON
     * comparison, while hour, minute and volume stay ints, and time and skip_time stay longs.
     */
    public static Unit getUnit(Cursor cursor){
        Unit unit = new Unit();
        unit.id       = cursor.getLong(cursor.getColumnIndex("_id"));
        unit.groupId  = cursor.getLong(cursor.getColumnIndex("group_id"));
        unit.hour     = cursor.getInt(cursor.getColumnIndex("hour"));
        unit.minute   = cursor.getInt(cursor.getColumnIndex("minute"));
        unit.time     = cursor.getLong(cursor.getColumnIndex("time"));
        unit.soundPath  = cursor.getString(cursor.getColumnIndex("sound_path"));
        unit.soundTitle   = cursor.getString(cursor.getColumnIndex("sound_title"));
        unit.volume   = cursor.getInt(cursor.getColumnIndex("volume"));
        unit.fadein   = (cursor.getInt(cursor.getColumnIndex("fadein")) == TokikoDB.FLG_ON.intValue());
        unit.vibration= (cursor.getInt(cursor.getColumnIndex("vibration")) == TokikoDB.FLG_ON.intValue());
        unit.name     = cursor.getString(cursor.getColumnIndex("name"));
        unit.skip     = (cursor.getInt(cursor.getColumnIndex("skip_flg")) == TokikoDB.FLG_ON.intValue());
        unit.skipTime = cursor.getLong(cursor.getColumnIndex("skip_time"));
        return unit;
    }

    /**
     * Returns the unit with the lowest _id across all groups, because queryUnit(context) sorts by
     * _id ascending. The cursor is closed in finally even on the early return.
     */
    public static Unit getTopPositionUnit(final Context context){
        Cursor cursor = null;

        try {
            cursor = queryUnit(context);

            // With no unit at all there is no first row, and null is returned.
            if(cursor == null || !cursor.moveToFirst()){
                return null;
            }
            return getUnit(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps the current mylist row. Every column except _id is read as a string.
     */
    public static MyList getMyList(Cursor cursor){
        MyList myList = new MyList();
        myList.id    = cursor.getLong(cursor.getColumnIndex("_id"));
        myList.uri   = cursor.getString(cursor.getColumnIndex("uri"));
        myList.album = cursor.getString(cursor.getColumnIndex("album"));
        myList.artist= cursor.getString(cursor.getColumnIndex("artist"));
        myList.title = cursor.getString(cursor.getColumnIndex("title"));
        return myList;
    }

    /**
     * Counts groups by loading every group row and reading the cursor's row count. If the provider
     * returns no cursor, the count is 0.
     */
    public static int getGroupCount(Context context){
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    TokikoDB.GroupColumns.CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );
            return cursor != null ? cursor.getCount() : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts only the units whose group_id matches. It returns 0 both when the group has no units
     * and when no cursor comes back.
     */
    public static int getUnitCount(Context context, long groupId){
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    TokikoDB.UnitColumns.CONTENT_URI,
                    null,
                    "group_id=?",
                    new String[] {Long.toString(groupId)},
                    null
            );
            return cursor != null ? cursor.getCount() : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Asks the provider for the single aggregate row max(sort_rank). With ranks 1, 2 and 5 stored,
     * it returns 5.
     */
    private static int getGroupSortMaxNumber(Context context){
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    TokikoDB.GroupColumns.CONTENT_URI,
                    new String[]{"max(sort_rank)"},
                    null,
                    null,
                    null
            );
            if(cursor == null){
                return 0;
            } else {
                // A new cursor sits before its first row, so it must be moved before column 0, the
                // only column, can be read.
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an open cursor over all groups in sort_rank order; the caller must close it.
     */
    public static Cursor queryGroup(Context context){
        return context.getContentResolver().query(
                TokikoDB.GroupColumns.CONTENT_URI,
                null,
                null,
                null,
                "sort_rank ASC"
        );
    }

    /**
     * Returns an open cursor over one group's units, oldest _id first; the caller must close it.
     */
    public static Cursor queryUnit(Context context, long groupId){
        return context.getContentResolver().query(
                TokikoDB.UnitColumns.CONTENT_URI,
                null,
                "group_id=?",
                new String[] {Long.toString(groupId)},
                "_id ASC"
        );
    }

    /**
     * Same as the per-group query, but without a selection, so it covers units of all groups.
     */
    public static Cursor queryUnit(Context context){
        return context.getContentResolver().query(
                TokikoDB.UnitColumns.CONTENT_URI,
                null,
                null,
                null,
                "_id ASC"
        );
    }

    /**
     * sort時間順になるようなquery文
     * @param ascending true:昇順 false:降順
     */
    public static Cursor queryUnitOrderTime(Context context, long groupId, boolean ascending){
        // Orders by hour and then by minute, so 6:50 comes before 7:05. The descending form
        // reverses both keys, which gives 7:05, 6:50.
        String sortOrder = "hour ASC"
                        +", "+ "minute ASC";
        if( !ascending ){
            sortOrder = "hour DESC"
                    +", "+ "minute DESC";
        }

        return context.getContentResolver().query(
                TokikoDB.UnitColumns.CONTENT_URI,
                null,
                "group_id=?",
                new String[] {Long.toString(groupId)},
                sortOrder
        );
    }

    /**
     * A null uri selects every mylist row, while a non-null uri selects at most one row, because
     * uri is UNIQUE in t_mylist. Rows come back sorted by album descending.
     */
    public static Cursor queryMyList(Context context, String uri){
        String where = null;
        String[] args = null;
        if( uri != null ){
            where = "uri =?";
            args = new String[] {uri};
        }

        return context.getContentResolver().query(
                TokikoDB.MyListColumns.CONTENT_URI,
                null,
                where,
                args,
                "album DESC"
        );
    }

    /*
     * 挿入系.
     */
    public static Uri insertGroup(Context context, Group group){
        // Any rank the caller set is overwritten with the current maximum plus one. With a highest
        // rank of 5, the new group gets 6 and sorts last in queryGroup.
        group.sortRank = getGroupSortMaxNumber(context)+1;
        ContentValues values = getContentValues(group);
        return context.getContentResolver().insert(TokikoDB.GroupColumns.CONTENT_URI, values);
    }

    /**
     * Inserts only the unit's non-null fields and returns the Uri the provider hands back for the
     * new row.
     */
    public static Uri insertUnit(Context context, Unit unit){
        ContentValues values = getContentValues(unit);
        return context.getContentResolver().insert(TokikoDB.UnitColumns.CONTENT_URI, values);
    }

    /**
     * Creates a 7:00 unit in the given group, with sound and volume taken from the settings
     * defaults. Columns it leaves unset, such as time and the flags, are not written by this
     * insert. The returned Uri is dropped.
     */
    public static void insertUnitDefault(Context context, long groupId){
        Unit unit = new Unit();
        unit.groupId  = groupId;
        unit.hour     = 7;
        unit.minute   = 0;
        unit.soundPath = SettingsAccessor.getDefaultSoundUri(context);
        unit.soundTitle = SettingsAccessor.getDefaultSoundTitle(context);
        unit.volume   = SettingsAccessor.getDefaultVolume(context);
        insertUnit(context, unit);
    }

    public static Uri insertMyList(Context context, MyList myList){
        ContentValues values = getContentValues(myList);
        return context.getContentResolver().insert(TokikoDB.MyListColumns.CONTENT_URI, values);
    }

    /*
     * 更新系.
     */
    public static int updateGroup(Context context, Group group){
        // Without an id no row can be targeted, so nothing is sent and 0 rows are reported.
        if(group == null || group.id == null){
            return 0;
        }
        String where = "_id=?";
        String[] args = new String[] {Long.toString(group.id)};

        // The map also carries _id, the same value as the selection, and only non-null fields
        // change. Callers can therefore pass a Unit or Group that holds just an id plus the fields
        // to change.
        ContentValues values = getContentValues(group);
        return context.getContentResolver().update(TokikoDB.GroupColumns.CONTENT_URI,
                                                    values,
                                                    where,
                                                    args );
    }

    public static int updateUnit(Context context, Unit unit){
        if(unit == null || unit.id == null){
            return 0;
        }
        String where = "_id=?";
        String[] args = new String[] {Long.toString(unit.id)};

        ContentValues values = getContentValues(unit);
        return context.getContentResolver().update(TokikoDB.UnitColumns.CONTENT_URI,
                                                   values,
                                                   where,
                                                   args );
    }

    /**
     * Writes time = 0 on every unit of the group and returns how many rows changed. group_id is
     * also put, but it rewrites the same value the selection matches.
     */
    public static int updateUnitTimeoutClear(Context context, long groupId){
        String where = "group_id=?";
        String[] args = new String[] {Long.toString(groupId)};

        Unit unit = new Unit();
        unit.groupId = groupId;
        unit.time = 0L;
        ContentValues values = getContentValues(unit);
        return context.getContentResolver().update(TokikoDB.UnitColumns.CONTENT_URI,
                                                    values,
                                                    where,
                                                    args );
    }

    /**
     * スキップ時間の時刻が指定時刻以前の場合、スキップを解除
     * @param time 基準となる時刻
     * @return 更新件数
     */
    public static int updateUnitSkipState(Context context, long time){
        // Only skip_flg is written; skip_time keeps its value. With time = 1000, a unit whose
        // skip_time is 900 gets its skip cleared. A unit still at the default skip_time of 0 also
        // matches whenever time is 0 or more.
        String where = "skip_time<=?";
        String[] args = new String[] {Long.toString(time)};

        Unit unit = new Unit();
        unit.skip = false;
        ContentValues values = getContentValues(unit);
        return context.getContentResolver().update(TokikoDB.UnitColumns.CONTENT_URI,
                values,
                where,
                args );
    }

    /**
     * The flag update runs right away and its row count is returned. When skip is true, a thread
     * is started first to fill skip_time, and it may finish before or after this update. When skip
     * is false, skip_time is left as it is.
     */
    public static int updateSkipState(Context context, long groupId, boolean skip){
        if( skip ){
            updateSkipTimeOnThread(context, groupId);
        }

        String where = "group_id=?";
        String[] args = new String[] {Long.toString(groupId)};

        Unit unit = new Unit();
        unit.skip = skip;
        ContentValues values = getContentValues(unit);
        return context.getContentResolver().update(TokikoDB.UnitColumns.CONTENT_URI,
                values,
                where,
                args );
    }

    /**
     * Runs on a new thread that nobody waits for. It reads the group once for its week value. For
     * each unit of the group, it stores the millisecond time returned by Alarms.calculateAlarm for
     * the unit's hour and minute with that week. If the group or its units are missing, it stops
     * without writing anything.
     */
    private static void updateSkipTimeOnThread(final Context ctx, final long groupId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Group group = TokikoDBAccessor.getGroup(ctx, groupId);
                if(group == null){
                    return;
                }

                Cursor cursor = null;
                try {
                    cursor = TokikoDBAccessor.queryUnit(ctx, groupId);
                    if(cursor == null || !cursor.moveToFirst()){
                        return;
                    }

                    do {
                        Unit unit = TokikoDBAccessor.getUnit(cursor);
                        // Only skip_time is written, so the skip flag the caller sets meanwhile is kept.
                        Unit skipTime = new Unit();
                        skipTime.id = unit.id;
                        skipTime.skipTime = Alarms.calculateAlarm(unit.hour, unit.minute, group.week).getTimeInMillis();
                        TokikoDBAccessor.updateUnit(ctx, skipTime);
                    } while(cursor.moveToNext());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }).start();
    }

    /*
     * 取得系.
     */
    public static Group getGroup(Context context, long groupId){
        // Returns null when no group has this id; otherwise it maps the first matching row. The
        // cursor is closed in every case.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TokikoDB.GroupColumns.CONTENT_URI,
                                                        null,
                                                        "_id=?",
                                                        new String[] {Long.toString(groupId)},
                                                        null);
            if(cursor == null || cursor.getCount() == 0){
                return null;
            } else {
                cursor.moveToFirst();
                return TokikoDBAccessor.getGroup(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup for a unit by _id: null when absent, otherwise the first row.
     */
    public static Unit getUnit(Context context, long unitId){
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TokikoDB.UnitColumns.CONTENT_URI,
                                                        null,
                                                        "_id=?",
                                                        new String[] {Long.toString(unitId)},
                                                        null);
            if(cursor == null || cursor.getCount() == 0){
                return null;
            } else {
                cursor.moveToFirst();
                return TokikoDBAccessor.getUnit(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Moves the caller's cursor to the index, which changes its position for later reads. The
     * result of moveToPosition is not checked, so the index must lie between 0 and the row count
     * minus 1.
     */
    public static Group getGroupAtPosition(Cursor cursor, int index){
        if(cursor == null){
            return null;
        }
        cursor.moveToPosition(index);
        return TokikoDBAccessor.getGroup(cursor);
    }

    /*
     * 削除系
     */
    public static int deleteUnit(Context context, long unitId){
        // Returns the number of unit rows the provider reports as deleted.
        return context.getContentResolver().delete(
                TokikoDB.UnitColumns.CONTENT_URI,
                "_id=?",
                new String[] {Long.toString(unitId)}
        );
    }

    public static int deleteGroup(Context context, long groupId){
        ContentResolver resolver = context.getContentResolver();
        // Units are deleted first, before their group row; a group without units goes too.
        resolver.delete(
                TokikoDB.UnitColumns.CONTENT_URI,
                "group_id=?",
                new String[]{Long.toString(groupId)}
        );

        // Only the group rows removed are counted here; the number of units deleted above is
        // discarded.
        return resolver.delete(
                TokikoDB.GroupColumns.CONTENT_URI,
                "_id=?",
                new String[]{Long.toString(groupId)}
        );
    }

    /**
     * Removes one mylist row by _id and returns the count the provider reports.
     */
    public static int deleteMyList(Context context, long mylistId){
        return context.getContentResolver().delete(
                TokikoDB.MyListColumns.CONTENT_URI,
                "_id=?",
                new String[] {Long.toString(mylistId)}
        );
    }

    /**
     * A null selection deletes every row in each of the three tables, including the mylist row
     * seeded when the database was created. onCreate runs only when the database file is first
     * made, so that row is not added back here.
     */
    public static void deleteAllTables(Context context){
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(
                TokikoDB.GroupColumns.CONTENT_URI,
                null,
                null
        );
        resolver.delete(
                TokikoDB.UnitColumns.CONTENT_URI,
                null,
                null
        );
        resolver.delete(
                TokikoDB.MyListColumns.CONTENT_URI,
                null,
                null
        );
    }
}
