/*
 * Posts and removes the one ongoing notification for a running timer. Both methods use the same
 * fixed id, so posting again replaces the shown notification and dismissing removes it. Tapping it
 * opens TimerActivity.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.zalrevan.alarmclock.tokiko.R;

public class TimerNotification {
    private static final int NOTIFICATION_ID = 12345;

    public static void showNotification(Context context, String label) {
        Intent viewTimer = new Intent(context, TimerActivity.class);
        PendingIntent pendingIntent =  PendingIntent.getActivity(context,0,viewTimer,0);
        Notification notification = new Notification.Builder(context)
                .setContentTitle(label)
                .setContentText(context.getString(R.string.timer_going_message))
                .setSmallIcon(R.drawable.stat_notify_stopwatch)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .getNotification();
        // These flags stop the user from swiping the notification away or removing it with
        // clear-all, so it stays until dismissNotification cancels it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID,notification);
    }

    public  static void dismissNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing does nothing, so this is harmless when no timer
        // notification is up.
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
