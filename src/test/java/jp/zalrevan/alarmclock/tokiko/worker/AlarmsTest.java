/*
 * Tests of Alarms in two parts. The first is its time arithmetic: calculateAlarm and
 * calculateAlarmSkip are given an hour, minute and week mask, and the results are compared with
 * calendars built relative to now. The second is calculateNextAlert: it chooses among units stored
 * through the free provider, and for one-time groups it keeps their enabled bookkeeping. Expected
 * times are cut to the whole minute because the methods only receive hour and minute. Week masks
 * use bits 0 to 6 for Monday to Sunday, and 0x80 marks a one-time group.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private static final int ONCE = 0x80;
    private static final int EVERY_DAY = 0x7F;
    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        context = RuntimeEnvironment.getApplication();
    }

    /** Now moved by the given minutes, cut to the minute. */
    private static Calendar at(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar plusDays(Calendar c, int days) {
        // Works on a clone so that the caller's calendar stays unchanged; DAY_OF_YEAR addition
        // rolls over into the next month or year.
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DAY_OF_YEAR, days);
        return d;
    }

    /** Week bit of the calendar's day: Monday is bit 0 ... Sunday bit 6. */
    private static int bit(Calendar c) {
        int day = c.get(Calendar.DAY_OF_WEEK);
        // Wednesday is DAY_OF_WEEK 4 and MONDAY is 2, giving 1 << 2 = 0x04; Sunday is 1 and would
        // come out negative, so it is mapped to bit 6 (0x40).
        return 1 << (day == Calendar.SUNDAY ? 6 : day - Calendar.MONDAY);
    }

    private static long alarm(Calendar time, int week) {
        // Only hour and minute are passed, so the result depends on the clock at the moment Alarms
        // reads it.
        return Alarms.calculateAlarm(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), week)
                .getTimeInMillis();
    }

    private static long skip(Calendar time, int week) {
        return Alarms.calculateAlarmSkip(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), week)
                .getTimeInMillis();
    }

    @Test
    public void calculateAlarmOneTimeAndWeekdays() {
        Calendar later = at(120);
        Calendar earlier = at(-120);
        Calendar nextEarlier = plusDays(earlier, 1); // first time of day "earlier" after now
        assertEquals(later.getTimeInMillis(), alarm(later, ONCE));
        assertEquals(nextEarlier.getTimeInMillis(), alarm(earlier, ONCE));
        assertEquals(later.getTimeInMillis(), alarm(later, EVERY_DAY));
        // A mask holding only today's bit still rings today if the time has not yet passed.
        assertEquals(later.getTimeInMillis(), alarm(later, bit(later)));
        assertEquals(plusDays(later, 3).getTimeInMillis(), alarm(later, bit(plusDays(later, 3))));
        // passed today: its own day only comes again next week
        assertEquals(plusDays(earlier, 7).getTimeInMillis(), alarm(earlier, bit(earlier)));
        // Today has passed, so the next masked day, two days on, is chosen over next week's repeat
        // of today.
        assertEquals(plusDays(earlier, 2).getTimeInMillis(),
                alarm(earlier, bit(earlier) | bit(plusDays(earlier, 2))));
    }

    @Test
    public void calculateAlarmSkipTakesTheMatchingDayAfterTheNext() {
        Calendar later = at(120);
        // Every day allowed: skipping drops today's ring, giving tomorrow.
        assertEquals(plusDays(later, 1).getTimeInMillis(), skip(later, EVERY_DAY));
        assertEquals(plusDays(later, 3).getTimeInMillis(),
                skip(later, bit(later) | bit(plusDays(later, 3))));
        // Only today allowed: the skipped ring is followed by the same day next week.
        assertEquals(plusDays(later, 7).getTimeInMillis(), skip(later, bit(later)));
        // a single other day: skipping it gives the same day a week later
        assertEquals(plusDays(later, 9).getTimeInMillis(), skip(later, bit(plusDays(later, 2))));
    }

    private long group(boolean enabled, int week, int alarmMode) {
        Group g = new Group();
        g.enabled = enabled;
        g.week = week;
        g.alarmMode = alarmMode;
        // One-time groups start with bits 0 and 1 set, one for each of the two units the
        // bookkeeping test adds; repeating groups keep 0.
        g.unitEnabled = (week & ONCE) != 0 ? 0x3 : 0;
        return ContentUris.parseId(TokikoDBAccessor.insertGroup(context, g));
    }

    /**
     * storedTime goes into the unit's time column, which the one-time test uses to mark a unit as
     * already rung.
     */
    private long unit(long groupId, Calendar time, boolean skip, long storedTime) {
        Unit u = new Unit();
        u.groupId = groupId;
        u.hour = time.get(Calendar.HOUR_OF_DAY);
        u.minute = time.get(Calendar.MINUTE);
        u.skip = skip;
        u.time = storedTime;
        return ContentUris.parseId(TokikoDBAccessor.insertUnit(context, u));
    }

    @Test
    public void calculateNextAlertPicksEarliestEnabledUnit() {
        long g1 = group(true, EVERY_DAY, Group.ALARM_MODE_ALARM);
        unit(g1, at(180), false, 0L);
        long wanted = unit(g1, at(120), false, 0L);
        // A unit in a disabled group, earlier than the expected one, must be ignored.
        unit(group(false, EVERY_DAY, Group.ALARM_MODE_ALARM), at(60), false, 0L);
        // A unit with skip set at 90 minutes is earlier than the expected one yet must not be
        // chosen.
        unit(group(true, EVERY_DAY, Group.ALARM_MODE_ALARM), at(90), true, 0L);

        Unit next = Alarms.calculateNextAlert(context);
        assertEquals(wanted, next.id.longValue());
        // The chosen unit comes back with its time set to the computed trigger in milliseconds.
        assertEquals(at(120).getTimeInMillis(), next.time.longValue());

        // same time: the alarm wins over the time signal listed before it
        unit(group(true, EVERY_DAY, Group.ALARM_MODE_CUCKOO_CLOCK), at(30), false, 0L);
        long alarm = unit(group(true, EVERY_DAY, Group.ALARM_MODE_ALARM), at(30), false, 0L);
        assertEquals(alarm, Alarms.calculateNextAlert(context).id.longValue());
    }

    @Test
    public void calculateNextAlertOneTimeBookkeeping() {
        long g = group(true, ONCE, Group.ALARM_MODE_ALARM);
        long now = System.currentTimeMillis();
        unit(g, at(-60), false, now - 3600000L); // already rung
        // A unit whose stored time equals its upcoming trigger counts as still pending.
        long pending = unit(g, at(60), false, at(60).getTimeInMillis());

        assertEquals(pending, Alarms.calculateNextAlert(context).id.longValue());
        // With one unit still to ring, the one-time group stays enabled.
        assertTrue(TokikoDBAccessor.getGroup(context, g).enabled);

        Unit u = TokikoDBAccessor.getUnit(context, pending);
        u.time = now - 60000L; // now it has rung too
        TokikoDBAccessor.updateUnit(context, u);
        // Once both units hold past times nothing is left to ring, so no unit is returned and the
        // group is switched off with every enabled bit cleared.
        assertNull(Alarms.calculateNextAlert(context));
        Group after = TokikoDBAccessor.getGroup(context, g);
        assertFalse(after.enabled);
        assertEquals(0, after.unitEnabled.intValue());
    }
}
