/*
 * Stores and reads the timer's state in the app's default SharedPreferences under three fixed
 * keys: the last entered set value as a digit string, the target time as a long, and an enabled
 * flag. Each getter returns a default when its key is absent, and each setter commits one key.
 * TimerUtils.calculateRestTime reads the saved target time whenever it is given no positive time.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * タイマーのユーザー設定を取得･セットするクラス
 */
public class TimerPreferences {
    /** タイマー時刻記憶 */
    private static final String PREF_TIMER_TIME = "PREF_TIMER_TIME";
    /** タイマー最終設定値記憶 */
    private static final String PREF_TIMER_SET = "PREF_TIMER_SET";
    /** タイマー設定フラグ */
    private static final String PREF_TIMER_ENABLED = "PREF_TIMER_ENABLED";

    /**
     * 最後に設定したタイマーのセット値を取得する
     * 
     * @param context コンテキスト
     * @return 最後にセットしたタイマー値
     */
    public static String getLastSetTimer(Context context) {
        // Defaults to "000000" when nothing has been saved, the same six-digit form as the
        // "135959" example in setLastSetTimer.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_TIMER_SET, "000000");
    }

    /**
     * タイマーセット値の入力を保存する
     * 
     * @param context コンテキスト
     * @param set タイマーのセット値("135959"等)
     */
    public static void setLastSetTimer(Context context, String set) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putString(PREF_TIMER_SET, set);
        // commit writes synchronously before returning, so a read right after this call sees the
        // new value.
        pref.commit();
    }

    /**
     * 有効に設定されているタイマーのセットタイマーを取得する
     * 
     * @param context コンテキスト
     * @return セットしたタイマー時刻
     */
    public static long getTimerTime(Context context) {
        // Returns 0 when no time has been saved; calculateRestTime uses this for a non-positive
        // target, and 0 there gives a negative remainder.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_TIMER_TIME, 0);
    }

    /**
     * タイマーをセットする
     * 
     * @param context コンテキスト
     * @param set タイマーのセット時刻
     */
    public static void setTimerTime(Context context, long set) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putLong(PREF_TIMER_TIME, set);
        pref.commit();
    }

    /**
     * 現在タイマーが有効に設定されているかを判断するフラグを取得する
     * 
     * @param context コンテキスト
     * @return タイマーが有効かどうか
     */
    public static boolean enabledTimer(Context context) {
        // An absent key reads as false, so the timer counts as disabled until
        // setEnabledTimer(true) is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                PREF_TIMER_ENABLED, false);
    }

    /**
     * 現在タイマーが有効かどうかを保存する
     * 
     * @param context コンテキスト
     * @param enabled 有効かどうかのフラグ
     */
    public static void setEnabledTimer(Context context, boolean enabled) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putBoolean(PREF_TIMER_ENABLED, enabled);
        pref.commit();
    }

}
