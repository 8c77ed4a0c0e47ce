/*
 * Creates and migrates the SQLite database behind the provider. onCreate builds the mylist, group
 * and unit tables and then seeds one mylist row. onUpgrade brings a version 1 or 2 database up to
 * the current layout by adding the skip, snooze and timeout columns with the same defaults the
 * create statements use. A fresh install and an upgraded one therefore end with the same columns.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TokikoDBOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old version, so each new
     * version needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "main.db";

    /** マイリストテーブル */
    private static final String CREATE_MYLIST_TABLE
        = "CREATE TABLE t_mylist (" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "uri TEXT UNIQUE DEFAULT ''," +
          "album TEXT DEFAULT ''," +
          "artist TEXT DEFAULT ''," +
          "title TEXT DEFAULT ''" +
          ");";

    /** グループテーブル */
    private static final String CREATE_GROUP_TABLE
    = "CREATE TABLE t_group (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "enabled INTEGER DEFAULT 0," +
      "uni_enabled INTEGER DEFAULT 0," +
      "week INTEGER DEFAULT 0," +
      "manner INTEGER DEFAULT 0," +
      "alarm_mode INTEGER DEFAULT 0," +
      "name TEXT DEFAULT ''," +
      "sort_rank INTEGER," +
      "use_snooze INTEGER DEFAULT 0," +
      "snooze_time INTEGER DEFAULT 5," +
      "alarm_timeout INTEGER DEFAULT 10," +
      "page INTEGER DEFAULT 0" +
      ");";

    /** アラームテーブル */
    private static final String CREATE_UNIT_TABLE
    = "CREATE TABLE t_unit (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "group_id INTEGER," +
      "hour INTEGER DEFAULT 0," +
      "minute INTEGER DEFAULT 0," +
      "time INTEGER DEFAULT 0," +
      "sound_path TEXT DEFAULT ''," +
      "sound_title TEXT DEFAULT ''," +
      "volume INTEGER," +
      "fadein INTEGER DEFAULT 0," +
      "vibration INTEGER DEFAULT 0," +
      "name TEXT DEFAULT ''," +
      "skip_flg INTEGER DEFAULT 0," +
      "skip_time INTEGER DEFAULT 0" +
      ");";

    /**
     * The seeded row uses a fixed uri. uri is UNIQUE, so a second insert of this statement would
     * fail on the same database.
     */
    private static final String INSERT_RANDOM_PLAY
        = "INSERT INTO t_mylist (uri, title, album) VALUES ('MYLIST_RANDOM_PLAY', 'MYLIST_RANDOM_PLAY', 'ZZZ');";

    public TokikoDBOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(CREATE_MYLIST_TABLE);
        db.execSQL(CREATE_GROUP_TABLE);
        db.execSQL(CREATE_UNIT_TABLE);

        // The seed runs after the tables exist, because t_mylist must be created before a row can
        // go into it.
        db.execSQL(INSERT_RANDOM_PLAY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database lacks both the skip columns and the snooze and timeout columns,
        // while version 2 lacks only the latter. Any other oldVersion runs no statement.
        if( oldVersion == 1 ){
            addColumnSkip(db);
            addColumnAdvanced(db);
        } else if( oldVersion == 2 ){
            addColumnAdvanced(db);
        }
    }

    /**
     * アラームテーブルにスキップ用のカラムを追加
     */
    private void addColumnSkip(SQLiteDatabase db){
        // SQLite's ALTER TABLE adds one column per statement, hence the two separate calls.
        db.execSQL("ALTER TABLE t_unit ADD skip_flg INTEGER DEFAULT 0;");
        db.execSQL("ALTER TABLE t_unit ADD skip_time INTEGER DEFAULT 0;");
    }

    /**
     * グループテーブルにスヌーズ・タイムアウト用のカラムを追加
     */
    private void addColumnAdvanced(SQLiteDatabase db){
        // These defaults match CREATE_GROUP_TABLE, so upgraded rows read the same snooze and
        // timeout values as rows in a fresh database.
        db.execSQL("ALTER TABLE t_group ADD use_snooze INTEGER DEFAULT 0;");
        db.execSQL("ALTER TABLE t_group ADD snooze_time INTEGER DEFAULT 5;");
        db.execSQL("ALTER TABLE t_group ADD alarm_timeout INTEGER DEFAULT 10;");
    }
}
