/*
 * Tests the countdown timer: keypad entry, start scheduling an RTC_WAKEUP alarm for TimerReceiver,
 * a running notification, stop and reset, borrowing between digits, TimerUtils.calculateRestTime,
 * and the timer settings list. setUp makes bindService return the binder of a real
 * NotificationUpdateService, so the screen's binding reaches the app's own service. The running
 * end time outlives one screen, so a second TimerActivity is built to check that it shows the live
 * countdown rather than the keypad entry. Times are read from the shown hour, minute and second
 * fields.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsSoundActivity;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsVolumeActivity;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {
    private Application app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The device's part: bindService delivers the binder of the app's own service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationUpdateService.class),
                Robolectric.buildService(NotificationUpdateService.class).create().get().onBind(null));
    }

    /**
     * Clicks each view in the given order.
     */
    private static void press(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
    }

    /**
     * Joins the three shown fields as "HH:MM:SS".
     */
    private static String shown(Activity a) {
        return ((TextView) a.findViewById(R.id.timeHour)).getText() + ":"
                + ((TextView) a.findViewById(R.id.timeMinute)).getText() + ":"
                + ((TextView) a.findViewById(R.id.timeSecond)).getText();
    }

    @Test
    public void digitsStartStopResetAndReturn() {
        TimerActivity a = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Digits fill from the right, so 1, 3, 0 reads 00:01:30, which is 90 seconds.
        press(a, R.id.button_1_id, R.id.button_3_id, R.id.button_0_id);
        assertEquals("00:01:30", shown(a));

        // Reading the clock before and after the click bounds the trigger: it must lie 90000 ms
        // after some moment between the two reads.
        long before = System.currentTimeMillis();
        press(a, R.id.button_start_id);
        long after = System.currentTimeMillis();
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 90000 && alarm.getTriggerAtMs() <= after + 90000);
        // The saved intent inside the alarm's PendingIntent shows where the alarm goes when it
        // fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimerReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(TokikoApplication.TIMER_ALERT_ACTION, fired.getAction());
        // Idling the main looper runs posted work, so the service has posted its notification
        // before it is checked.
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is a minutes:seconds count just under 1:30, so it matches 01:20 to 01:29.
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString().matches("01:2\\d"));

        // A new timer screen shows the running time (not the entry), with only stop enabled.
        TimerActivity again = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // The new screen counts down from the same end time; the failure message shows the text it
        // read.
        assertTrue(shown(again), shown(again).matches("00:01:2\\d"));
        assertTrue(again.findViewById(R.id.button_stop_id).isEnabled());
        assertFalse(again.findViewById(R.id.button_start_id).isEnabled());

        // Stop on the first screen cancels the scheduled alarm and removes the notification.
        press(a, R.id.button_stop_id);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        press(a, R.id.button_reset_id);
        assertEquals("00:00:00", shown(a));
    }

    @Test
    public void countdownBorrows() {
        ActivityController<TimerActivity> c = Robolectric.buildActivity(TimerActivity.class).setup();
        TimerActivity a = c.get();
        // Entries 1,0,0,0,0 and 1,0,0 read 01:00:00 and 00:01:00; after one second each borrows
        // from the next unit, giving 00:59:59 and 00:00:59.
        int[][] entries = {{R.id.button_1_id, R.id.button_0_id, R.id.button_0_id, R.id.button_0_id,
                R.id.button_0_id}, {R.id.button_1_id, R.id.button_0_id, R.id.button_0_id}};
        String[] afterOneSecond = {"00:59:59", "00:00:59"};
        for (int i = 0; i < entries.length; i++) {
            press(a, entries[i]);
            press(a, R.id.button_start_id);
            // Advances the main looper's clock by one second so the tick runs.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(afterOneSecond[i], shown(a));
            // Stop and reset clear the countdown before the next entry.
            press(a, R.id.button_stop_id, R.id.button_reset_id);
        }
        // 00:00:02 reaches 00:00:00 and stays there, also after the screen was paused and resumed;
        // a start at 00:00:00 then does nothing.
        press(a, R.id.button_2_id, R.id.button_start_id);
        c.pause().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("00:00:00", shown(a));
        // After stop the display is still 00:00:00, and a start from there schedules no alarm.
        press(a, R.id.button_stop_id, R.id.button_start_id);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void calculateRestTime() {
        // Targets sit 999 ms above whole seconds, so the time this test takes does not change them.
        TimerUtils.RestTime t = TimerUtils.calculateRestTime(app, System.currentTimeMillis() + 3_725_999L);
        // 3725999 ms is 1 h, 2 min, 5 s and 999 ms; the part below a second is dropped, giving
        // 1:2:5.
        assertEquals("1:2:5", t.restHour + ":" + t.restMin + ":" + t.restSec);
        // 3600999 ms gives 1:0:0, with minutes and seconds both zero.
        t = TimerUtils.calculateRestTime(app, System.currentTimeMillis() + 3_600_999L);
        assertEquals("1:0:0", t.restHour + ":" + t.restMin + ":" + t.restSec);
        // 500 ms is under a second, so all parts are 0 and restMs holds the rest, at most 500
        // since some time has passed.
        t = TimerUtils.calculateRestTime(app, System.currentTimeMillis() + 500L);
        assertEquals("0:0:0", t.restHour + ":" + t.restMin + ":" + t.restSec);
        assertTrue(t.restMs <= 500L);
        // 0 reads the stored timer time.
        TimerPreferences.setTimerTime(app, System.currentTimeMillis() + 61_999L);
        t = TimerUtils.calculateRestTime(app, 0);
        assertEquals("0:1:1", t.restHour + ":" + t.restMin + ":" + t.restSec);
    }

    @Test
    public void settingsSoundVolumeVibration() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Menu item 2 opens the timer settings screen.
        shadowOf(timer).clickMenuItem(2);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerSettingsActivity.class.getName(), started.getComponent().getClassName());
        TimerSettingsActivity s = Robolectric.buildActivity(TimerSettingsActivity.class, started)
                .setup().get();
        ListView list = s.getListView();
        // Row 0: sound -> the settings sound screen; its OK result is saved.
        list.performItemClick(null, 0, 0);
        IntentForResult sound = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(SettingsSoundActivity.class.getName(), sound.intent.getComponent().getClassName());
        // The sound result is delivered directly, with no sound screen built, and the returned URI
        // is saved as the timer sound.
        shadowOf(s).receiveResult(sound.intent, Activity.RESULT_OK,
                new Intent().putExtra(SettingsSoundActivity.EXTRA_SOUND_URI, "content://media/internal/audio/media/7"));
        assertEquals("content://media/internal/audio/media/7", TimerSettingsAccessor.getTimerSoundUri(app));
        // Row 1: volume -> the volume screen starts at the saved 3; its OK result is saved.
        list.performItemClick(null, 1, 1);
        IntentForResult volume = shadowOf(s).getNextStartedActivityForResult();
        SettingsVolumeActivity v = Robolectric.buildActivity(SettingsVolumeActivity.class, volume.intent)
                .setup().get();
        SeekBar bar = v.findViewById(R.id.sound_volume_seekbar);
        // With no timer volume stored, the volume screen starts at 3.
        assertEquals(3, bar.getProgress());
        bar.setProgress(6);
        press(v, R.id.setting_volume_ok);
        shadowOf(s).receiveResult(volume.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        assertEquals(6, TimerSettingsAccessor.getTimerVolume(app));
        // Row 2: vibration.
        assertFalse(TimerSettingsAccessor.enabledVibration(app));
        list.performItemClick(null, 2, 2);
        assertTrue(TimerSettingsAccessor.enabledVibration(app));
    }
}
