/*
 * Holds the element names of the backup XML, one nested class per section, each with a section
 * tag, a record tag and field tags. RecoveryParser compares these with each element's localName.
 * Names such as "_id" and "name" repeat across sections, so the parser tells them apart only by
 * which section tag opened last.
 */
package jp.zalrevan.alarmclock.tokiko.backup;

/**
 * 参照するTAGの定義だけを行うクラス
 *
 */
public class TagsDefinition {

	/**
	 * グループ要素のタグ定義
	 */
	public static class GroupTags {
		//タグ要素の定義
		public final static String TAG_GROUPS = "groups";
		/**
		 * The group start tag resets the reused Group object, and its end tag validates and
		 * inserts it.
		 */
		public final static String TAG_GROUP = "group";

		public final static String TAG_ID = "_id";
		/**
		 * RecoveryParser has no branch for this tag, so the value in the file is ignored on
		 * restore.
		 */
		public final static String TAG_ENABLED = "enabled";

		public final static String TAG_WEEK = "week";
		public final static String TAG_MANNER = "manner";
		public final static String TAG_ALARM_MODE = "alarm_mode";
		public final static String TAG_NAME = "name";
		public final static String TAG_SORT_RANK = "sort_rank";
		public final static String TAG_PAGE = "page";
		public final static String TAG_USE_SNOOZE = "use_snooze";
		/**
		 * This is the same string as PrefTags.TAG_SNOOZE_TIME. It works only because the two
		 * appear under different sections.
		 */
		public final static String TAG_SNOOZE_TIME = "snooze_time";
		public final static String TAG_ALARM_TIMEOUT = "alarm_timeout";
	}

	public static class UnitTags {
		//タグ要素の定義
		public final static String TAG_UNITS = "units";
		public final static String TAG_UNIT = "unit";

		public final static String TAG_ID = "_id";
		public final static String TAG_NAME = "name";

		public final static String TAG_GROUP_ID = "group_id";
		public final static String TAG_HOUR = "hour";
		public final static String TAG_MIN = "minute";
		/**
		 * RecoveryParser has no branch for this tag either.
		 */
		public final static String TAG_TIME = "time";
		public final static String TAG_SOUND_PATH = "sound_path";
		public final static String TAG_SOUND_TITLE = "sound_title";
		public final static String TAG_VOLUME = "volume";
		public final static String TAG_FADEIN = "fadein";
		public final static String TAG_VIBRATION = "vibration";
	}

	public static class MylistTags {
		//タグ要素の定義
		public final static String TAG_MYLISTS = "mylists";
		public final static String TAG_MYLIST = "mylist";

		public final static String TAG_ID = "_id";
		public final static String TAG_URI = "uri";
		public final static String TAG_ALBUM = "album";
		public final static String TAG_ARTIST = "artist";
		public final static String TAG_TITLE = "title";
	}

	public static class PrefTags {
		//タグ要素の定義
		public final static String TAG_PREF = "preference";
		public final static String TAG_SNOOZE = "snooze";
		public final static String TAG_SNOOZE_TIME = "snooze_time";
		public final static String TAG_TIME_OUT = "time_out";
		public final static String TAG_NOT_DISPLAY_IN_TIMESIGNAL = "not_display_in_timesignal";
		public final static String TAG_ADVANCED_MODE = "advanced_mode";
		public final static String TAG_DEF_SOUND_URI = "def_sound_uri";
		public final static String TAG_DEF_SOUND_TITLE = "def_sound_title";
		public final static String TAG_DEF_VOLUME = "def_volume";
		public final static String TAG_TIME_FORMAT = "time_format";
		public final static String TAG_ENABLE_DISP = "enable_disp";
		public final static String TAG_AUTO_PLAY = "auto_play";
	}

}
