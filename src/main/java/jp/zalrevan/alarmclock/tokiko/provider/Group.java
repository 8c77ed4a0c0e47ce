package jp.zalrevan.alarmclock.tokiko.provider;

/**
 * Record for one t_group row. Fields are boxed and may be null, so week and enabled must be set
 * before ProviderUtil unboxes them.
 */
public class Group {
	//アラームモード
	public static final int ALARM_MODE_ALARM = 0;
	public static final int ALARM_MODE_CUCKOO_CLOCK = 1;
	public static final int ALARM_MODE_MATH_ALARM = 2;

	//マナー機能
	public static final int MANNER_ACTION_NORMAL = 0;
	public static final int MANNER_ACTION_TURN_OFF = 1;
	public static final int MANNER_ACTION_VIBRATE = 2;

	public Long id;					//id
	public String name;				//グループ単位の共通なアラームの名前
	public Boolean enabled;			//グループ単位の使用設定FLG
	/**
	 * Bit 0x80 marks a one-time alarm.
	 */
	public Integer week;			//曜日
	public Boolean useSnooze;		//スヌーズ機能
	public Integer snoozeTime;		//スヌーズの時間
	public Integer sortRank;		//ソートの順番
	public Integer page;			//グループ単位のページ
	public Integer alarmMode;		//アラームモード
	public Integer alarmTimeout;	//アラームスタートまでの残り時間
	/**
	 * Bit i is set for the unit at row i of TokikoDBAccessor.queryUnit for this group.
	 */
	public Integer unitEnabled;		//Unitの有効設定
	public Integer manner;			//マナー設定
}
