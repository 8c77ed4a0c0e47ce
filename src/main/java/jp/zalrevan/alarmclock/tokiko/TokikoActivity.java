/*
 * Main alarm list screen: it shows alarm groups from a database cursor, lets the user add, delete,
 * reorder and skip them, and reschedules alarms and refreshes the action-bar title after each
 * change. onCreate adds a first group if none exist, refreshes skip state, schedules alarms and
 * starts the permission and notification-policy checks. onStart opens the group cursor and builds
 * the adapter, and onStop closes it, so mCursor is only usable between those two calls. Edits made
 * in the group screen come back through onActivityResult, which reschedules and shows a toast with
 * the time left. The Handler given to the list adapters refreshes the title when it receives
 * WHAT_UPDATE_TITLE_ALARM.
 */
package jp.zalrevan.alarmclock.tokiko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;

import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.ProviderUtil;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDB;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.setalarm.AlarmGroupActivity;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsActivity;
import jp.zalrevan.alarmclock.tokiko.timer.TimerActivity;
import jp.zalrevan.alarmclock.tokiko.util.PermissionUtil;
import jp.zalrevan.alarmclock.tokiko.util.RateThisApp;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmAlert;
import jp.zalrevan.alarmclock.tokiko.worker.Alarms;

/**
 * Main Activity.
 * </p>
 * Shows list of alarms.
 */
public class TokikoActivity extends Activity {
	
	/**
	 * Context-menu IDs share values with the option-menu IDs, for example CONTEXT_ID_DOWN equals
	 * MENU_ID_ADDING. They do not clash because onContextItemSelected and onOptionsItemSelected
	 * dispatch them separately.
	 */
	private final static int CONTEXT_ID_UP = Menu.FIRST;
	private final static int CONTEXT_ID_DOWN = Menu.FIRST + 1;
	private final static int CONTEXT_ID_DELETE = Menu.FIRST + 2;
	private final static int CONTEXT_ID_SKIP = Menu.FIRST + 3;
	private final static int CONTEXT_ID_SKIP_CANCEL = Menu.FIRST + 4;
	
	/**
	 * Group rows for the list, opened in onStart and closed in onStop. The add limit, delete guard
	 * and reordering all read their counts and positions from it.
	 */
	private Cursor mCursor;

	/** Menu Item IDs */
	private final static int MENU_ID_ADDING = Menu.FIRST + 1;
	private final static int MENU_ID_SETTING = Menu.FIRST + 2;
	private final static int MENU_ID_PRIVACY = Menu.FIRST + 3;
	private final static int MENU_ID_UPGRADE = Menu.FIRST + 4;

	/**
	 * Group cap when TokikoApplication.mPaidVersion is true; LIMIT_GROUP_COUNT_FREE applies
	 * otherwise. Both are checked against mCursor.getCount() in onOptionsItemSelected.
	 */
	private final static int LIMIT_GROUP_COUNT = 25;
	private final static int LIMIT_GROUP_COUNT_FREE = 2;
	
	/** RequestCode */
	private static int GROUP_SETTING_ACTIVITY = 0X12345678;

	/** Message ID */
	public static final int WHAT_UPDATE_TITLE_ALARM = 1;
	
	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main looper
	 * and handleMessage can touch the action bar directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_UPDATE_TITLE_ALARM) {
				updateTitleAlarmTime();
			}
		}
	};

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面の設定
		setContentView(R.layout.main);
		
		checkInitialDB();
		
		findViewById(R.id.button_timer_id).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), TimerActivity.class);
				startActivity(intent);
			}
			
		});
		
		findViewById(R.id.bottomButtons).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// dummy for displace back view!
			}
			
		});
		
		
		// Skip state is refreshed against the current time before the next line schedules alarms,
		// so scheduling sees the refreshed state.
		TokikoDBAccessor.updateUnitSkipState(this, System.currentTimeMillis());

		// すべてのアラームの設定
		Alarms.setNextAlert(this);
		
		// When this returns true, the notification-policy check is left to
		// onRequestPermissionsResult, which runs it only if the first result is a grant.
		if (!PermissionUtil.requestNeedAllPermissionsIfNeed(this)) {
			checkNotificationPolicy();
		}
	}

	/**
	 * Sets the action-bar title to the next-alarm text from Alarms. It is called from onStart,
	 * from the Handler, and after every handled context-menu action.
	 */
	private void updateTitleAlarmTime() {
		// アラームの設定
		String timeUntil = Alarms.getNextAlarmString();
		
		this.getActionBar().setTitle(timeUntil);
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Group情報を取得
		mCursor = TokikoDBAccessor.queryGroup(this);
		
		// The adapter is rebuilt on every start because onStop closed the previous cursor. This
		// also lets a change to the 12-hour setting take effect when the user returns.
		initListLayout();
		
		updateTitleAlarmTime();
		// アラームが鳴動していた場合、その画面を起動
		showAlertIfNeed();

		// アプリ起動回数を更新
		RateThisApp.onStart(this);
		// レート表示条件を満たしていたら表示
		RateThisApp.showRateNotificationIfNeeded(this);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (final Exception e) {
			// クローズ時の例外は無視する
		}
	}
	
	/**
	 * Guarantees at least one group on first launch. With zero groups, one new group and its
	 * default unit are inserted.
	 */
	private void checkInitialDB() {
		if (TokikoDBAccessor.getGroupCount(this) == 0) {
			insertGroupAndUnit();
		}
	}
	
	/**
	 * The new group's week gets the 0x80 bit, the same bit onActivityResult tests before restoring
	 * unit data on cancel. The row id is parsed from the insert URI so the default unit is
	 * attached to that group.
	 */
	private void insertGroupAndUnit() {
		Group group = new Group();
		group.week = 0x80;
		Uri uri = TokikoDBAccessor.insertGroup(this, group);
		long groupId = ContentUris.parseId(uri);
		TokikoDBAccessor.insertUnitDefault(this, groupId);
	}

	private void initListLayout() {
		ListView listAlarm = (ListView) findViewById(R.id.alarmGroupList);
		listAlarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Intent intent = new Intent(getApplicationContext(), AlarmGroupActivity.class);
				intent.putExtra(AlarmGroupActivity.EXTRA_GROUP_ID, id);
				// The group id is sent as an extra. onActivityResult reads it back from the
				// returned intent to load the group's stored state.
				startActivityForResult(intent, GROUP_SETTING_ACTIVITY);
			}
		});
		registerForContextMenu(listAlarm);

		listAlarm.setDivider(null);

		createListAdapter();
	}

	private void createListAdapter() {
		ListGroupAdapter adapter = null;
		// The choice between the AM/PM adapter and the plain adapter follows the 12-hour setting.
		// Both adapters take the same cursor and Handler.
		if (SettingsAccessor.is12TimeFormatUsed(this)) {
			adapter = new ListGroupAdapterAmPm(this, mCursor, mHandler);
		} else {
			adapter = new ListGroupAdapter(this, mCursor, mHandler);
		}

		ListView alarmGroupListView = (ListView) findViewById(R.id.alarmGroupList);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The footer is added once, with isSelectable false, so taps on it never reach the item
		// click listener.
		if (alarmGroupListView.getFooterViewsCount() == 0) {
			alarmGroupListView.addFooterView(inflater.inflate(R.layout.dummy_footer, null), null, false);
		}
		alarmGroupListView.setAdapter(adapter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GROUP_SETTING_ACTIVITY) {
			// The group is read from the database once the group screen has returned. On cancel,
			// its week bit decides whether unit data is restored.
			Group beforeData = TokikoDBAccessor.getGroup(this, data.getLongExtra(AlarmGroupActivity.EXTRA_GROUP_ID, 0L));
			if (resultCode == Activity.RESULT_OK) {
				// アラームを設定した場合
				Unit unit = Alarms.calculateNextAlert(this);
				// A null unit means there is no upcoming alarm, so no toast is shown. Otherwise
				// the toast uses the unit's time and its group's week and skip flag.
				if (unit != null) {
					Group group = TokikoDBAccessor.getGroup(this, unit.groupId);
					popAlarmSetToast(this, unit.hour, unit.minute, group.week, unit.skip);
				}
			} else {
				// キャンセルされた場合
				if ((beforeData.week & 0x80) != 0) {
					// 以前のデータが単発アラームの場合は、Unitデータを戻す
					ProviderUtil.enableUnitData(TokikoActivity.this, beforeData);
				}
			}

			// Runs for both results, so the schedule always reflects the database after the group
			// screen closes.
			Alarms.setNextAlert(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ID_ADDING, Menu.NONE, getString(R.string.add_group_str)).setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_ID_SETTING, Menu.NONE, getString(R.string.settings_str)).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_ID_PRIVACY, Menu.NONE, getString(R.string.privacy_policy)).setIcon(android.R.drawable.ic_menu_info_details);
		// The upgrade entry appears only in the unpaid build.
		if (!TokikoApplication.mPaidVersion) {
			menu.add(Menu.NONE, MENU_ID_UPGRADE, Menu.NONE, getString(R.string.upgrade)).setIcon(R.drawable.icon);
		}

		// メニューの文字色を白にする
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
			spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
			menuItem.setTitle(spanString);
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_ADDING:
			// グループ数を取得
			int limitGroupCount = LIMIT_GROUP_COUNT_FREE;
			if (TokikoApplication.mPaidVersion) {
				limitGroupCount = LIMIT_GROUP_COUNT;
			}

			// グループ数が制限を超えてないか確認
			if (mCursor.getCount() < limitGroupCount) {
				insertGroupAndUnit();
			} else {
				Resources r = getResources();
				String message;
				if (TokikoApplication.mPaidVersion) {
					message = r.getString(R.string.toast_msg_over_group);
				} else {
					message = r.getString(R.string.toast_msg_over_group_free);
				}

				Toast toast = Toast.makeText(TokikoActivity.this, message, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		case MENU_ID_SETTING:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case MENU_ID_PRIVACY:
			Uri uri = Uri.parse("https://privacy-policy.example/p/blog-page.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		case MENU_ID_UPGRADE:
			// Reuses the uri variable declared in the privacy case, since all cases of a switch
			// share one scope.
			uri = Uri.parse("http://market.android.com/details?id=jp.zalrevan.alarmclock.tokiko");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getString(R.string.ctx_menu_title_group));
		menu.add(Menu.NONE, CONTEXT_ID_SKIP, Menu.NONE, getString(R.string.ctx_menu_skip_enable));
		menu.add(Menu.NONE, CONTEXT_ID_SKIP_CANCEL, Menu.NONE, getString(R.string.ctx_menu_skip_disable));
		menu.add(Menu.NONE, CONTEXT_ID_UP, Menu.NONE, getString(R.string.ctx_menu_move_up));
		menu.add(Menu.NONE, CONTEXT_ID_DOWN, Menu.NONE, getString(R.string.ctx_menu_move_down));
		menu.add(Menu.NONE, CONTEXT_ID_DELETE, Menu.NONE, getString(R.string.ctx_menu_delete));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case CONTEXT_ID_DELETE:
			// Deleting is refused when only one group remains, so the list never becomes empty.
			if (mCursor.getCount() > 1) {
				TokikoDBAccessor.deleteGroup(this, info.id);
			} else {
				Toast.makeText(this, getString(R.string.toast_msg_limit_group), Toast.LENGTH_LONG).show();
			}
			break;
		case CONTEXT_ID_UP:
			groupUp(info.position, info.id);
			break;
		case CONTEXT_ID_DOWN:
			groupDown(info.position, info.id);
			break;
		case CONTEXT_ID_SKIP:
			TokikoDBAccessor.updateSkipState(this, info.id, true);
			// Notifying the group content URI lets observers of group data reload after the skip
			// flag changes.
			this.getContentResolver().notifyChange(TokikoDB.GroupColumns.CONTENT_URI, null);
			break;
		case CONTEXT_ID_SKIP_CANCEL:
			TokikoDBAccessor.updateSkipState(this, info.id, false);
			this.getContentResolver().notifyChange(TokikoDB.GroupColumns.CONTENT_URI, null);
			break;
		default:
			// Unknown items return here early, skipping the reschedule and title refresh below.
			return super.onContextItemSelected(item);
		}

		// Reached only after a handled action, so any change to deletion, order or skip state is
		// rescheduled right away.
		Alarms.setNextAlert(this);
		// メインのタイトル表示
		updateTitleAlarmTime();
		return true;
	}

	/**
	 * Swaps sortRank with the row above, both read at cursor positions. Example: ranks 5 at
	 * position 2 and 3 at position 1 become 3 and 5. Position 0 is a no-op.
	 */
	private void groupUp(int position, long id) {
		if (position == 0) {
			// 一番上なので何もしない
			return;
		}
		Group group1 = TokikoDBAccessor.getGroupAtPosition(mCursor, position);
		Group group2 = TokikoDBAccessor.getGroupAtPosition(mCursor, position - 1);

		int rank = group1.sortRank;
		group1.sortRank = group2.sortRank;
		group2.sortRank = rank;

		TokikoDBAccessor.updateGroup(this, group1);
		TokikoDBAccessor.updateGroup(this, group2);
	}

	/**
	 * Mirror of groupUp. The last position, where position + 1 equals the cursor count, is a
	 * no-op.
	 */
	private void groupDown(int position, long id) {
		if (position + 1 == mCursor.getCount()) {
			// すでに一番下なので何もしない
			return;
		}

		Group group1 = TokikoDBAccessor.getGroupAtPosition(mCursor, position);
		Group group2 = TokikoDBAccessor.getGroupAtPosition(mCursor, position + 1);

		int rank = group1.sortRank;
		group1.sortRank = group2.sortRank;
		group2.sortRank = rank;

		TokikoDBAccessor.updateGroup(this, group1);
		TokikoDBAccessor.updateGroup(this, group2);
	}

	private void showAlertIfNeed() {
		if (AlarmAlert.isAlerting()) {
			Intent alarmAlert = new Intent(this, AlarmAlert.class);

			// SINGLE_TOP reuses an alert screen already at the top of the stack instead of
			// stacking a second one.
			alarmAlert.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(alarmAlert);
		}
	}
	
	/**
	 * The skip flag chooses between calculateAlarm and calculateAlarmSkip. The resulting
	 * calendar's time in millis is turned into the countdown toast.
	 */
	public static void popAlarmSetToast(Context context, int hour, int minute, int week, boolean skip) {
		Calendar calendar;
		if (!skip) {
			calendar = Alarms.calculateAlarm(hour, minute, week);
		} else {
			calendar = Alarms.calculateAlarmSkip(hour, minute, week);
		}
		popAlarmSetToast(context, calendar.getTimeInMillis());
	}

	/**
	* Display a toast that tells the user how long until the
	* alarm goes off.
	*/
	private static void popAlarmSetToast(Context context, long timeInMillis) {
		Toast.makeText(context, formatToast(context, timeInMillis), Toast.LENGTH_LONG).show();
	}

	/**
	 * Splits the delta into whole days, hours and minutes, then picks a format by a 3-bit mask.
	 * Example: 90,060,000 ms gives 25 hours, minute 1501 % 60 = 1, days 1 and hours 1, so the
	 * index is 1|2|4 = 7. With 9,000,000 ms, the index is 2|4 = 6. A delta under a minute, or a
	 * negative one, gives index 0. R.array.alarm_set needs at least eight entries.
	 */
	private static String formatToast(Context context, long timeInMillis) {
		long delta = timeInMillis - System.currentTimeMillis();
		long hours = delta / (1000 * 60 * 60);
		long minutes = delta / (1000 * 60) % 60;
		long days = hours / 24;
		hours = hours % 24;

		String daySeq = (days == 0) ? "" : (days == 1) ? context
				.getString(R.string.day) : context.getString(R.string.days, Long
				.toString(days));

		String minSeq = (minutes == 0) ? "" : (minutes == 1) ? context
				.getString(R.string.minute) : context.getString(R.string.minutes, Long
				.toString(minutes));

		String hourSeq = (hours == 0) ? "" : (hours == 1) ? context
				.getString(R.string.hour) : context.getString(R.string.hours, Long
				.toString(hours));

		boolean dispDays = days > 0;
		boolean dispHour = hours > 0;
		boolean dispMinute = minutes > 0;

		int index = (dispDays ? 1 : 0) | (dispHour ? 2 : 0) | (dispMinute ? 4 : 0);

		String[] formats = context.getResources().getStringArray(R.array.alarm_set);
		return String.format(formats[index], daySeq, hourSeq, minSeq);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only the request for all missing permissions is handled. Other codes are ignored.
			case PermissionUtil.REQUEST_CODE_ALL:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					checkNotificationPolicy();
				}
				return;
		}
	}

	/**
	 * Policy access exists only from API level M, so older devices return before calling
	 * isNotificationPolicyAccessGranted.
	 */
	private void checkNotificationPolicy() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if (!notificationManager.isNotificationPolicyAccessGranted()) {
			Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			// The dialog is shown only if some activity can handle the settings intent, so
			// startActivity in the dialog has a target.
			if (intent.resolveActivity(getPackageManager()) != null) {
				showNeedToChangeSettingDialog(intent);
			}
		}
	}

	/**
	 * The dialog has only a positive button, which opens the notification-policy settings screen.
	 */
	private void showNeedToChangeSettingDialog(final Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.need_to_change_setting_for_volume)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(intent);
					}
				});
		builder.show();
	}
}
