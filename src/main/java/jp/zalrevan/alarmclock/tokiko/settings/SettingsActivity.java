/*
 * Shows the preference screen built from R.xml.pref and keeps it in step with stored settings.
 * While resumed it listens for preference changes. A change of notification type refreshes
 * summaries and reschedules the next alert notice, and any other change reruns updateDisp, which
 * sets which snooze and timeout entries are enabled and refreshes summaries. Clicks on the default
 * sound, default volume and backup entries open sub-activities for result; onActivityResult saves
 * a chosen sound or volume through SettingsAccessor, and a finished restore rebuilds the screen
 * and reschedules alarms.
 */
package jp.zalrevan.alarmclock.tokiko.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.backup.SettingsBackupActivity;
import jp.zalrevan.alarmclock.tokiko.util.PermissionUtil;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmNotification;
import jp.zalrevan.alarmclock.tokiko.worker.Alarms;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceClickListener
{
	/**
	 * Request codes for startActivityForResult. REQ_CODE_BACKUP_CREATE has no case in
	 * onActivityResult, so the result of creating a backup is ignored.
	 */
	private static final int REQ_CODE_DEF_SOUND = 1;
	private static final int REQ_CODE_DEF_VOLUME = 2;
	private static final int REQ_CODE_BACKUP_CREATE = 3;
	private static final int REQ_CODE_BACKUP_RECOVER = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.pref);

		// Both calls need the preferences that addPreferencesFromResource has just inflated,
		// because findPreference finds nothing before that.
		setListener();

		updateDisp();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registered only between onResume and onPause. onActivityResult runs before onResume, so
		// values it saves do not reach onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		//通知表示形式切り替え
		if(getString(R.string.pref_notification_type_key).equals(key))
		{
			updateSummary();

			//表示形式が変化した可能性が・・・
			AlarmNotification.removeScheduleNotice(this);
			Alarms.setNextAlert(this);
			return;
		}

		//設定画面をリフレッシュ
		updateDisp();
	}

	private void updateDisp()
	{
		Preference snooze_onoff = findPreference(getString(R.string.pref_snooze_key));
		Preference snooze_duration =findPreference(getString(R.string.pref_snooze_duration_key));
		Preference alarm_timeout =findPreference(getString(R.string.pref_alarm_timeout_key));

		// Advanced mode disables all three entries. In normal mode the duration follows the snooze
		// switch: with snooze off, the switch and timeout stay enabled and only the duration is
		// disabled.
		boolean inUseAdvanced = SettingsAccessor.isAdvancedMode(this);
		if(inUseAdvanced == true)
		{
			//アドバンスモード時は全部無効
			snooze_onoff.setEnabled(false);
			snooze_duration.setEnabled(false);
			alarm_timeout.setEnabled(false);
		}
		else
		{
			//通常モード時は有効
			snooze_onoff.setEnabled(true);
			alarm_timeout.setEnabled(true);

			boolean enabled = SettingsAccessor.isSnoozeEnabled(this);
			if(enabled == false)
			{
				//スヌーズオフの時はスヌーズ時間も無効
				snooze_duration.setEnabled(false);
			}
			else
			{
				snooze_duration.setEnabled(true);
			}
		}

		// Summaries are refreshed in both modes.
		updateSummary();
	}

	private void updateSummary()
	{
		//スヌーズ時間のsummary表示
		ListPreference snooze_duration =(ListPreference)findPreference(getString(R.string.pref_snooze_duration_key));
		// Each summary shows the list label for the stored value instead of the raw value string.
		snooze_duration.setSummary(snooze_duration.getEntry().toString());

		//アラームタイムアウト時間のsummary表示
		ListPreference alarm_timeout =(ListPreference)findPreference(getString(R.string.pref_alarm_timeout_key));
		alarm_timeout.setSummary(alarm_timeout.getEntry().toString());

		//表示形式summary表示
		ListPreference date_format = (ListPreference)findPreference(getString(R.string.pref_12_24_display_key));
		date_format.setSummary(date_format.getEntry());

		//通知表示形式
		ListPreference ntf_type = (ListPreference)findPreference(getString(R.string.pref_notification_type_key));
		ntf_type.setSummary(ntf_type.getEntry());

		//音量ボタンの割り当て
		ListPreference vol_action = (ListPreference)findPreference(getString(R.string.pref_volume_buttons_key));
		vol_action.setSummary(vol_action.getEntry());
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		String key = preference.getKey();
		Resources res = getResources();

		// Only the four keys registered in setListener reach this method.
		if(res.getString(R.string.pref_default_sound_uri_key).equals(key))
		{
			Intent i = new Intent(this, SettingsSoundActivity.class);
			startActivityForResult(i, REQ_CODE_DEF_SOUND);
		}
		else if(res.getString(R.string.pref_default_volume_key).equals(key))
		{
			Intent i = new Intent(this, SettingsVolumeActivity.class);
			// The current default is passed so that the volume screen opens at it.
			i.putExtra(SettingsVolumeActivity.EXTRA_SOUND_VOLUME, SettingsAccessor.getDefaultVolume(this));
			startActivityForResult(i, REQ_CODE_DEF_VOLUME);
		}
		else if(res.getString(R.string.pref_backup_file_create_key).equals(key))
		{
			// Without write permission the request is made and the click ends. A grant then starts
			// the backup from onRequestPermissionsResult.
			if(PermissionUtil.hasPermissionWriteExternalStorage(this) == false)
			{
				//SDカードへのアクセス権限が無い場合
				PermissionUtil.requestStorageWritePermissionIfNeed(this);
				return false;
			}

			startCreatingBackup();
		}
		else if(res.getString(R.string.pref_backup_file_recover_key).equals(key))
		{
			// Unlike creating a backup, a granted read permission does not continue by itself: the
			// toast asks the user to tap again.
			if(PermissionUtil.hasPermissionReadExternalStorage(this) == false)
			{
				//SDカードへのアクセス権限が無い場合
				PermissionUtil.requestStorageReadPermissionIfNeed(this);
				//リトライを促す表示をしておく
				Toast.makeText(this,R.string.toast_need_storage_access_permission,Toast.LENGTH_LONG).show();
				return false;
			}

			//バックアップからの復旧
			Intent i = new Intent(this, SettingsBackupActivity.class);
			i.putExtra(SettingsBackupActivity.EXTRA_BACKUP_TYPE, SettingsBackupActivity.EXTRA_BACKUP_RECOVERY);
			startActivityForResult(i, REQ_CODE_BACKUP_RECOVER);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int reqcode,int res,Intent i)
	{
		switch(reqcode)
		{
		case REQ_CODE_DEF_SOUND:
			if (res == RESULT_OK)
			{
				String uri = i.getStringExtra(SettingsSoundActivity.EXTRA_SOUND_URI);
				String title = i.getStringExtra(SettingsSoundActivity.EXTRA_SOUND_TITLE);

				// An empty or null URI, for example OK pressed with no row chosen, leaves both the
				// stored sound and title unchanged.
				if(!TextUtils.isEmpty(uri))
				{
					SettingsAccessor.setDefaultSoundUri(this, uri);
					SettingsAccessor.setDefaultSoundTitle(this, title);
				}
			}
			break;
		case REQ_CODE_DEF_VOLUME:
			if (res == RESULT_OK)
			{
				Bundle extra = i.getExtras();
				// getInt gives 0 if the extra is missing.
				int volume = extra.getInt(SettingsVolumeActivity.EXTRA_SOUND_VOLUME);
				SettingsAccessor.setDefaultVolume(this, volume);
			}
			break;
		case REQ_CODE_BACKUP_RECOVER:
			if(res == RESULT_OK)
			{
				//復旧処理が完了した場合は、画面をリセットする
	            onCreate(null);

				//通知を再設定
				AlarmNotification.removeScheduleNotice(this);
				Alarms.setNextAlert(this);
			}
			break;
		}
	}

	/**
	 * Each key must be a PreferenceScreen in R.xml.pref, or the cast fails.
	 */
	private void setListener()
	{
		Resources res = getResources();
		PreferenceScreen ps;

		ps = (PreferenceScreen)findPreference(res.getString(R.string.pref_default_sound_uri_key));
		ps.setOnPreferenceClickListener(this);

		ps = (PreferenceScreen)findPreference(res.getString(R.string.pref_default_volume_key));
		ps.setOnPreferenceClickListener(this);

		ps = (PreferenceScreen)findPreference(res.getString(R.string.pref_backup_file_create_key));
		ps.setOnPreferenceClickListener(this);

		ps = (PreferenceScreen)findPreference(res.getString(R.string.pref_backup_file_recover_key));
		ps.setOnPreferenceClickListener(this);
	}
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Returns true for every item, including ones that are not handled.
		return true;
	}

	private void startCreatingBackup()
	{
		//アクティビティ起動
		Intent i = new Intent(SettingsActivity.this, SettingsBackupActivity.class);
		i.putExtra(SettingsBackupActivity.EXTRA_BACKUP_TYPE, SettingsBackupActivity.EXTRA_BACKUP_CREATING);
		startActivityForResult(i, REQ_CODE_BACKUP_CREATE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		//バックアップ作成用の書き込み権限要求の結果
		if(requestCode == PermissionUtil.REQUEST_CODE_STORAGE_WRITE)
		{
			// An empty result array, as when the request is cancelled, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				//バックアップファイルを作成する
				startCreatingBackup();
			}
			else
			{
				Toast.makeText(this,R.string.toast_need_storage_access_permission,Toast.LENGTH_LONG).show();
			}
			// Only the write request is handled; other request codes pass through with no action.
			return;
		}
	}
}
