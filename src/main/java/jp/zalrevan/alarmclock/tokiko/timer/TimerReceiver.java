package jp.zalrevan.alarmclock.tokiko.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmAlertWakeLock;

/**
 * Receives the AlarmManager entry set by TimerActivity.enableTimer when the timer runs out.
 */
public class TimerReceiver extends BroadcastReceiver {

    /**
     * On TIMER_ALERT_ACTION: takes the CPU wake lock (TimerService and the timer's stop release
     * it), starts TimerService to ring and opens the timer screen.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TokikoApplication.TIMER_ALERT_ACTION.equals(intent.getAction())) {
            return;
        }
        AlarmAlertWakeLock.acquireCpuWakeLock(context);

        Intent service = new Intent(context, TimerService.class);
        // From Android O a background app must use startForegroundService; TimerService calls
        // startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }

        // NEW_TASK is required to start an activity from a receiver. TimerActivity's window flags
        // let it show over the lock screen and turn the screen on.
        Intent timer = new Intent(context, TimerActivity.class);
        timer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(timer);
    }
}
