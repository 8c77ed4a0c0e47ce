/*
 * Shows a confirmation screen for either creating or restoring the backup, chosen by an int extra,
 * with the backup file path appended to the explanation. OK starts a BackupTask that shows a
 * spinner, runs BackupFunction.createBackupData or RecoveryParser.parse off the UI thread, and
 * maps the returned TASK code to a toast before finishing the activity. The TASK codes and the
 * path constants here are shared with those classes.
 */
package jp.zalrevan.alarmclock.tokiko.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.zalrevan.alarmclock.tokiko.R;

/**
 * バックアップ前に出現するダイアログと、バックアップを実行する
 * ViewとAsyncTaskを定義する
 * バックアップは別のスレッドで行う必要があるので、AsyncTaskを採用した
 *
 */
public class SettingsBackupActivity extends Activity {

	/**
	 * Activityを起動するときに渡す変数のKey, Value定義
	 * バックアップ作成 or バックアップ復元をここで決定する
	 */
	public final static String EXTRA_BACKUP_TYPE = "EXTRA_BACKUP_TYPE";
	/**
	 * Any other type value shows the creating text but falls to default in doInBackground. For
	 * example, type 2 leaves taskResult as TASK_PARSE_ERROR, and the parse-error toast appears.
	 */
	public final static int EXTRA_BACKUP_CREATING = 0;
	public final static int EXTRA_BACKUP_RECOVERY = 1;

	/**
	 * バックアップを行う場所やファイル名の定義
	 */
	public final static String BACKUP_DIR = "/tokiko/";
	/**
	 * BACKUP_DIR starts and ends with a slash, so storage path + BACKUP_DIR + BACKUP_FILE needs no
	 * extra separator.
	 */
	public final static String BACKUP_FILE = "tokiko_backup.xml";


	/**
	 * 返り値の定義
	 * どのエラーが発生したかを返す
	 */
	public final static int TASK_CREATE_FILE_SUCCESS = 0;
	/**
	 * The codes must stay distinct for the switch in onPostExecute. Any unknown code shows the
	 * file IO error message.
	 */
	public final static int TASK_RECOVERY_SUCCESS = 1;
	public final static int TASK_SD_NOT_MOUNTED = 2;
	public final static int TASK_FILE_IO_ERROR = 3;
	public final static int TASK_PARSE_ERROR = 4;
	public final static int TASK_FILE_NOT_FOUND = 5;

	private Context mContext;
	/**
	 * Read once in onCreate and then read by BackupTask on its background thread.
	 */
	private int mType;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_backup_activity);

		mContext = this;

		TextView title = (TextView)findViewById(R.id.setting_backup_title);
		TextView explain = (TextView)findViewById(R.id.setting_backup_explain);

		String path = Environment.getExternalStorageDirectory().getPath();
		path += BACKUP_DIR;
		String backupFile = path + BACKUP_FILE;

		// The launching intent must carry an extras bundle. A bundle without this key gives 0,
		// which means creating.
		mType = getIntent().getExtras().getInt(EXTRA_BACKUP_TYPE);

		if (mType == EXTRA_BACKUP_RECOVERY) {
			title.setText(getString(R.string.pref_backup_file_recover_title));
			explain.setText(getString(R.string.explanation_backup_recovery) + backupFile);
		} else {
			title.setText(getString(R.string.pref_backup_file_create_title));
			explain.setText(getString(R.string.explanation_backup_creating) + backupFile);
		}

		Button ok = (Button)findViewById(R.id.setting_buckup_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				AsyncTask<Integer, Void, Integer> task = new BackupTask();
				// No parameters are passed, because doInBackground reads mType instead.
				task.execute();
				//処理の完了を待たずに結果をRESULT_OKにしておく
				setResult(RESULT_OK);
			}
		});
		Button cancel = (Button)findViewById(R.id.setting_buckup_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Finishing here without setResult leaves the activity's default canceled result.
				finish();
			}
		});
	}

	/**
	 * バックアップをする場合、時間がかかるのでバックグラウンド処理を行う
	 * ついでにIndeterminateでのプログレスダイアログを表示する
	 *
	 */
	protected class BackupTask extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog progressDialog = null;

		/**
		 * 処理開始時にダイアログを表示する
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle(mContext.getString(R.string.app_name));
			progressDialog.setMessage(mContext.getString(R.string.msg_backup_processing));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progressDialog.show();
		}

		/**
		 * 処理を実行。今回で言えば、SDへのアクセスか、リカバリースクリプトの実行
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			// Stays as the parse-error code when mType matches neither case.
			Integer taskResult = TASK_PARSE_ERROR;

			switch(mType){
			case EXTRA_BACKUP_CREATING:
				BackupFunction bk = new BackupFunction();
				taskResult = bk.createBackupData(mContext);
				break;
			case EXTRA_BACKUP_RECOVERY:
				RecoveryParser rp = new RecoveryParser(mContext);
				taskResult = rp.parse();
				break;
			default:
				break;
			}

			return taskResult;
		}

		/**
		 * 処理終了後、トーストメッセージを表示、プログレスダイアログを閉じる
		 */
		@Override
		protected void onPostExecute(Integer result) {
			String message = "";

			String path = Environment.getExternalStorageDirectory().getPath();
			path += BACKUP_DIR;
			String backupFile = path + BACKUP_FILE;

			// The boxed result is unboxed here, and the case chosen sets the toast text. Only the
			// create-success and file-not-found messages append the file path.
			switch(result) {
			case TASK_CREATE_FILE_SUCCESS:
				message = mContext.getString(R.string.toast_msg_create_file_success);
				message += "\n" + backupFile;
				break;
			case TASK_RECOVERY_SUCCESS:
				message = mContext.getString(R.string.toast_msg_recovery_success);
				break;
			case TASK_FILE_NOT_FOUND:
				message = mContext.getString(R.string.toast_msg_backup_file_not_found);
				message += "\n" + backupFile;
				break;
			case TASK_SD_NOT_MOUNTED:
				message = mContext.getString(R.string.toast_msg_sdcard_not_mounted);
				break;
			case TASK_FILE_IO_ERROR:
				message = mContext.getString(R.string.toast_msg_file_io_error);
				break;
			case TASK_PARSE_ERROR:
				message = mContext.getString(R.string.toast_msg_parse_error);
				break;
			default:
				message = mContext.getString(R.string.toast_msg_file_io_error);
				break;
			}

			//プログレスダイアログを閉じる
			progressDialog.dismiss();
			progressDialog = null;

			//結果をToastで表示する
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

			// The activity closes after every result, success or failure.
			finish();
		}
	}
}
