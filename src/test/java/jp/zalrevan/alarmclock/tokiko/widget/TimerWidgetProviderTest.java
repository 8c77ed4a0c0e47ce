/*
 * Checks that the image of TimerWidgetProvider follows the timer's state and that tapping the
 * widget opens TimerActivity. A widget is created through the shadow AppWidgetManager, and the
 * timer is then started and stopped from TimerActivity's buttons. After each change the main
 * looper is idled so the widget update is applied before imageOf reads the drawable's resource id
 * from the widget's rendered views.
 */
package jp.zalrevan.alarmclock.tokiko.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.timer.NotificationUpdateService;
import jp.zalrevan.alarmclock.tokiko.timer.TimerActivity;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class TimerWidgetProviderTest {
    private Application app;

    @Before
    public void setUp() {
        // Registers the app's content provider so the timer's reads and writes reach it in the
        // test process.
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // The device's part: bindService delivers the binder of the app's own service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationUpdateService.class),
                Robolectric.buildService(NotificationUpdateService.class).create().get().onBind(null));
    }

    /**
     * Compares resource ids instead of bitmaps, using the id the shadow drawable records at
     * creation; a widget view without timer_widget_image or without a drawable would throw a
     * NullPointerException.
     */
    private static int imageOf(ShadowAppWidgetManager widgets, int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.timer_widget_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void imageFollowsStartAndStopAndTapOpensTimer() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget that has just been created must already show the stopped image, before any
        // timer runs.
        int id = widgets.createWidget(TimerWidgetProvider.class, R.layout.timer_widget);
        assertEquals(R.drawable.timer_widget_stopped, imageOf(widgets, id));

        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        timer.findViewById(R.id.button_3_id).performClick();
        timer.findViewById(R.id.button_start_id).performClick();
        // The widget is updated through posted work, so the image is read only after the looper
        // has run it.
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.timer_widget_running, imageOf(widgets, id));
        timer.findViewById(R.id.button_stop_id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.timer_widget_stopped, imageOf(widgets, id));

        // Clicking the rendered view sends the PendingIntent set on it, and the shadow application
        // records the activity that intent starts.
        widgets.getViewFor(id).findViewById(R.id.timer_widget_image).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), opened.getComponent().getClassName());
    }
}
