/*
 * Handles the app's alarm broadcasts. A snooze cancel clears the stored snooze and reschedules. A
 * notification clear stops the AlarmKlaxon service and announces ALARM_KILLED inside the app. A
 * fired alarm is checked and turned into the alert screen plus the ringing service; any other
 * action asks Alarms to schedule the next alert. The fired-alarm path takes a CPU wake lock first,
 * and each early exit on that path releases it again, while the path that starts screen and sound
 * leaves it held.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.ProviderUtil;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

/**
 * アラーム時に呼び出されるレシーバのクラス
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
	/** 古いアラームとして無視しない許容期間(ms) */
	private static final int STALE_WINDOW = 10 * 60 * 1000; //10mins

	/**
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// saveSnoozeAlert with id 0 clears the stored snooze and its notification, then
		// reschedules the next alert.
		if (Alarms.CANCEL_SNOOZE.equals(action)) { // 手動でキャンセルした場合
			// スヌーズを解除する
			Alarms.saveSnoozeAlert(context, 0, 0);
		} else if (Alarms.CLEAR_NOTIFICATION.equals(action)) {
			context.stopService(new Intent(context, AlarmKlaxon.class));
			// クリア状態を通知する独自のブロードキャストを発行
			Intent killAlarm = new Intent(TokikoApplication.ALARM_KILLED);
			// The ringing service is stopped before the notice, and LocalBroadcastManager delivers
			// ALARM_KILLED only to receivers registered in this app process.
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(killAlarm);
		} else if (TokikoApplication.ALARM_ALERT_ACTION.equals(action)) {
			// CPUのウェイクロックを取得する
			AlarmAlertWakeLock.acquireCpuWakeLock(context);
			// 周期設定を使う場合の時刻の更新
			TokikoDBAccessor.updateUnitSkipState(context, System.currentTimeMillis());
			// スヌーズを解除する
			Alarms.saveSnoozeAlert(context, 0, 0);
			// 予約日時を取得
			final long setting = intent.getLongExtra(Alarms.EXTRA_UNIT_TIME, 0);
			// Example: with EXTRA_UNIT_TIME at 07:00:00.000, a delivery from 06:50 to 07:10 is
			// handled and 07:10:00.001 is dropped. A missing time extra reads as 0, which puts the
			// current clock far outside the window, so such an intent is dropped. The skip update
			// and snooze clear above have already run, so the next alert is rescheduled even for a
			// dropped alarm.
			final long now = System.currentTimeMillis();
			// 予約日時から大きく外れたアラームならば受信を無視する
			if (now < (setting - STALE_WINDOW) ||
					now > (setting + STALE_WINDOW)) {
				Log.v("Tokiko", "ignoring stale alarm.");
				AlarmAlertWakeLock.releaseCpuLock();
				return;
			}
			// 単位のIDを取得。受信したインテントにIDが設定されていない場合は先頭の単位を使う
			long alarmId = intent.getLongExtra(Alarms.EXTRA_UNIT_ID, 0);
			// Id 0 is the default for a missing extra and also what disableAlert stores. The
			// top-position unit stands in for it, and with no unit at all the lock is released and
			// nothing rings.
			if (alarmId == 0) {
				Unit unit = TokikoDBAccessor.getTopPositionUnit(context);
				if (unit == null) {
					Log.v("Tokiko", "Can't get id number!!"); //$NON-NLS-1$
					AlarmAlertWakeLock.releaseCpuLock();
					return;
				}
				alarmId = unit.id;
			}
			// ワンタイムアラームの場合は無効フラグを立てる
			ProviderUtil.disableUnitBitSave(context, alarmId);
			// アラートの動作を選択する
			if (TokikoApplication.ALARM_ALERT_ACTION.equals(action)) {
				// doAlertAction itself releases the wake lock only when the phone is not idle.
				doAlertAction(context, alarmId);
			} else {
				AlarmAlertWakeLock.releaseCpuLock();
			}
		} else { // その他のブロードキャストの場合は次のアラームセット開始
			// Any action not matched above, a null action included, ends up here because equals on
			// null is false.
			Alarms.setNextAlert(context);
		}
	}
	
	/**
	 * アラートの設定を実行する
	 * 
	 * @param context コンテキスト
	 * @param alarmId アラーム単位ID
	 */
	private void doAlertAction(Context context, long alarmId) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = telephonyManager.getCallState();
		// Only CALL_STATE_IDLE lets the alarm ring. While ringing or in a call the lock is
		// released and neither screen nor sound starts, and nothing here retries the alert.
		boolean isNotRinging = (callState == TelephonyManager.CALL_STATE_IDLE);
		if (!isNotRinging) { // 通話中・着信中のときは解除してしまう
			AlarmAlertWakeLock.releaseCpuLock();
		} else {
			// アラートの詳細を表示するための画面を開く
			boolean isNotDisplay = isNotDisplayed(context, alarmId);
    		// The screen is skipped only for time-signal groups when that setting is on; the
    		// klaxon service below starts either way.
    		if (!isNotDisplay) {
    			Intent alert = new Intent(context, AlarmAlert.class);
    			alert.putExtra(Alarms.EXTRA_UNIT_ID, alarmId);
    			// アクティビティを新しいタスクとして開き、ユーザ操作によるものではないことを示す
    			alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    			context.startActivity(alert);
    		}
    		
			// アラーム音を鳴らすためのサービスを開始する
			Intent alarmKlaxon = new Intent(context, AlarmKlaxon.class);
	        alarmKlaxon.putExtra(Alarms.EXTRA_UNIT_ID, alarmId);
	        // From Android O a service started from a receiver must go through
	        // startForegroundService.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            context.startForegroundService(alarmKlaxon);
	        } else {
	            context.startService(alarmKlaxon);
	        }
		}
	}

	/**
	 * アラーム詳細の画面を表示しないか判定する。
	 * 
	 * @param context コンテキスト
	 * @param alarmId アラーム単位ID
	 * @return true：表示しない、false：表示する。
	 */
	private boolean isNotDisplayed(Context context, long alarmId) {
		// Stays false, meaning show the screen, when the setting is off, the unit no longer exists
		// or its group is missing.
		boolean isNotDisplay = false;
		// This flag is true when time-signal alerts should not open the screen.
		// Only then is the unit's group looked up.
		boolean notDisplayedInTimeSignal = SettingsAccessor.isNotDisplayedInTimeSignal(context);
		if (notDisplayedInTimeSignal) {
			Unit unit = TokikoDBAccessor.getUnit(context, alarmId);
			if (unit == null) return false;
			Group group = TokikoDBAccessor.getGroup(context, unit.groupId.longValue());
			// 時報モード(1)のグループの場合は表示しない
			isNotDisplay = group != null && group.alarmMode.intValue() == Group.ALARM_MODE_CUCKOO_CLOCK;
		}
		return isNotDisplay;
	}
}
