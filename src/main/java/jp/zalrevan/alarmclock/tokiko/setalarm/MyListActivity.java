/*
 * Shows the saved sound list and lets a paid user pick or delete entries. On creation it inserts a
 * random-play marker row if none exists. The list cursor is opened in onStart and closed in
 * onStop, and the click, long-press and delete-dialog handlers all read from that cursor by list
 * position. A tap records the entry in AlarmSoundActivity's static fields and may preview it. A
 * long press on any row but the first asks to delete it. In the free version taps and long presses
 * do nothing, and a different toast is shown at creation.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.device.SoundPlayer;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

public class MyListActivity extends Activity {
    Context mContext;

    ListView ring_list;
    ListMyListAdapter mAdapter;
    SoundPlayer mPlayer;
    Cursor mCursor;
    AlertDialog mDeleteListDialog;
    /**
     * Row position saved by the long press and read by the delete dialog's yes button.
     */
    int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ringtone_list_activity);
        mContext = this;

        // Built once and reused for each long press.
        deleteMyListDialogInit();
        ring_list = (ListView) findViewById(R.id.sound_ringtone_list);

        ring_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ring_list.setScrollingCacheEnabled(false);
        ring_list.setItemsCanFocus(false);
        ring_list.setOnItemClickListener(new TitleClickListener());
        ring_list.setOnItemLongClickListener(mLongClickListener);

        mPlayer = new SoundPlayer(this);

        // The toast message depends on the version; the screen opens in both cases.
        if (TokikoApplication.mPaidVersion) {
            String message = mContext.getString(R.string.toast_msg_mylist_random);
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        } else {
            String message = mContext.getString(R.string.toast_msg_mylist_unuse_free);
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
        // Runs before onStart's query, so the first cursor already holds the marker row.
        guarantyRandomRecord();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new cursor and adapter on each start, paired with the close in onStop.
        mCursor = TokikoDBAccessor.queryMyList(this, null);
        mAdapter = new ListMyListAdapter(this, mCursor);
        ring_list.setAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        if (mPlayer.isPlaying())
            mPlayer.stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Frees the cursor while the screen is hidden; onStart opens a fresh one when it returns.
        if (mCursor != null && ! mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
        super.onStop();
    }

    //*****************
    // List click event
    //*****************
    class TitleClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!TokikoApplication.mPaidVersion)
                return;

            // List position equals cursor position because the adapter is built on this same
            // cursor.
            mCursor.moveToPosition(position);
            String uri = mCursor.getString(mCursor.getColumnIndex("uri"));
            String title = mCursor.getString(mCursor.getColumnIndex("title"));
            // The marker row also stores the marker constant as its title, so the title is swapped
            // for the display label; its uri stays the marker.
            if (MyList.MYLIST_RANDOM_PLAY.equals(title))
                title = mContext.getString(R.string.random_play_str);

            if (SettingsAccessor.isAutoPlayEnabled(mContext)) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.play(uri, true);
            }
            AlarmSoundActivity.sTmpSoundUri = uri;
            AlarmSoundActivity.sTmpSoundTitle = title;
        }
    }

    //**********************
    // List long click event
    //**********************
    private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!TokikoApplication.mPaidVersion)
                    return false;

                // Position 0 is never offered for deletion.
                if (position != 0)
                    dispDeleteMylistDialog(position);
                return false;     // After this, call onItemClick
            }
        };

    private void deleteMyListDialogInit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setMessage(mContext.getString(R.string.delete_mylist_confirm_msg))
               .setCancelable(false)
               .setPositiveButton(mContext.getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reads the _id of the row saved by the last long press and deletes by
                            // that id.
                            mCursor.moveToPosition(mPosition);
                            TokikoDBAccessor.deleteMyList(mContext, mCursor.getLong(mCursor.getColumnIndex("_id")));
                        }
                        })
                .setNegativeButton(mContext.getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                        }
                        });
        mDeleteListDialog = builder.create();
    }

    private void dispDeleteMylistDialog(int position) {
        mPosition = position;

        mDeleteListDialog.show();
    }

    // Guaranty the random play record exists
    private void guarantyRandomRecord() {
        // Queries only rows that match the marker and inserts one marker row when none exist, so
        // repeated onCreate calls do not duplicate it.
        Cursor cursor = TokikoDBAccessor.queryMyList(this, MyList.MYLIST_RANDOM_PLAY);
        try {
            if (cursor.getCount() == 0) {
                MyList record = new MyList();
                record.uri = MyList.MYLIST_RANDOM_PLAY;
                record.title = MyList.MYLIST_RANDOM_PLAY;
                record.album = "ZZZ";
                TokikoDBAccessor.insertMyList(this, record);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

}
