/*
 * Builds a dialog that shows a random six-digit code and unlocks only when the user types it back
 * on ten digit buttons. getUnlockDialog makes the code, inflates the layout, and wires the unlock
 * button to compare input against that code; it also wires the digit buttons to append to the
 * input field up to six characters. On a match the supplied Handler gets AlarmAlert.MSG_UNLOCKED;
 * on a mismatch the input is cleared and tinted. The input view sits in a field shared by all
 * listeners and is replaced each time a dialog is built.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Random;

import jp.zalrevan.alarmclock.tokiko.R;

/**
 * アラームのロック解除用のダイアログを表示するクラス
 *
 */
public class UnlockCodeDialog {
	/** ロック解除のコードの桁数 */
	private static final int UNLOCK_CODE_LENGTH = 6;
    /**
     * ARGB background put on the input field after a wrong code; nothing in this class resets it.
     */
    private static final int INVALID_COLOR = 0xffdb7093;
    
	/** 親となる画面のコンテキスト */
	private Context mContext;
	/** 数字ボタンの入力を表示するテキストビュー */
	private TextView mTextView;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context 現在表示しているアクティビティのコンテキスト
	 */
	public UnlockCodeDialog(Context context) {
		// Used both to build the AlertDialog and to inflate its layout.
		mContext = context;
	}
	
	/**
	 * ロック解除用のダイアログを生成する
	 * 
	 * @param handler 解除時に通知するハンドラ
	 * @return 解除用ダイアログ
	 */
	public AlertDialog getUnlockDialog(Handler handler) {
    	// A new code is made per call, and this dialog's unlock listener captures it.
    	String unlockCode = generateUnlockCode();
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.unlock_code_dialog, null);
    	// initView sets mTextView, which the digit listener and the length check read, so it runs
    	// before the buttons are wired.
    	initView(view, unlockCode, handler);
    	initButtons(view);
		builder.setView(view);
    	return builder.create();
	}
	
	/**
	 * 解除コードの生成
	 * 
	 * @return 解除コード
	 */
    private String generateUnlockCode() {
    	StringBuffer sb = new StringBuffer(UNLOCK_CODE_LENGTH);
    	// Each nextInt(10) appends one digit from 0 to 9, so the code is exactly six characters
    	// and may start with 0; the generator is seeded from the clock.
    	Random r = new Random(System.currentTimeMillis());
    	for(int i = 0; i < UNLOCK_CODE_LENGTH; i++) {
    		sb.append(r.nextInt(10));
    	}
    	return sb.toString();
    }

    /**
     * 画面の初期化
     * 
     * @param view 画面ビュー
     * @param unlockCode 解除コード
     * @param handler 画面ハンドラ
     */
    private void initView(final View view, final String unlockCode, final Handler handler) {
    	// ロック解除コードを表示
		TextView tv = (TextView)view.findViewById(R.id.unlockCodeId);
		tv.setText(unlockCode);

		// 現在入力中の文字列の設定
		mTextView = (TextView)view.findViewById(R.id.unlockCodeInputId);
		final View unlockButton = view.findViewById(R.id.unlockBtn);
		unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comparison uses the code captured for this dialog, read against mTextView,
				// which points at the input of the most recently built dialog.
				if (authenticate(view, unlockCode)) {
					// 正しいコードが入力された場合はハンドラに解除を通知する
					handler.sendEmptyMessage(AlarmAlert.MSG_UNLOCKED);
				} else {
					noticeInvalid(view);
				}
			}
		});

    }

	/**
	 * ロック解除の認証
	 * 
	 * @param view 画面ビュー
	 * @param unlockCode 解除コード
	 * @return 正誤
	 */
    private boolean authenticate(View view, String unlockCode) {
    	// Exact string match, so fewer than six digits never unlocks.
    	return unlockCode.equals(mTextView.getText().toString());
	}

    /**
     * 誤り入力時処理
     * @param view 画面ビュー
     */
	private void noticeInvalid(View view) {
		mTextView.setBackgroundColor(INVALID_COLOR);
		// Clearing the field lets the next attempt start from zero digits, since the length check
		// blocks input at six.
		mTextView.setText(""); //$NON-NLS-1$
	}

	/**
     * キー入力ボタンの設定
     */
	private void initButtons(View view) {
		// All ten digit buttons share one listener, which maps the view id back to its digit.
		View v1 = view.findViewById(R.id.button_0_id);
		v1.setOnClickListener(mNumButtonListener);
		View v2 = view.findViewById(R.id.button_1_id);
		v2.setOnClickListener(mNumButtonListener);
		View v3 = view.findViewById(R.id.button_2_id);
		v3.setOnClickListener(mNumButtonListener);
		View v4 = view.findViewById(R.id.button_3_id);
		v4.setOnClickListener(mNumButtonListener);
		View v5 = view.findViewById(R.id.button_4_id);
		v5.setOnClickListener(mNumButtonListener);
		View v6 = view.findViewById(R.id.button_5_id);
		v6.setOnClickListener(mNumButtonListener);
		View v7 = view.findViewById(R.id.button_6_id);
		v7.setOnClickListener(mNumButtonListener);
		View v8 = view.findViewById(R.id.button_7_id);
		v8.setOnClickListener(mNumButtonListener);
		View v9 = view.findViewById(R.id.button_8_id);
		v9.setOnClickListener(mNumButtonListener);
		View v10 = view.findViewById(R.id.button_9_id);
		v10.setOnClickListener(mNumButtonListener);
	}

	/**
     * 数字ボタン入力時に呼び出されるリスナ
     */
	private View.OnClickListener mNumButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Presses are dropped once six digits are entered, so the input never grows past the
			// code length.
			if (!isInputAllowed()) {
				return;
			}
			
			String num = ""; //$NON-NLS-1$
			int id = v.getId();
			if (id == R.id.button_0_id) {
				num = "0";
			} else if (id == R.id.button_1_id) {
				num = "1";
			} else if (id == R.id.button_2_id) {
				num = "2";
			} else if (id == R.id.button_3_id) {
				num = "3";
			} else if (id == R.id.button_4_id) {
				num = "4";
			} else if (id == R.id.button_5_id) {
				num = "5";
			} else if (id == R.id.button_6_id) {
				num = "6";
			} else if (id == R.id.button_7_id) {
				num = "7";
			} else if (id == R.id.button_8_id) {
				num = "8";
			} else if (id == R.id.button_9_id) {
				num = "9";
			}
			// An unrecognised id appends an empty string, leaving the input unchanged.
			mTextView.append(num);
		}
	};

	/**
     * 現在入力された文字の長さを検査
     * 
     * @return 入力可能な場合true
     */
    private boolean isInputAllowed(){
		// Example: at five digits one more press is accepted; at six every press is ignored until
		// a wrong unlock clears the field.
		if(mTextView.getText().toString().length() < UNLOCK_CODE_LENGTH){
			return true;
		}
		return false;
	}
}
