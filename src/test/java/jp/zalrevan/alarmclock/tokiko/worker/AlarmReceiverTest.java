/*
 * Robolectric tests that call AlarmReceiver.onReceive directly and then read what the shadow
 * application recorded: started or stopped services, the started activity, scheduled alarms and
 * posted notifications. Each test stores a group and its units through TokikoDBAccessor, with unit
 * times set relative to the current clock. The intents come from three places: the alarm that
 * Alarms.setNextAlert schedules, the action of the klaxon's foreground notification, or plain
 * system broadcast actions. setUp registers the provider and stubs media durations. tearDown
 * clears static alert state so that one test cannot leak into the next.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.ProviderUtil;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

/** AlarmReceiver on the alert, the notification actions and system changes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    /**
     * Shadow of the system AlarmManager; tests read the pending alarm from it instead of waiting
     * for it to fire.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Registers the free provider so that the accessor's content URIs resolve inside the test
        // application.
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // The device's part: the user granted the phone state; every sound is a 10 minute clip.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        // The alerting unit id is a static field, so it outlives the test's activity; reflection
        // resets it to 0 so that a screen left open by one test does not make
        // AlarmAlert.isAlerting true in the next.
        Field ringing = AlarmAlert.class.getDeclaredField("sAlertingUnitId");
        ringing.setAccessible(true);
        ringing.setLong(null, 0L);
        // Releases any CPU wake lock the receiver or klaxon took, so that wake-lock assertions
        // start from a released state.
        AlarmAlertWakeLock.releaseCpuLock();
    }

    /**
     * Inserts an enabled group with the given week mask (0x7f is all seven days, 0x80 is one-time)
     * and alarm mode, and returns the row id parsed from the inserted URI.
     */
    private long addGroup(int week, int mode) {
        Group g = new Group();
        g.name = "Work";
        g.enabled = true;
        g.week = week;
        g.alarmMode = mode;
        return ContentUris.parseId(TokikoDBAccessor.insertGroup(app, g));
    }

    /** Adds a unit ringing the given number of minutes from now (to the minute). */
    private long addUnit(long groupId, int minutes) {
        // Only hour and minute are stored, so seconds are dropped: at 10:05:40, "2 minutes" gives
        // a 10:07 unit that rings 1 minute 20 seconds later.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        Unit u = new Unit();
        u.groupId = groupId;
        u.hour = c.get(Calendar.HOUR_OF_DAY);
        u.minute = c.get(Calendar.MINUTE);
        u.name = "Wake";
        u.volume = 3;
        return ContentUris.parseId(TokikoDBAccessor.insertUnit(app, u));
    }

    /** The intent the scheduled alarm delivers when it goes off. */
    private Intent scheduledIntent() {
        // Takes the PendingIntent of the earliest scheduled alarm and returns the Intent it wraps,
        // which is what the receiver would be handed.
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void scheduledAlertOpensScreenAndStartsKlaxonButStaleIsIgnored() {
        // A daily alarm-mode unit two minutes ahead, so setNextAlert schedules it as the next
        // alarm.
        long unit = addUnit(addGroup(0x7f, Group.ALARM_MODE_ALARM), 2);
        Alarms.setNextAlert(app);
        Intent fired = scheduledIntent();

        // Copies the real alert and moves its unit time back 20 × 60000 = 1,200,000 ms, making it
        // a delivery for a time long past.
        Intent stale = new Intent(fired).putExtra(Alarms.EXTRA_UNIT_TIME,
                fired.getLongExtra(Alarms.EXTRA_UNIT_TIME, 0) - 20 * 60_000L);
        // The receiver is expected to drop this late delivery without opening the screen or
        // starting the klaxon.
        new AlarmReceiver().onReceive(app, stale);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        new AlarmReceiver().onReceive(app, fired);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), screen.getComponent().getClassName());
        // The screen is started from a receiver's context, which has no task, so NEW_TASK must be
        // set.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent klaxon = shadowOf(app).getNextStartedService();
        assertEquals(AlarmKlaxon.class.getName(), klaxon.getComponent().getClassName());
        assertEquals(unit, klaxon.getLongExtra(Alarms.EXTRA_UNIT_ID, 0));
        // The screen it opens shows that alarm.
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, screen).setup().get();
        // The title joins group name and unit name with " - ".
        assertEquals("Work - Wake", ((TextView) alert.findViewById(R.id.alert_name_id)).getText().toString());
    }

    @Test
    public void alertWithoutUnitIdAndNoAlarmEndsQuietly() {
        // An alert action that carries a current time but no unit id, with no units stored at all.
        new AlarmReceiver().onReceive(app, new Intent(TokikoApplication.ALARM_ALERT_ACTION)
                .putExtra(Alarms.EXTRA_UNIT_TIME, System.currentTimeMillis()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        // The receiver must not leave a wake lock held when it has nothing to ring.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void oneTimeUnitIsDisabledAndTimeSignalOpensNoScreen() {
        // With this setting on, a time signal rings without showing the alert screen.
        SettingsAccessor.setNotDisplayedInTimeSignal(app, true);
        // One-time (0x80) group in time-signal mode; the second unit at 180 minutes keeps one
        // alarm still pending after the first one rings.
        long groupId = addGroup(0x80, Group.ALARM_MODE_CUCKOO_CLOCK);
        long first = addUnit(groupId, 2);
        addUnit(groupId, 180);
        Group group = TokikoDBAccessor.getGroup(app, groupId);
        // Turns on the per-unit enabled bits before saving; the final assertion expects the first
        // unit at bit 0 and the second at bit 1.
        ProviderUtil.enableUnitData(app, group);
        TokikoDBAccessor.updateGroup(app, group);
        Alarms.setNextAlert(app);
        Intent fired = scheduledIntent();
        assertEquals(first, fired.getLongExtra(Alarms.EXTRA_UNIT_ID, 0));

        new AlarmReceiver().onReceive(app, fired);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(AlarmKlaxon.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only the second alarm of the one-time group is still to ring.
        assertEquals(0b10, TokikoDBAccessor.getGroup(app, groupId).unitEnabled.intValue());
    }

    @Test
    public void stopActionOfAlertNotificationStopsKlaxonAndClosesScreen() {
        long unit = addUnit(addGroup(0x7f, Group.ALARM_MODE_ALARM), 2);
        Intent start = new Intent(app, AlarmKlaxon.class).putExtra(Alarms.EXTRA_UNIT_ID, unit);
        // Starts the klaxon for the unit (flags 0, start id 1) so that it posts its foreground
        // notification with the stop action.
        AlarmKlaxon klaxon = Robolectric.buildService(AlarmKlaxon.class, start).create().startCommand(0, 1).get();
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class,
                new Intent(app, AlarmAlert.class).putExtra(Alarms.EXTRA_UNIT_ID, unit)).setup().get();

        Notification n = shadowOf(klaxon).getLastForegroundNotification();
        // Feeds the intent behind the notification's first action to the receiver, as a tap on
        // that action would.
        new AlarmReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        // Broadcasts to the open screen are delivered on the main looper, so without idling it the
        // screen would not yet be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmKlaxon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The ALARM_KILLED broadcast closed the alert screen.
        assertTrue(alert.isFinishing());
        assertTrue(!AlarmAlert.isAlerting());
    }

    @Test
    public void systemChangesRescheduleAndTypeOneShowsOngoingNotice() {
        // Notification type "1" selects the idle-allowed exact alarm checked below; display format
        // "1" matches the "E kk:mm" text checked at the end.
        SettingsAccessor.setNotificationTypeId(app, "1");
        SettingsAccessor.setTimeDisplayFormat(app, "1");
        addUnit(addGroup(0x7f, Group.ALARM_MODE_ALARM), 120);
        // Computed once before the loop, so every action must schedule the same trigger time.
        long next = alarmTimeIn(120);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED}) {
            // setPackage restricts the query to this app, proving that the manifest routes each
            // system action to AlarmReceiver.
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                    new Intent(action).setPackage(app.getPackageName()), 0);
            assertEquals(AlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);
            new AlarmReceiver().onReceive(app, new Intent(action));
            // (getNextScheduledAlarm takes the entry off, so each action must schedule anew.)
            ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
            assertEquals(next, scheduled.triggerAtTime);
            // Notification type 1: an exact alarm allowed while idle.
            assertTrue(scheduled.allowWhileIdle);
        }
        // ... and the next alarm as an ongoing notice.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1_000_000);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Work - Wake", n.extras.getString(Notification.EXTRA_TITLE));
        // The expected text is built with the same formatter and the same time that the schedule
        // check used.
        assertEquals(DateFormat.format("E kk:mm", next).toString(), n.extras.getString(Notification.EXTRA_TEXT));
    }

    /** The next alarm time of a daily unit set the given number of minutes from now. */
    private static long alarmTimeIn(int minutes) {
        // Truncates the time to the minute in the same way as addUnit, then asks Alarms for the
        // next daily (0x7f) occurrence, giving the trigger time a daily unit created here should
        // get.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return Alarms.calculateAlarm(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0x7f).getTimeInMillis();
    }
}
