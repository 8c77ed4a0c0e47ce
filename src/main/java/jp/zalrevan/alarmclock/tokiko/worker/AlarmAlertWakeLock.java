package jp.zalrevan.alarmclock.tokiko.worker;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the one CPU wake lock that keeps the device awake while an alarm or the timer rings.
 */
public class AlarmAlertWakeLock {
    private static PowerManager.WakeLock sCpuWakeLock;

    /**
     * Takes a partial wake lock, unless one is already held.
     *
     * @param context context
     */
    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tokiko:AlarmAlertWakeLock");
        sCpuWakeLock.acquire();
    }

    /**
     * Releases the wake lock, if one is held.
     */
    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
