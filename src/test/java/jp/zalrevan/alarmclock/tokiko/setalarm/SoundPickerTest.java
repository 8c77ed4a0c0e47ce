/*
 * Exercises the three sound pickers (ringtone list, music folders, my list) against a fake media
 * store and the app's own provider. MediaRows answers media queries by the URI's volume segment
 * and by whether the projection asks for title_key. ShadowMediaPlayer knows BELL's length, and a
 * create listener collects every MediaPlayer the app makes, so a test inspects the newest one as
 * the preview. Choices are read back through AlarmSoundActivity's static sTmpSoundUri and
 * sTmpSoundTitle and through the database; tearDown resets those statics and the paid flag because
 * they outlive a single test.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {

    private static final String BELL = "content://media/internal/audio/media/12";

    /** The device's media store: two internal ringtones and three songs in two folders. */
    public static class MediaRows extends ContentProvider {
        /**
         * Columns are volume (the first path segment), id, title, data path and artist; a null
         * data path marks a ringtone row.
         */
        private static final String[][] ROWS = {
                { "internal", "11", "Alarm Beep", null, null },
                { "internal", "12", "Bell", null, null },
                { "external", "21", "Song A", "/sdcard/Music/a.mp3", "Ann" },
                { "external", "22", "Song B", "/sdcard/Music/b.mp3", null },
                { "external", "23", "Song C", "/sdcard/Other/c.mp3", "Cy" } };

        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            // A projection containing title_key marks a ringtone query: it gets only rows with no
            // data path, while any other query gets only rows with one, e.g. an external music
            // query returns Song A, B and C.
            boolean ringtones = Arrays.asList(proj).contains("title_key");
            for (String[] row : ROWS) {
                if (!row[0].equals(uri.getPathSegments().get(0)) || ringtones != (row[3] == null)) {
                    continue;
                }
                Object[] values = new Object[proj.length];
                for (int i = 0; i < proj.length; i++) {
                    String col = proj[i];
                    // Values follow the requested projection, so any column whose name starts with
                    // "title" (title and title_key) gets the title, and unknown columns get null.
                    values[i] = col.equals("_id") ? row[1] : col.startsWith("title") ? row[2]
                            : col.equals("_data") ? row[3] : col.equals("artist") ? row[4] : null;
                }
                c.addRow(values);
            }
            return c;
        }

        /**
         * Only query returns data; the other overrides return true, null or 0 so the class can be
         * registered as a provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    /**
     * Every MediaPlayer created during a test, in creation order; the last entry is the most
     * recent preview.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        Robolectric.setupContentProvider(MediaRows.class, "media");
        app = RuntimeEnvironment.getApplication();
        // Gives BELL a 5000 ms duration in the shadow player; of the five rows, only this URI has
        // media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BELL)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // The listener is static, so it is cleared to keep later tests from adding to this
        // instance's list.
        ShadowMediaPlayer.setCreateListener(null);
        TokikoApplication.mPaidVersion = false;
        AlarmSoundActivity.sTmpSoundUri = null;
        AlarmSoundActivity.sTmpSoundTitle = null;
    }

    private void setAutoPlay(boolean on) {
        // commit() writes synchronously, so the activity built right after reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_sound_auto_play_key), on).commit();
    }

    private String rowText(ListView list, int pos) {
        // A fresh row view is built from the adapter, so rows can be read without the list being
        // laid out.
        return ((TextView) list.getAdapter().getView(pos, null, list)
                .findViewById(R.id.sound_check_list_id)).getText().toString();
    }

    private void tap(ListView list, int pos) {
        // The click passes an adapter-built view, position and id to the list's item-click
        // listener as a real tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
    }

    private void longPressAndConfirm(ListView list, int pos) {
        // The long-click listener is called directly, then the confirmation's positive button is
        // pressed; idling the main looper runs the work this posted before the test checks its
        // effect.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getItemIdAtPosition(pos));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringtones_tapPreviewsAndOkReturnsChoiceToAlarmEditor() {
        Group group = new Group();
        group.week = 0x80;
        // Creates an alarm to edit the same way as AlarmUnitActivityTest's setUp.
        TokikoDBAccessor.insertUnitDefault(app, ContentUris.parseId(TokikoDBAccessor.insertGroup(app, group)));
        long unitId = TokikoDBAccessor.getTopPositionUnit(app).id;
        AlarmUnitActivity editor = Robolectric.buildActivity(AlarmUnitActivity.class,
                new Intent(app, AlarmUnitActivity.class).putExtra(AlarmUnitActivity.EXTRA_UNIT_ID, unitId)).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.alarm_sound_tv).performClick();
        // The editor starts the picker for a result; this one intent both builds the picker and
        // routes its result back.
        Intent pickerIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        AlarmSoundActivity picker = Robolectric.buildActivity(AlarmSoundActivity.class, pickerIntent).setup().get();

        // Robolectric's TabHost does not start the tab, so the ringtone tab is started here.
        RingtoneListActivity ringtones = Robolectric.buildActivity(RingtoneListActivity.class).setup().get();
        ListView list = ringtones.findViewById(R.id.sound_ringtone_list);
        // Only the two internal rows reach the ringtone list, since MediaRows gives title_key
        // queries the rows with no data path.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alarm Beep", rowText(list, 0));
        assertEquals("Bell", rowText(list, 1));
        // Tapping Bell starts a preview: the newest player is STARTED on BELL's data source.
        tap(list, 1);
        MediaPlayer preview = players.get(players.size() - 1);
        assertEquals(State.STARTED, shadowOf(preview).getState());
        assertEquals(DataSource.toDataSource(app, Uri.parse(BELL)), shadowOf(preview).getDataSource());

        // OK in the picker sets its result; passing it to the editor and pressing OK there stores
        // BELL's URI and title in the unit.
        picker.findViewById(R.id.sound_ok).performClick();
        shadowOf(editor).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        editor.findViewById(R.id.alarm_setting_ok).performClick();
        assertEquals(BELL, TokikoDBAccessor.getUnit(app, unitId).soundPath);
        assertEquals("Bell", TokikoDBAccessor.getUnit(app, unitId).soundTitle);

        // Long press adds to my list: refused in the free edition, done in the paid one.
        longPressAndConfirm(list, 0);
        // mPaidVersion is false here, as tearDown leaves it, so the long press only shows the
        // refusal toast.
        assertEquals(app.getString(R.string.toast_msg_mylist_unuse_free), ShadowToast.getTextOfLatestToast());
        TokikoApplication.mPaidVersion = true;
        longPressAndConfirm(list, 0);
        // The URI is built from row 0's id 11 on the internal volume, i.e. Alarm Beep.
        Cursor c = TokikoDBAccessor.queryMyList(app, "content://media/internal/audio/media/11");
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void music_listedByFolderAndTapSelectsWithoutPreviewWhenAutoPlayOff() {
        setAutoPlay(false);
        // Auto play is set off before the screen is built, so a tap must select without
        // previewing.
        MusicListActivity2 music = Robolectric.buildActivity(MusicListActivity2.class).setup().get();
        ExpandableListView list = music.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Songs are grouped by the folder of their data path: /sdcard/Music holds a and b,
        // /sdcard/Other holds c.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("/sdcard/Music", text(adapter.getGroupView(0, false, null, list), android.R.id.text1));
        // Child 1 of group 0 is Song B, so children keep row order A, B.
        assertEquals("Song B", text(adapter.getChildView(0, 1, false, null, list), android.R.id.text1));

        list.expandGroup(1);
        // With group 0 collapsed and group 1 expanded, flat positions are 0 Music, 1 Other, 2 Song
        // C, so position 2 selects Song C.
        list.performItemClick(null, 2, 0);
        // A music pick stores the file path from the data column, not a content URI.
        assertEquals("/sdcard/Other/c.mp3", AlarmSoundActivity.sTmpSoundUri);
        assertEquals("Song C", AlarmSoundActivity.sTmpSoundTitle);
        // No player reached STARTED, confirming that the tap did not preview with auto play off.
        for (MediaPlayer p : players) {
            assertNotEquals(State.STARTED, shadowOf(p).getState());
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void myList_refusedInFreeEdition_randomRowAndDeleteInPaid() {
        setAutoPlay(false);
        // In the free edition the screen shows the refusal toast on opening yet still lists the
        // random-play row first.
        MyListActivity free = Robolectric.buildActivity(MyListActivity.class).setup().get();
        assertEquals(app.getString(R.string.toast_msg_mylist_unuse_free), ShadowToast.getTextOfLatestToast());
        ListView list = free.findViewById(R.id.sound_ringtone_list);
        assertEquals(app.getString(R.string.random_play_str), rowText(list, 0));
        tap(list, 0);
        // Tapping that row in the free edition selects nothing, so the static URI stays null.
        assertNull(AlarmSoundActivity.sTmpSoundUri);

        MyList bell = new MyList();
        bell.uri = BELL;
        bell.title = "Bell No. 5";
        bell.album = "A";
        // The entry is stored before the paid screen opens, so that screen lists the random row
        // plus this one.
        TokikoDBAccessor.insertMyList(app, bell);
        TokikoApplication.mPaidVersion = true;
        MyListActivity paid = Robolectric.buildActivity(MyListActivity.class).setup().get();
        assertEquals(app.getString(R.string.toast_msg_mylist_random), ShadowToast.getTextOfLatestToast());
        list = paid.findViewById(R.id.sound_ringtone_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bell No. 5", rowText(list, 1));
        // Row 0 in the paid edition selects the random-play marker as the URI and the random-play
        // label as the title.
        tap(list, 0);
        assertEquals(MyList.MYLIST_RANDOM_PLAY, AlarmSoundActivity.sTmpSoundUri);
        assertEquals(app.getString(R.string.random_play_str), AlarmSoundActivity.sTmpSoundTitle);
        // Confirming the long press on row 1 deletes the stored entry, so a query for BELL returns
        // no rows.
        longPressAndConfirm(list, 1);
        Cursor c = TokikoDBAccessor.queryMyList(app, BELL);
        assertEquals(0, c.getCount());
        c.close();
    }
}
