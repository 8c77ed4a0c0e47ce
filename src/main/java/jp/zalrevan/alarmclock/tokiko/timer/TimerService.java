/*
 * Rings the timer. Each start command reads the timer volume and vibration settings, raises the
 * alarm stream, plays the chosen sound in a loop, starts vibrating and schedules a delayed
 * self-stop. mPlayingVolume decides both whether to ring and whether onDestroy restores the ringer
 * mode and alarm volume saved in volume_back and mode_back. The service stops itself on a KILLER
 * message, which first broadcasts TIMER_KILLED locally. It also stops on a call-state change or on
 * a null restart intent. onDestroy then stops sound, vibration and the pending message, and
 * unregisters the call listener.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.device.SoundPlayer;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmAlertWakeLock;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmNotification;

/**
 * タイマーの通知関連処理を行うサービス
 */
public class TimerService extends Service {
    /** 無限音を停止するメッセージ */
    private static final int KILLER = 1000;

    /** Vibrate */
    private static final long[] sVibratePattern = new long[] { 500, 500 };

    /** SoundPlayer */
    private SoundPlayer mPlayer;
    /** AudioManager */
    private AudioManager mAudioManager;
    /** 着信管理 */
    private TelephonyManager mTelephonyManager;
    /** 自動停止用のハンドラ */
    private Handler mHandler = new Handler() {
        // Runs on the looper of the thread that built the service; KILLER arrives after the delay
        // from enableKiller unless disableKiller removed it first.
        public void handleMessage(Message m) {
            if (m.what == KILLER) {
                sendKillBroadcast();

                // stopSelf leads to onDestroy, which stops the sound and restores the saved volume
                // and ringer mode.
                stopSelf();
            }
        }
    };

    private Vibrator mVibrator;

    /**
     * Call state recorded at the end of onStartCommand; before that it holds 0, which is
     * TelephonyManager.CALL_STATE_IDLE.
     */
    private int mInitialCallState;
    /** バックしたアラーム音量 */
    private int volume_back;
    /** バックした着信モード */
    private int mode_back;

    private int mPlayingVolume;

    /**
     * {@inheritDoc}
     */
    public IBinder onBind(Intent intent) {
        // 本サービスはバインドできない
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered once per service instance and removed in onDestroy.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * {@inheritDoc}
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mPlayer == null) {
            mPlayer = new SoundPlayer(this, mAudioManager);
        }

        // A null intent means the system restarted the sticky service; it stops at once without
        // ringing.
        if (intent == null) {
            // 活性化し直された場合はサービス終了
            stopSelf();
            return START_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // バックグランドサービスとして動く場合、Notifacation発行が必須。
            // Androidシステムトレイにでる小さな通知
            startForeground(1000001, AlarmNotification.getTimerNotificationForegroundService(this,
                    getString(R.string.timer_time_is_coming)));
        }

        mPlayingVolume = TimerSettingsAccessor.getTimerVolume(this);

        if (needPlayingSound()) {
            // volumeSettings saves the current ringer mode and alarm volume before changing them,
            // and play then starts at the new volume.
            volumeSettings();
            play();
        }

        // Vibration and the kill timer must come after play, because play calls stop, which
        // cancels both.
        if (TimerSettingsAccessor.enabledVibration(this)) {
            // Vibrater
            mVibrator.vibrate(sVibratePattern, 0);
        }

        enableKiller();

        // The listener stops the service only on a non-idle state that differs from this one.
        mInitialCallState = mTelephonyManager.getCallState();

        return START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    public void onDestroy() {
        // Remove pending KILLER messages from the queue
        stop();

        // Uses the latest mPlayingVolume, the same test that decided whether volumeSettings filled
        // volume_back and mode_back.
        if (needPlayingSound()) {
            // 音の再生が終わってから設定を戻す
            try {
                // Blocks the calling thread for 200 ms so the stopped sound has ended before the
                // volume changes back.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 条件に応じてアラーム音量を戻す
            if (mAudioManager != null) {
                try {
                    // アラーム音量を復帰させる
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume_back,
                            AudioManager.FLAG_ALLOW_RINGER_MODES);
                    // 着信モードを復帰させる
                    mAudioManager.setRingerMode(mode_back);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Stop listening for calls, so no later call state reaches this ended service.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // CPUロックを解放する
        AlarmAlertWakeLock.releaseCpuLock();
    }

    /**
     * プレイヤーを再生する
     */
    private void play() {
        // 既存プレイヤーの停止
        stop();

        // デフォルト音設定
        String alertString = TimerSettingsAccessor.getTimerSoundUri(this);

        // With no saved timer sound, falls back to the system's default ringtone URI.
        if (alertString == null) {
            alertString = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    .toString();
        }

        try {
            // 通話中でない場合のみ再生する
            int state = mTelephonyManager.getCallState();
            // While a call is ringing or active nothing plays, but vibration and the kill timer
            // still start in onStartCommand.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // TimerSoundUri・・繰り返し再生
                mPlayer.play(alertString, true);
            }
        } catch (Exception e1) {
            // 通話状態が取得できない場合は再生を試みる
            try {
                // A second failure is swallowed, and the service keeps running silently.
                mPlayer.play(alertString, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shared by play and onDestroy: stops sound if playing, cancels vibration and removes any
     * pending KILLER message.
     */
    private void stop() {
        // 音の停止
        if (mPlayer != null && mPlayer.isPlaying()) {
            // 再生中の音を終了
            mPlayer.stop();
        }

        // バイブレーションも停止
        if (mVibrator != null) {
            mVibrator.cancel();
        }

        disableKiller();
    }

    /**
     * END ALARM
     * 
     */
    private void enableKiller() {
        int autoSnoozeMinutes = SettingsAccessor.getAlertTimeoutTime(getApplicationContext());

        // Worked values: 5 becomes 300 s, -30 becomes 30 s, and 0 stays 0, so KILLER is due at
        // once.
        if (autoSnoozeMinutes > 0) {
            // 分->秒の時間取得
            autoSnoozeMinutes = autoSnoozeMinutes * 60;
        } else {
            // 0以下の値は秒数として扱う
            autoSnoozeMinutes = -autoSnoozeMinutes;
        }

        // The cast comes before the multiplication, so the product is computed in long.
        long timeout = (long) autoSnoozeMinutes * 1000;
        Message m = mHandler.obtainMessage(KILLER);
        mHandler.sendMessageDelayed(m, timeout);
    }

    private void disableKiller() {
        mHandler.removeMessages(KILLER);
    }

    private void sendKillBroadcast() {
        // タイマー再生を終了を通知
        Intent intent = new Intent(TokikoApplication.TIMER_KILLED);

        // バックグラウンドの場合も来るので、ローカルブロードキャストで飛ばす
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Called only when mPlayingVolume is above 0, so it saves mode_back and volume_back in exactly
     * the cases where onDestroy restores them.
     */
    private void volumeSettings() {
        // 着信モード
        // アラーム音量
        mode_back = mAudioManager.getRingerMode();
        volume_back = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int setVolume = mPlayingVolume;
        // A stored volume above the stream maximum is clamped; for example, 10 with a maximum of 7
        // plays at 7.
        if (setVolume > maxVolume) {
            // 想定外の値が引き込まれている（最大値を超えている）
            setVolume = maxVolume; // 最大値に補正
        } else {
            if (mPlayingVolume == 0) {
                Toast.makeText(this, R.string.timer_volume_is_zero, Toast.LENGTH_LONG).show();
            }
        }

        try {
            // アラーム音量を設定値にセットする
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, setVolume,
                    AudioManager.FLAG_ALLOW_RINGER_MODES);

            // 着信モードを通常モードにセットする
            if (setVolume > 0) {
                // The ringer mode is forced to normal here, and onDestroy sets it back to
                // mode_back.
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 音を鳴らすタイミングか
     * 
     * @return true＝鳴らす
     */
    private boolean needPlayingSound() {
        return (mPlayingVolume > 0);
    }

    /** 電話時のハンドリング */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onCallStateChanged(int state, String ignored) {
            // If the call state has changed since we checked in onStartCommand(),
            // kill the service.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != mInitialCallState) {
                // A change to ringing or off-hook that differs from the start state stops the
                // service; a return to idle never does.
                stopSelf();
            }
        }
    };

}
