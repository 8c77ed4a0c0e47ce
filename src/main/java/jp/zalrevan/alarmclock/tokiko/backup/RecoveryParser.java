/*
 * Restores alarm groups, alarm units, my-list entries and app settings from the XML backup file on
 * external storage. parse() first checks that storage is writable and the file exists. It then
 * runs a validating pass with a separate handler whose record inserts are suppressed, deletes all
 * tables, and parses again with this handler to insert. During either pass, each section start tag
 * selects which inner Category handler receives the following elements. Text is gathered in
 * builder between end tags and converted by the getChara methods when an end tag arrives. Record
 * handlers fill one reused model object, reset it at the record's start tag and insert it at the
 * record's end tag.
 */
package jp.zalrevan.alarmclock.tokiko.backup;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.zalrevan.alarmclock.tokiko.backup.TagsDefinition.GroupTags;
import jp.zalrevan.alarmclock.tokiko.backup.TagsDefinition.MylistTags;
import jp.zalrevan.alarmclock.tokiko.backup.TagsDefinition.PrefTags;
import jp.zalrevan.alarmclock.tokiko.backup.TagsDefinition.UnitTags;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLをパースして、データベースにデータを書き戻すようにする
 *
 */
public class RecoveryParser extends DefaultHandler {

	private Context mContext;
	/**
	 * Handler for the current section. startDocument sets it to the group handler, so elements
	 * before any section tag go to groups. It changes only when another section tag opens and is
	 * not restored when a section closes.
	 */
	private CategoryBase mCategory;
	private CategoryGroup mCategoryGroup;
	private CategoryUnit mCategoryUnit;
	private CategoryMylist mCategoryMylist;
	private CategoryPreference mCategoryPref;
	/**
	 * Holds all character data since the last end tag, including whitespace between tags. It is
	 * created in startDocument and emptied after every end tag.
	 */
	private StringBuilder builder;
	/**
	 * Set on the parser of the first pass, which reads the whole file but inserts no record.
	 */
	private boolean mCheckOnly;

	/**
	 * Each section handler keeps its own reused model object. endDocument nulls these handlers, so
	 * an instance can handle only one document.
	 */
	public RecoveryParser (Context context) {
		mContext = context;
		mCategoryGroup = new CategoryGroup(context);
		mCategoryUnit = new CategoryUnit(context);
		mCategoryMylist = new CategoryMylist(context);
		mCategoryPref = new CategoryPreference(context);
	}

	/**
	 * バックアップファイルをパースする。
	 * 事前にSDカードがマウントされているかのチェックを行う。
	 *
	 * @return 処理結果をこしするint値
	 * 			SettingsBackupActivity.TASK_RECOVERY_SUCCESS = 復元成功
	 * 			SettingsBackupActivity.TASK_FILE_NOT_FOUND = バックアップファイルが見つからない
	 * 			SettingsBackupActivity.TASK_SD_NOT_MOUNTED = SDカードがマウントされていない
	 * 			SettingsBackupActivity.TASK_PARSE_ERROR = XMLをパースできなかったエラー
	 */
	public int parse() {

		//SDカードマウントエラーの場合、ここで処理を終わらせる
		if (!BackupFunction.isSdCardWriteable()) {
			return SettingsBackupActivity.TASK_SD_NOT_MOUNTED;
		}

		SAXParserFactory parserfactory = SAXParserFactory.newInstance();
		// The handlers match elements by localName, which only a namespace-aware parser fills in.
		parserfactory.setNamespaceAware(true);

		try {
			// The file path is the external storage path + BACKUP_DIR + BACKUP_FILE, built the
			// same way as the path the activity shows to the user.
			String path = Environment.getExternalStorageDirectory().getPath();
			path += SettingsBackupActivity.BACKUP_DIR;
			String backupFile = path + SettingsBackupActivity.BACKUP_FILE;

			//ファイルが見つからなかったので終了させる
			if (!(new File(backupFile)).exists()) {
				return SettingsBackupActivity.TASK_FILE_NOT_FOUND;
			}

			// A first pass, on a parser of its own, reads the whole file without inserting, so a
			// malformed backup fails here and leaves the tables as they are.
			RecoveryParser check = new RecoveryParser(mContext);
			check.mCheckOnly = true;
			// The same SAXParser serves both passes, but the handlers must be separate objects.
			// After the check pass its endDocument has nulled its categories, so on a second pass
			// startDocument would set mCategory to null and startElement would throw
			// NullPointerException.
			SAXParser parser = parserfactory.newSAXParser();
			parser.parse(new File(backupFile), check);

			//全データベースを削除
			TokikoDBAccessor.deleteAllTables(mContext);

			// Records are inserted one at a time as each closing record tag is read. They are not
			// collected first and written at the end. The parser opens and closes the file itself.
			parser.parse(new File(backupFile), this);

		}catch(Exception e) {
			// Any exception thrown in the try block maps to this one code. That includes parser
			// configuration and IO errors, the SAXException from a getChara method or a missing
			// required field, and runtime exceptions from the database calls.
			return SettingsBackupActivity.TASK_PARSE_ERROR;
		}

		return SettingsBackupActivity.TASK_RECOVERY_SUCCESS;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		// Group is the default section until a section tag says otherwise.
		mCategory = mCategoryGroup;
	}

	@Override
	public void endDocument() throws SAXException {
		mCategoryGroup = null;
		mCategoryUnit = null;
		mCategoryMylist = null;
		mCategoryPref = null;
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		super.startElement(uri, localName, qName, atts);

		// Matching uses localName, so a prefixed tag such as x:groups also switches section. The
		// section tag itself is passed on at the next step, where it matches no record tag and
		// does nothing.
		if (localName.equals(GroupTags.TAG_GROUPS)) {
			mCategory = mCategoryGroup;
		} else if (localName.equals(UnitTags.TAG_UNITS)) {
			mCategory = mCategoryUnit;
		} else if (localName.equals(MylistTags.TAG_MYLISTS)) {
			mCategory = mCategoryMylist;
		} else if (localName.equals(PrefTags.TAG_PREF)) {
			mCategory = mCategoryPref;
		}

		mCategory.startElementBase(localName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// The category must read builder before it is cleared. Reversing these two steps would
		// hand every handler an empty string, so every int or long field would fail to parse.
		mCategory.endElementBase(localName);
		// Builder is not cleared on start tags, so it also holds the whitespace after the previous
		// end tag. For example, "</id>\n  <week>3</week>" leaves "\n  3" at </week>, and trim
		// gives "3".
		builder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// One text node may arrive in several chunks, and appending joins them.
		builder.append(ch, start, length);
	}

	/**
	 * 外部エンティティは読み込まず、空の入力として扱う
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		// Returning a non-null source makes the parser use it instead of opening the systemId.
		return new InputSource(new StringReader(""));
	}

	/*
	 *ここから先はCharactersで拾った文字列を数値などに変換するメソッド
	 *スペースや改行を無視するのが面倒なので全てここで処理する
	 */

	/**
	 * characters()で拾った文字列を返す。
	 *
	 * @return String型のTag要素に含まれる文字列
	 */
	public String getCharaStr() {
		// An empty element yields "" rather than null, so it replaces the null left by the reset.
		return builder.toString().trim();
	}

	/**
	 * characters()で拾った文字列をInteger型に変換する。
	 * 変換できなかった場合、解析エラーとなるのでエラーをスローする
	 *
	 * @return int型のTag要素に含まれる文字列
	 * @throws SAXException 文字列がInt型に変換できなかった場合
	 */
	public int getCharaInt() throws SAXException {
		String text = builder.toString().trim();
		int val = 0;

		try{
			// Tracing the input: " 07\n" gives 7, while "", "3.5" or "2147483648" throw
			// NumberFormatException. The SAXException thrown in its place ends the current pass,
			// and parse() returns TASK_PARSE_ERROR.
			val = Integer.parseInt(text);
		}catch (NumberFormatException e) {
			throw new SAXException();
		}

		return val;
	}

	/**
	 * characters()で拾った文字列をLong型に変換する。
	 * 変換できなかった場合、解析エラーとなるのでエラーをスローする
	 *
	 * @return Long型のTag要素に含まれる文字列
	 * @throws SAXException 文字列がLong型に出来なかった場合
	 */
	public long getCharaLong() throws SAXException {
		String text = builder.toString().trim();
		long val = 0;

		try{
			// Same rule as getCharaInt over the long range: "-1" gives -1, and "" or "1e3" abort
			// the pass.
			val = Long.parseLong(text);
		}catch (NumberFormatException e) {
			throw new SAXException();
		}

		return val;
	}

	/**
	 * characters()で拾った文字列をBoolean型に変換する。
	 * "true"以外の文字列はfalseとなる。
	 *
	 * @return Booelan型のTag要素に含まれる文字列
	 */
	public boolean getCharaBoolean() {
		String str = builder.toString().trim();
		boolean ret = false;

		// The match ignores case, so "TRUE" gives true, while "1" or "yes" give false; this method
		// never throws.
		ret = Boolean.parseBoolean(str);

		return ret;
	}

	/*
	 * 以下Tagごとの処理を分け与えるクラス
	 */

	public class CategoryGroup extends CategoryBase {
		private Context mContext;
		/**
		 * One Group object is reused for every group record, and its fields are reset at each
		 * group start tag.
		 */
		private Group mGroup;


		public CategoryGroup(Context context) {
			mContext = context;
			mGroup = new Group();
		}

		@Override
		public void startElementBase(String element, Attributes att) {
			// Only the record start tag resets the object, so stray field tags read before the
			// first group in a section are wiped here.
			if(element.equals(GroupTags.TAG_GROUP)) {
				refreshAlarmGroup();
			}
		}

		@Override
		public void endElementBase(String element) throws SAXException {
			if (element.equals(GroupTags.TAG_GROUP)) {

				//必須項目が欠けている場合は解析エラーとする
				if (mGroup.id == null || mGroup.manner == null || mGroup.alarmMode == null || mGroup.sortRank == null) {
					// Only id, manner, alarmMode and sortRank are required. Week, name, page, the
					// snooze fields and the timeout may stay null.
					throw new SAXException();
				}

				// In the check pass a record is validated but not inserted.
				if (!mCheckOnly) {
					TokikoDBAccessor.insertGroup(mContext, mGroup);
				}

			} else if (element.equals(GroupTags.TAG_ID)) {
				// "_id" and "name" are the same tag names in every section. Which field they fill
				// depends only on mCategory.
				mGroup.id = getCharaLong();
			} else if (element.equals(GroupTags.TAG_WEEK)) {
				mGroup.week = getCharaInt();
			} else if (element.equals(GroupTags.TAG_MANNER)) {
				mGroup.manner = getCharaInt();
			} else if (element.equals(GroupTags.TAG_ALARM_MODE)) {
				mGroup.alarmMode = getCharaInt();
			} else if (element.equals(GroupTags.TAG_NAME)) {
				mGroup.name = getCharaStr();
			} else if (element.equals(GroupTags.TAG_SORT_RANK)) {
				mGroup.sortRank = getCharaInt();
			} else if (element.equals(GroupTags.TAG_PAGE)) {
				mGroup.page = getCharaInt();
			} else if (element.equals(GroupTags.TAG_USE_SNOOZE)) {
				mGroup.useSnooze = getCharaBoolean();
			} else if (element.equals(GroupTags.TAG_SNOOZE_TIME)) {
				mGroup.snoozeTime = getCharaInt();
			} else if (element.equals(GroupTags.TAG_ALARM_TIMEOUT)) {
				mGroup.alarmTimeout = getCharaInt();
			}
		}

		/**
		 * 要素の開始時に、前の要素の値が残らないよう初期化し直す
		 */
		private void refreshAlarmGroup() {
			// endElementBase has no branch for enabled or unitEnabled, so every restored group
			// keeps the values set here.
			mGroup.id = null;
			mGroup.enabled = false;		//有効で登録しないようにする
			mGroup.unitEnabled = null;
			mGroup.week = null;
			mGroup.manner = null;
			mGroup.alarmMode = null;
			mGroup.name = null;
			mGroup.sortRank = null;
			mGroup.page = null;
			mGroup.useSnooze = false;	//無効としてセット
			mGroup.snoozeTime = null;
			mGroup.alarmTimeout = null;
		}

	}

	public class CategoryUnit extends CategoryBase {
		private Context mContext;
		/**
		 * One Unit object is reused for every unit record.
		 */
		private Unit mUnit;

		public CategoryUnit(Context context) {
			mContext = context;
			mUnit = new Unit();
		}

		@Override
		public void startElementBase(String element, Attributes att) {
			if(element.equals(UnitTags.TAG_UNIT)) {
				refreshAlarmUnit();
			}
		}

		@Override
		public void endElementBase(String element) throws SAXException {

			if (element.equals(UnitTags.TAG_UNIT)) {
				if (mUnit.id == null ||
						mUnit.groupId == null ||
						mUnit.hour == null ||
						mUnit.minute == null) {

					// Only id, groupId, hour and minute are required. Unlike in groups, fadein and
					// vibration stay null when their tags are absent.
					throw new SAXException();
				}
				if (!mCheckOnly) {
					TokikoDBAccessor.insertUnit(mContext, mUnit);
				}

			} else if (element.equals(UnitTags.TAG_ID)) {
				mUnit.id = getCharaLong();
			} else if (element.equals(UnitTags.TAG_GROUP_ID)) {
				mUnit.groupId = getCharaLong();
			} else if (element.equals(UnitTags.TAG_HOUR)) {
				mUnit.hour = getCharaInt();
			} else if (element.equals(UnitTags.TAG_MIN)) {
				mUnit.minute = getCharaInt();
			} else if (element.equals(UnitTags.TAG_SOUND_PATH)) {
				mUnit.soundPath = getCharaStr();
			} else if (element.equals(UnitTags.TAG_SOUND_TITLE)) {
				mUnit.soundTitle = getCharaStr();
			} else if (element.equals(UnitTags.TAG_VOLUME)) {
				mUnit.volume = getCharaInt();
			} else if (element.equals(UnitTags.TAG_FADEIN)) {
				mUnit.fadein = getCharaBoolean();
			} else if (element.equals(UnitTags.TAG_VIBRATION)) {
				mUnit.vibration = getCharaBoolean();
			} else if (element.equals(UnitTags.TAG_NAME)) {
				mUnit.name = getCharaStr();
			}
		}

		/**
		 * 要素の開始時に、前の要素の値が残らないよう初期化し直す
		 */
		private void refreshAlarmUnit() {
			mUnit.id = null;
			mUnit.groupId = null;
			mUnit.hour = null;
			mUnit.minute = null;
			// endElementBase has no branch for time, so this field is never read from the file.
			mUnit.time = null;		//現状はこの項目は必要ないが一応初期化
			mUnit.soundPath = null;
			mUnit.soundTitle = null;
			mUnit.volume = null;
			mUnit.fadein = null;
			mUnit.vibration = null;
			mUnit.name = null;
		}
	}

	public class CategoryMylist extends CategoryBase {
		private Context mContext;
		private MyList mMylist;

		public CategoryMylist(Context context) {
			mContext = context;
			mMylist = new MyList();
		}

		@Override
		public void startElementBase(String element, Attributes att) {
			if(element.equals(MylistTags.TAG_MYLIST)) {
				refreshMyList();
			}
		}

		@Override
		public void endElementBase(String element) throws SAXException {

			if (element.equals(MylistTags.TAG_MYLIST)) {
				// There is no required-field check here, so a mylist element without children is
				// inserted with all fields null.
				if (!mCheckOnly) {
					TokikoDBAccessor.insertMyList(mContext, mMylist);
				}

			} else if (element.equals(MylistTags.TAG_ID)) {
				mMylist.id = getCharaLong();
			} else if (element.equals(MylistTags.TAG_URI)) {
				mMylist.uri = getCharaStr();
			} else if (element.equals(MylistTags.TAG_ALBUM)) {
				mMylist.album = getCharaStr();
			} else if (element.equals(MylistTags.TAG_ARTIST)) {
				mMylist.artist = getCharaStr();
			} else if (element.equals(MylistTags.TAG_TITLE)) {
				mMylist.title = getCharaStr();
			}
		}

		/**
		 * 要素の開始時に、前の要素の値が残らないよう初期化し直す
		 */
		private void refreshMyList() {
			mMylist.id = null;
			mMylist.uri = null;
			mMylist.album = null;
			mMylist.artist = null;
			mMylist.title = null;
		}
	}

	public class CategoryPreference extends CategoryBase {
		Context mContext;

		public CategoryPreference(Context context) {
			mContext = context;
		}

		@Override
		public void endElementBase(String element) throws SAXException {
			// There is no record object for settings. Each setting is written through
			// SettingsAccessor at its own end tag.
			if (element.equals(PrefTags.TAG_PREF)) {
				//終端タグ処理はなし
			} else if (element.equals(PrefTags.TAG_SNOOZE)) {
				SettingsAccessor.setSnoozeEnabled(mContext, getCharaBoolean());
			} else if (element.equals(PrefTags.TAG_SNOOZE_TIME)) {
				// Snooze time and timeout are passed on as trimmed strings without numeric
				// parsing. Only def_volume is parsed, and a non-numeric value aborts the pass.
				SettingsAccessor.setSnoozeTimeMinutes(mContext, getCharaStr());
			} else if (element.equals(PrefTags.TAG_TIME_OUT)) {
				SettingsAccessor.setAlertTimeoutTime(mContext, getCharaStr());
			} else if (element.equals(PrefTags.TAG_NOT_DISPLAY_IN_TIMESIGNAL)) {
				SettingsAccessor.setNotDisplayedInTimeSignal(mContext, getCharaBoolean());
			} else if (element.equals(PrefTags.TAG_ADVANCED_MODE)) {
				SettingsAccessor.setAdvancedMode(mContext, getCharaBoolean());
			} else if (element.equals(PrefTags.TAG_DEF_SOUND_URI)) {
				SettingsAccessor.setDefaultSoundUri(mContext, getCharaStr());
			} else if (element.equals(PrefTags.TAG_DEF_SOUND_TITLE)) {
				SettingsAccessor.setDefaultSoundTitle(mContext, getCharaStr());
			} else if (element.equals(PrefTags.TAG_DEF_VOLUME)) {
				SettingsAccessor.setDefaultVolume(mContext, getCharaInt());
			} else if (element.equals(PrefTags.TAG_TIME_FORMAT)) {
				SettingsAccessor.setTimeDisplayFormat(mContext, getCharaStr());
			} else if (element.equals(PrefTags.TAG_ENABLE_DISP)) {
				SettingsAccessor.setNotificationTypeId(mContext, getCharaStr());
			} else if (element.equals(PrefTags.TAG_AUTO_PLAY)) {
				SettingsAccessor.setAutoPlayEnabled(mContext, getCharaBoolean());
			}
		}

		@Override
		public void startElementBase(String element, Attributes att) {}
	}
}
