/*
 * Robolectric tests that run the countdown timer from its screen through the AlarmManager entry,
 * TimerReceiver and TimerService, then check the sound, vibration, wake lock and the closing of
 * the screen. setUp installs a create listener that adds every ShadowMediaPlayer to players in
 * creation order, and tearDown removes it, so lastPlayerState reads the newest player. The default
 * ringtone is registered as playable media, and a bindService call for NotificationUpdateService
 * returns that service's real binder. Timeouts are checked by moving the main looper's clock to
 * one second before the limit and then onto it.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {
    private Application app;
    /**
     * Filled by the create listener in creation order; JUnit makes a new test instance for each
     * test method, so each test starts with an empty list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Registers the app's content provider in the test process, so code that reads or writes
        // through it finds a provider.
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // The device's part: the service binder, and the default ringtone as a playable source.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationUpdateService.class),
                Robolectric.buildService(NotificationUpdateService.class).create().get().onBind(null));
        // A clip of 1,000,000 ms (about 16.7 minutes) with no preparation delay outlasts every
        // timeout checked here, so playback never ends on its own during a test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1_000_000, 0));
        // Collects the shadow, not the player, because lastPlayerState only needs the shadow's
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // The listener is static, so leaving it set would keep adding players to the list of a
        // finished test instance.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Needs at least one created player; on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    private ShadowMediaPlayer.State lastPlayerState() {
        return players.get(players.size() - 1).getState();
    }

    @Test
    public void timerRunsOutRingsAndItsEndClosesTheScreen() {
        // Vibration on; the alert timeout, in minutes when positive, is 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_timer_vibration_key), true)
                .putString(app.getString(R.string.pref_alarm_timeout_key), "1").commit();
        // setup() takes the activity through create, start and resume, so its buttons are live and
        // clickable.
        TimerActivity screen = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // The digit and then start arm the timer; its length does not matter because the test
        // fires the scheduled alarm itself instead of waiting for it.
        screen.findViewById(R.id.button_5_id).performClick();
        screen.findViewById(R.id.button_start_id).performClick();
        // Runs the posted work so the alarm is scheduled before it is read.
        ShadowLooper.idleMainLooper();
        // Drops the services started while arming, so getNextStartedService below returns the one
        // that the receiver starts.
        shadowOf(app).clearStartedServices();

        // The AlarmManager entry fires.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the Intent saved in the PendingIntent of the next scheduled alarm and hands it to
        // the receiver, as the system does when the alarm fires.
        Intent fired = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        new TimerReceiver().onReceive(app, fired);
        // The wake lock taken on this path must still be held at this point; it is released only
        // when the service is destroyed, as checked at the end.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), opened.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the screen is opened from a receiver's Context
        // rather than from an activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The service is built with the very Intent the receiver started; startCommand(0, 1)
        // passes flags 0 and start id 1.
        ServiceController<TimerService> sc =
                Robolectric.buildService(TimerService.class, service).create().startCommand(0, 1);
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayerState());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow records the last pattern passed, here 500 ms and 500 ms.
        assertArrayEquals(new long[] {500, 500}, shadowOf(vibrator).getPattern());

        // The timeout stops the sound and closes the timer screen.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The service stops itself; the test then calls destroy as the system would, and only
        // destroy releases the player, the vibrator and the wake lock.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(screen.isFinishing());
        sc.destroy();
        assertEquals(ShadowMediaPlayer.State.END, lastPlayerState());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void silentTimerWithoutVibrationAndAnAlarmEndLeavesTheScreen() {
        // A volume of 0 makes the timer silent: a player is still created but never started, so
        // lastPlayerState has an entry to read.
        TimerSettingsAccessor.setTimerVolume(app, 0);
        // A timeout of 0 or less counts seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_alarm_timeout_key), "-30").commit();
        TimerActivity screen = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Started directly, without the receiver, because this test checks only the service and
        // the screen.
        ServiceController<TimerService> sc = Robolectric.buildService(TimerService.class,
                new Intent(app, TimerService.class)).create().startCommand(0, 1);
        assertFalse(lastPlayerState() == ShadowMediaPlayer.State.STARTED);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());

        // An ALARM_KILLED broadcast from the alarm side must close neither the timer screen nor
        // the timer service; both stay open until the 30 s limit.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TokikoApplication.ALARM_KILLED));
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(screen.isFinishing());
    }
}
