package jp.zalrevan.alarmclock.tokiko.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.timer.TimerActivity;
import jp.zalrevan.alarmclock.tokiko.timer.TimerPreferences;

/**
 * Home-screen timer widget. Each placed widget shows whether the timer runs and opens the timer
 * screen when tapped.
 */
public class TimerWidgetProvider extends AppWidgetProvider {
    /** Sent by TimerActivity after the timer is started or stopped. */
    public static final String ACTION_TIMER_IMAGE_UPDATE =
            "jp.zalrevan.alarmclock.tokiko.widget.ACTION_TIMER_IMAGE_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TIMER_IMAGE_UPDATE.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(
                    new ComponentName(context, TimerWidgetProvider.class));
            onUpdate(context, manager, appWidgetIds);
        } else {
            // APPWIDGET_UPDATE reaches onUpdate through here.
            super.onReceive(context, intent);
        }
    }

    /**
     * Draws every given widget with the running or the stopped image, as
     * TimerPreferences.enabledTimer tells.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.timer_widget);
        if (TimerPreferences.enabledTimer(context)) {
            views.setImageViewResource(R.id.timer_widget_image, R.drawable.timer_widget_running);
        } else {
            views.setImageViewResource(R.id.timer_widget_image, R.drawable.timer_widget_stopped);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, TimerActivity.class), 0);
        views.setOnClickPendingIntent(R.id.timer_widget_image, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
