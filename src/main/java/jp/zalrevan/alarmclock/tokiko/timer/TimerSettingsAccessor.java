/*
 * Reads and writes the timer's sound URI, volume and vibration choice in the default
 * SharedPreferences. The keys come from string resources, and TimerSettingsActivity uses the same
 * resources for its preference entries.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.zalrevan.alarmclock.tokiko.R;

/**
 * タイマーに関するユーザー設定を返すクラス
 */
public class TimerSettingsAccessor {
    /** デフォルトのタイマー音量 */
    private static final int DEFAULT_VOLUME = 3;

    /**
     * タイマーのサウンドuriを保存する
     * 
     * @param context コンテキスト
     * @param uri サウンドuri
     */
    public static void setTimerSoundUri(Context context, String uri) {
        // The key is resolved from resources on every call, so it always matches the entry that
        // TimerSettingsActivity looks up.
        String key = context.getString(R.string.pref_timer_sound_uri_key);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, uri);
        editor.commit();
    }

    /**
     * タイマーのサウンドuriを返す
     * 
     * @param context コンテキスト
     * @return サウンドuri（未設定の場合はnull）
     */
    public static String getTimerSoundUri(Context context) {
        String key = context.getString(R.string.pref_timer_sound_uri_key);
        // Returns null when unset; TimerService.play then uses the default ringtone.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
    
    /**
     * タイマーの音量を保存する
     * 
     * @param context コンテキスト
     * @param vol 音量
     */
    public static void setTimerVolume(Context context, int vol) {
        String key = context.getString(R.string.pref_timer_volume_key);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, vol);
        editor.commit();
    }

    /**
     * タイマーの音量を返す
     * 
     * @param context コンテキスト
     * @return タイマーの音量
     */
    public static int getTimerVolume(Context context) {
        String key = context.getString(R.string.pref_timer_volume_key);
        // Defaults to 3 when unset. TimerService plays nothing at 0 or below and clamps values
        // above the alarm stream maximum.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, DEFAULT_VOLUME);
    }
    
    /**
     * タイマーのバイブレーションを利用するかどうか
     * 
     * @param context コンテキスト
     * @return true=利用する
     */
    public static boolean enabledVibration(Context context) {
        String key = context.getString(R.string.pref_timer_vibration_key);
        // Vibration is off unless the key was saved as true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
