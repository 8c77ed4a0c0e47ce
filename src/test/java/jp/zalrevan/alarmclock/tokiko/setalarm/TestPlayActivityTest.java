/*
 * Checks the test-play screen reached from the alarm editor's test button. startTestPlay stores a
 * group of the given alarm mode with one unit set to SOUND, volume 5 and vibration, presses the
 * button, and builds TestPlayActivity from the intent it started. A create listener collects each
 * MediaPlayer so the tests inspect the newest one, and SOUND is given a 5000 ms duration so the
 * one-shot test can run the clock toward its end. One test covers the looping alarm mode with
 * volume and vibration put back on stop, the other the cuckoo mode that closes by itself.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class TestPlayActivityTest {

    private static final String SOUND = "content://media/internal/audio/media/5";

    private Application app;
    /**
     * Every MediaPlayer created during a test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // The device's part: the ringtone the URI names, 5 s long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // The listener is static, so it is cleared to keep later tests from adding to this list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /** Stores an alarm with the sound, volume 5 and vibration in a group of the mode, and presses its test button. */
    private ActivityController<TestPlayActivity> startTestPlay(int alarmMode) {
        Group group = new Group();
        group.week = 0x80;
        group.alarmMode = alarmMode;
        long groupId = ContentUris.parseId(TokikoDBAccessor.insertGroup(app, group));
        TokikoDBAccessor.insertUnitDefault(app, groupId);
        Unit unit = TokikoDBAccessor.getTopPositionUnit(app);
        unit.soundPath = SOUND;
        unit.volume = 5;
        unit.vibration = true;
        // The unit's changes are written before the editor opens, since the editor loads the unit
        // from the database.
        TokikoDBAccessor.updateUnit(app, unit);
        AlarmUnitActivity editor = Robolectric.buildActivity(AlarmUnitActivity.class,
                new Intent(app, AlarmUnitActivity.class).putExtra(AlarmUnitActivity.EXTRA_UNIT_ID, unit.id))
                .setup().get();
        editor.findViewById(R.id.alarm_sound_test_btn).performClick();
        // The test button starts the screen with a plain startActivity, which the application's
        // shadow records.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TestPlayActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen to resumed, so playback and vibration have begun when the
        // caller asserts.
        return Robolectric.buildActivity(TestPlayActivity.class, intent).setup();
    }

    @Test
    public void playsSoundAtVolumeAndVibratesUntilStop() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Sets the alarm stream to 2 before the test, unlike the unit's 5, so both the raise and
        // the restore can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ActivityController<TestPlayActivity> c = startTestPlay(Group.ALARM_MODE_ALARM);

        MediaPlayer mp = players.get(players.size() - 1);
        ShadowMediaPlayer player = shadowOf(mp);
        assertEquals(State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND)), player.getDataSource());
        assertTrue(mp.isLooping());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(vibrator).isVibrating());
        // In the vibration pattern the first value is the wait before vibrating and the second the
        // vibrate time, 500 ms each.
        assertArrayEquals(new long[] { 500, 500 }, shadowOf(vibrator).getPattern());
        // A pause alone (a dialog over the screen) and a resume: the user's volume is still the one kept.
        c.pause().resume();

        // Stop only finishes the screen; the release checked below follows the lifecycle calls.
        c.get().findViewById(R.id.test_stop).performClick();
        assertTrue(c.get().isFinishing());
        // Robolectric runs no lifecycle callbacks on finish(), so the controller drives pause and
        // stop; only then is the player at END, vibration off and the volume back at 2.
        c.pause().stop();
        assertEquals(State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void timeSignalModePlaysOnceAndClosesBeforeTheSoundEnds() {
        ActivityController<TestPlayActivity> c = startTestPlay(Group.ALARM_MODE_CUCKOO_CLOCK);
        MediaPlayer mp = players.get(players.size() - 1);
        ShadowMediaPlayer player = shadowOf(mp);
        // Cuckoo mode plays the sound once, without looping.
        assertFalse(mp.isLooping());
        // At 4600 ms the screen is still open; after 200 ms more, 4800 ms in total, it has
        // finished and released the player, 200 ms before the 5000 ms sound would end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(c.get().isFinishing());
        assertEquals(State.END, player.getState());
    }
}
