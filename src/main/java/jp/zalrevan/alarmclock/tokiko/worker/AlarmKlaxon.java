/*
 * Rings one alarm unit at a time: each start command loads the unit and its group from the
 * database, checks the ringer mode, posts the alert notification (as a foreground service from API
 * 26), sets the alarm stream volume, starts sound and vibration, and arms a timeout. A Handler
 * receives the timeout and cuckoo-clock end messages, and a phone-state listener reacts to call
 * changes. All of them end the alarm through doKillSequence, which posts a timeout notice or
 * removes the alert notice, broadcasts ALARM_KILLED locally, and then stops the service. The
 * ringer mode and alarm volume saved before the first volume change are put back in onDestroy,
 * along with the wake lock and the phone listener.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.device.SoundPlayer;
import jp.zalrevan.alarmclock.tokiko.device.VolumeUtil;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.util.PermissionUtil;

/**
 * 目覚まし音再生サービスクラス
 */
public class AlarmKlaxon extends Service {

    /** タイムアウトによる自動停止メッセージ */
    private static final int KILLER = 1000;

    /** 時報の再生終了メッセージ */
    private static final int STOP_TIME_SIGNAL = 1001;

    /** タイムアウト判定用Handler */
    private Handler mHandler = new Handler() {

        // Runs on the thread that created the service. KILLER carries the id of the unit it was
        // armed for, so it still names that unit if mUnit changes later; STOP_TIME_SIGNAL carries
        // nothing and acts on the unit loaded now.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case KILLER:
                // enableKiller boxes the unit id into msg.obj, so the cast to Long matches the
                // only place that posts KILLER.
                long alarmId = (Long) msg.obj;

                // true means a timeout notice takes the place of the alert notice for the same id.
                doKillSequence(alarmId, true);

                // Stop the service.
                stopSelf();
                break;
            case STOP_TIME_SIGNAL:
                // 一旦再生を終了
                stop();

                // false removes the alert notice without a timeout notice, so a time signal that
                // plays to its end leaves nothing in the shade.
                doKillSequence(mUnit.id, false);

                // Stop the service.
                stopSelf();
            default:
                break;
            }
        }
    };

    /** サウンド再生Player */
    private SoundPlayer mPlayer;
    /**
     * Cancelled in stop(), so every path that ends the alarm also ends the vibration.
     */
    private Vibrator mVibrator;
    private TelephonyManager mTelephonyManager;
    /**
     * The call state read when ringing started; the listener ignores this state, so a call already
     * in progress does not end the alarm at once.
     */
    private int mInitialCallState;
    /** 対象となるアラーム情報 */
    private Unit mUnit;
    private Group mGroup;
    private AudioManager mAudioManager;
    /**
     * Ringer mode and alarm stream volume from before the first volumeSettings call; mBackupFlg
     * stays true until onDestroy puts them back.
     */
    private int mode_back;
    private int volume_back;
    private boolean mBackupFlg = false;

    /**
     * 電話を監視するリスナー
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String ignored) {

            // Ignore idle and the call state the alarm started in.
            if (state == TelephonyManager.CALL_STATE_IDLE || state == mInitialCallState) {
                return;
            }

            // 通話状態が変わったらタイムアウト扱いで停止する
            if (mUnit != null) {
                // mUnit is null only before any start command has loaded a unit; then the service
                // just stops.
                doKillSequence(mUnit.id, true);
            }

            stopSelf();
        }
    };

    /**
     * In Vibrator terms this is 500 ms off, then 500 ms on, and repeat index 0 in onStartCommand
     * loops it until cancel().
     */
    private static final long[] sVibratePattern = new long[] { 500, 500 };

    /**
     * Id of the unit now ringing, or 0 when none is. It is set only after ringing starts, so the
     * silent path leaves the earlier value in place.
     */
    private long mCurrentAlarmId;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Listen for incoming calls to kill the alarm.
        if (PermissionUtil.hasPermissionReadPhoneState(this)) {
            mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("Tokiko", "AlarmKlaxon");

        // Each start command takes the CPU wake lock again, so the device stays awake while the
        // new alarm is set up; onDestroy releases it.
        AlarmAlertWakeLock.acquireCpuWakeLock(this);

        // Must be set before confirmMannerMode and volumeSettings, which both read it.
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // サウンドプレイヤーの準備
        if (mPlayer == null) {
            mPlayer = new SoundPlayer(this, mAudioManager);
        }

        // A START_STICKY service that the system restarts receives a null intent, and with no unit
        // to ring it ends at once.
        if (intent == null) {

            // Intentがない場合は終了する
            stopSelf();
            return START_STICKY;
        }

        // A missing extra gives 0.
        long unitId = intent.getLongExtra(Alarms.EXTRA_UNIT_ID, 0L);

        // 同時再鳴不可仕様のため、先に動いているものがいたら停止する
        if (mCurrentAlarmId != 0 && mCurrentAlarmId != unitId) {
            // 終了情報を送って、一旦終了させる
            doKillSequence(mCurrentAlarmId, true);
            // The old alarm's sound and vibration end here, and its pending timeout and time-signal
            // stop must not act on the new one.
            stop();
            mHandler.removeMessages(STOP_TIME_SIGNAL);
            mCurrentAlarmId = 0;
        }

        // The unit is read a second time before giving up, so one failed read does not stop the
        // alarm.
        Unit unit = mUnit = TokikoDBAccessor.getUnit(this, unitId);
        if (mUnit == null) {
            // 取得できなかった場合は再度取得してみる
            unit = mUnit = TokikoDBAccessor.getUnit(this, unitId);
            if (unit == null) {
                // それでも取得できない場合は終了する
                stopSelf();
                return START_STICKY;
            }
        }

        // update group
        mGroup = TokikoDBAccessor.getGroup(this, unit.groupId);

        // Under the vibrate manner action this call sets the unit's volume to 0, so
        // needPlayingSound returns false and only vibration runs.
        if (!confirmMannerMode()) {
            // 音を鳴らさない
            doKillSequence(unitId, false);
            stopSelf();
        } else {
            showNotification();

            // Stays 0 when no sound plays, such as muted or during a call.
            int duration = 0;
            if (needPlayingSound()) {
                // The stream volume is set before playback starts so the first sound is already at
                // the unit's level.
                volumeSettings();
                duration = play();
            }

            if (unit.vibration) {
                mVibrator.vibrate(sVibratePattern, 0);
            }

            // Must come after play(), because play() calls stop(), which removes any pending
            // KILLER.
            enableKiller();

            // 時報モードは再生終了の直前に停止する
            if (mGroup.alarmMode == Group.ALARM_MODE_CUCKOO_CLOCK) {
                // duration is used as milliseconds: for a 10000 ms time signal the stop message
                // fires at 9700 ms and ends the alarm just before the sound runs out.
                mHandler.sendEmptyMessageDelayed(STOP_TIME_SIGNAL, duration - 300);
            }

            mCurrentAlarmId = unitId;
            if (mTelephonyManager != null) {
                // Read after ringing starts so the listener ignores the state the alarm began in.
                mInitialCallState = mTelephonyManager.getCallState();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // Settings are restored when volumeSettings saved them, for this unit or an earlier one. The
        // 200 ms pause comes after stop() and before the volume is put back.
        if (mBackupFlg) { // 設定戻し
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (mAudioManager != null) {
                try {
                    // Volume first and ringer mode second, so the saved mode wins if the volume
                    // change moved the ringer mode.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume_back,
                            AudioManager.FLAG_ALLOW_RINGER_MODES);
                    mAudioManager.setRingerMode(mode_back);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared only when the restore was tried; without an AudioManager the flag stays
                // set.
                mBackupFlg = false;
            }
        }
        // Stop listening for incoming calls.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        AlarmAlertWakeLock.releaseCpuLock();
    }

    /**
     * Both notices use id (int) alarmId, the same id the alert notice was posted with, so the
     * timeout notice replaces it and the dismiss call removes it.
     */
    private void doKillSequence(long alarmId, boolean timeout) {

        if (timeout) {

            showTimeoutNotice(alarmId);

        } else {

            AlarmNotification.dismissAlertNotification(this, alarmId);
        }

        // Send the kill broadcast.
        Intent killAlarm = new Intent(TokikoApplication.ALARM_KILLED);
        killAlarm.putExtra(Alarms.EXTRA_UNIT_ID, alarmId);
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(killAlarm);
    }

    private void showTimeoutNotice(long alarmId) {

        // Reads the unit by id instead of using mUnit, because alarmId can name an earlier unit
        // that a new start command is replacing.
        Unit unit = TokikoDBAccessor.getUnit(this, alarmId);
        String ticker = Alarms.mergeGroupNameAndUnitName(TokikoDBAccessor.getGroup(this, unit.groupId),
                unit, getString(R.string.notification_timeout_label));
        String title = getString(R.string.notification_alert_silenced);

        AlarmNotification.showTimeoutNotification(this, ticker, title, alarmId);
    }

    /**
     * Start the ringtone.
     *
     * @return 再生時間
     */
    private int play() {

        // stop() checks to see if we are already playing.
        stop();

        // Stays 0 when nothing is started, and the caller then schedules nothing from it.
        int duration = 0;

        try {
            // No TelephonyManager, because the permission is missing, counts as no call.
            boolean noCall = mTelephonyManager == null
                    || mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;

            // Do not play alarms during a call.
            if (noCall) {
                duration = startAlarm();
            }
        } catch (Exception ex) {

            // Try to start the alarm once more.
            try {
                // Any exception in the first try, including one from getCallState, leads here;
                // this retry skips the call check.
                duration = startAlarm();

            } catch (Exception ex2) {

                // At this point we just don't play anything.
            }
        }

        return duration;

    }

    private int startAlarm() throws IOException, IllegalArgumentException, IllegalStateException {

        boolean loop;
        // Only the alarm and math-alarm modes loop; other modes, the cuckoo clock among them, play
        // once so the returned duration marks their end.
        if (mGroup.alarmMode == Group.ALARM_MODE_ALARM || mGroup.alarmMode == Group.ALARM_MODE_MATH_ALARM) {
            // 繰り返し再生
            loop = true;
        } else {
            loop = false;
        }

        return startSound(loop);
    }

    /**
     * サウンド再生開始
     * @param loop フラグ
     * @return 再生時間
     */
    private int startSound(boolean loop) {

        // Both player calls return the play time that onStartCommand uses for the time-signal
        // stop.
        if (mUnit.fadein) {
            return mPlayer.playFadein(mUnit.soundPath, loop);
        } else {
            return mPlayer.play(mUnit.soundPath, loop);
        }
    }

    /**
     * Stops alarm audio and vibration and disables the timeout.
     */
    private void stop() {

        // The player stays allocated for the next start command; only playback ends.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }

        // Only the timeout is removed here; onStartCommand removes STOP_TIME_SIGNAL itself when it
        // replaces an alarm.
        disableKiller();
    }

    /**
     * タイムアウト設定
     */
    private void enableKiller() {

        // A 5 minute setting gives 300 seconds, and 300 * 1000L is a 300000 ms delay; the long
        // literal keeps the product in long arithmetic.
        long alarmKillTimeout = getAlarmTimeoutSecond() * 1000L;
        // The unit id is boxed into msg.obj and read back as a Long in handleMessage.
        Message msg = mHandler.obtainMessage(KILLER, mUnit.id);
        mHandler.sendMessageDelayed(msg, alarmKillTimeout);
    }

    private int getAlarmTimeoutSecond() {

        final Context context = getApplicationContext();

        int timeout;
        // Advanced mode uses the group's own timeout; otherwise the app-wide setting applies.
        if (SettingsAccessor.isAdvancedMode(context)) {
            timeout = mGroup.alarmTimeout;
        } else {
            timeout = SettingsAccessor.getAlertTimeoutTime(context);
        }

        // Positive values are minutes and other values are negated seconds: 5 gives 300, -30 gives
        // 30, and 0 gives 0.
        if (timeout > 0) {
            return timeout * 60;
        } else {
            return -timeout;
        }
    }

    /**
     * Disables alarm alert logic.
     */
    private void disableKiller() {
        mHandler.removeMessages(KILLER);
    }

    /**
     * ノーティフィケーション表示
     */
    private void showNotification() {

        Log.d("Tokiko", "show notification");

        Resources res = getResources();

        // The app name is the third argument that mergeGroupNameAndUnitName receives with the
        // group and unit.
        String notificationTitle = Alarms.mergeGroupNameAndUnitName(mGroup, mUnit, res.getString(R.string.app_name));

        boolean isCuckooClock = false;
        String notificationText;
        if (mGroup.alarmMode == Group.ALARM_MODE_CUCKOO_CLOCK) {
            // 時報
            notificationText = res.getString(R.string.notification_its_time_label);
            isCuckooClock = true;
        } else {
            // アラーム
            notificationText = res.getString(R.string.notification_wake_up_label);
        }

        long unitId = mUnit.id;

        // From API 26 the notice is the service's foreground notification; below that it is posted
        // as an ordinary one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Tokiko", "show notification foreground");
            Notification n = AlarmNotification.getAlertNotificationForegroundService(this,
                    notificationTitle, notificationText, unitId, isCuckooClock);
            // The long id is cast to int, the same id that dismissAlertNotification cancels.
            startForeground((int) unitId, n);
        } else {
            AlarmNotification.showAlertNotification(this, notificationTitle, notificationText, unitId);
        }
    }

    private void volumeSettings() {
        // The saved values are taken only while no backup is pending, so a second alarm in the
        // same service life keeps the settings from before the first one.
        if (!mBackupFlg) {
            mBackupFlg = true;
            mode_back = mAudioManager.getRingerMode();
            volume_back = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // mUnit.volume now holds the stream volume scaled to this device's maximum.
        mUnit.volume = VolumeUtil.convFixedVolume(mUnit.volume, max);
        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mUnit.volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
            // After scaling the volume can be 0; the ringer mode is then left as it was.
            if (mUnit.volume > 0) {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * マナーモード設定を確認する
     * @return true: 鳴動する
     */
    private boolean confirmMannerMode() {

        switch (mGroup.manner) {
        case Group.MANNER_ACTION_TURN_OFF: // マナーモード時は鳴らさない
            // With the turn-off action the alarm rings only when the device is not in manner mode.
            return !isMannerMode();
        case Group.MANNER_ACTION_VIBRATE: // マナーモード時はバイブレーション
            if (isMannerMode()) {
                // Volume 0 makes needPlayingSound return false, so the alarm runs with vibration
                // only.
                mUnit.vibration = true;
                mUnit.volume = 0;
            }
            return true;
        // Any other manner action rings as usual.
        default:
            return true;
        }
    }

    private boolean isMannerMode() {

        // Manner mode means silent or vibrate ringer mode, or a ring stream volume of 0.
        int mode = mAudioManager.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        } else { // 着信音量が0の場合もマナーモードとみなす
            return mAudioManager.getStreamVolume(AudioManager.STREAM_RING) == 0;
        }
    }

    private boolean needPlayingSound() {

        // Returns true while no unit is loaded.
        return mUnit == null || mUnit.volume > 0;
    }

}
