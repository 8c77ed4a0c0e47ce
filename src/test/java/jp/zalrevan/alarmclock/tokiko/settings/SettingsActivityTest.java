/*
 * Checks the settings screen. Stored choices must show as summaries, advanced mode disables the
 * snooze and timeout entries, and the notification type turns an ongoing next-alarm notice on and
 * off. The default sound and volume chosen in sub-screens must be copied into the alarm created on
 * first start. click() taps a preference by finding its row in the list adapter, which is how the
 * sub-screens are launched. DeviceMedia answers media queries with one internal ringtone, and
 * tearDown clears a static in Alarms through reflection because rescheduling fills it.
 */
package jp.zalrevan.alarmclock.tokiko.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.TokikoActivity;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.worker.Alarms;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The device's ringtones: MediaStore's internal audio rows (column 2 is replaced by the base uri). */
    public static class DeviceMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only internal URIs get a row; other queries return an empty cursor, so the sound list
         * holds exactly one entry.
         */
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.toString().contains("/internal/")) {
                // Values fill the requested projection by position, so the first column gets 12
                // and the next three get the names.
                c.addRow(new Object[] {12, "Morning Bell", "Morning Bell", "morning bell"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String BELL = "content://media/internal/audio/media/12";
    private Application app;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The reschedule leaves the next-alarm text in a static field.
        ReflectionHelpers.setStaticField(Alarms.class, "alarmTimeStr", null);
    }

    /**
     * Preference keys are string resources, so each is resolved before lookup.
     */
    private String key(int id) {
        return app.getString(id);
    }

    /** Taps the preference's row in the settings list, as the user does. */
    private void click(SettingsActivity a, int keyId) {
        Preference p = a.findPreference(key(keyId));
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity against the Preference object; a preference with no
            // visible row ends in the AssertionError below.
            if (adapter.getItem(i) == p) {
                // Clicking the row goes through the settings list's own item handling, so the
                // preference reacts as to a user tap.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + p.getKey());
    }

    private CharSequence summary(SettingsActivity a, int keyId) {
        return a.findPreference(key(keyId)).getSummary();
    }

    @Test
    public void summariesShowChosenEntriesAndNotificationTypeReschedules() {
        // The stored values appear below as summaries: "5" as "5 min", "-30" as "30 sec", "2" as
        // "12-hour" and the volume buttons' "2" as "Snooze".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(key(R.string.pref_snooze_duration_key), "5")
                .putString(key(R.string.pref_alarm_timeout_key), "-30")
                .putString(key(R.string.pref_12_24_display_key), "2")
                .putString(key(R.string.pref_volume_buttons_key), "2")
                .putBoolean(key(R.string.pref_snooze_key), true)
                .commit();
        Group g = new Group();
        g.enabled = true;
        // An enabled group with an alarm gives the rescheduled notice something to show, and its
        // name "Weekdays" becomes the notification title.
        g.week = 0x7F;
        g.name = "Weekdays";
        // The last path segment of the insert URI is the new group's id.
        long gid = Long.parseLong(TokikoDBAccessor.insertGroup(app, g).getLastPathSegment());
        TokikoDBAccessor.insertUnitDefault(app, gid);

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("5 min", summary(a, R.string.pref_snooze_duration_key));
        assertEquals("30 sec", summary(a, R.string.pref_alarm_timeout_key));
        assertEquals("12-hour", summary(a, R.string.pref_12_24_display_key));
        // No notification type was stored, so this is the summary of its default.
        assertEquals("System alarm icon", summary(a, R.string.pref_notification_type_key));
        assertEquals("Snooze", summary(a, R.string.pref_volume_buttons_key));
        assertTrue(a.findPreference(key(R.string.pref_snooze_duration_key)).isEnabled());

        // Advanced mode disables snooze, snooze time and timeout on the screen.
        ((CheckBoxPreference) a.findPreference(key(R.string.pref_use_advanced_mode_key))).setChecked(true);
        assertFalse(a.findPreference(key(R.string.pref_snooze_duration_key)).isEnabled());
        assertFalse(a.findPreference(key(R.string.pref_alarm_timeout_key)).isEnabled());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ListPreference type = (ListPreference) a.findPreference(key(R.string.pref_notification_type_key));
        // Setting "1" through the preference updates its summary and posts one ongoing
        // notification titled with the group's name.
        type.setValue("1");
        assertEquals("Ongoing notice of the next alarm", type.getSummary());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Weekdays", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Setting "0" restores the default summary and removes the notice.
        type.setValue("0");
        assertEquals("System alarm icon", type.getSummary());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void defaultSoundAndVolumeAreChosenAndUsedForNewAlarms() {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        // Gives BELL a 1000 ms duration in the shadow player; it is the URI the sound screen
        // offers.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BELL)), new MediaInfo(1000, 0));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(settings, R.string.pref_default_sound_uri_key);
        Intent soundIntent = shadowOf(settings).getNextStartedActivity();
        // Clicking the default-sound row opens SettingsSoundActivity, which is then built from the
        // captured intent.
        assertEquals(SettingsSoundActivity.class.getName(), soundIntent.getComponent().getClassName());
        SettingsSoundActivity sound = Robolectric.buildActivity(SettingsSoundActivity.class, soundIntent).setup().get();
        ListView rows = sound.findViewById(R.id.sound_ringtone_list);
        assertEquals(1, rows.getAdapter().getCount());
        // Selecting the only row and pressing OK returns it; receiveResult hands that to the
        // settings screen, which stores BELL and "Morning Bell".
        rows.performItemClick(null, 0, 0);
        sound.findViewById(R.id.setting_sound_ok).performClick();
        shadowOf(settings).receiveResult(soundIntent, shadowOf(sound).getResultCode(), shadowOf(sound).getResultIntent());
        assertEquals(BELL, SettingsAccessor.getDefaultSoundUri(app));
        assertEquals("Morning Bell", SettingsAccessor.getDefaultSoundTitle(app));

        click(settings, R.string.pref_default_volume_key);
        Intent volIntent = shadowOf(settings).getNextStartedActivity();
        SettingsVolumeActivity vol = Robolectric.buildActivity(SettingsVolumeActivity.class, volIntent).setup().get();
        SeekBar bar = vol.findViewById(R.id.sound_volume_seekbar);
        // With no volume stored, the volume screen starts at 3.
        assertEquals(3, bar.getProgress());
        bar.setProgress(6);
        vol.findViewById(R.id.setting_volume_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(vol).getResultCode());
        // The OK result delivered back to settings stores 6 as the default volume.
        shadowOf(settings).receiveResult(volIntent, shadowOf(vol).getResultCode(), shadowOf(vol).getResultIntent());
        assertEquals(6, SettingsAccessor.getDefaultVolume(app));

        // The first start creates the default group, whose alarm takes the defaults.
        Robolectric.buildActivity(TokikoActivity.class).setup();
        // Only one unit exists, so the first row is the default alarm.
        Cursor c = TokikoDBAccessor.queryUnit(app);
        assertTrue(c.moveToFirst());
        Unit u = TokikoDBAccessor.getUnit(c);
        c.close();
        assertEquals(BELL, u.soundPath);
        assertEquals("Morning Bell", u.soundTitle);
        assertEquals(6, (int) u.volume);
    }
}
