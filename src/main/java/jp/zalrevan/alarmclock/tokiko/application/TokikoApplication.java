/*
 * Application subclass that holds app-wide broadcast action strings and a flag. onCreate sets
 * mPaidVersion to true, so code that reads it after the Application is created sees true.
 */
package jp.zalrevan.alarmclock.tokiko.application;

import android.app.Application;

public class TokikoApplication extends Application {
    
    public static boolean mPaidVersion = false;

    public static String ALARM_ALERT_ACTION = "jp.zalrevan.alarmclock.tokiko.ALARM_ALERT";
    public static String ALARM_KILLED = "jp.zalrevan.alarmclock.tokiko.ALARM_KILLED";
    public static String TIMER_ALERT_ACTION = "jp.zalrevan.alarmclock.tokiko.TIMER_ALERT";
    public static String TIMER_KILLED = "jp.zalrevan.alarmclock.tokiko.TIMER_KILLED";
    
    @Override
    public void onCreate() {
        super.onCreate();
        mPaidVersion = true;
    }
}
