/*
 * Robolectric tests that drive the main screen TokikoActivity against the real content provider,
 * checking its list rows, options and context menus, on/off box, scheduled alarms, toasts,
 * permission requests and the return to a ringing alarm. Each test builds the screen with start(),
 * which also drains the main looper so posted work has finished before asserting. The helpers
 * list(), rows() and row() lay the list out and read rows through its adapter without the footer.
 * The paid-edition flag and AlarmAlert's ringing unit are static, so tearDown resets both to keep
 * one test from leaking into the next.
 */
package jp.zalrevan.alarmclock.tokiko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDB;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsActivity;
import jp.zalrevan.alarmclock.tokiko.timer.TimerActivity;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmAlert;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmReceiver;
import jp.zalrevan.alarmclock.tokiko.worker.Alarms;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class TokikoActivityTest {

    private Application app;
    /**
     * Controller of the alert screen opened by ringingAlarmReopensAlertOnStart; it stays null in
     * every other test, so tearDown only dismisses when a ringing screen exists.
     */
    private ActivityController<AlarmAlert> alert;

    @Before
    public void setUp() {
        // Registers the provider before any activity runs, so the activity's queries and the
        // TokikoDBAccessor calls made by the tests reach it.
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The flag is static, so a test that switches to the paid edition would otherwise leave
        // later tests in the same process in that edition.
        TokikoApplication.mPaidVersion = false;
        if (alert != null) { // ends the ringing state (static in AlarmAlert)
            // The click runs requestDismiss, which, when the group is not in unlock-code mode,
            // ends in closeAlert and resets the static unit id, so isAlerting is false again.
            alert.get().findViewById(R.id.alert_dismiss_btn).performClick();
        }
    }

    private TokikoActivity start() {
        TokikoActivity a = Robolectric.buildActivity(TokikoActivity.class).setup().get();
        // setup() runs create, start and resume; idling afterwards lets tasks the screen posted to
        // the main looper, such as list loads and toasts, run before the test looks.
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(TokikoActivity a) {
        ListView list = a.findViewById(R.id.alarmGroupList);
        // Measuring and laying out at 1080 x 1920 makes the ListView create its child views, which
        // context() needs because it takes the row through getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static int rows(TokikoActivity a) {
        ListView list = list(a);
        // The adapter count includes footer views, so one group with the footer gives 2 - 1 = 1
        // row.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static View row(TokikoActivity a, int pos) {
        ListView list = list(a);
        // A null convertView makes the adapter inflate and bind a new row from the current data,
        // not reuse a laid-out child.
        return list.getAdapter().getView(pos, null, list);
    }

    private static void menu(TokikoActivity a, int titleRes) {
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items are found by their shown title because the tests do not know the item ids; a
            // title that matches nothing fails the test through the AssertionError below.
            if (menu.getItem(i).getTitle().toString().equals(a.getString(titleRes))) {
                shadowOf(a).clickMenuItem(menu.getItem(i).getItemId());
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(titleRes));
    }

    private static boolean hasMenu(TokikoActivity a, int titleRes) {
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(titleRes))) {
                return true;
            }
        }
        return false;
    }

    /** Long-presses the row and picks the context menu entry at index (skip, cancel skip, up, down, delete). */
    private static void context(TokikoActivity a, int pos, int index) {
        ListView list = list(a);
        // The context menu is then read back as the latest AlertDialog, so index is the entry's
        // position in that dialog.
        assertTrue(list.showContextMenuForChild(list.getChildAt(pos)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    private static Unit firstUnit(Context c, long groupId) {
        Cursor cursor = TokikoDBAccessor.queryUnit(c, groupId);
        cursor.moveToFirst();
        Unit unit = TokikoDBAccessor.getUnit(cursor);
        cursor.close();
        return unit;
    }

    private static String expectedTitle(Context c, Calendar next) {
        // On a 12-hour device the pattern gives text such as "Mon 7:00 AM", otherwise "Mon 07:00",
        // matching how the screen titles the next alarm.
        return DateFormat.format(SettingsAccessor.is12TimeFormatUsed(c) ? "E h:mm aa" : "E kk:mm", next)
                .toString();
    }

    /** The first start lists one group whose first time is 07 : 00; enabling titles the next alarm. */
    @Test
    public void firstStartListsDefaultGroupAndTitlesNextAlarm() {
        TokikoActivity a = start();
        assertEquals(1, rows(a));
        View row = row(a, 0);
        // The default group's first time shows 07 : 00 and its second slot is empty.
        assertEquals("07 : 00", ((TextView) row.findViewById(R.id.inf_time_1)).getText().toString());
        assertEquals("- - : - -", ((TextView) row.findViewById(R.id.inf_time_2)).getText().toString());
        assertEquals(a.getString(R.string.repeated_once),
                ((TextView) row.findViewById(R.id.inf_group_repeat)).getText().toString());

        row.findViewById(R.id.valid_check_box).performClick();
        idle();
        // The next alarm is today at 07:00:00.000, or tomorrow when that moment is not after now;
        // at 08:15 it becomes tomorrow's 07:00.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        assertEquals(expectedTitle(a, next), a.getActionBar().getTitle().toString());
    }

    /** A 12-hour device gets the AM/PM markers; coming back to the screen keeps one footer. */
    @Test
    public void twelveHourDeviceShowsMarkersAndReturnKeepsOneFooter() {
        // Set before the screen is built, so the rows are bound with the 12-hour layout.
        ShadowSettings.set24HourTimeFormat(false);
        ActivityController<TokikoActivity> c = Robolectric.buildActivity(TokikoActivity.class).setup();
        TokikoActivity a = c.get();
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.display_am).getVisibility());
        // Stopping and restarting retraces a return to the screen; a footer count of 1 shows the
        // footer is not added a second time.
        c.pause().stop().restart().resume();
        idle();
        assertEquals(1, list(a).getFooterViewsCount());
    }

    /** Add a group up to the free limit (toast), and a third one in the paid edition. */
    @Test
    public void menuAddGroupHonoursLimit() {
        TokikoActivity a = start();
        menu(a, R.string.add_group_str);
        // The default group plus the added one makes 2, the most the free edition allows, so the
        // next add is refused with a toast and the database count stays 2.
        assertEquals(2, rows(a));
        menu(a, R.string.add_group_str);
        assertEquals(a.getString(R.string.toast_msg_over_group_free), ShadowToast.getTextOfLatestToast());
        assertEquals(2, TokikoDBAccessor.getGroupCount(a));

        // With the paid flag set, the same menu entry now adds a third group.
        TokikoApplication.mPaidVersion = true;
        menu(a, R.string.add_group_str);
        assertEquals(3, rows(a));
        assertEquals(3, TokikoDBAccessor.getGroupCount(a));
    }

    /** Settings, privacy, upgrade (free edition only) and the timer button open their screens. */
    @Test
    public void menuAndTimerButtonOpenScreens() {
        TokikoActivity a = start();
        // Earlier starts are cleared, so each getNextStartedActivity below returns this test's
        // starts in order.
        shadowOf(app).clearNextStartedActivities();
        menu(a, R.string.settings_str);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu(a, R.string.privacy_policy);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertNotNull(privacy.getData());
        menu(a, R.string.upgrade);
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertTrue(upgrade.getDataString().contains("details?id="));
        a.findViewById(R.id.button_timer_id).performClick();
        assertEquals(TimerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Rebuilding the options menu after switching to the paid edition drops the upgrade entry
        // and keeps settings.
        TokikoApplication.mPaidVersion = true;
        a.invalidateOptionsMenu();
        idle();
        assertFalse(hasMenu(a, R.string.upgrade));
        assertTrue(hasMenu(a, R.string.settings_str));
    }

    /** The on/off box enables the group, toasts the time left and schedules AlarmReceiver; off cancels. */
    @Test
    public void onOffBoxEnablesToastsAndSchedules() {
        TokikoActivity a = start();
        long groupId = list(a).getAdapter().getItemId(0);
        // the default alarm moved to 2 h 31 min after the start of the current minute
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Example: started at 10:00:20, the alarm is moved to 12:31:00, 2 h 30 min 40 s away,
        // which the toast below is expected to report.
        at.add(Calendar.MINUTE, 151);
        Unit unit = firstUnit(a, groupId);
        unit.hour = at.get(Calendar.HOUR_OF_DAY);
        unit.minute = at.get(Calendar.MINUTE);
        TokikoDBAccessor.updateUnit(a, unit);

        row(a, 0).findViewById(R.id.valid_check_box).performClick();
        idle();
        assertTrue(TokikoDBAccessor.getGroup(a, groupId).enabled);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().matches("Alarm set for 2 hours and (30|29) minutes from now\\."));
        ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        // Seconds and milliseconds were zeroed, so the trigger time must equal the moved alarm
        // time exactly.
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        // The alarm's PendingIntent carries an intent for AlarmReceiver with the unit id, which is
        // what reaches the receiver when the alarm fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(unit.id.longValue(), fired.getLongExtra(Alarms.EXTRA_UNIT_ID, 0L));

        row(a, 0).findViewById(R.id.valid_check_box).performClick(); // the row is rebound: checked now
        idle();
        assertFalse(TokikoDBAccessor.getGroup(a, groupId).enabled);
        // Turning the group off cancels the scheduled alarm, so none is left.
        assertNull(am.getNextScheduledAlarm());
    }

    /** Skip / cancel skip, move down / up, delete a group, and the last group refused. */
    @Test
    public void contextMenuSkipMoveDelete() throws Exception {
        TokikoActivity a = start();
        menu(a, R.string.add_group_str);
        ListView list = list(a);
        long first = list.getAdapter().getItemId(0);
        long second = list.getAdapter().getItemId(1);

        context(a, 0, 0); // skip
        // Polls for up to 5 s before giving up and letting the asserts below report the state.
        long until = System.currentTimeMillis() + 5000;
        while (firstUnit(a, first).skipTime == 0L && System.currentTimeMillis() < until) {
            Thread.sleep(10); // skip_time is written on the app's worker thread
        }
        assertTrue(firstUnit(a, first).skip);
        assertFalse(firstUnit(a, second).skip);
        // A skipped alarm's time is drawn gray and turns white again once the skip is cancelled.
        assertEquals(Color.GRAY, ((TextView) row(a, 0).findViewById(R.id.inf_time_1)).getCurrentTextColor());
        context(a, 0, 1); // cancel skip
        assertFalse(firstUnit(a, first).skip);
        assertEquals(Color.WHITE, ((TextView) row(a, 0).findViewById(R.id.inf_time_1)).getCurrentTextColor());

        int rank1 = TokikoDBAccessor.getGroup(a, first).sortRank;
        int rank2 = TokikoDBAccessor.getGroup(a, second).sortRank;
        // Moving the first group down swaps the two groups' sortRank values and their order in the
        // list.
        context(a, 0, 3); // down
        assertEquals(second, list(a).getAdapter().getItemId(0));
        assertEquals(rank1, TokikoDBAccessor.getGroup(a, second).sortRank.intValue());
        assertEquals(rank2, TokikoDBAccessor.getGroup(a, first).sortRank.intValue());
        // Moving the same group up from row 1 restores the first order.
        context(a, 1, 2); // up
        assertEquals(first, list(a).getAdapter().getItemId(0));

        context(a, 1, 4); // delete the second group
        assertEquals(1, rows(a));
        assertNull(TokikoDBAccessor.getGroup(a, second));
        // Deleting the only remaining group is refused with a toast and the group stays.
        context(a, 0, 4); // the last group stays
        assertEquals(a.getString(R.string.toast_msg_limit_group), ShadowToast.getTextOfLatestToast());
        assertNotNull(TokikoDBAccessor.getGroup(a, first));
    }

    /** A group without alarms is deleted too. */
    @Test
    public void groupWithoutAlarmsIsDeleted() {
        TokikoActivity a = start();
        menu(a, R.string.add_group_str);
        long second = list(a).getAdapter().getItemId(1);
        // Removes every unit of the second group straight through the provider, so the delete
        // below runs on a group with no alarms.
        app.getContentResolver().delete(TokikoDB.UnitColumns.CONTENT_URI, "group_id=?",
                new String[] {Long.toString(second)});
        context(a, 1, 4);
        assertEquals(1, rows(a));
        assertNull(TokikoDBAccessor.getGroup(a, second));
    }

    /** While an alarm rings, starting the main screen brings the alert screen back. */
    @Test
    public void ringingAlarmReopensAlertOnStart() {
        // With all three permissions granted the start makes no permission request, so any
        // activity started later can only come from the second start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TokikoActivity a = start();
        assertNull(shadowOf(app).getNextStartedActivity());
        long unitId = firstUnit(a, list(a).getAdapter().getItemId(0)).id;
        // Opening the alert with the unit id stores it as the ringing unit, which is what
        // isAlerting reports.
        alert = Robolectric.buildActivity(AlarmAlert.class,
                new Intent(app, AlarmAlert.class).putExtra(Alarms.EXTRA_UNIT_ID, unitId)).setup();
        assertTrue(AlarmAlert.isAlerting());

        // The second start sees the ringing alarm and reopens the alert screen.
        start();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
    }

    /** The first start asks for the missing permissions with code 3, and nothing once granted. */
    @Test
    public void firstStartRequestsMissingPermissions() {
        TokikoActivity a = start();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Code 3 is the request for every missing permission; on the first start none of the three
        // is granted, so all are asked for.
        assertEquals(3, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // After the grant a new screen finds nothing missing and makes no request at all.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }
}
