/*
 * Adapts the base application for the free edition by marking it unpaid and giving the alarm and
 * timer actions names under the free package.
 */
package jp.zalrevan.alarmclock.tokikofree.application;

import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;

@SuppressWarnings("javadoc")
public class TokikoFreeApplication extends TokikoApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        mPaidVersion = false;

        // These are set after super.onCreate(), so code run inside it still sees the inherited
        // values.
        ALARM_ALERT_ACTION
                = "jp.zalrevan.alarmclock.tokikofree.ALARM_ALERT";
        ALARM_KILLED
                = "jp.zalrevan.alarmclock.tokikofree.ALARM_KILLED";
        TIMER_ALERT_ACTION
                = "jp.zalrevan.alarmclock.tokikofree.TIMER_ALERT";
        TIMER_KILLED
                = "jp.zalrevan.alarmclock.tokikofree.TIMER_KILLED";
    }
}
