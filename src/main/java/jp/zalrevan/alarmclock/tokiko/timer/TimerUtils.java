/*
 * Turns the timer's target time into the remaining milliseconds plus a whole hours, minutes and
 * seconds split, returned together in a RestTime holder. When no positive target is given, it
 * falls back to the time saved in TimerPreferences.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.content.Context;

/**
 * タイマーにおけるUtilクラス
 */
public class TimerUtils {

    /**
     * タイマーの残時間を {@link RestTime}にして返す
     * 
     * @param context コンテキスト
     * @param targetTime タイマーの時刻。0以下の場合は保存されている値を利用する。
     * @return 計算した {@link RestTime}
     */
    public static RestTime calculateRestTime(final Context context, final long targetTime) {
        final RestTime result = new RestTime();

        long targetTimeMillis = targetTime;
        // A zero or negative target means the saved time is used; if none was saved, that is also
        // 0, and restMs comes out negative.
        if (targetTimeMillis <= 0) {
            // 保存値から取得
            targetTimeMillis = TimerPreferences.getTimerTime(context);
        }

        // 現在時刻との比較
        final long currentTimeMillis = System.currentTimeMillis();

        long restMs = targetTimeMillis - currentTimeMillis;
        result.restMs = restMs;
        // Under one second, including targets already past, only restMs is set, and hour, minute
        // and second stay 0.
        if (restMs < 1000) {
            return result;
        }

        long restSec = restMs / 1000;
        
        int hour = 0;
        // Counting is done by repeated subtraction: 3725 s gives 1 hour with 125 left, then 2
        // minutes with 5 left, then 5 seconds.
        while (true) {
            restSec -= (60 * 60);
            if (restSec < 0) {
                break;
            }
            hour++;
        }
        // The loop leaves restSec one step below zero, so adding the step back restores the
        // remainder, for example -3475 + 3600 = 125.
        if (restSec != 0) {
            // 時間をマイナスしすぎた分を戻す
            restSec += (60 * 60);
        }

        int min = 0;
        while (true) {
            restSec -= (60);
            if (restSec < 0) {
                break;
            }
            min++;
        }
        if (restSec != 0) {
            // 時間をマイナスしすぎた分を戻す
            restSec += (60);
        }

        int sec = 0;
        while (true) {
            restSec -= 1;
            if (restSec < 0) {
                break;
            }
            sec++;
        }
        result.restHour = hour;
        result.restMin = min;
        result.restSec = sec;

        return result;
    }

    /**
     * タイマーの残時間群を保持するクラス
     */
    public static class RestTime {
        /** 残時間 - ミリ秒 */
        public long restMs;
        /** 残時間 - 時 */
        public int restHour;
        /** 残時間 - 分 */
        public int restMin;
        /** 残時間 - 秒 */
        public int restSec;
    }

}
