/*
 * Tabbed screen for choosing an alarm sound, with one tab each for ringtones, music and my-list
 * entries. Each tab runs its own activity. The pending choice lives in the public static
 * sTmpSoundUri and sTmpSoundTitle. onCreate clears both fields. The OK button returns them as
 * result extras when a URI is set, and cancels otherwise.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.Toast;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;

public class AlarmSoundActivity extends TabActivity {
    public static final String EXTRA_SOUND_URI = "EXTRA_SOUND_URI";
    public static final String EXTRA_SOUND_TITLE = "EXTRA_SOUND_TITLE";

    /**
     * These are static, so one value is shared by every instance and outlives this activity until
     * the next onCreate resets it.
     */
    public static String sTmpSoundUri = null;
    public static String sTmpSoundTitle = null;

    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.sound_setting_page_title));
        setContentView(R.layout.alm_sound_activity);
        mContext = this;

        // Cleared on each creation so that a choice from an earlier visit is never returned by OK.
        sTmpSoundUri = null;
        sTmpSoundTitle = null;

        TabHost tabHost = getTabHost();
        TabHost.TabSpec tSpec;
        Intent intent;

        // Each tab spec hosts the activity in its intent. The tags "tab1" to "tab3" are in order,
        // and index 0, the ringtone list, is shown first.
        tSpec = tabHost.newTabSpec("tab1");
        tSpec.setIndicator(getString(R.string.sound_tab_1));
        intent = new Intent(AlarmSoundActivity.this, RingtoneListActivity.class);
        tSpec.setContent(intent);
        tabHost.addTab(tSpec);

        tSpec = tabHost.newTabSpec("tab2");
        tSpec.setIndicator(getString(R.string.sound_tab_2));
        intent = new Intent(AlarmSoundActivity.this, MusicListActivity2.class);
        tSpec.setContent(intent);
        tabHost.addTab(tSpec);

        tSpec = tabHost.newTabSpec("tab3");
        tSpec.setIndicator(getString(R.string.sound_tab_3));
        intent = new Intent(AlarmSoundActivity.this, MyListActivity.class);
        tSpec.setContent(intent);
        tabHost.addTab(tSpec);
        tabHost.setCurrentTab(0);

        setButtonListener();

        // マイリストでの注意
        if (TokikoApplication.mPaidVersion) {
            String msg = mContext.getString(R.string.toast_msg_mylist_information);
            Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setButtonListener() {
        Button okBtn = (Button) findViewById(R.id.sound_ok);
        okBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty is true for null or "", so pressing OK with no choice returns
                // RESULT_CANCELED. With a choice, the title is sent as it stands and may be null.
                if (!TextUtils.isEmpty(sTmpSoundUri)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_SOUND_URI, sTmpSoundUri);
                    resultIntent.putExtra(EXTRA_SOUND_TITLE, sTmpSoundTitle);
                    setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.sound_cancel);
        cancelBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow enabled in onCreate arrives as android.R.id.home. Finishing without
		// setResult leaves the default RESULT_CANCELED for the caller.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
