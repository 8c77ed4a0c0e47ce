/*
 * Robolectric tests of the alarm group editor, opened the way a user opens it from the main
 * screen. openEditor() starts TokikoActivity, taps the first group row, captures the intent that
 * was started for a result, and builds AlarmGroupActivity from it. Tests then click views, dialog
 * items and menu entries, read the editor's result through shadows, and check the stored group
 * with TokikoDBAccessor. Results reach the main screen only when a test passes them back with
 * receiveResult, which is where scheduling is checked. The 12/24 preference starts at "1" and can
 * be changed inside a test; tearDown resets the static paid flag.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.TokikoActivity;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class AlarmGroupActivityTest {

    private Context app;
    /**
     * Both are kept so a test can hand the editor's result back to the same main-screen instance
     * with the same intent.
     */
    private TokikoActivity main;
    private Intent editorIntent;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // With "1" a tap on an alarm row opens the 24-hour unit editor; the last test switches to
        // "2".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_12_24_display_key), "1").commit();
    }

    @After
    public void tearDown() {
        // mPaidVersion is static, so a value set in one test would otherwise carry over into the
        // next.
        TokikoApplication.mPaidVersion = false;
    }

    /** Starts the main screen (default group) and taps its first row, as the user opens the editor. */
    private ActivityController<AlarmGroupActivity> openEditor() {
        main = Robolectric.buildActivity(TokikoActivity.class).setup().get();
        ListView list = main.findViewById(R.id.alarmGroupList);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // The captured intent both builds the editor and identifies the request when its result is
        // returned to main.
        editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AlarmGroupActivity.class, editorIntent).setup();
    }

    private void clickDialogItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void editAndOk_savesEnablesGroupAndMainScreenSchedules() {
        // Advanced mode is needed here because math alarm mode, chosen below, is hidden in basic
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_use_advanced_mode_key), true).commit();
        AlarmGroupActivity editor = openEditor().get();
        long groupId = editorIntent.getLongExtra(AlarmGroupActivity.EXTRA_GROUP_ID, 0L);

        // Name through NameEditDialog.
        editor.findViewById(R.id.alarm_group_id).performClick();
        Intent nameIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        NameEditDialog dialog = Robolectric.buildActivity(NameEditDialog.class, nameIntent).setup().get();
        ((EditText) dialog.findViewById(R.id.group_name_edit)).setText("Work");
        dialog.findViewById(R.id.group_name_ok).performClick();
        // Robolectric does not pass results between activities, so the dialog's result intent is
        // delivered to the editor by hand.
        shadowOf(editor).receiveResult(nameIntent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

        // Weekdays: tapping Monday turns one-time off; Wednesday added.
        editor.findViewById(R.id.monday_btn).performClick();
        editor.findViewById(R.id.wednesday_btn).performClick();
        ((RadioGroup) editor.findViewById(R.id.conform_manner_id)).check(R.id.conform_manner_vibration_id);
        ((RadioGroup) editor.findViewById(R.id.sound_repeat_mode)).check(R.id.math_alarm_mode);
        editor.findViewById(R.id.snooze_enable_checkbox).performClick();
        editor.findViewById(R.id.snoze_time_id).performClick();
        // By the assertions below, snooze item 3 is stored as 10 and timeout item 0 as -30.
        clickDialogItem(3);
        editor.findViewById(R.id.alarm_timeout_id).performClick();
        clickDialogItem(0);

        editor.findViewById(R.id.group_setting_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(groupId, result.getLongExtra(AlarmGroupActivity.EXTRA_GROUP_ID, 0L));
        Group g = TokikoDBAccessor.getGroup(app, groupId);
        assertEquals("Work", g.name);
        assertTrue(g.enabled);
        // Only Monday and Wednesday are set: the Monday tap cleared the one-time bit.
        assertEquals(AlarmGroupActivity.BIT_MON | AlarmGroupActivity.BIT_WED, (int) g.week);
        // Manner 2 and alarm mode 2 are what the vibration and math choices are stored as.
        assertEquals(2, (int) g.manner);
        assertEquals(2, (int) g.alarmMode);
        assertEquals(-30, (int) g.alarmTimeout);
        assertEquals(10, (int) g.snoozeTime);

        // Only once main receives the OK result does it show the "Alarm set for" toast and
        // register the alarm.
        shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, result);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void basicModeAndBack_hidesAdvancedAndReturnsCanceledWithGroupId() {
        ActivityController<AlarmGroupActivity> c = openEditor();
        AlarmGroupActivity editor = c.get();
        // In basic mode the math option is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.math_alarm_mode).getVisibility());
        ((RadioGroup) editor.findViewById(R.id.sound_repeat_mode)).check(R.id.signal_mode);
        // Tapping one-time off with no day chosen keeps one-time (week never 0).
        editor.findViewById(R.id.one_time_btn).performClick();

        editor.onBackPressed();
        c.pause().stop();
        // Back still stores the choices (alarm mode 1 below) but returns RESULT_CANCELED and
        // leaves the group disabled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        shadowOf(main).receiveResult(editorIntent, Activity.RESULT_CANCELED, result);
        Group g = TokikoDBAccessor.getGroup(app, result.getLongExtra(AlarmGroupActivity.EXTRA_GROUP_ID, 0L));
        assertFalse(g.enabled);
        assertEquals(1, (int) g.alarmMode);
        assertEquals(AlarmGroupActivity.BIT_ONCE, (int) g.week);
    }

    @Test
    public void alarmList_tapLongPressAndAddWithFreeLimit() {
        AlarmGroupActivity editor = openEditor().get();
        long groupId = editorIntent.getLongExtra(AlarmGroupActivity.EXTRA_GROUP_ID, 0L);
        LinearLayout rows = editor.findViewById(R.id.alarm_time_area);

        // Menu adds copies of the first alarm up to the free limit of 3, then toasts; paid goes on.
        for (int i = 0; i < 3; i++) {
            // Menu.FIRST + 1 is the add-alarm item. The group opens with one row, so two taps
            // reach the free limit of 3 and the third only toasts.
            shadowOf(editor).clickMenuItem(Menu.FIRST + 1);
        }
        assertEquals(3, rows.getChildCount());
        assertEquals(app.getString(R.string.toast_msg_over_unit_free), ShadowToast.getTextOfLatestToast());
        TokikoApplication.mPaidVersion = true;
        shadowOf(editor).clickMenuItem(Menu.FIRST + 1);
        assertEquals(4, rows.getChildCount());

        // Tap opens the 24 h editor for that unit.
        View row = rows.getChildAt(0);
        row.performClick();
        Intent unitIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AlarmUnitActivity.class.getName(), unitIntent.getComponent().getClassName());
        // Each row's tag holds its unit id, which is passed on to the editor.
        assertEquals((long) (Long) row.getTag(), unitIntent.getLongExtra("EXTRA_UNIT_ID", 0L));

        // Long press: skip; a skipped row does not open the editor.
        row.performLongClick();
        clickDialogItem(0);
        assertTrue(TokikoDBAccessor.getUnit(app, (Long) row.getTag()).skip);
        // Clears any earlier started activities, so the null check below sees only what the
        // skipped row's click does.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) { }
        row.performClick();
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        // Long press: delete, down to one row; the last is never deleted.
        for (int i = 0; i < 4; i++) {
            rows.getChildAt(0).performLongClick();
            clickDialogItem(1);
        }
        assertEquals(1, rows.getChildCount());
        assertEquals(1, TokikoDBAccessor.getUnitCount(app, groupId));

        // In 12 h mode, a tap opens the AM/PM editor.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_12_24_display_key), "2").commit();
        rows.getChildAt(0).performClick();
        assertEquals(AlarmUnitActivityAmPm.class.getName(),
                shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
