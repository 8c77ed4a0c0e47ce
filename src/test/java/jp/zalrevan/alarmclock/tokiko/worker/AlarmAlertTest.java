/*
 * Tests of AlarmAlert, the alert screen, against groups and units written through TokikoDBAccessor
 * into the app's provider. Each test adds a group with a given alarm mode and a unit in it, opens
 * the screen with that unit id, and checks what dismiss, snooze, the unlock-code dialog, the
 * volume keys and ALARM_KILLED broadcasts do: stop AlarmKlaxon, finish the screen, schedule
 * alarms, and post or remove the unit's notification. AlarmAlert keeps sAlertingUnitId in a static
 * field that outlives each test instance, so tearDown sets it back to 0 by reflection after every
 * test.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

/** The alert screen AlarmAlert. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {

    /**
     * Indexed by digit value, so DIGITS[d - '0'] maps a character from '0' to '9' to its keypad
     * button; any other character would index out of range.
     */
    private static final int[] DIGITS = {R.id.button_0_id, R.id.button_1_id, R.id.button_2_id,
            R.id.button_3_id, R.id.button_4_id, R.id.button_5_id, R.id.button_6_id, R.id.button_7_id,
            R.id.button_8_id, R.id.button_9_id};

    private Application app;
    /**
     * The shadow records every alarm set, and getNextScheduledAlarm reads from these records.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // The field is private, so it is opened by reflection; the null target in setLong is
        // allowed because the field is static.
        Field ringing = AlarmAlert.class.getDeclaredField("sAlertingUnitId");
        ringing.setAccessible(true);
        ringing.setLong(null, 0L);
    }

    /** A daily group whose own snooze (used in advanced mode only) is on, 3 minutes. */
    private long addGroup(int mode) {
        Group g = new Group();
        g.name = "Work";
        g.enabled = true;
        g.week = 0x7f;
        g.alarmMode = mode;
        g.useSnooze = true;
        g.snoozeTime = 3;
        // parseId reads the trailing numeric id of the Uri that the insert returns.
        return ContentUris.parseId(TokikoDBAccessor.insertGroup(app, g));
    }

    private long addUnit(long groupId, String name) {
        Unit u = new Unit();
        u.groupId = groupId;
        // HOUR is a static field, set when the class loads and before any test runs, so using it
        // above its declaration is fine; at 9 o'clock it is (9 + 12) % 24 = 21, and at 15 o'clock
        // it is 3.
        u.hour = HOUR;
        u.minute = 5;
        u.name = name;
        return ContentUris.parseId(TokikoDBAccessor.insertUnit(app, u));
    }

    /** Hour of the units: half a day away, so no regular alarm comes before a snooze. */
    private static final int HOUR = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;

    private AlarmAlert open(long unitId) {
        // The unit id in EXTRA_UNIT_ID chooses which unit the screen shows and alerts for.
        Intent intent = new Intent(app, AlarmAlert.class).putExtra(Alarms.EXTRA_UNIT_ID, unitId);
        return Robolectric.buildActivity(AlarmAlert.class, intent).setup().get();
    }

    private static String text(Object holder, int id) {
        // Dialog and AlarmAlert share no findViewById type here, so each is cast on its own; any
        // other holder throws ClassCastException.
        View v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((AlarmAlert) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private void assertKlaxonStopped() {
        // getNextStoppedService consumes one record, so each call checks the next stop; with none
        // recorded it returns null and getComponent throws.
        assertEquals(AlarmKlaxon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static void idle() {
        // Moves the main looper 100 ms ahead of the virtual clock, running the work posted within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void dismissStopsSoundRemovesNoticeAndCloses() {
        long unit = addUnit(addGroup(Group.ALARM_MODE_ALARM), "Wake");
        AlarmAlert alert = open(unit);
        assertTrue(AlarmAlert.isAlerting());
        // The title is the group name, " - ", then the unit name.
        assertEquals("Work - Wake", text(alert, R.id.alert_name_id));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, HOUR);
        c.set(Calendar.MINUTE, 5);
        // The expected text is built by Alarms.formatTime from today's date at HOUR:05, so it uses
        // the same format as the screen.
        assertEquals(Alarms.formatTime(app, c), text(alert, R.id.alert_time_id));
        // Snooze is off in the settings (the group's own counts only in advanced mode).
        assertEquals(View.GONE, alert.findViewById(R.id.alert_snooze_btn).getVisibility());

        // Posted under the unit id cast to int, which is the id checked after dismiss.
        AlarmNotification.showAlertNotification(app, "Work - Wake", "Wake up!", unit);
        alert.findViewById(R.id.alert_dismiss_btn).performClick();
        assertKlaxonStopped();
        assertNull(shadowOf(notifications).getNotification((int) unit));
        assertTrue(alert.isFinishing());
        assertFalse(AlarmAlert.isAlerting());
    }

    @Test
    public void snoozeRingsAgainLaterAndItsNoticeCancelsIt() {
        // A snooze duration of "5" minutes is 300,000 ms.
        prefs().putBoolean("pref_snooze", true).putString("pref_snooze_duration", "5").commit();
        long unit = addUnit(addGroup(Group.ALARM_MODE_ALARM), "Wake");
        AlarmAlert alert = open(unit);

        // before and after bracket the click, so the check below allows for the clock moving while
        // it runs: the trigger must lie between before + 300,000 and after + 300,000.
        long before = System.currentTimeMillis();
        alert.findViewById(R.id.alert_snooze_btn).performClick();
        long after = System.currentTimeMillis();
        assertKlaxonStopped();
        assertTrue(alert.isFinishing());
        assertFalse(AlarmAlert.isAlerting());
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        assertTrue(again.triggerAtTime >= before + 300_000 && again.triggerAtTime <= after + 300_000);
        assertEquals(unit, shadowOf(again.operation).getSavedIntent().getLongExtra(Alarms.EXTRA_UNIT_ID, 0));
        // The snooze notice is posted through the looper, so it is read only after idling.
        idle();
        Notification notice = shadowOf(notifications).getNotification((int) unit);
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT).startsWith("Snoozing until"));

        // Tapping the notice cancels the snooze: the regular next alarm is scheduled again.
        new AlarmReceiver().onReceive(app, shadowOf(notice.contentIntent).getSavedIntent());
        // calculateAlarm gives the unit's next regular time for HOUR:05 on all days in the mask;
        // the snooze alarm is replaced by it.
        assertEquals(Alarms.calculateAlarm(HOUR, 5, 0x7f).getTimeInMillis(),
                alarms.getNextScheduledAlarm().triggerAtTime);
        assertNull(shadowOf(notifications).getNotification((int) unit));
    }

    @Test
    public void unlockCodeModeStopsOnlyWithTheShownCode() {
        long unit = addUnit(addGroup(Group.ALARM_MODE_MATH_ALARM), "Wake");
        AlarmAlert alert = open(unit);
        // In this mode dismiss does not close the screen; it opens the code dialog instead.
        alert.findViewById(R.id.alert_dismiss_btn).performClick();
        assertFalse(alert.isFinishing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        String code = text(dialog, R.id.unlockCodeId);
        assertEquals(6, code.length());
        // Adds one, mod 10, to the first digit only, so the attempt is wrong in exactly one place:
        // "905123" becomes "005123".
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        for (String attempt : new String[] {wrong, code}) {
            for (char d : attempt.toCharArray()) {
                dialog.findViewById(DIGITS[d - '0']).performClick();
            }
            dialog.findViewById(R.id.unlockBtn).performClick();
            idle();
            // Reference comparison is enough here because the loop runs over the same two String
            // objects, and they always differ in their first digit.
            if (attempt == wrong) {
                assertFalse(alert.isFinishing());
                // A wrong code clears the input field and stops nothing.
                assertEquals("", text(dialog, R.id.unlockCodeInputId));
                assertNull(shadowOf(app).getNextStoppedService());
            }
        }
        // Only the correct code stops the klaxon and closes the screen.
        assertKlaxonStopped();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void volumeKeysDoWhatTheSettingSays() {
        long unit = addUnit(addGroup(Group.ALARM_MODE_ALARM), "Wake");
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

        // Snooze setting with snooze off: the key keeps its usual use.
        prefs().putString("pref_volume_buttons", "2").commit();
        AlarmAlert alert = open(unit);
        // false means the key was not consumed, so the system keeps its usual volume handling.
        assertFalse(alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertFalse(alert.isFinishing());

        // In advanced mode the group's snooze (on, 3 minutes) applies.
        prefs().putBoolean("pref_use_advanced_mode", true).commit();
        alert = open(unit);
        long before = System.currentTimeMillis();
        assertTrue(alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertTrue(alert.isFinishing());
        assertKlaxonStopped();
        long at = alarms.getNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 180_000 && at <= System.currentTimeMillis() + 180_000);

        // With the setting "1", volume down ends the alert as well: the key is consumed, the
        // screen finishes and the klaxon stops.
        prefs().putString("pref_volume_buttons", "1").commit();
        alert = open(unit);
        assertTrue(alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(alert.isFinishing());
        assertKlaxonStopped();
    }

    @Test
    public void killOfItsUnitClosesItAndKillOfAnotherDoesNot() {
        long groupId = addGroup(Group.ALARM_MODE_ALARM);
        long unit = addUnit(groupId, "Wake");
        // A second unit in the same group, so the kill below differs from the shown one only in
        // its unit id.
        long other = addUnit(groupId, "Late");
        AlarmAlert alert = open(unit);
        LocalBroadcastManager kills = LocalBroadcastManager.getInstance(app);

        // A kill that carries another unit's id leaves the screen open and the alert running.
        kills.sendBroadcast(new Intent(TokikoApplication.ALARM_KILLED).putExtra(Alarms.EXTRA_UNIT_ID, other));
        idle();
        assertFalse(alert.isFinishing());
        assertTrue(AlarmAlert.isAlerting());
        // Reopened without an extra (as the main screen does), it shows the ringing alarm.
        AlarmAlert reopened = Robolectric.buildActivity(AlarmAlert.class).setup().get();
        assertEquals("Work - Wake", text(reopened, R.id.alert_name_id));

        // The kill that carries the shown unit's id finishes the screen and ends the alert.
        kills.sendBroadcast(new Intent(TokikoApplication.ALARM_KILLED).putExtra(Alarms.EXTRA_UNIT_ID, unit));
        idle();
        assertTrue(alert.isFinishing());
        assertFalse(AlarmAlert.isAlerting());
    }
}
