/*
 * Builds and posts the app's notifications: the ongoing schedule notice, alarm alerts in ordinary
 * or foreground-service form, and snooze, timeout and timer notices, creating their channels from
 * API 26. Alert, snooze and timeout notices all use the unit id cast to int as the notification
 * id, so a later one replaces an earlier one for the same unit, and dismissAlertNotification
 * removes whichever is shown. The schedule and timer notices use the fixed ids 1000000 and
 * 1000001, so each new post replaces the previous one. The check helpers create a channel only
 * when it is missing, so an existing channel keeps its settings until updateNotificationChannels
 * deletes and recreates them. Taps and actions open activities or send AlarmReceiver broadcasts
 * with actions defined in Alarms.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.TokikoActivity;
import jp.zalrevan.alarmclock.tokiko.timer.TimerActivity;

/**
 * アラーム・スケジュール通知クラス
 */
public class AlarmNotification {

    /** Log tag for this class. */
    private static final String TAG = "AlarmNotification";

    /** Use constant instead of resource. not changed unique value. */
    private static final int NOTIFICATION_ID_SCHEDULE = 1000000;

    /**
     * Channel ids are passed to NotificationCompat.Builder on every API level; the builder ignores
     * them below API 26.
     */
    private static final String CHANNEL_ID_SCHEDULE = "CHANNEL_ID_SCHEDULE";

    private static final String CHANNEL_ID_ALERT = "CHANNEL_ID_ALERT";

    private static final String CHANNEL_ID_CUCKOO_CLOCK = "CHANNEL_ID_CUCKOO_CLOCK";

    private static final String CHANNEL_ID_TIMER = "CHANNEL_ID_TIMER";

    /**
     * スケジュール通知情報を設定する
     * @param context コンテキスト
     * @param ongoing スケジュール通知フラグ
     */
    public static void setScheduleNotificationOngoing(Context context, boolean ongoing, String title, String msg) {

        // true posts or updates the notice with the given texts; false removes it, and the texts
        // go unused.
        if (ongoing) {

            putScheduleNotice(context, title, msg);
        } else {

            removeScheduleNotice(context);
        }
    }

    /**
     * スケジュール通知情報を表示する
     * @param context コンテキスト
     * @param title タイトル
     * @param msg メッセージ
     */
    private static void putScheduleNotice(Context context, String title, String msg) {

        Log.d(TAG, "putScheduleNotice");
        Log.d(TAG, "msg = " + msg);

        // On API 26 and later a notification is not shown on a channel that does not exist, so the
        // channel is ensured before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkScheduleChannel(context);
        }

        final Intent notificationIntent = new Intent(context, TokikoActivity.class);
        // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every schedule
        // notice.
        final PendingIntent activityIntent = PendingIntent.getActivity(context, 100, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_SCHEDULE)
                .setSmallIcon(R.drawable.stat_notify_alarm).setContentTitle(title).setContentText(msg)
                .setContentIntent(activityIntent).build();

        // Set as ongoing, because we want to negate user dismissal
        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;
        // The fixed id means each call replaces the schedule notice already shown.
        getNotificationManager(context).notify(NOTIFICATION_ID_SCHEDULE, notification);
    }

    private static void checkScheduleChannel(Context context) {

        NotificationManager mgr = getNotificationManager(context);
        // The null check keeps an existing channel as it is, including any changes the user made
        // to it.
        if (mgr.getNotificationChannel(CHANNEL_ID_SCHEDULE) == null) {
            String name = context.getString(R.string.notification_channel_schedule_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SCHEDULE, name,
                    NotificationManager.IMPORTANCE_LOW);
            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * 通知情報を破棄する
     * @param context コンテキスト
     */
    public static void removeScheduleNotice(Context context) {

        // Removing a notice that is not shown has no effect.
        getNotificationManager(context).cancel(NOTIFICATION_ID_SCHEDULE);
    }

    /**
     * NotificationManagerを準備する
     * @param context コンテキスト
     * @return マネージャ
     */
    private static NotificationManager getNotificationManager(Context context) {

        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * アラートを開始するための通知を上げる
     * @param context コンテキスト
     * @param ticker タイトル
     * @param title メッセージ
     * @param id ユニットID
     */
    public static void showAlertNotification(Context context, String ticker, String title, long id) {

        Log.d(TAG, "showAlertNotification");
        Log.d(TAG, "id = " + id);

        final Notification notification = getAlertNotification(context, ticker, title, id);
        // The cast keeps the low 32 bits of the unit id, the same id used by the dismiss, snooze
        // and timeout calls.
        getNotificationManager(context).notify((int) id, notification);
    }

    /**
     * フォアグラウンドサービス用のアラート通知を作成する
     * @param context コンテキスト
     * @param ticker タイトル
     * @param title メッセージ
     * @param unitId ユニットID
     * @param isCuckooClock 時報フラグ
     * @return ノーティフィケーション
     */
    public static Notification getAlertNotificationForegroundService(Context context, String ticker, String title,
            long unitId, boolean isCuckooClock) {

        // The channel is chosen by mode: time signals go to their own low-importance channel,
        // alarms to the alert channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isCuckooClock) {
                checkCuckooClockChannel(context);
            } else {
                checkAlertChannel(context);
            }
        }

        String channel = isCuckooClock ? CHANNEL_ID_CUCKOO_CLOCK : CHANNEL_ID_ALERT;

        Resources res = context.getResources();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        // Ongoing without auto cancel keeps the notice while the alarm rings; setWhen(0), the
        // alarm category, public lock-screen visibility and local-only shape how it is shown.
        builder.setContentTitle(ticker).setContentText(title)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setOngoing(true).setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(0)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLocalOnly(true);

        // Setting up content action
        final Intent cancelAlarm = new Intent(context, AlarmReceiver.class);
        cancelAlarm.setAction(Alarms.CLEAR_NOTIFICATION);
        // The unit id as request code keeps each unit's stop action a separate PendingIntent; its
        // CLEAR_NOTIFICATION broadcast carries no unit id.
        final PendingIntent cancelAlarmIntent = PendingIntent.getBroadcast(
                context, (int)unitId, cancelAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_alarm_off_24dp, res.getString(R.string.test_stop_str), cancelAlarmIntent);

        final Intent alertIntent = new Intent(context, AlarmAlert.class);
        alertIntent.putExtra(Alarms.EXTRA_UNIT_ID, unitId);
        // Tapping opens AlarmAlert with the unit id, and FLAG_UPDATE_CURRENT writes this unit's id
        // into the reused PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, (int)unitId, alertIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        final Intent fullScreenIntent = new Intent(context, AlarmAlert.class);
        fullScreenIntent.putExtra(Alarms.EXTRA_UNIT_ID, unitId);
        // The content and full-screen intents share the class and the request code, and only this
        // action makes them two PendingIntents; without it FLAG_UPDATE_CURRENT would merge them
        // into one.
        fullScreenIntent.setAction("fullscreen_activity");
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        builder.setFullScreenIntent(PendingIntent.getActivity(
                context, (int)unitId, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
        // The max priority applies on systems that rank by notification priority rather than by
        // channel.
        builder.setPriority(Notification.PRIORITY_MAX);
        return builder.build();
    }

    /**
     * The ordinary alert notice shown below API 26; tapping it opens AlarmAlert with the unit id,
     * and it blinks the LED.
     */
    public static Notification getAlertNotification(Context context, String ticker, String title, long alarmId) {

        // Trigger the notification that calls up the full screen alert.
        Intent notificationIntent = new Intent(context, AlarmAlert.class);
        notificationIntent.putExtra(Alarms.EXTRA_UNIT_ID, alarmId);

        // Flags 0 keep an existing PendingIntent as it is; the unit id as request code gives each
        // unit its own.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) alarmId, notificationIntent,
                0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkAlertChannel(context);
        }

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_ALERT)
                .setTicker(ticker)
                .setContentTitle(ticker)
                .setContentText(title)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentIntent(pendingIntent)
                .build();

        // Show the LED
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Set the LED color
        notification.ledARGB = Color.GREEN;
        // The green LED blinks 500 ms on and 500 ms off.
        notification.ledOnMS = 500;
        notification.ledOffMS = 500;

        Intent dismissIntent = new Intent(context, AlarmReceiver.class);
        dismissIntent.setAction(Alarms.CLEAR_NOTIFICATION);
        // Request code 0 and no extras mean every alert notice shares one delete PendingIntent,
        // and swiping one away broadcasts CLEAR_NOTIFICATION without a unit id.
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);

        return notification;
    }

    /**
     * アラートノーティフィケーションを解除する
     * @param context コンテキスト
     * @param id ユニットID
     */
    public static void dismissAlertNotification(Context context, long id) {

        Log.d(TAG, "dismissAlertNotification");
        Log.d(TAG, "id = " + id);

        // Cancels whichever notice has this id: the alert, snooze or timeout notice for the unit.
        getNotificationManager(context).cancel((int) id);
    }

    /**
     * アラーム通知用チャネルを作成する
     * @param context コンテキスト
     */
    private static void checkAlertChannel(Context context) {

        NotificationManager mgr = getNotificationManager(context);
        if (mgr.getNotificationChannel(CHANNEL_ID_ALERT) == null) {
            String name = context.getString(R.string.notification_channel_alert_name);

            // Importance is low below API 29 and high from API 29; it is fixed when the channel is
            // first created.
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_ALERT, name
                    , importance);
            // The channel makes no sound of its own; AlarmKlaxon plays the alarm sound itself.
            channel.setSound(null, null);
            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * 時報通知用チャネルを準備する
     * @param context コンテキスト
     */
    private static void checkCuckooClockChannel(Context context) {

        NotificationManager mgr = getNotificationManager(context);
        if (mgr.getNotificationChannel(CHANNEL_ID_CUCKOO_CLOCK) == null) {
            // Uses the alert channel's name string, but stays at low importance on every API
            // level.
            String name = context.getString(R.string.notification_channel_alert_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_CUCKOO_CLOCK, name
                    , NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * スヌーズ通知を行う
     * @param context コンテキスト
     * @param ticker ティッカー
     * @param title タイトル
     * @param msg メッセージ
     * @param unitId ユニットID
     */
    public static void showSnoozeNotification(Context context, String ticker, String title, String msg,
            final long unitId) {

        Log.d(TAG, "showSnoozeNotification");
        Log.d(TAG, "id = " + unitId);

        // Setting up activity intent
        final Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        // Tapping sends CANCEL_SNOOZE with the unit id to AlarmReceiver; the unit id as request
        // code keeps each unit's PendingIntent separate.
        notificationIntent.setAction(Alarms.CANCEL_SNOOZE);
        notificationIntent.putExtra(Alarms.EXTRA_UNIT_ID, unitId);

        final PendingIntent intent = PendingIntent.getBroadcast(context, (int) unitId, notificationIntent,
                0);

        final Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_ALERT)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentIntent(intent)
                .build();

        // Set as ongoing, cancelled when tapped
        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_AUTO_CANCEL;

        // 100ms遅らせて通知する
        final NotificationManager notificationManager = getNotificationManager(context);
        Runnable runnable = new Runnable() {

            public void run() {

                notificationManager.notify((int) unitId, notification);
            }
        };
        // The Handler binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        // The notice is posted 100 ms later, so a cancel for the same id made within that time
        // runs first and does not remove it.
        handler.postDelayed(runnable, 100);
    }

    /**
     * タイムアウト通知を行う
     * @param context コンテキスト
     * @param ticker タイトル
     * @param msg メッセージ
     * @param unitId ユニットID
     */
    public static void showTimeoutNotification(Context context, String ticker, String msg, long unitId) {

        Log.d(TAG, "showTimeoutNotification");
        Log.d(TAG, "id = " + unitId);

        // Intent to be fired when notification is selected
        Intent intent = new Intent(context, TokikoActivity.class);

        // Flags 0 keep an existing PendingIntent; tapping opens TokikoActivity with no extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) unitId, intent, 0);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_ALERT)
                .setTicker(ticker)
                .setContentTitle(ticker)
                .setContentText(msg)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentIntent(pendingIntent)
                .build();

        // Cancel when tapped
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The same id as the alert notice, so this replaces it.
        getNotificationManager(context).notify((int) unitId, notification);

    }

    /**
     * タイマー通知の準備
     * @param context コンテキスト
     * @param msg メッセージ
     */
    public static void showTimerNotification(Context context, String msg) {

        Log.d(TAG, "showTimerNotification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkTimerChannel(context);
        }

        // The fixed timer id means each call replaces the timer notice already shown.
        Notification notification = getTimerNotification(context, msg);
        getNotificationManager(context).notify(NOTIFICATION_ID_TIMER, notification);
    }

    public static Notification getTimerNotificationForegroundService(Context context, String msg) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkTimerChannel(context);
        }

        Resources res = context.getResources();

        // Built like the alarm's foreground notice, but with no stop action and no unit id; both
        // of its PendingIntents use request code 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_TIMER);
        builder.setContentTitle(msg).setContentText(context.getString(R.string.timer_going_message))
                .setSmallIcon(R.drawable.stat_notify_stopwatch)
                .setOngoing(true).setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(0)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setLocalOnly(true);


        Intent resultIntent = new Intent(context, TimerActivity.class);

        builder.setContentIntent(PendingIntent.getActivity(context,
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        final Intent fullScreenIntent = new Intent(context, TimerActivity.class);
        // The action separates this PendingIntent from the content intent, which has the same
        // class and request code 0.
        fullScreenIntent.setAction("fullscreen_activity");
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        builder.setFullScreenIntent(PendingIntent.getActivity(
                context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
        builder.setPriority(Notification.PRIORITY_MAX);
        return builder.build();
    }

    /**
     * The ordinary timer notice; with flags 0 an existing PendingIntent for TimerActivity with
     * request code 0 is reused as it is.
     */
    public static Notification getTimerNotification(Context context, String msg) {

        Intent cancelTimerIntent = new Intent(context, TimerActivity.class);
        PendingIntent cancelTimerPendingIntent = PendingIntent
                .getActivity(context, 0, cancelTimerIntent, 0);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_TIMER)
                .setContentTitle(msg)
                .setContentText(context.getString(R.string.timer_going_message))
                .setSmallIcon(R.drawable.stat_notify_stopwatch)
                .setContentIntent(cancelTimerPendingIntent)
                .setWhen(0)
                .build();

        // Set as ongoing, because we want to negate user dismissal
        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * Timer通知用チャネル作成
     * @param context コンテキスト
     */
    private static void checkTimerChannel(Context context) {

        NotificationManager mgr = getNotificationManager(context);
        if (mgr.getNotificationChannel(CHANNEL_ID_TIMER) == null) {

            String name = context.getString(R.string.notification_channel_timer_name);
            // Like the alert channel, importance is low below API 29 and high from API 29, and the
            // channel is silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_TIMER, name
                    , importance);
            channel.setSound(null, null);
            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * The fixed id right after the schedule notice's id; it is public so other code can post or
     * cancel the timer notice with it.
     */
    public static final int NOTIFICATION_ID_TIMER = 1_000_001;

    /**
     * タイマー関係の通知をクリアする
     * @param context コンテキスト
     */
    public static void dismissTimerNotification(Context context) {

        // Removes the timer notice, whether it was posted directly or as a foreground
        // notification.
        getNotificationManager(context).cancel(AlarmNotification.NOTIFICATION_ID_TIMER);
    }

    /**
     * 通知用チャネルの更新
     * @param ctx コンテキスト
     */
    public static void updateNotificationChannels(Context ctx) {

        Log.d("Tokiko", "update notification channels");

        // Deletes and recreates the schedule, alert and timer channels; the cuckoo-clock channel
        // is left as it is.
        NotificationManager mgr = getNotificationManager(ctx);
        if (mgr.getNotificationChannel(CHANNEL_ID_SCHEDULE) != null) {
            mgr.deleteNotificationChannel(CHANNEL_ID_SCHEDULE);
        }
        if (mgr.getNotificationChannel(CHANNEL_ID_ALERT) != null) {
            mgr.deleteNotificationChannel(CHANNEL_ID_ALERT);
        }
        if (mgr.getNotificationChannel(CHANNEL_ID_TIMER) != null) {
            mgr.deleteNotificationChannel(CHANNEL_ID_TIMER);
        }

        // Existing channels were deleted above, so these create all three anew. They use channel
        // APIs with no version check, so callers must run on API 26 or later.
        checkScheduleChannel(ctx);
        checkAlertChannel(ctx);
        checkTimerChannel(ctx);
    }
}
