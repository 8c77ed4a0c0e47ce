/*
 * Tests of the AlarmKlaxon service for one ringing unit: playback, looping, volume, vibration,
 * notices, timeouts, replacement by a second unit, and falling back to another source or stream
 * after a player error. setUp registers the unit's sound as a 10-minute clip, collects every
 * created MediaPlayer, and adds the unit id of every ALARM_KILLED local broadcast to killed, so
 * tests can check which units ended and in what order. start builds the service with a unit id,
 * startedPlayer finds the playing player, and idle moves the main looper's virtual clock so
 * timeouts and clip ends fire. tearDown clears the static listener and releases the CPU lock that
 * AlarmAlertWakeLock may still hold.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

/** AlarmKlaxon started for a ringing unit. */
@RunWith(RobolectricTestRunner.class)
public class AlarmKlaxonTest {

    /**
     * Serves both as the unit's sound and as the key under which clip and addException register
     * the player's behaviour.
     */
    private static final String SOUND = "content://media/internal/audio/media/5";

    private Application app;
    private AudioManager audio;
    private Vibrator vibrator;
    private NotificationManager notifications;
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Unit ids from ALARM_KILLED broadcasts, in the order they arrive; 0 when a broadcast has no
     * id.
     */
    private final List<Long> killed = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The device's part: the ringtone behind the unit's sound uri, a 10 minute clip.
        clip(600_000);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Registered on LocalBroadcastManager, so it receives only broadcasts sent through that
        // manager in this process.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                killed.add(intent.getLongExtra(Alarms.EXTRA_UNIT_ID, 0));
            }
        }, new IntentFilter(TokikoApplication.ALARM_KILLED));
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
        // A test that never destroys its service would otherwise leave the static lock held for
        // the next test.
        AlarmAlertWakeLock.releaseCpuLock();
    }

    /**
     * timeout becomes the group's alarmTimeout, which applies only in advanced mode; volume and
     * vibration belong to the unit.
     */
    private long addUnit(int mode, int manner, int timeout, int volume, boolean vibration) {
        Group g = new Group();
        g.name = "Work";
        g.enabled = true;
        g.week = 0x7f;
        g.alarmMode = mode;
        g.manner = manner;
        g.alarmTimeout = timeout;
        Unit u = new Unit();
        u.groupId = ContentUris.parseId(TokikoDBAccessor.insertGroup(app, g));
        u.hour = 7;
        u.minute = 0;
        u.name = "Wake";
        u.soundPath = SOUND;
        u.volume = volume;
        u.vibration = vibration;
        return ContentUris.parseId(TokikoDBAccessor.insertUnit(app, u));
    }

    /**
     * A later call for the same source replaces the earlier info, so clip(3000) in a test
     * overrides the 10-minute clip set in setUp.
     */
    private void clip(int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private ServiceController<AlarmKlaxon> start(long unitId) {
        Intent intent = new Intent(app, AlarmKlaxon.class).putExtra(Alarms.EXTRA_UNIT_ID, unitId);
        return Robolectric.buildService(AlarmKlaxon.class, intent).create().startCommand(0, 1);
    }

    /**
     * Returns the first playing player in creation order, or null when none is playing.
     */
    private MediaPlayer startedPlayer() {
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
                return p;
            }
        }
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void alarmPlaysLoopsVibratesNotifiesAndTimesOut() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_alarm_timeout", "1").commit();
        // The stream starts at 2; the service raises it to the unit's volume of 5, and destroy
        // must put it back to 2.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        long id = addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_NORMAL, 10, 5, true);
        ServiceController<AlarmKlaxon> controller = start(id);
        AlarmKlaxon service = controller.get();

        MediaPlayer player = startedPlayer();
        assertEquals(Uri.parse(SOUND), shadowOf(player).getSourceUri());
        assertTrue(player.isLooping());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(vibrator).isVibrating());
        Notification fg = shadowOf(service).getLastForegroundNotification();
        // The foreground notice uses the unit id cast to int, the same id as the timeout notice
        // read later.
        assertEquals((int) id, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Work - Wake", fg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wake up!", fg.extras.getString(Notification.EXTRA_TEXT));

        // The settings' timeout, 1 minute (not the group's 10: advanced mode is off).
        idle(59_000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(1_000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Exactly one kill, for this unit, by the end of the 60 s limit.
        assertEquals(List.of(id), killed);
        // The system then destroys the self-stopped service: sound and vibration end, the
        // alarm volume is put back.
        controller.destroy();
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Notification notice = shadowOf(notifications).getNotification((int) id);
        // After destroy a notice stays under the unit id to say that the time limit ended the
        // alarm.
        assertEquals("The alarm stopped after its time limit.", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void mannerModeTurnOffIsSilentAndVibrateOnlyVibrates() {
        // The ringer is silent and advanced mode is on, so the groups' manner actions and timeouts
        // below decide what happens.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_advanced_mode", true).commit();

        // Turn-off mode: nothing rings and the service ends at once.
        long off = addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_TURN_OFF, 10, 5, true);
        AlarmKlaxon service = start(off).get();
        // The turn-off action stops the service already during startCommand, with no player
        // started and one kill sent.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(startedPlayer());
        assertEquals(List.of(off), killed);

        // Vibrate mode: vibration (though the unit has none), no sound, and the group's timeout (-30: 30 s) in advanced mode.
        long vib = addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_VIBRATE, -30, 5, false);
        // start builds a new service instance, but killed keeps the earlier entry, so the order of
        // both kills can be checked.
        service = start(vib).get();
        assertNull(startedPlayer());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The group's -30 means 30 s: still running at 29 s, stopped at 30 s.
        idle(29_000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(1_000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of(off, vib), killed);
    }

    @Test
    public void timeSignalPlaysOnceAndStopsAfterItsClip() {
        // Replaces the 10-minute clip with a 3,000 ms one.
        clip(3000);
        long id = addUnit(Group.ALARM_MODE_CUCKOO_CLOCK, Group.MANNER_ACTION_NORMAL, 10, 3, false);
        AlarmKlaxon service = start(id).get();
        MediaPlayer player = startedPlayer();
        assertFalse(player.isLooping());
        assertEquals("It's time",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // The service must still be running at 2,600 ms and stopped by 2,700 ms; the test pins
        // that window for the 3,000 ms clip.
        idle(2_600);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(player.isPlaying());
        assertEquals(List.of(id), killed);
        // Ended like a dismissal: no timeout notice is left.
        assertNull(shadowOf(notifications).getNotification((int) id));
    }

    @Test
    public void replacingAlarmOutlivesTheReplacedTimeSignalsStop() {
        clip(3000);
        long signal = addUnit(Group.ALARM_MODE_CUCKOO_CLOCK, Group.MANNER_ACTION_NORMAL, 10, 3, false);
        long alarm = addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_NORMAL, 10, 3, false);
        ServiceController<AlarmKlaxon> controller = start(signal);
        // One second into the 3 s signal, a second startCommand with start id 2 hands the alarm
        // unit to the same service instance.
        idle(1_000);
        controller.withIntent(new Intent(app, AlarmKlaxon.class).putExtra(Alarms.EXTRA_UNIT_ID, alarm))
                .startCommand(0, 2);
        MediaPlayer player = startedPlayer();
        assertTrue(player.isLooping());

        // Past the clip's end the alarm still rings, and only the signal was ended.
        idle(5_000);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(player.isPlaying());
        assertEquals(List.of(signal), killed);
    }

    @Test
    public void silentReplacingAlarmEndsTheSoundAndRestoresTheSettings() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // Volume 2 and the vibrate ringer mode are the settings that must come back after destroy.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        long loud = addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_NORMAL, 10, 5, false);
        // A unit volume of 0 makes this replacing alarm silent.
        long silent = addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_NORMAL, 10, 0, false);
        ServiceController<AlarmKlaxon> controller = start(loud);
        MediaPlayer player = startedPlayer();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        controller.withIntent(new Intent(app, AlarmKlaxon.class).putExtra(Alarms.EXTRA_UNIT_ID, silent))
                .startCommand(0, 2);
        // The silent replacement stops the loud unit's player at once.
        assertFalse(player.isPlaying());
        controller.destroy();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void unreadableSoundPlaysTheDefaultRingtone() {
        // Registers the default ringtone as a playable 10-minute clip to fall back on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // setDataSource on SOUND throws this IOException, so the unit's own sound cannot be
        // played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(SOUND)), new IOException("unreadable"));
        // As on a device, a call in the wrong state puts the player in its error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // EMULATE moves a player called in a wrong state into its error state instead of
            // throwing.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        start(addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_NORMAL, 10, 3, false));
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(startedPlayer()).getSourceUri());
    }

    @Test
    public void playerErrorOnTheHeadsetStillRingsOnTheAlarmStreamAfter15s() {
        // With a wired headset on, the first player plays on STREAM_MUSIC.
        audio.setWiredHeadsetOn(true);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600_000, 0);
        // The scheduled error fires 1,000 ms into playback with MEDIA_ERROR_UNKNOWN.
        info.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)), info);
        start(addUnit(Group.ALARM_MODE_ALARM, Group.MANNER_ACTION_NORMAL, 10, 3, false));
        MediaPlayer first = startedPlayer();
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(first).getTheAudioStreamType());

        // After 15 s a new player, a different object from the first, must be playing on
        // STREAM_ALARM.
        idle(15_000);
        MediaPlayer now = startedPlayer();
        assertNotSame(first, now);
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(now).getTheAudioStreamType());
    }
}
