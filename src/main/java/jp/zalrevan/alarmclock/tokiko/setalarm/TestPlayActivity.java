/*
 * Plays a preview of an alarm. The launching intent supplies the sound URI, volume level,
 * vibration and fade-in choice. onResume sets the ringer to normal, sets the alarm stream to a
 * level that VolumeUtil converts, and plays through SoundPlayer. The unit's group decides looping:
 * alarm-mode groups loop until the stop button finishes the activity, and other modes play once
 * while a posted runnable stops and finishes. onPause ends sound, pending stops and vibration, and
 * onStop puts back the saved ringer mode and alarm volume when sound was played.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.device.SoundPlayer;
import jp.zalrevan.alarmclock.tokiko.device.VolumeUtil;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;

public class TestPlayActivity extends Activity
{
	public static final String EXTRA_TEST_UNIT_ID ="EXTRA_TEST_UNIT_ID";
	public static final String EXTRA_TEST_SOUND_URI ="EXTRA_TEST_SOUND_URI";
	public static final String EXTRA_TEST_VOLUME ="EXTRA_TEST_VOLUME";
	public static final String EXTRA_TEST_VIBRATE ="EXTRA_TEST_VIBRATE";
	public static final String EXTRA_TEST_FADEIN ="EXTRA_TEST_FADEIN";

	/**
	 * With repeat index 0 this pattern waits 500 ms, vibrates 500 ms and starts again from the
	 * first value, until the vibrator is cancelled.
	 */
	private static final long[] sVibratePattern = new long[] { 500, 500 };

	private Vibrator mVibrator;

	private SoundPlayer mPlayer;
	private AudioManager mAudioManager;
	private String test_uri;
	/**
	 * A value of 0 or less means no sound: the ringer mode and volume are then never touched.
	 */
	private int test_volume;
	private boolean test_vibrate;
	private boolean test_fadein;
	/**
	 * Alarm stream volume and ringer mode as found before the test, saved by setupSoundAndPlay.
	 */
	private int volume_back;
	private int mode_back;
	/** Set while volume_back and mode_back hold the values to restore in onStop. */
	private boolean mBackupFlg = false;
	/**
	 * Defaults to 0 when the intent has no unit id, and selects the group whose alarm mode decides
	 * between looping and single play.
	 */
	private long mUnitId;
	/** Runs the stop of a single play; onPause removes it, since onResume plays again. */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sound_test_activity);

		getIntentData();

		mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		mPlayer = new SoundPlayer(this,mAudioManager);

		Button bt = (Button)findViewById(R.id.test_stop);
		bt.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Sound and vibration are independent, so a test can vibrate silently when the volume is
		// 0.
		if(needPlayingSound())setupSoundAndPlay();
		if(test_vibrate){mVibrator.vibrate(sVibratePattern, 0);}
	}

	@Override
	public void onPause()
	{
		// Sound stops first and the delayed stop-and-finish runnable is dropped, so a paused
		// single play cannot finish the activity later.
		if(mPlayer.isPlaying()){mPlayer.stop();}
		mHandler.removeCallbacksAndMessages(null);
		mVibrator.cancel();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		try
		{
			// This waits 200 ms on the main thread, after the stop in onPause and before the
			// volume and ringer mode are restored.
			Thread.sleep(200);//少し待つ
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		//音を出していた場合は音量を戻す
		if(needPlayingSound())
		{
			try
			{
				// Each failure is only printed, so a refused restore still clears mBackupFlg and
				// lets the activity stop normally.
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume_back, AudioManager.FLAG_ALLOW_RINGER_MODES);
				mAudioManager.setRingerMode(mode_back);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Cleared so that the next setupSoundAndPlay takes a fresh copy of the user's values.
			mBackupFlg = false;
		}
		super.onStop();
	}

	private void getIntentData()
	{
		Intent i = getIntent();
		mUnitId = i.getLongExtra(EXTRA_TEST_UNIT_ID, 0);
		test_uri = i.getStringExtra(EXTRA_TEST_SOUND_URI);
		test_volume = i.getIntExtra(EXTRA_TEST_VOLUME, 0);
		test_vibrate = i.getBooleanExtra(EXTRA_TEST_VIBRATE, false);
		test_fadein = i.getBooleanExtra(EXTRA_TEST_FADEIN, false);
	}

	private void setupSoundAndPlay()
	{
    	// Saved before anything is changed, once until onStop restores them: a resume after a
    	// pause alone keeps the user's values, and a resume after onStop saves them again.
    	if (!mBackupFlg) {
    		mBackupFlg = true;
    		mode_back = mAudioManager.getRingerMode();
    		volume_back = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    	}
		int MaxAlarmStreamVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The level from the intent is scaled by VolumeUtil against the device's maximum alarm
		// stream volume.
		int vol = VolumeUtil.convFixedVolume(test_volume, MaxAlarmStreamVolume);
		try
		{
			// Ringer mode goes to normal first, then the volume is set. With
			// FLAG_ALLOW_RINGER_MODES, the volume change may itself alter the ringer mode. A refused
			// ringer mode change still lets the volume be set.
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, AudioManager.FLAG_ALLOW_RINGER_MODES);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		//モード0ならループ再生、それ以外は一回だけ鳴らして終了する
		if(TokikoDBAccessor.getGroup(this, TokikoDBAccessor.getUnit(this, mUnitId).groupId.longValue()).alarmMode.intValue() == Group.ALARM_MODE_ALARM)
		{
			startSound(true);
		}
		else
		{
			// The returned length sets the stop time 300 ms before the end: a 2000 ms sound is
			// stopped and the activity finished at 1700 ms. A length under 300 gives a negative
			// delay, which Handler runs as soon as it can.
			int sound_length = startSound(false);

			//300ミリ秒先に止まるようにしておく
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mPlayer.stop();
					finish();
				}
			}, sound_length - 300);
		}
	}

	private int startSound(boolean isLooping)
	{
		// Both branches return the length from SoundPlayer; only single play uses it.
		if(test_fadein)
		{
			return mPlayer.playFadein(test_uri, isLooping);
		}
		else
		{
			return mPlayer.play(test_uri, isLooping);
		}
	}

	private boolean needPlayingSound()
	{
		return test_volume > 0;
	}
}
