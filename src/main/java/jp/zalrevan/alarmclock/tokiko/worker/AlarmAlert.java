package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

/**
 * Screen shown while an alarm rings. It dismisses or snoozes the alarm, asks for the unlock code
 * in the unlock-code mode, and closes when AlarmKlaxon or AlarmReceiver kills the alarm.
 */
public class AlarmAlert extends Activity {

    /** Message UnlockCodeDialog sends to its handler when the right code was entered. */
    static final int MSG_UNLOCKED = 2;

    /**
     * Id of the unit whose alert screen is open for a ringing alarm, 0 when none. It outlives the
     * activity instance, so a screen reopened without an extra shows this alarm.
     */
    private static long sAlertingUnitId = 0L;

    /** Id of the unit this screen shows. */
    private long mUnitId;
    private Unit mUnit;
    private Group mGroup;

    private TextView mNameView;
    private TextView mTimeView;
    private Button mSnoozeButton;

    /** Unlock-code dialog while it exists. */
    private AlertDialog mUnlockDialog;

    /** Receives the unlock result from UnlockCodeDialog. */
    private Handler mUnlockHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_UNLOCKED) {
                dismissUnlockDialog();
                dismissAlarm();
            }
        }
    };

    /**
     * Closes the screen when its alarm is killed. A kill without a unit id (the stop action of
     * the notification) closes it too; a kill of another unit leaves it open.
     */
    private BroadcastReceiver mKillReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            long killedId = intent.getLongExtra(Alarms.EXTRA_UNIT_ID, 0L);
            if (killedId != 0L && killedId != mUnitId) {
                return;
            }
            closeAlert();
        }
    };

    /**
     * Returns whether an alert screen was opened for an alarm that has not been dismissed,
     * snoozed or killed yet.
     *
     * @return true while an alarm is ringing with its alert screen
     */
    public static boolean isAlerting() {
        return sAlertingUnitId != 0L;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.alarm_alert);

        mNameView = (TextView) findViewById(R.id.alert_name_id);
        mTimeView = (TextView) findViewById(R.id.alert_time_id);

        Button dismissButton = (Button) findViewById(R.id.alert_dismiss_btn);
        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestDismiss();
            }
        });

        mSnoozeButton = (Button) findViewById(R.id.alert_snooze_btn);
        mSnoozeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                snooze();
            }
        });

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mKillReceiver,
                new IntentFilter(TokikoApplication.ALARM_KILLED));

        // Without an extra (reopened from the main screen) the ringing alarm is shown.
        long unitId = getIntent().getLongExtra(Alarms.EXTRA_UNIT_ID, 0L);
        if (unitId == 0L) {
            unitId = sAlertingUnitId;
        }
        if (unitId == 0L) {
            // Nothing is ringing.
            finish();
            return;
        }
        showAlarm(unitId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // A new alarm replaces the one shown; without an extra the screen stays as it is.
        long unitId = intent.getLongExtra(Alarms.EXTRA_UNIT_ID, 0L);
        if (unitId != 0L && unitId != mUnitId) {
            dismissUnlockDialog();
            showAlarm(unitId);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mKillReceiver);
        dismissUnlockDialog();
        super.onDestroy();
    }

    /**
     * The back key does not close the screen; only dismiss, snooze or a kill do.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        String action = getVolumeKeyAction(keyCode);
        if (action == null) {
            return super.onKeyDown(keyCode, event);
        }
        // A held key acts once.
        if (event.getRepeatCount() == 0) {
            if (SettingsAccessor.VOLUME_BUTTON_STOP.equals(action)) {
                requestDismiss();
            } else {
                snooze();
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The release of a key used here must not change the volume either.
        if (getVolumeKeyAction(keyCode) != null) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns what a volume key does on this screen.
     *
     * @param keyCode key code
     * @return VOLUME_BUTTON_STOP, VOLUME_BUTTON_SNOOZE (only while snooze is on), or null for
     * the default behaviour
     */
    private String getVolumeKeyAction(int keyCode) {

        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return null;
        }
        String action = SettingsAccessor.getVolumeButtonsAction(this);
        if (SettingsAccessor.VOLUME_BUTTON_STOP.equals(action)) {
            return SettingsAccessor.VOLUME_BUTTON_STOP;
        }
        if (SettingsAccessor.VOLUME_BUTTON_SNOOZE.equals(action) && isSnoozeOn()) {
            return SettingsAccessor.VOLUME_BUTTON_SNOOZE;
        }
        return null;
    }

    /**
     * Loads the unit and its group and shows them.
     *
     * @param unitId unit id
     */
    private void showAlarm(long unitId) {

        mUnitId = unitId;
        sAlertingUnitId = unitId;

        mUnit = TokikoDBAccessor.getUnit(this, unitId);
        mGroup = (mUnit != null) ? TokikoDBAccessor.getGroup(this, mUnit.groupId) : null;

        mNameView.setText(getAlarmName());

        String time = "";
        if (mUnit != null) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, mUnit.hour);
            c.set(Calendar.MINUTE, mUnit.minute);
            time = Alarms.formatTime(this, c);
        }
        mTimeView.setText(time);

        mSnoozeButton.setVisibility(isSnoozeOn() ? View.VISIBLE : View.GONE);
    }

    /**
     * Group and alarm name, or the app name when neither has one.
     *
     * @return name to show
     */
    private String getAlarmName() {
        return Alarms.mergeGroupNameAndUnitName(mGroup, mUnit, getString(R.string.app_name));
    }

    /**
     * Whether snooze is on: the group's setting in advanced mode, otherwise the app's setting.
     *
     * @return true when snooze is on
     */
    private boolean isSnoozeOn() {

        if (SettingsAccessor.isAdvancedMode(this)) {
            return mGroup != null && mGroup.useSnooze;
        } else {
            return SettingsAccessor.isSnoozeEnabled(this);
        }
    }

    /**
     * Snooze time in minutes, chosen the same way as isSnoozeOn.
     *
     * @return minutes
     */
    private int getSnoozeMinutes() {

        if (SettingsAccessor.isAdvancedMode(this)) {
            return mGroup.snoozeTime;
        } else {
            return SettingsAccessor.getSnoozeTimeMinutes(this);
        }
    }

    /**
     * Dismisses the alarm, after the unlock code in the unlock-code mode.
     */
    private void requestDismiss() {

        if (mGroup != null && mGroup.alarmMode == Group.ALARM_MODE_MATH_ALARM) {
            dismissUnlockDialog();
            mUnlockDialog = new UnlockCodeDialog(this).getUnlockDialog(mUnlockHandler);
            mUnlockDialog.show();
        } else {
            dismissAlarm();
        }
    }

    /**
     * Stops the sound, removes the alert notification and closes the screen.
     */
    private void dismissAlarm() {

        stopService(new Intent(this, AlarmKlaxon.class));
        AlarmNotification.dismissAlertNotification(this, mUnitId);
        closeAlert();
    }

    /**
     * Stops the sound, lets the alarm ring again after the snooze time with a notice that cancels
     * it, and closes the screen.
     */
    private void snooze() {

        if (!isSnoozeOn()) {
            return;
        }

        // The sound stops first, so removing the service's notification cannot take the snooze
        // notice (same id) with it.
        stopService(new Intent(this, AlarmKlaxon.class));

        long snoozeTime = System.currentTimeMillis() + getSnoozeMinutes() * 60 * 1000L;
        Alarms.saveSnoozeAlert(this, mUnitId, snoozeTime);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);
        String name = getAlarmName();
        String msg = getString(R.string.notification_snooze_label, Alarms.formatTime(this, c));
        AlarmNotification.showSnoozeNotification(this, name, name, msg, mUnitId);

        closeAlert();
    }

    /**
     * Ends the alerting state of the shown alarm and closes the screen.
     */
    private void closeAlert() {

        if (sAlertingUnitId == mUnitId) {
            sAlertingUnitId = 0L;
        }
        finish();
    }

    private void dismissUnlockDialog() {

        if (mUnlockDialog != null) {
            if (mUnlockDialog.isShowing()) {
                mUnlockDialog.dismiss();
            }
            mUnlockDialog = null;
        }
    }
}
