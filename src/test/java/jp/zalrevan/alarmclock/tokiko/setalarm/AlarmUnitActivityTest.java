/*
 * Drives the alarm editor through Robolectric against the app's real content provider. setUp
 * stores one group with its default alarm and keeps that alarm's id. open() launches either the
 * 24-hour editor or its AM/PM subclass on that id. press() taps keypad buttons and returns the
 * four shown time digits plus every digit whose button is not drawn disabled. Each test walks the
 * keypad's digit rules, presses OK, and reads the saved row back through TokikoDBAccessor, so the
 * order is setUp, open, presses, then OK.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class AlarmUnitActivityTest {

    /**
     * The index equals the digit value, so DIGITS[d] is the button for d; press() relies on this
     * both to tap digits and to list the enabled ones in ascending order.
     */
    private static final int[] DIGITS = { R.id.button_0_id, R.id.button_1_id, R.id.button_2_id,
            R.id.button_3_id, R.id.button_4_id, R.id.button_5_id, R.id.button_6_id,
            R.id.button_7_id, R.id.button_8_id, R.id.button_9_id };

    private Application app;
    /**
     * The single unit the database holds; every open() edits this row, so the second editor in the
     * AM/PM test loads what the first one saved.
     */
    private long unitId;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // A group with its default 7:00 alarm, as the main screen creates it.
        Group group = new Group();
        group.week = 0x80;
        // insertGroup returns the new row's URI; parseId takes its trailing id, which
        // insertUnitDefault needs to attach the alarm to the group.
        long groupId = ContentUris.parseId(TokikoDBAccessor.insertGroup(app, group));
        TokikoDBAccessor.insertUnitDefault(app, groupId);
        // The database is fresh, so the top-position unit is the one just inserted.
        unitId = TokikoDBAccessor.getTopPositionUnit(app).id;
    }

    private <T extends AlarmUnitActivity> T open(Class<T> cls) {
        Intent intent = new Intent(app, cls).putExtra(AlarmUnitActivity.EXTRA_UNIT_ID, unitId);
        // setup() takes the activity through create, start and resume, so the unit is loaded and
        // the views exist before any click.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Presses the digits in order and returns the time shown plus the buttons then drawn enabled. */
    private String press(AlarmUnitActivity a, int... digits) {
        for (int d : digits) {
            a.findViewById(DIGITS[d]).performClick();
        }
        // The result reads "HHMM " followed by the enabled digits, e.g. "0700 012" is 07:00 with
        // only 0, 1 and 2 pressable; nothing after the space means all ten are disabled.
        StringBuilder s = new StringBuilder();
        for (int id : new int[] { R.id.hour_high_id, R.id.hour_low_id, R.id.minute_high_id, R.id.minute_low_id }) {
            s.append(((TextView) a.findViewById(id)).getText());
        }
        s.append(' ');
        for (int i = 0; i < 10; i++) {
            // A button counts as enabled when its background was not created from
            // ts_d_disable_btn, so this checks the drawn state rather than isEnabled().
            if (shadowOf(a.findViewById(DIGITS[i]).getBackground()).getCreatedFromResId()
                    != R.drawable.ts_d_disable_btn) {
                s.append(i);
            }
        }
        return s.toString();
    }

    private void touch(AlarmUnitActivity a, int viewId) {
        // One ACTION_DOWN at (0, 0) is sent with no matching UP; that alone moves input to the
        // touched digit field.
        a.findViewById(viewId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void digitRules24h_thenOkSavesEveryField() {
        AlarmUnitActivity a = open(AlarmUnitActivity.class);
        // The fresh editor shows the default 07:00 with input on the hour tens digit, where
        // 24-hour mode offers 0 to 2.
        assertEquals("0700 012", press(a));
        // Hour tens 3 refused; 2 pulls a units digit of 7 down to 3; then units only 0-3.
        assertEquals("0700 012", press(a, 3));
        assertEquals("2300 0123", press(a, 2));
        // With the tens at 2 and input on the hour units, 4 is refused and the display stays 23.
        assertEquals("2300 0123", press(a, 4));
        // Minute tens 0-5, minute units 0-9, then nothing until a digit is touched.
        assertEquals("2100 012345", press(a, 1, 6));
        assertEquals("2140 0123456789", press(a, 4));
        // Input is past the minute units, so 9 fills it and 5 is ignored, leaving no digit
        // enabled.
        assertEquals("2149 ", press(a, 9, 5));
        touch(a, R.id.hour_high_id);
        // After the touch, 1 replaces the hour tens to give 11:49, and the hour units under tens 1
        // accept every digit.
        assertEquals("1149 0123456789", press(a, 1));
        touch(a, R.id.minute_high_id);
        assertEquals("1159 0123456789", press(a, 5));

        // Name as NameEditDialog returns it; volume, fade-in, vibration.
        a.findViewById(R.id.alarm_name_id).performClick();
        // Clicking the name starts NameEditDialog for a result; the captured intent is answered
        // with the "EXTRA_NAME_EDIT" extra as that dialog would send it.
        Intent nameIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(nameIntent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_NAME_EDIT", "Wake"));
        ((SeekBar) a.findViewById(R.id.sound_volume_seekbar)).setProgress(6);
        ((CheckBox) a.findViewById(R.id.fade_in_check_id)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.vibrating_alert_id)).setChecked(true);

        // OK finishes with RESULT_OK after writing every field; the checks below read the stored
        // row, not the screen.
        a.findViewById(R.id.alarm_setting_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Unit u = TokikoDBAccessor.getUnit(app, unitId);
        assertEquals(11, (int) u.hour);
        assertEquals(59, (int) u.minute);
        assertEquals("Wake", u.name);
        assertEquals(6, (int) u.volume);
        assertTrue(u.fadein);
        assertTrue(u.vibration);
    }

    @Test
    public void digitRulesAmPm_hours1To12AndAmPmSave() {
        // The same default 07:00 loads as AM, marked by drawing the AM label white.
        AlarmUnitActivityAmPm a = open(AlarmUnitActivityAmPm.class);
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.am_text_id)).getCurrentTextColor());
        // In 12-hour mode the hour tens offer only 0 and 1.
        assertEquals("0700 01", press(a));
        // Hour tens 2 refused; 1 pulls units 7 down to 2; then units only 0-2.
        assertEquals("0700 01", press(a, 2));
        assertEquals("1200 012", press(a, 1));
        assertEquals("1200 012", press(a, 3));
        // 0 fills the hour units to give 10 and moves input to the minute tens, which accept 0 to
        // 5.
        assertEquals("1000 012345", press(a, 0));
        // Tens 0 over units 0 makes 01; units 0 is then refused.
        touch(a, R.id.hour_high_id);
        assertEquals("0100 123456789", press(a, 0));
        // The second 0 lands on the hour units, where 0 is refused, so nothing changes.
        assertEquals("0100 123456789", press(a, 0));
        // 9 fills the hour units and 3, 0 fill the minutes; input is then past the end, so no
        // digit is enabled.
        assertEquals("0930 ", press(a, 9, 3, 0));
        // Switching to PM makes 09:30 save as hour 9 + 12 = 21.
        a.findViewById(R.id.am_pm_button_id).performClick();
        a.findViewById(R.id.alarm_setting_ok).performClick();
        assertEquals(21, (int) TokikoDBAccessor.getUnit(app, unitId).hour);

        // 21:00 opens as 09 PM; 12 AM saves as 0.
        a = open(AlarmUnitActivityAmPm.class);
        // Reopening the same unit shows 21:00 as 09 with the PM label white.
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.pm_text_id)).getCurrentTextColor());
        assertEquals("1230 012345", press(a, 1, 2));
        // Switching PM back to AM makes the entered 12 store as hour 0, not 12.
        a.findViewById(R.id.am_pm_button_id).performClick();
        a.findViewById(R.id.alarm_setting_ok).performClick();
        assertEquals(0, (int) TokikoDBAccessor.getUnit(app, unitId).hour);
    }
}
