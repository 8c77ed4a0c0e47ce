/*
 * Timer preference screen. It loads pref_timer and makes the sound and volume entries open
 * SettingsSoundActivity and SettingsVolumeActivity for a result. What they return is saved through
 * TimerSettingsAccessor. The request code sent with each launch selects the branch in
 * onActivityResult, and nothing is saved unless the child returns RESULT_OK.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsSoundActivity;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsVolumeActivity;

/**
 * タイマー設定のActivity
 */
@SuppressWarnings("deprecation")
public class TimerSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {
    /** Sound Uri REQUEST CODE */
    private static final int REQ_CODE_TIMER_SOUND = 1;
    /** Volume REQUEST CODE */
    private static final int REQ_CODE_TIMER_VOLUME = 2;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the up arrow, which onOptionsItemSelected handles by finishing on
        // android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.settings_timer_str);
        addPreferencesFromResource(R.xml.pref_timer);
        // Must follow addPreferencesFromResource, since setListener finds entries loaded from that
        // XML.
        setListener();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        Resources r = this.getResources();

        if (r.getString(R.string.pref_timer_sound_uri_key).equals(key)) {
            // サウンド設定画面を呼び出す
            startActivityForResult(new Intent(this, SettingsSoundActivity.class),
                    REQ_CODE_TIMER_SOUND);
        } else if (r.getString(R.string.pref_timer_volume_key).equals(key)) {
            // 音量設定画面を呼び出す
            Intent volume = new Intent(this, SettingsVolumeActivity.class);
            // The current volume goes out under the same extra key that onActivityResult reads
            // back.
            volume.putExtra(SettingsVolumeActivity.EXTRA_SOUND_VOLUME, TimerSettingsAccessor.getTimerVolume(this));
            startActivityForResult(volume, REQ_CODE_TIMER_VOLUME);
        }

        // Returning false reports the click as not handled, so the framework's own handling of the
        // preference still runs.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQ_CODE_TIMER_SOUND:
                if (resultCode == RESULT_OK) {
                    // OKが押された場合のみ、サウンドuriを設定する
                    final String uriString = data.getStringExtra(SettingsSoundActivity.EXTRA_SOUND_URI);
                    // A null or empty result keeps the previously saved URI.
                    if (!TextUtils.isEmpty(uriString)) { // 空の場合は保存しない
                        TimerSettingsAccessor.setTimerSoundUri(this, uriString);
                    }
                }
                break;
            case REQ_CODE_TIMER_VOLUME:
                // Bundle.getInt returns 0 if the extra is missing, which would store 0, and
                // TimerService then rings nothing.
                if (resultCode == RESULT_OK) {
                    // OKが押された場合のみ、音量を設定する
                    TimerSettingsAccessor.setTimerVolume(this,
                            data.getExtras().getInt(SettingsVolumeActivity.EXTRA_SOUND_VOLUME));
                }
                break;
        }
    }

    /**
     * 項目に対してLister設定などを行う
     */
    private void setListener() {
        Resources r = this.getResources();
        // Both keys must name PreferenceScreen entries in pref_timer, or the cast fails.
        final PreferenceScreen setSound = (PreferenceScreen) findPreference(
                r.getString(R.string.pref_timer_sound_uri_key));
        setSound.setOnPreferenceClickListener(this);
        final PreferenceScreen setVolume = (PreferenceScreen) findPreference(
                r.getString(R.string.pref_timer_volume_key));
        setVolume.setOnPreferenceClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // ignore
                break;
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }

}
