/*
 * Schedules a single pending alarm broadcast for the app and keeps snooze state in
 * SharedPreferences. setNextAlert is the entry point: a stored snooze may claim the slot first;
 * otherwise calculateNextAlert scans enabled groups and their units for the earliest upcoming
 * time. enableAlert or disableAlert then updates AlarmManager, the ongoing schedule notification
 * and the cached display string. saveSnoozeAlert writes or clears the snooze and then always calls
 * setNextAlert. The calculateAlarm variants turn an hour, a minute and a weekday mask into the
 * next matching Calendar time.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Calendar;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

/**
 * 各アラーム動作のヘルパー機能をまとめたクラス
 *
 */
public class Alarms {
	private static final String TAG = "Tokiko.Alarms";

    /**
     * Display string for the currently scheduled alarm: empty after disableAlert, null until
     * enableAlert or disableAlert has run in this process.
     */
    private static String alarmTimeStr;

	/**
	 * These formats include the weekday and serve formatDayAndTime; the M12/M24 pair below has no
	 * weekday and serves formatTime.
	 */
	private static final String DM12 = "E h:mm aa";
    private static final String DM24 = "E kk:mm";
	
	private static final String M12 = "h:mm aa";
    static final String M24 = "kk:mm"; // 24hの場合

	
	/** インテント発行で利用するExtraに埋め込む単位ID */
	public static final String EXTRA_UNIT_ID = "EXTRA_UNIT_ID";
	/** インテント発行で利用するExtraに埋め込む次に鳴動する単位の時刻 */
	public static final String EXTRA_UNIT_TIME = "EXTRA_UNIT_TIME";
	
	/** スヌーズキャンセルアクションを表現するアクション名 */
	public static final String CANCEL_SNOOZE = "cancel_snooze";
	/** 通知のクリアを表現するアクション名 */
	public static final String CLEAR_NOTIFICATION = "CLEAR_NOTIFICATION"; 
	/** 発報済み通知のブロードキャスト名 */
    public static final String ALARM_KILLED_IS_TIME_SIGNAL = "jp.zalrevan.alarmclock.tokiko.ALARM_KILLED_IS_TIME_SIGNAL";
    /** 次回アラーム時刻変更のアクション */
    public static final String ACTION_ALARM_CHANGED = "android.intent.action.ALARM_CHANGED"; 
	
	/**
	 * Snooze storage holds a unit id, where 0 or absent means no snooze, and the snooze time in
	 * epoch milliseconds.
	 */
	private static final String PREF_SNOOZE_FILE = "snooze"; 
	private static final String PREF_SNOOZE_UNIT_ID = "unit_id"; 
	private static final String PREF_SNOOZE_TIME = "time";
	
	/**
	 * Hand-off from enableSnoozeAlert to setNextAlert: it holds the regular unit already computed
	 * when that unit beats the snooze, so it is not calculated twice. setNextAlert resets it
	 * before and after each use.
	 */
	private static Unit enableSnoozeAlertUnit;

	/**
	 * 次回に鳴動する単位を算出する.
	 * 
	 * @param context コンテキスト
	 * @return 次回に鳴動する単位。見つからない場合はnull
	 */
	public static synchronized Unit calculateNextAlert(final Context context) {
		// Returns the unit with the earliest time; near ties within 100 ms prefer an alarm-mode
		// unit over a cuckoo-clock one. The scan also trims each one-time group's unitEnabled mask
		// and may persist that group as disabled.
		Unit retUnit = null;
		long minTime = Long.MAX_VALUE;
		long currentTimeMilli = System.currentTimeMillis();
		// グループを順に調べ、最も早く鳴動する単位を探す
		Cursor groupCursor = TokikoDBAccessor.queryGroup(context);
		if (groupCursor == null) {
			return null;
		}
		if (groupCursor.getCount() == 0) {
			groupCursor.close();
			return null;
		}
		
		groupCursor.moveToFirst();
		int lastAlarmMode = 1; // 選択中の単位のアラームモード
		
		do {
			Group group = TokikoDBAccessor.getGroup(groupCursor);
			// A continue inside this do-while jumps to moveToNext, so a disabled group only moves
			// the scan on.
			if (!group.enabled) { // 無効なグループは対象外
				continue;
			}
			// グループに属する単位を順に調べる
			Cursor unitCursor = TokikoDBAccessor.queryUnit(context, group.id.longValue());
			// A null unit cursor, like an empty one below, stops the scan of all remaining groups,
			// not just this one.
			if (unitCursor == null) {
				break;
			}
			if (unitCursor.moveToFirst()) {
				// bit starts as all ones and shifts left once per unit, units skipped by continue
				// included. After n units its low n bits are clear, so ~bit masks exactly the
				// examined positions: 3 units give ~bit = 0b111.
				int bit = -1;
				int unitCounter = -1;
				do {
					bit <<= 1;
					unitCounter++;
					Unit unit = TokikoDBAccessor.getUnit(unitCursor);
					// A stored time of 0 means compute from hour, minute and the group's week
					// mask. The computed value lives only on this in-memory Unit and is not
					// written back here.
					if (unit.time.longValue() == 0L) {
						if (!unit.skip) {
							unit.time = Alarms.calculateAlarm(unit.hour.intValue(),
									unit.minute.intValue(), group.week.intValue()).getTimeInMillis();
						} else {
							unit.time = Alarms.calculateAlarmSkip(unit.hour, unit.minute, group.week)
								.getTimeInMillis();
						}
					} else {
						// A past stored time clears this unit's bit at position unitCounter. That
						// cleared mask is saved only through the one-time block below, and only
						// once the mask reaches zero.
						if (unit.time < currentTimeMilli) {
							// 過去の時刻の単位は有効ビットを落とす
							group.unitEnabled = Integer.valueOf(group.unitEnabled.intValue() & ~(1<<unitCounter));
							continue;
						}
						if (unit.skip) { // スキップ中
							continue;
						}
					}
					
					// Candidate test with a 100 ms tolerance, i.e. unit.time < minTime + 100.
					// Example: a cuckoo-clock unit is chosen at T and an alarm unit comes at T+50.
					// The alarm unit passes here but is not more than 100 ms earlier, so the mode
					// rule swaps it in and minTime becomes T+50. In the reverse order, or with
					// equal modes, the first one stays.
					if (unit.time - 100L < minTime) {
						int currentAlarmMode = group.alarmMode;
						if (retUnit == null) {
							retUnit = unit;
							minTime = unit.time;
							lastAlarmMode = currentAlarmMode;
						} else {
							// Being earlier by more than 100 ms wins regardless of mode.
							if (minTime > unit.time + 100L) {
								minTime = unit.time;
							} else {
								if (lastAlarmMode == Group.ALARM_MODE_CUCKOO_CLOCK &&
										currentAlarmMode == Group.ALARM_MODE_ALARM) { // ほぼ同時刻の場合は時報よりアラームを優先する
									minTime = unit.time;
								} else {
									continue;
								}
							}
							retUnit = unit;
							lastAlarmMode = currentAlarmMode;
						}
					}
				} while (unitCursor.moveToNext());
				unitCursor.close();
				
				// ワンタイムアラームの場合は調べた単位を無効にする
				if ((group.week.intValue() & 0x80) != 0) {
					group.unitEnabled = Integer.valueOf(group.unitEnabled.intValue() & ~bit);
					if (group.unitEnabled.intValue() == 0) { // 全単位が無効ならグループも無効にする
						group.enabled = false;
						TokikoDBAccessor.updateGroup(context, group);
					}
				}
				// 次のグループへ
				continue;
			} else {
				unitCursor.close();
			}
			// 単位が取得できない場合は検索を終了する
			break;
		} while (groupCursor.moveToNext());
		groupCursor.close();
		
		return retUnit;
	}	
	/**
	 * 次回アラームのセット.
	 * 
	 * @param context コンテキスト
	 */
	public static void setNextAlert(final Context context) {
		// Reset first so a hand-off left over from an earlier call cannot be used.
		enableSnoozeAlertUnit = null;
		// enableSnoozeAlert returns true only after it has scheduled the snooze itself. False
		// means either no snooze or a regular alarm that comes first.
		if(!enableSnoozeAlert(context)) {
			// スヌーズを設定しなかった場合は通常の次回アラームを設定する
			Unit nextAlert = enableSnoozeAlertUnit != null ? enableSnoozeAlertUnit :  calculateNextAlert(context);
			if (nextAlert != null) { // 次回アラームを設定
				enableAlert(context, nextAlert);
			} else { // 無効
				disableAlert(context);
			}
		}
		// 一時的に保持した単位をクリアしておく
		enableSnoozeAlertUnit = null;
	}
	/**
	 * アラームを有効にする
	 * 
	 * @param context コンテキスト
	 * @param unit アラーム設定内容
	 */
	private static void enableAlert(Context context, Unit unit) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// アラーム受信用のインテントを生成
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(TokikoApplication.ALARM_ALERT_ACTION);
		intent.putExtra(Alarms.EXTRA_UNIT_ID, unit.id);
		intent.putExtra(Alarms.EXTRA_UNIT_TIME, unit.time);
		// Same component, action and request code 0 as disableAlert. PendingIntent matching
		// ignores extras, so this replaces any earlier alarm (FLAG_UPDATE_CURRENT swaps in the new
		// id and time) and disableAlert's cancel finds it. At most one such alarm stays pending.
		final int pendingId = 0;
		PendingIntent sender = PendingIntent.getBroadcast(context, pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar nextTime = Calendar.getInstance();
		nextTime.setTimeInMillis(unit.time);
		String timeString = formatDayAndTime(context, nextTime);
		// The notification is updated before scheduling, and its return value picks the
		// AlarmManager call.
		boolean isOngoingEnabled = setStatusBarIcon(context, true, unit, timeString);

        alarmTimeStr = timeString;
		// Ongoing and no-notification types use setExactAndAllowWhileIdle, which fires during Doze
		// without registering an alarm clock. Other types use setAlarmClock, which registers the
		// time as the user's next alarm and reuses the same broadcast as its show intent.
		if (isOngoingEnabled) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), sender);
		}else {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextTime.getTimeInMillis(), sender), sender);
		}
	}
	
	/**
	 * アラームを無効にする時の設定
	 * 
	 * @param context コンテキスト
	 */
	static void disableAlert(Context context) {

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// 取り消し対象のインテントを生成
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(TokikoApplication.ALARM_ALERT_ACTION);
		// These extras differ from enableAlert's but play no part in PendingIntent matching, so
		// cancel still removes the scheduled alarm.
		intent.putExtra(Alarms.EXTRA_UNIT_ID, 0L);
        intent.putExtra(Alarms.EXTRA_UNIT_TIME, 0L);
		final int pendingId = 0;
		PendingIntent sender = PendingIntent.getBroadcast(context, pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		am.cancel(sender);
		// With a null unit, an ongoing notification, if that type is selected, is hidden using the
		// default schedule text.
		setStatusBarIcon(context, false, null, null);
		alarmTimeStr = "";
	}
	
	/**
	 * スヌーズ設定を保存し、次回アラームを設定する.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param id
	 *            単位ID。0の場合はスヌーズを解除する
	 * @param time
	 *            スヌーズ時刻
	 */
	public static void saveSnoozeAlert(final Context context, final long id, final long time) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_SNOOZE_FILE, Context.MODE_PRIVATE);
		// Id 0 clears the snooze. Any other id stores both values with commit, which writes
		// synchronously, so setNextAlert below reads them.
		if (id == 0) {
			clearSnoozePreference(context, prefs);
		} else {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong(PREF_SNOOZE_UNIT_ID, id);
			ed.putLong(PREF_SNOOZE_TIME, time);
			ed.commit();
		}

		// Always reschedules, whether the snooze was stored or cleared.
		setNextAlert(context);
	}
	
	/**
	 * スヌーズを解除する.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param unitId
	 *            単位ID
	 */
	public static void disableSnoozeAlert(final Context context,
			final long unitId) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_SNOOZE_FILE, Context.MODE_PRIVATE);
		long snoozeId;
		// getLong throws ClassCastException when the key holds a non-long value, and that case is
		// treated as no snooze.
		try {
			snoozeId = prefs.getLong(PREF_SNOOZE_UNIT_ID, 0);
		} catch (Exception ignored) {
			snoozeId = 0;
		}
		if (snoozeId == 0) { // スヌーズ未設定
			return;
		}

		// Only the matching unit's snooze is cleared. Unlike saveSnoozeAlert this does not call
		// setNextAlert, so the scheduled alarm is left as it is.
		if (snoozeId == unitId) {
			clearSnoozePreference(context, prefs);
		}
	}
	
	/**
	 * スヌーズ設定を消去し、スヌーズの通知を取り消す.
	 *  
	 * @param context コンテキスト
	 * @param prefs スヌーズ設定
	 */
	public static void clearSnoozePreference(final Context context, SharedPreferences prefs) {
		final long snoozeLong = prefs.getLong(PREF_SNOOZE_UNIT_ID, 0);
		if (snoozeLong != 0) {
			// The snooze notification is cancelled under the unit id cast to int.
			final int unitId = (int)snoozeLong;
	        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        nm.cancel(unitId);
		}

		SharedPreferences.Editor ed = prefs.edit();
		ed.remove(PREF_SNOOZE_UNIT_ID);
		ed.remove(PREF_SNOOZE_TIME);
		ed.commit();
	}
	
	/**
	 * スヌーズ時のアラーム設定を行う.
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true：スヌーズを設定した。false：スヌーズを使っていない。
	 */
	private static boolean enableSnoozeAlert(final Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_SNOOZE_FILE, Context.MODE_PRIVATE);
		long snoozeUnitId = prefs.getLong(PREF_SNOOZE_UNIT_ID, 0);
		if (snoozeUnitId == 0) {
			return false;
		}

		// スヌーズ時刻をまず取得
		long snoozeAlert = prefs.getLong(PREF_SNOOZE_TIME, -1);

		// 通常の次回アラームを算出
		Unit nextRegularAlert = calculateNextAlert(context);
		// 通常の次回アラームがスヌーズ時刻以前に鳴る場合はそちらを使う
		if (nextRegularAlert != null && snoozeAlert >= nextRegularAlert.time) {
			enableSnoozeAlertUnit = nextRegularAlert;
			return false;
		}

		Unit unit = TokikoDBAccessor.getUnit(context, snoozeUnitId);
		// The time is overridden only on this loaded copy, so enableAlert schedules the snooze
		// time and carries it in EXTRA_UNIT_TIME for AlarmReceiver's stale check.
		unit.time = snoozeAlert;

		// スヌーズ時刻でアラーム設定を開始する
        enableAlert(context, unit);
		return true;
	}

	/**
	 * ステータスバーのアイコンを更新する.
	 * 
	 * @param context コンテキスト
	 * @param show 表示フラグ
	 * @param unit 次回アラーム時刻
	 * @param timeString ステータスバーに表示する文字列
	 * @return 通知種別が1または2の場合true
	 */
	private static boolean setStatusBarIcon(Context context, boolean show, Unit unit, String timeString) {
		// Only TYPE_ID_ONGOING posts or hides the schedule notification. TYPE_ID_NOTHING shows
		// nothing but still returns true, and any other type returns false, which makes
		// enableAlert use setAlarmClock.
		final int notificationType = SettingsAccessor.getNotificationTypeId(context);
		if (notificationType == SettingsAccessor.TYPE_ID_ONGOING) {
			Group gr = null;
			if (unit != null) {
				gr = TokikoDBAccessor.getGroup(context, unit.groupId.longValue());
			}
			String nextReservedText = mergeGroupNameAndUnitName(gr, unit, context.getString(R.string.notification_alarm_schedule));
			AlarmNotification.setScheduleNotificationOngoing(context, show, nextReservedText, timeString);
			return true;
		} else if(notificationType == SettingsAccessor.TYPE_ID_NOTHING) {
			return true;
		}
		return false;
	}

	/**
	 * グループ名と単位名を結合した文字列を取得する
	 * 
	 * @param group グループ情報
	 * @param unit 単位情報
	 * @param major どちらの名前も存在しない場合に返す文字列
	 * @return グループ名と単位名が存在する場合は「グループ名 - 単位名」、
	 * 片方のみ存在する場合はその名前が取得される。
	 * どちらも存在しない場合はmajorが返る。
	 */
	public static String mergeGroupNameAndUnitName(Group group, Unit unit, String major) { 
		// Example: group "Work" with unit "Wake" gives "Work - Wake". A single name gives that
		// name alone, and neither gives major; null or empty names count as missing.
		StringBuilder name = new StringBuilder(32);
		if (group != null && !TextUtils.isEmpty(group.name)) {
			name.append(group.name);
		}
		if (unit != null && !TextUtils.isEmpty(unit.name)) {
			if (name.length() > 0) {
				name.append(" - "); //$NON-NLS-1$
			}
			name.append(unit.name);
		}
		String totalName;
		if (name.length() > 0) {
			totalName = name.toString();
		} else {
			totalName = major;
		}
		return totalName;
	}
	
    private static String formatDayAndTime(final Context context,
            final Calendar c) {
        String timeString;
        final boolean use24Hour = Alarms.get24HourMode(context);
        final String format = use24Hour ? DM24 : DM12;
        // A null calendar yields an empty string instead of formatting.
        timeString = (c == null) ? "" : (String) DateFormat
                .format(format, c);

        return timeString;
    }
	
	/**
	 * 次回アラーム時刻を算出する
	 * 
	 * @param hour 時間
	 * @param minute 分
	 * @param week 動作日
	 * @param useSkip スキップさせる場合、true、させない場合、false
	 * @return
	 * 次回アラーム時刻
	 */
	private static Calendar calculateAlarm(int hour, int minute, int week, boolean useSkip) {
        // 現在の時刻をセットする
        Calendar c = Calendar.getInstance();
        // Example: at 08:30 a request for 07:00 moves to tomorrow at 07:00:00.000. A request for
        // the current minute also moves to tomorrow because of the <= test.
        c.setTimeInMillis(System.currentTimeMillis());
        int nowHour  = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        
        // 現在の時刻を過ぎていれば翌日にする
        if (hour < nowHour  ||  hour == nowHour  &&  minute <= nowMinute) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // 繰り返しの場合のアラーム時刻の取得
        
    	int daysCount;
    	if (!useSkip) {
    		daysCount = getDaysCount(c, week);
    	} else {
    		daysCount = getDaysCountSkip(c, week, true);
    	}
        // daysCount is the offset from that candidate day to the allowed weekday. 0 keeps the day;
        // 7 or more pushes it a week or further, which happens with no weekday bit, or in skip
        // mode when only one weekday is set.
        if (daysCount > 0) {
            c.add(Calendar.DAY_OF_WEEK, daysCount);
        }
        return c;
	}
	
	/**
	 * 次回アラーム時刻の算出
	 * 
	 * @param hour 時
	 * @param minute 分
	 * @param week 繰り返し条件
	 * @return 次回アラーム時刻
	 */
	public static Calendar calculateAlarm(int hour, int minute, int week) {
		return calculateAlarm(hour, minute, week, false);
	}
	
	/**
	 * 周期設定を用いた次回アラーム時刻の算出
	 * 
	 * @param hour 時
	 * @param minute 分
	 * @param week 繰り返し条件
	 * @return 次回アラーム時刻
	 */
	public static Calendar calculateAlarmSkip(int hour, int minute, int week) {
		return calculateAlarm(hour, minute, week, true);
	}

    static String formatTime(final Context context,
            final Calendar c) {
        String timeString;
        final boolean use24Hour = Alarms.get24HourMode(context);
        final String format = use24Hour ? M24 : M12;
        timeString = (c == null) ? "" : (String) DateFormat
                .format(format, c);

        return timeString;
    }

    public static String getNextAlarmString() {
        return alarmTimeStr;
    }

    static boolean get24HourMode(final Context context) {
    	return !SettingsAccessor.is12TimeFormatUsed(context);
    }
    
    private static int getDaysCount(Calendar calendar, int week) {
    	// ワンタイムアラームの場合は日数を0にする
    	if ((week & 0x80) != 0) {
    		return 0;
    	}
    	
        int dayCount = 0;
        // (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 through Sunday (1) to 6, so week bit 0 is
        // Monday and bit 6 is Sunday. Example: a Wednesday candidate (index 2) with only bit 4 set
        // returns 2, i.e. Friday.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        while (dayCount < 7) {
            int bit = 1 << ((dayOfWeek + dayCount) % 7);
            if ((week & bit) != 0) {
            	break;
            }
            dayCount++;
        }
        // Result is 0 to 6, or 7 when none of the low seven bits is set.
        return dayCount;
    }

    /**
     * With second true it finds the first allowed day, then searches again from the same candidate
     * day with that day's bit removed, so the result is the second allowed day in order. Example:
     * a Monday candidate with Monday and Thursday set gives 3 (Thursday). With only Monday set the
     * inner search gives 7 and the result is 0 + 7, next Monday; only Sunday set gives 6 + 7 = 13.
     */
    private static int getDaysCountSkip(Calendar calendar, int week, boolean second) {
    	// ワンタイムアラームの場合は日数を0にする
    	if ((week & 0x80) != 0) {
    		return 0;
    	}
    	
        int dayCount = 0;
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        while (dayCount < 7) {
            int bit = 1 << ((dayOfWeek + dayCount) % 7);
            if ((week & bit) == 0) {
            	dayCount++;
            	continue;
            }
            if (second) {
            	// 最初に一致した曜日を除いて次の曜日を探す
            	int secondDaysCount = getDaysCountSkip(calendar, week ^ bit, false);
            	// 7 means no other day is set: the same day a week after the first match.
            	if (secondDaysCount != 7) {
            		return secondDaysCount;
            	} else {
            		dayCount += 7;
            	}
            }
            break;
        }
        return dayCount;
    }
}
