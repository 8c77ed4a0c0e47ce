/*
 * Plays an alarm sound through one MediaPlayer, either at once or with a gradual fade-in. play and
 * playFadein store the source and loop flag, then initPlayer resets the player and dataPrepare
 * picks a data source by the string's prefix. A null, missing or failing source falls back to a
 * default sound. When the two-argument constructor finds a headset, playback starts on the music
 * stream, and a delayed message restarts it on the alarm stream after 15 seconds. Two Handlers
 * drive the fade steps and the stream switch, and stop cancels both before releasing the player.
 */
package jp.zalrevan.alarmclock.tokiko.device;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDB.MyListColumns;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.util.BluetoothChecker;

public class SoundPlayer {
	/**
	 * 音楽用ストリームで15秒以上流さない
	 */
	private final static int MUSIC_TIME_MS = 15000;
	/**
	 * Message code for one fade step; stop clears it along with the handler's other messages.
	 */
	private final static int MESSAGE_FADEIN = 100;

	private Context mContext;
	private MediaPlayer mPlayer;

	private boolean mLoop;
	private String mUriStr;
	/**
	 * Applied to both channels; the fade steps keep it between 0.0 and 1.0.
	 */
	private float mCurrentVolume = 1.0f;	/* 現在の音量 */
	/**
	 * Fixed at construction and false for the one-argument constructor, so that one plays on the
	 * alarm stream.
	 */
	private boolean mUseMusicStream;

	/**
	 * Each fade message either starts a stopped player from position 0 at volume 0, or raises the
	 * volume by 0.01. Steps come every second below 0.1 and every half second below 1.0, then the
	 * volume clamps at 1.0 and rescheduling stops, about 10 s plus 45 s to full volume. If the
	 * player stops mid-fade, for example when a non-looping sound ends, the next message restarts
	 * it silent from the start.
	 */
	private Handler fadeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ((msg.what == MESSAGE_FADEIN) && (mPlayer != null)) {
				if (!isPlaying()) {
					mCurrentVolume = 0.0f;
					mPlayer.setVolume(mCurrentVolume, mCurrentVolume);
					mPlayer.seekTo(0);
					mPlayer.start();
					fadeHandler.sendEmptyMessage(MESSAGE_FADEIN);
				}
				else {
					mCurrentVolume += 0.01f;
					if(mCurrentVolume < 0.1f) {
						fadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEIN, 1000);
					}
					else if(mCurrentVolume < 1.0f) {
						fadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEIN, 500);
					}
					else {
						mCurrentVolume = 1.0f;
					}
					mPlayer.setVolume(mCurrentVolume, mCurrentVolume);
					Log.d("dbg", "volume = " + mCurrentVolume);
				}
			}
		}
	};

	/**
	 * Music-Streamからアラーム用ストリームに切り替えて再生し直すハンドラ
	 */
	private Handler mStreamChanger = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Playback restarts from the beginning on the alarm stream. Passing false keeps
			// initPlayer from scheduling another switch. After a player error there is no player
			// to stop, and initPlayer builds a new one.
			if (mPlayer != null) {
				mPlayer.stop();
			}
			initPlayer(false);
			mPlayer.start();
		}
	};

	public SoundPlayer(Context context) {
		mContext = context;
		createPlayer();
	}

	/**
	 * Uses the music stream when a wired headset is on, or else when BluetoothChecker reports a
	 * connected headset; the choice is not checked again later.
	 */
	public SoundPlayer(Context context, AudioManager audioManager) {
		mContext = context;
		boolean isWiredHeadSetOn = audioManager.isWiredHeadsetOn();
		mUseMusicStream = isWiredHeadSetOn;
		if(!isWiredHeadSetOn) {
			/* 有線ヘッドセットがない場合にBluetoothヘッドセットの状態を取得 */
			mUseMusicStream = BluetoothChecker.isConnectedHeadset(context); 
		}

		createPlayer();
	}

	private void createPlayer() {
		mPlayer = new MediaPlayer();
		// After an error the player is released and the field set to null; initPlayer then builds
		// a fresh one, and isPlaying and stop treat null as stopped.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("Tokiko", "Error occurred while playing audio.");
				mp.stop();
				mp.release();
				mPlayer = null;
				return true;
			}
		});
	}

	/**
	 * アラーム音を再生する
	 * @return アラーム音の再生時間
	 */
	public int play(String file, boolean loop) {
		// Kept in fields because the stream switch rebuilds the player from them.
		mUriStr = file;
		mLoop = loop;

		/* 再生初期化 */
		int duration = initPlayer(mUseMusicStream);
		mPlayer.seekTo(0);
		mPlayer.start();

		return duration;
	}

	/**
	 * 音量フェードイン再生する
	 * 指定されたファイルで再生される
	 * @return アラーム音の再生時間
	 */
	public int playFadein(String file, boolean loop) {
		mUriStr = file;
		mLoop = loop;

		/* 再生初期化 */
		int duration = initPlayer(mUseMusicStream);

		Message msg = new Message();
		msg.what = MESSAGE_FADEIN;
		fadeHandler.sendMessage(msg);

		return duration;
	}

	/**
	 * reset returns the player to the idle state, which setDataSource needs when an earlier source
	 * was set.
	 */
	private int initPlayer(boolean useMediaStream) {
		if(mPlayer == null) {
			createPlayer();
		}
		mPlayer.reset();
		dataPrepare(mUriStr, useMediaStream);
		mPlayer.setLooping(mLoop);

		return mPlayer.getDuration();
	}

	private void dataPrepare(String uriStr, boolean useMediaStream) {
		try {
			if(useMediaStream) {
				/* ヘッドセット接続時はメディア用ストリームを使う */
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Schedules the switch to the alarm stream; mStreamChanger calls this with false,
				// so the switch schedules no further one.
				mStreamChanger.sendEmptyMessageDelayed(0, MUSIC_TIME_MS);
			}
			else {
				mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			}

			if(uriStr == null) {
				String msg = mContext.getString(R.string.toast_msg_file_not_found);
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				/* ファイルが見つからなかった場合はデフォルト音を設定する */
				mPlayer.setDataSource(mContext, getDefaultSoundUri());
			}
			else if(uriStr.startsWith("content://")) {
				/* URIの指定で鳴らすときは末尾の重複したIDを除いたものに変換する */
				uriStr = convertCorrectUri(uriStr);
				mPlayer.setDataSource(mContext, Uri.parse(uriStr));
			}
			else if (uriStr.startsWith("/sdcard") || uriStr.startsWith("/mnt/sdcard")) {
				// External storage paths, like any other plain path below, are checked for
				// existence before use.
				dataPrepareCheckExist(uriStr);
			}
			else if (uriStr.startsWith(MyList.MYLIST_RANDOM_PLAY)) {
				// The random marker is matched by prefix and resolved to one saved list entry.
				mPlayer.setDataSource(mContext, getMylistRandomUri());
			}
			else {
				dataPrepareCheckExist(uriStr);
			}
			// prepare runs synchronously, so initPlayer can read getDuration right afterwards.
			mPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// This fallback is the system default ringtone, not the user's default sound. The player
			// is reset first, since the failed source may have left it initialised or in error.
			try {
				Thread.sleep(50);
				Uri fileuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				mPlayer.reset();
				mPlayer.setDataSource(mContext, fileuri);
				mPlayer.prepare();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * ファイルの存在チェックをして、問題なければplayerにセットする。
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	private void dataPrepareCheckExist(String path)
			throws IllegalArgumentException, IllegalStateException, IOException {
		if (FileUtil.existFile(path)) {
			mPlayer.setDataSource(path);
		}
		else {
			/* ファイルが見つからなかった場合はデフォルト音を設定する */
			mPlayer.setDataSource(mContext, getDefaultSoundUri());
		}
	}

	private String convertCorrectUri(String uriStr) {
		/* 末尾の2要素が同じIDの場合は重複した最後の要素を除く */
		String[] pathElms = uriStr.split("/");

		int length = pathElms.length;
		int target = length -2;

		String targetStr = pathElms[target];
		String lastStr = pathElms[length-1];

		/* 最後の2要素が同じ場合は最後の要素を削除 */
		if(targetStr.equals(lastStr)) {
			try {
				Integer.parseInt(lastStr);
			} catch (Exception e) {
				/* 数字にparseできなければ元のパスを使う */
				return uriStr;
			}

			StringBuffer sb = new StringBuffer(48);
			for(int i=0; i<length; i++) {
				sb.append(pathElms[i]);
				/* target要素の後は区切り文字を付けずにループを抜ける */
				if(i == target) {
					break;
				}
				else {
					sb.append("/");
				}
			}
			uriStr = sb.toString();
		}

		return uriStr;
	}

	/**
	 * Pending messages are removed first; otherwise a queued stream switch would rebuild and start
	 * a player after stop.
	 */
	public void stop() {
		fadeHandler.removeCallbacksAndMessages(null);
		mStreamChanger.removeCallbacksAndMessages(null);

		 if (mPlayer != null) {
			 mPlayer.stop();
			 mPlayer.release();
			 mPlayer = null;
	     }
	}

	public boolean isPlaying() {
		if(mPlayer != null) {
			return mPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * デフォルトの設定音を取得する
	 * 設定されていない場合はシステムデフォルトを返す
	 * @return Uri
	 */
	private Uri getDefaultSoundUri() {
		String uriStr = SettingsAccessor.getDefaultSoundUri(mContext);
		if (!TextUtils.isEmpty(uriStr)) {
			return Uri.parse(uriStr);
		}
		else {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
	}

	/**
	 * Picks a random row other than the first: with 4 rows, nextInt(4) is drawn again until it
	 * gives 1, 2 or 3. With one row or none, no cursor, an unreadable row or a missing file, the
	 * default sound is returned. Content URIs are accepted without an existence check.
	 */
	private Uri getMylistRandomUri() {
		Cursor cursor = TokikoDBAccessor.queryMyList(mContext, null);
		if (cursor == null) {
			return getDefaultSoundUri();
		}
	
		int count = cursor.getCount();
		if (count <= 1) {
			cursor.close();
			return getDefaultSoundUri();
		}

		Random random = new Random(System.currentTimeMillis());
		int target = 0;
		do {
			target = random.nextInt(count);
		} while (target == 0);

		String resultUri = null;
		try {
			cursor.moveToPosition(target);
			String path = cursor.getString(cursor.getColumnIndex(MyListColumns.KEY_URI));

			boolean isPathExist = path.startsWith("content");
			if (!isPathExist) {
				isPathExist = FileUtil.existFile(path);
			}
			if (isPathExist) {
				resultUri = path;
			}
			else {
				/* ファイルが見つからなかった場合はデフォルト音を使う */
				String msg = mContext.getString(R.string.toast_msg_file_not_found);
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (resultUri == null) {
			return getDefaultSoundUri();
		}
		else {
			return Uri.parse(resultUri);
		}
	}
}
