/*
 * Lists the device's external audio tracks sorted by title, lets the user tap one to pick it as
 * the alarm sound, and offers a long-press dialog to add a track to MyList. The cursor is opened
 * in onStart and closed in onStop. The tap listener and the dialog's yes button both read rows
 * from that cursor by list position, so they only work between those two calls. A tap may preview
 * the track and writes its path and title to static fields of AlarmSoundActivity. A long press
 * records the row in mPosition before showing the prebuilt dialog.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class MusicListActivity extends Activity {
    /**
     * Holds the media query opened in onStart and is null after onStop. Row positions in it match
     * list positions because the adapter is built over this same cursor.
     */
    Cursor mCursor;
    ListView ring_list;
    SoundPlayer mPlayer;
    Context mContext;
    AlertDialog mAddListDialog;
    /**
     * Row index of the last long press, written by dispAddMylistDialog and read later by the
     * dialog's yes button.
     */
    int mPosition;

    // 項目長押し時のリスナー
    private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            dispAddMylistDialog(position);
            // Returning true consumes the long press, so no normal click follows for the row.
            return true;
        }
    };

    /**
     * 項目クリック時のリスナークラス
     */
    class TitleClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view,
                int position, long id) {

            // Only handles clicks that come from the ringtone list view.
            if (adapter.getId() == R.id.sound_ringtone_list) {

                String uri_str;
                String title;
                boolean autoPlay;

                // The list position is used directly as the cursor row, since the adapter shows
                // the cursor's rows in query order.
                mCursor.moveToPosition(position);

                // 選択したタイトルに対応するURIを取得
                uri_str = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));
                // The DATA column holds the track's file path string, which is used both as the
                // play source and as the stored sound URI.
                title = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE));

                autoPlay = SettingsAccessor.isAutoPlayEnabled(mContext);
                if (autoPlay) {
                    // Any track already playing is stopped first, so a new tap replaces the
                    // preview instead of overlapping it.
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.play(uri_str, true);
                }

                // 選択したタイトルをセット
                AlarmSoundActivity.sTmpSoundUri = uri_str;
                // The choice is stored even when auto play is off. A media title has no file
                // extension, so it is stored as it is.
                AlarmSoundActivity.sTmpSoundTitle = title;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ringtone_list_activity);
        // Must be set before addMyListDialogInit, which builds the dialog and loads its strings
        // through mContext.
        mContext = this;

        // ダイアログ初期化
        addMyListDialogInit();

        // リストビューの決定、初期化
        ring_list = (ListView) findViewById(R.id.sound_ringtone_list);

        ring_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ring_list.setScrollingCacheEnabled(false);
        // With item focus off, taps on a row reach the list's click listeners.
        ring_list.setItemsCanFocus(false);
        ring_list.setOnItemClickListener(new TitleClickListener());
        ring_list.setOnItemLongClickListener(mLongClickListener);

        mPlayer = new SoundPlayer(MusicListActivity.this);
    }

    @Override
    public void onStart() {
        super.onStart();

        String[] cols = { MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };

        // Querying here and closing in onStop rebuilds the list each time the activity becomes
        // visible. TITLE_KEY gives the sort order.
        mCursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null,
                MediaStore.Audio.Media.TITLE_KEY);

        ListMusicAdapter adapter = new ListMusicAdapter(MusicListActivity.this,
                mCursor);
        ring_list.setAdapter(adapter);

    }

    @Override
    public void onPause() {
        // Stops any preview so sound does not keep playing after the user leaves the screen.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        super.onPause();
    }

    public void onStop() {
        // After closing, the field is nulled, so a repeated onStop skips the close.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
        super.onStop();
    }

    // マイリスト追加の確認ダイアログの初期化
    private void addMyListDialogInit() {
        AlertDialog.Builder builder;

        // The dialog is built once and reused for every long press. Because it is not cancelable,
        // only the yes and no buttons dismiss it.
        builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.add_mylist_confirm_msg))
                .setCancelable(false).setPositiveButton(
                        mContext.getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            MyList mylist;

                            public void onClick(DialogInterface dialog, int id) {
                                // When the paid flag is false, a toast is shown and nothing is
                                // read from the cursor or written to the database.
                                if (!TokikoApplication.mPaidVersion) {
                                    String msg = mContext.getString(R.string.toast_msg_mylist_unuse_free);
                                    Toast.makeText(mContext, msg,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // 選択された項目をマイリストに追加
                                mylist = new MyList();
                                // Reads the row chosen by the long press that opened this dialog.
                                mCursor.moveToPosition(mPosition);

                                mylist.uri = mCursor
                                        .getString(mCursor
                                                .getColumnIndex(MediaStore.Audio.Media.DATA));
                                mylist.title = mCursor
                                        .getString(mCursor
                                                .getColumnIndex(MediaStore.Audio.Media.TITLE));

                                // マイリストに追加
                                TokikoDBAccessor.insertMyList(mContext, mylist);
                            }
                        }).setNegativeButton(
                        mContext.getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        mAddListDialog = builder.create();
    }

    private void dispAddMylistDialog(int position) {
        // The position must be stored before show, because the yes button reads it only when
        // pressed.
        mPosition = position;

        // 確認ダイアログを表示
        mAddListDialog.show();
    }

}
