/*
 * Lets the user pick a default alarm sound from the device's alarm and ringtone list. A ringtone
 * cursor opened in onStart and closed in onStop feeds the list adapter. Tapping a row moves that
 * cursor, builds the sound URI from its base URI and id, remembers the URI and title, and plays
 * the sound looped when auto-play is on. OK returns the remembered pair with RESULT_OK, and Cancel
 * returns RESULT_CANCELED.
 */
package jp.zalrevan.alarmclock.tokiko.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.device.SoundPlayer;
import jp.zalrevan.alarmclock.tokiko.setalarm.ListRingtoneAdapter;

public class SettingsSoundActivity extends Activity
{
	public static final String EXTRA_SOUND_TITLE = "EXTRA_SOUND_TITLE";
	public static final String EXTRA_SOUND_URI = "EXTRA_SOUND_URI";

	/**
	 * Null until a row is tapped, so OK with no selection returns null extras, which
	 * SettingsActivity ignores.
	 */
	private String mSoundUri;
	private String mSoundTitle;
	private SoundPlayer mPlayer;

	private Context mContext;
	private Cursor mCursor;
	/**
	 * Its type is set in onCreate, before the first getCursor in onStart.
	 */
	private RingtoneManager mRm;
	private ListView ring_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(getString(R.string.pref_default_sound_title));
		setContentView(R.layout.setting_sound_activity);

		mContext = this;
		mRm = new RingtoneManager(this);
		ring_list = (ListView)findViewById(R.id.sound_ringtone_list);


        //アラーム音と着信音を一覧に出す
        mRm.setType(RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE);

		// 単一選択にする
        ring_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ring_list.setScrollingCacheEnabled(false);
        ring_list.setItemsCanFocus(false);
        ring_list.setOnItemClickListener(new TitleClickListener());

        mPlayer = new SoundPlayer(this);

        //決定ボタン押下時のリスナー
        Button ok = (Button)findViewById(R.id.setting_sound_ok);
        ok.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra(EXTRA_SOUND_URI, mSoundUri);
				i.putExtra(EXTRA_SOUND_TITLE, mSoundTitle);
				setResult(RESULT_OK,i);
				finish();
			}
        });

        //キャンセルボタン押下時のリスナー
        Button cancel =(Button)findViewById(R.id.setting_sound_cancel);
        cancel.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
        });
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// A new cursor and adapter on each start, so the list is built again after returning to
		// the activity.
		mCursor = mRm.getCursor();
		ring_list.setAdapter(new ListRingtoneAdapter(this, mCursor));
	}

	@Override
	public void onPause()
	{
        if(mPlayer.isPlaying())mPlayer.stop();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Closed and cleared here because onStart opens a new one.
		if((mCursor != null)&&(!mCursor.isClosed()))
		{
			mCursor.close();
			mCursor = null;
		}
		super.onStop();
	}

	//リストアイテムクリック時のコールバック
    class TitleClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v,
            int position, long id) {

            //着信音リストの場合
            if(parent.getId()==R.id.sound_ringtone_list)
            {
            	// クリックされた位置へカーソルを移動する
                mCursor.moveToPosition(position);

                //音楽識別子を取得
                int rm_id = mCursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
                String rm_uri = mCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                String rm_title = mCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // The row's base URI plus "/" plus its id: an id of 12 appends "/12".
                String real_uri = rm_uri+"/"+Integer.toString(rm_id);

                //先に再生しておく
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Same key and default as SettingsAccessor.isAutoPlayEnabled.
                boolean auto_play =prefs.getBoolean(getResources().getString(R.string.pref_sound_auto_play_key), true);
                if(auto_play)
                {
	                // The previous preview stops before the new one starts, and looping keeps it
	                // playing until another tap or onPause.
	                if(mPlayer.isPlaying())mPlayer.stop();
	                mPlayer.play(real_uri, true);
                }

                //一応選択されたものをバッファしておく
                mSoundUri = real_uri;
                // The selection is remembered even when auto-play is off.
                mSoundTitle = rm_title;
            }
        }
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing without setResult returns RESULT_CANCELED to SettingsActivity, like
			// Cancel.
			finish();
			break;
		}

		return true;
	}
}
