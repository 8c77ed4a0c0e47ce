/*
 * Lists audio files from external media storage, with one expandable group per folder, so the user
 * can pick an alarm sound or add one to the saved list. onCreate fills two parallel lists, groups
 * and their children, from a path-sorted query, then hands both to the adapter. A child tap stores
 * the chosen path and title in AlarmSoundActivity's static fields and may preview it. A long press
 * on a child saves its position and opens a confirm dialog that inserts it into the saved list.
 * Previews stop when the screen pauses.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.device.SoundPlayer;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

public class MusicListActivity2 extends ExpandableListActivity {

    /**
     * Group i here always pairs with child list i in mChildData; the click and dialog handlers
     * index both by the same group position.
     */
    private List<Map<String, String>> mGroupData = new ArrayList<Map<String, String>>();
    private List<List<Map<String, String>>> mChildData = new ArrayList<List<Map<String, String>>>();

    private Context mContext;
    private ExpandableListAdapter mAdapter;
    private SoundPlayer mPlayer;

    /**
     * Map keys shared by the adapter's from arrays and by the handlers that read the child maps
     * back.
     */
    private final static String DIR_NAME = "DIR_NAME";
    private final static String TITLE = "TITLE";
    private final static String ARTIST = "ARTIST";
    /**
     * The file path, kept in each child map so the tap handler and the dialog can read it back.
     */
    private final static String DATA_URI = "DATA_URI";

    /**
     * Set on each long press and read when the add dialog's yes button runs.
     */
    private int mContextGroupPosition;
    private int mContextChildPosition;

    private AlertDialog mAddListDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Must fill the lists before the adapter is built on them below.
        createListData();

        // The dialog is built once here and shown again for each long press.
        addMyListDialogInit();

        mAdapter = new SimpleExpandableListAdapter(this, mGroupData, R.layout.expandable_list_group,
                new String[] { DIR_NAME }, new int[] { android.R.id.text1 }, mChildData,
                R.layout.expandable_list_item, new String[] { TITLE, ARTIST, DATA_URI },
                new int[] { android.R.id.text1, android.R.id.text2 });

        setListAdapter(mAdapter);
        // This registration routes long presses on rows to onCreateContextMenu.
        registerForContextMenu(getExpandableListView());

        mPlayer = new SoundPlayer(this);
    }

    @Override
    public void onPause() {
        if (mPlayer.isPlaying())
            mPlayer.stop();
        super.onPause();
    }

    private void createListData() {
        Map<String, String> map;
        List<Map<String, String>> childData;

        Cursor cursor = null;

        String dirname = null;
        String data = null;
        String title = null;

        try {
            cursor = queryMusicCursor();
            // No cursor or no rows leaves both lists empty; the finally block still closes any
            // cursor.
            if (cursor == null || cursor.getCount() <= 0) {
                return;
            }
            cursor.moveToFirst();

            int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

            // Rows are sorted by path, so a folder's files may come on both sides of its
            // subfolders' files; a folder met again adds to its first group.
            do {
                dirname = extractDirPath(cursor.getString(dataIndex));

                if (dirname != null) {
                    childData = null;
                    // Linear search over existing groups; a folder gets a new group only when none
                    // matches, so names stay unique. Example: sorted paths /m/a.mp3, /m/sub/b.mp3,
                    // /m/z.mp3 give group /m with a, then group /m/sub with b, then /m is found
                    // again at index 0 and z is appended there.
                    for (int i = 0; i < mGroupData.size(); i++) {
                        if (dirname.equals(mGroupData.get(i).get(DIR_NAME)))
                            childData = mChildData.get(i);
                    }
                    if (childData == null) {
                        map = new HashMap<String, String>();
                        mGroupData.add(map);
                        map.put(DIR_NAME, dirname);
                        childData = new ArrayList<Map<String, String>>();
                        mChildData.add(childData);
                    }
                    // Takes consecutive rows from the same folder in one pass. Rows skipped by
                    // continue still advance, since continue jumps to the moveToNext condition.
                    do {
                        String dirname2 = extractDirPath(cursor.getString(dataIndex));
                        if (dirname2 == null)
                            continue;

                        if (dirname.equals(dirname2)) {
                            data = cursor.getString(dataIndex);
                            if (data == null)
                                continue;
                            title = cursor.getString(titleIndex);
                            // Rows without a title are left out; a missing artist only becomes an
                            // empty string.
                            if (title == null)
                                continue;
                            String artist = cursor.getString(artistIndex);
                            if (artist == null)
                                artist = "";

                            map = new HashMap<String, String>();
                            childData.add(map);
                            map.put(TITLE, title);
                            map.put(ARTIST, artist);
                            map.put(DATA_URI, data);
                        } else {
                            // Steps back one row so the outer loop's moveToNext lands on this
                            // new-folder row again instead of skipping it.
                            cursor.moveToPrevious();
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return;
    }

    private Cursor queryMusicCursor() {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;

        String projection[] = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
        String selections = null;

        // Ascending path order keeps each folder's files in runs that the grouping loop reads
        // together.
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selections, null,
                MediaStore.Audio.Media.DATA + " ASC");
        return cursor;
    }

    /**
     * Returns the text before the last slash: /sdcard/Music/a.mp3 gives /sdcard/Music, and /a.mp3
     * gives an empty string. Null input or a name with no slash gives null, and createListData
     * then skips that row.
     */
    private static String extractDirPath(String data) {
        if (data == null)
            return null;

        int pos = data.lastIndexOf('/');
        if (pos != -1)
            data = data.substring(0, pos);
        else
            data = null;
        return data;

    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {

        // Group and child positions index the parallel lists filled by createListData.
        Map<String, String> child = mChildData.get(groupPos).get(childPos);
        String dataUri = child.get(DATA_URI);
        String title = child.get(TITLE);

        // Records the pick in AlarmSoundActivity's static fields even when no preview plays.
        AlarmSoundActivity.sTmpSoundUri = dataUri;
        AlarmSoundActivity.sTmpSoundTitle = title;

        if (SettingsAccessor.isAutoPlayEnabled(mContext)) {
            // Stopping first keeps a single preview playing.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.play(dataUri, true);
        }
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // Positions are saved on every long press. The dialog opens only for child rows, so the
        // saved child position is valid whenever yes runs.
        mContextGroupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        mContextChildPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // No menu items are added; the confirm dialog is the only response.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            mAddListDialog.show();
        }
    }

    private void addMyListDialogInit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Not cancelable, so only the yes or no button closes it.
        builder.setMessage(mContext.getString(R.string.add_mylist_confirm_msg))
               .setCancelable(false)
               .setPositiveButton(mContext.getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The free version gets only a toast; nothing is inserted.
                            if (!TokikoApplication.mPaidVersion) {
                                String message = mContext.getString(R.string.toast_msg_mylist_unuse_free);
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                return;
                            }
                            MyList record = new MyList();
                            // Reads the row saved by the last long press on a child.
                            Map<String, String> child = mChildData.get(mContextGroupPosition).get(mContextChildPosition);
                            record.uri = child.get(DATA_URI);
                            record.title = child.get(TITLE);
                            TokikoDBAccessor.insertMyList(mContext, record);
                        }
                        })
                .setNegativeButton(mContext.getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                        }
                        });
        mAddListDialog = builder.create();
    }
}
