/*
 * Robolectric tests run the backup screen end to end and check that a backup followed by a restore
 * brings the stored data back. Each test fills the provider through TokikoDBAccessor and
 * SettingsAccessor, then records the database as a string with dump() and the preferences as a
 * map. It then runs a backup (type 0), changes the data, runs a restore (type 1) and compares the
 * results with what it recorded. run() opens SettingsBackupActivity, presses OK, drains the main
 * looper and returns the last toast, so a test checks results through toast text and dump(). setUp
 * must run first because it registers the provider, makes the task executor synchronous and mounts
 * the storage that backupFile points into.
 */
package jp.zalrevan.alarmclock.tokiko.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Serves both as the Context for the accessors and as the source of the toast strings that are
     * compared.
     */
    private Application app;
    /**
     * The create-success and not-found toasts end with a newline and this path, so the assertions
     * build their expected text from getPath().
     */
    private File backupFile;

    @Before
    public void setUp() {
        // Registers the provider so that its content URIs resolve inside the test process.
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // The AsyncTask's background part runs at once; its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's part: a mounted SD card, which Robolectric keeps under a temp folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The location where the tests expect the backup to be written and read, both when they
        // check that it exists and when they hand-write a bad file.
        backupFile = new File(Environment.getExternalStorageDirectory(), "tokiko/tokiko_backup.xml");
    }

    /** Opens the backup screen with the type, presses OK, lets the task finish; returns the toast. */
    private String run(int type) {
        // Type 0 runs a backup and type 1 runs a restore, as the tests use them.
        Intent i = new Intent(app, SettingsBackupActivity.class).putExtra("EXTRA_BACKUP_TYPE", type);
        SettingsBackupActivity a = Robolectric.buildActivity(SettingsBackupActivity.class, i).setup().get();
        a.findViewById(R.id.setting_buckup_ok).performClick();
        // Runs the queued result step, so the toast has been shown and the activity told to finish
        // before the assertions below.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call checks this, so every path through the screen, whether it succeeds or fails,
        // ends by finishing the activity.
        assertTrue(a.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * hourMinutes holds flat hour/minute pairs: addGroup("Weekend", 0x41, 9, 0) adds one 9:00
     * alarm, and an odd count throws at hourMinutes[k + 1]. The id is parsed from the last path
     * segment of the inserted group's URI.
     */
    private long addGroup(String name, int week, int... hourMinutes) {
        Group g = new Group();
        g.name = name;
        g.week = week;
        g.manner = Group.MANNER_ACTION_VIBRATE;
        g.alarmMode = Group.ALARM_MODE_ALARM;
        long id = Long.parseLong(TokikoDBAccessor.insertGroup(app, g).getLastPathSegment());
        for (int k = 0; k < hourMinutes.length; k += 2) {
            Unit u = new Unit();
            u.groupId = id;
            u.hour = hourMinutes[k];
            u.minute = hourMinutes[k + 1];
            // The suffix is the pair's start index (0, 2, 4…), so each alarm in a group has its
            // own sound and dump() would show alarms that came back swapped.
            u.soundPath = "content://media/internal/audio/media/" + k;
            u.volume = 5;
            u.vibration = true;
            TokikoDBAccessor.insertUnit(app, u);
        }
        return id;
    }

    /** Groups in order as "name:week:manner", each followed by its alarms as "h:m:sound:volume:vibration". */
    private String dump() {
        StringBuilder sb = new StringBuilder();
        // Groups and their units are written in the order the queries return them, so two dumps
        // only match if the restore keeps that order as well as the values.
        Cursor g = TokikoDBAccessor.queryGroup(app);
        while (g.moveToNext()) {
            Group gr = TokikoDBAccessor.getGroup(g);
            sb.append(gr.name).append(':').append(gr.week).append(':').append(gr.manner).append(" [");
            Cursor u = TokikoDBAccessor.queryUnit(app, gr.id);
            while (u.moveToNext()) {
                Unit un = TokikoDBAccessor.getUnit(u);
                sb.append(un.hour).append(':').append(un.minute).append(':').append(un.soundPath)
                        .append(':').append(un.volume).append(':').append(un.vibration).append(' ');
            }
            u.close();
            sb.append("] ");
        }
        g.close();
        // My-list URIs are added after all groups, so a lost entry changes the tail of the string.
        Cursor m = TokikoDBAccessor.queryMyList(app, null);
        while (m.moveToNext()) {
            sb.append(TokikoDBAccessor.getMyList(m).uri).append(' ');
        }
        m.close();
        return sb.toString();
    }

    @Test
    public void backupThenRestoreBringsBackGroupsAlarmsMyListAndPreferences() {
        // Two alarms, 6:30 and 7:15, so the restore must bring back more than one unit per group.
        addGroup("Weekdays", 0x3E, 6, 30, 7, 15);
        long weekend = addGroup("Weekend", 0x41, 9, 0);
        MyList m = new MyList();
        m.uri = "content://media/external/audio/media/4";
        m.title = "Song";
        TokikoDBAccessor.insertMyList(app, m);
        SettingsAccessor.setSnoozeEnabled(app, true);
        SettingsAccessor.setSnoozeTimeMinutes(app, "15");
        SettingsAccessor.setAlertTimeoutTime(app, "-30");
        SettingsAccessor.setNotDisplayedInTimeSignal(app, true);
        SettingsAccessor.setAdvancedMode(app, true);
        SettingsAccessor.setDefaultSoundUri(app, "content://media/internal/audio/media/7");
        SettingsAccessor.setDefaultSoundTitle(app, "Bell");
        SettingsAccessor.setDefaultVolume(app, 6);
        SettingsAccessor.setTimeDisplayFormat(app, "2");
        SettingsAccessor.setNotificationTypeId(app, "2");
        SettingsAccessor.setAutoPlayEnabled(app, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Copied into a new map before the preferences are cleared, so the expected values stay
        // fixed.
        Map<String, ?> prefsBefore = new HashMap<>(prefs.getAll());
        String before = dump();

        assertEquals(app.getString(R.string.toast_msg_create_file_success) + "\n" + backupFile.getPath(), run(0));
        assertTrue(backupFile.exists());

        // Removes a group, a my-list row and every preference, so the restore has to bring back
        // each kind of data.
        TokikoDBAccessor.deleteGroup(app, weekend);
        TokikoDBAccessor.deleteMyList(app, 2);
        prefs.edit().clear().commit();
        // Without this check, equal dumps after the restore could just mean nothing had been
        // deleted.
        assertTrue(!before.equals(dump()));

        assertEquals(app.getString(R.string.toast_msg_recovery_success), run(1));
        assertEquals(before, dump());
        assertEquals(prefsBefore, prefs.getAll());
    }

    @Test
    public void restoreErrorsAreToasted() throws IOException {
        addGroup("Weekdays", 0x3E, 6, 30);
        String before = dump();
        // No backup file: the data stays.
        assertEquals(app.getString(R.string.toast_msg_backup_file_not_found) + "\n" + backupFile.getPath(), run(1));
        assertEquals(before, dump());

        // A group record without its required manner.
        backupFile.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(backupFile)) {
            w.write("<?xml version='1.0' encoding='UTF-8' ?>\n<tokiko><groups><group><_id>1</_id>"
                    + "<alarm_mode>0</alarm_mode><sort_rank>1</sort_rank></group></groups></tokiko>\n");
        }
        // The restore rejects the file and reports it with the parse-error toast, without the
        // path.
        assertEquals(app.getString(R.string.toast_msg_parse_error), run(1));
        // The bad file is found before anything is deleted: the data stays.
        assertEquals(before, dump());

        // Once storage is reported as removed, both directions stop with the same not-mounted
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getString(R.string.toast_msg_sdcard_not_mounted), run(1));
        assertEquals(app.getString(R.string.toast_msg_sdcard_not_mounted), run(0));
    }
}
