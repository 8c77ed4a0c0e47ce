/*
 * Defines the provider contract for the group, unit and list tables: table names, content URIs
 * built from the authority plus each table's defined name, directory and single-row MIME types,
 * and column names. Each column class implements BaseColumns, so rows also carry the standard _ID
 * column, which ProviderUtil uses to find a unit in its group's cursor. All classes here have
 * private constructors and hold only constants.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * DB周りの定義
 */
public class TokikoDB {
	/**
	 * On and off values for integer flag columns.
	 */
	public final static Integer FLG_ON = 1;
	public final static Integer FLG_OFF = 0;

    /**
     * Private constructors keep these constant holders from being instantiated.
     */
    private TokikoDB() {
    }

    /**
     * Groupテーブルの定義
     */
    public static final class GroupColumns implements BaseColumns {
        private GroupColumns() {}

        /**
         * Last path segment of CONTENT_URI, so the group URI is the authority followed by /group.
         */
        public static final String DEFINED_NAME = "group";

        /* テーブル名 */
        public static final String TABLE_NAME = "t_group";

        /* アクセス用のContentUriやMineType定義 */
        public static final Uri CONTENT_URI = Uri.parse("content://" + TokikoProvider.AUTHORITY + "/" + DEFINED_NAME);
        /**
         * Directory type for cursors over many rows; the item type below is for a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jp.favorite.alarmclock.tokiko.groupcolumns";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jp.favorite.alarmclock.tokiko.groupcolumns";

        /* テーブルのカラム定義 */
        public static final String KEY_NAME = "name";					/* グループ名 */
        /**
         * Bit 0x80 marks a one-time alarm; ProviderUtil skips unit bookkeeping when it is clear.
         */
        public static final String KEY_WEEK = "week";					/* 曜日 */
        public static final String KEY_USE_SNOOZE = "use_snooze";		/* スヌーズ機能を使うか 使う:使わない */
        public static final String KEY_SNOOZE_TIME = "snooze_time";		/* スヌーズの固定時間 */
        public static final String KEY_ENABLED = "enabled";				/* 有効無効フラグ */
        public static final String KEY_SORT_RANK = "sort_rank";			/* ソート順 */
        public static final String KEY_PAGE = "page";					/* ページ */
        public static final String KEY_ALARM_MODE = "alarm_mode";		/* アラームモード */
        public static final String KEY_ALARM_TIMEOUT = "alarm_timeout";	/* アラーム残り時間 */
        /**
         * The column name differs from the key. Holds a bitmask where bit i stands for the i-th
         * unit in the group's unit query order: three units give 7, and disabling the second
         * clears bit 1 to give 5.
         */
        public static final String KEY_UNIT_ENABLED = "uni_enabled";	/* unit有効ID */
        public static final String KEY_MANNER = "manner";				/* マナー設定 */
    }

    /**
     * Unitテーブルの定義
     */
    public static final class UnitColumns implements BaseColumns {
        private UnitColumns() {}

        public static final String DEFINED_NAME = "unit";

        /* テーブル名 */
        public static final String TABLE_NAME = "t_unit";

        /* アクセス用のContentUriやMineType定義 */
        public static final Uri CONTENT_URI = Uri.parse("content://" + TokikoProvider.AUTHORITY + "/" + DEFINED_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jp.favorite.alarmclock.tokiko.unitcolumns";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jp.favorite.alarmclock.tokiko.unitcolumns";

        /* テーブルのカラム定義 */
        public static final String KEY_GROUP_ID = "group_id";				/* 所属しているグループのid */
        public static final String KEY_NAME = "name";						/* 個別のタイトル */
        public static final String KEY_HOUR = "hour";						/* 時間 */
        public static final String KEY_MIN = "minute";						/* 分 */
        /**
         * Milliseconds value from Alarms.calculateAlarm for the unit's hour and minute and its
         * group's week, rewritten by enableUnitData for one-time groups.
         */
        public static final String KEY_TIME = "time";						/* 計算後の時間 */
        public static final String KEY_SKIP_FLG = "skip_flg";				/* 飛ばしフラグ */
        public static final String KEY_SKIP_TIME = "skip_time";				/* 飛ばし時間 */

        public static final String KEY_SOUND_PATH = "sound_path";			/* 音 パス */
        public static final String KEY_SOUND_TITLE = "sound_title";			/* 音 名前 */

        public static final String KEY_FADEIN = "fadein";					/* フェードイン */
        public static final String KEY_VIBRATION = "vibration";				/* バイブ設定 */
        public static final String KEY_VOLUME = "volume";					/* 音量 */
    }

    /**
     * MyListテーブルの定義
     */
    public static final class MyListColumns implements BaseColumns {
        private MyListColumns() {}

        public static final String DEFINED_NAME = "mylist";

        /* テーブル名 */
        public static final String TABLE_NAME = "t_mylist";

        /* アクセス用のContentUriやMineType定義 */
        public static final Uri CONTENT_URI = Uri.parse("content://" + TokikoProvider.AUTHORITY + "/" + DEFINED_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jp.favorite.alarmclock.tokiko.mylistcolumns";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jp.favorite.alarmclock.tokiko.mylistcolumns";

        /* テーブルのカラム定義 */
        public static final String KEY_URI = "uri";
        /**
         * Only uri is read when SoundPlayer picks a random entry, and it may be a content URI or a
         * file path.
         */
        public static final String KEY_TITLE = "title";
        public static final String KEY_ALBUM = "album";
        public static final String KEY_ARTIST = "artist";
    }
}
