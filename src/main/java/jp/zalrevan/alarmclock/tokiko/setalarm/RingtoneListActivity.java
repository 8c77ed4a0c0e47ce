/*
 * Lists the device's ringtone and alarm sounds from RingtoneManager so the user can pick one or
 * add it to the saved list. The cursor is fetched in onStart and closed in onStop; the click,
 * long-press and add-dialog handlers read it by list position. A tap builds the sound's URI from
 * the row, records it in AlarmSoundActivity's static fields and may preview it. A long press asks
 * to add that row to the saved list, which only the paid version allows.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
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

public class RingtoneListActivity extends Activity {
    ListView ring_list;
    SoundPlayer mPlayer;
    AlertDialog mAddListDialog;
    Context mContext;

    /**
     * Source of the sound cursor; its type must be set before getCursor is called in onStart.
     */
    RingtoneManager mRm;
    Cursor mCursor;
    /**
     * Row position saved by the long press and read by the add dialog.
     */
    int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ringtone_list_activity);
        mContext = this;

        addMyListDialogInit();

        mRm = new RingtoneManager(this);
        ring_list = (ListView) findViewById(R.id.sound_ringtone_list);

        // The two flags are ORed so that one cursor holds both ringtone and alarm sounds.
        mRm.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
        ring_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ring_list.setScrollingCacheEnabled(false);
        ring_list.setItemsCanFocus(false);
        ring_list.setOnItemClickListener(new TitleClickListener());
        ring_list.setOnItemLongClickListener(mLongClickListener);

        mPlayer = new SoundPlayer(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A cursor is taken on every start, paired with the close in onStop.
        mCursor = mRm.getCursor();
        ring_list.setAdapter(new ListRingtoneAdapter(this, mCursor));
    }

    @Override
    public void onPause() {
        if (mPlayer.isPlaying())
            mPlayer.stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mCursor != null && ! mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
        super.onStop();
    }

    //****************
    // List click event
    //****************
    class TitleClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Acts only on clicks from the ringtone list view.
            if (parent.getId() == R.id.sound_ringtone_list) {
                mCursor.moveToPosition(position);
                int ringtoneId = mCursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
                String uriBase = mCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                String title = mCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);

                String uri = uriBase + "/" + Integer.toString(ringtoneId);

                if (SettingsAccessor.isAutoPlayEnabled(mContext)) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.play(uri, true);
                }
                // Recorded even when auto play is off.
                AlarmSoundActivity.sTmpSoundUri = uri;
                AlarmSoundActivity.sTmpSoundTitle = title;
            }
        }
    }

    //**********************
    // List long click event
    //**********************
    private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Offered for every row; the paid check happens only when yes is pressed.
                dispAddMylistDialog(position);
                return false;       // After this, call onItemClick
            }
        };

    private void addMyListDialogInit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Not cancelable, so only yes or no closes it.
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
                            MyList myList = new MyList();
                            // Builds the same base-plus-id URI as a tap, for the row saved by the
                            // last long press.
                            mCursor.moveToPosition(mPosition);
                            int ringtoneId = mCursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
                            myList.uri = mCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + Integer.toString(ringtoneId);
                            myList.title = mCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                            TokikoDBAccessor.insertMyList(mContext, myList);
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

    private void dispAddMylistDialog(int position) {
        mPosition = position;

        mAddListDialog.show();
    }
}
