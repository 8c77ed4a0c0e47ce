/*
 * Countdown timer screen where number keys fill an hours, minutes and seconds display and Start
 * runs the countdown. Start turns the entry into a wall-clock goal and sets an exact AlarmManager
 * broadcast to TimerReceiver. It also starts and binds NotificationUpdateService for the
 * notification, and saves the goal, the entered digits and an enabled flag in TimerPreferences.
 * While the screen is visible, a Handler ticks the digits down once a second, and onResume
 * rebuilds them from the remaining time reported by TimerUtils. Stop cancels the alarm,
 * notification and service and clears the enabled flag.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.TokikoActivity;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.widget.TimerWidgetProvider;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmAlertWakeLock;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmNotification;

public class TimerActivity extends Activity implements View.OnClickListener {
    private static final int MESSAGE_UPDATE = 1;
    private static final int SHOW_NUMBER_COUNT = 6;
    private static final int MENU_ID_SETTING = 2;
    private TextView mHourText;
    private TextView mMinText;
    private TextView mSecText;
    /**
     * Six digits, least significant first: indexes 0 and 1 hold the seconds' ones and tens, 2 and
     * 3 the minutes', and 4 and 5 the hours'. For example [3,2,1,0,0,0] shows 00:01:23.
     */
    private List<Integer> mNumList;
    /**
     * Each tick takes one second off the digits and redraws them. It then queues the next tick at
     * its own planned uptime plus 1000 ms, so late delivery adds no drift. The chain stops once
     * every digit is zero. These ticks only drive the display; the alarm itself is the
     * AlarmManager broadcast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE) {
                if (!isAllZero()) {
                    downNumber();
                    showSetTime();
                }
                if (!isAllZero()) {
                    long lnextTime = (Long) msg.obj + 1000L;
                    Message message = mHandler.obtainMessage(MESSAGE_UPDATE, lnextTime);
                    mHandler.sendMessageAtTime(message, lnextTime);
                } else {
                    removeMessages(MESSAGE_UPDATE);
                }
            }
        };

        // Subtracts one second with borrowing. Zero digits, found from the lowest upward, are
        // refilled: the ones digits become 9 and the seconds and minutes tens become 5, until a
        // non-zero digit can be decremented. For example 01:00:00, stored as [0,0,0,0,1,0],
        // becomes [9,5,9,5,0,0], which is 00:59:59.
        private void downNumber() {
            // Set when any digit above the seconds' ones is non-zero; if none is and the ones
            // digit is zero, the time is already 00:00:00 and the method returns without wrapping
            // round.
            boolean upperChangeFlg = false;
            for (int i = 1; i < SHOW_NUMBER_COUNT; i++) {
                int value = mNumList.get(i);
                if (value != 0) {
                    upperChangeFlg = true;
                    break;
                }
            }

            for (int i = 0; i < SHOW_NUMBER_COUNT; i++) {
                int value = mNumList.get(i);
                if (value != 0) {
                    value--;
                    mNumList.set(i, value);
                    break;
                } else {
                    if (i == 0) {
                        if (upperChangeFlg) {
                            mNumList.set(i, 9);
                        } else {
                            return;
                        }
                    } else if (i == 1) {
                        mNumList.set(i, 5);
                    } else if (i == 3) {
                        mNumList.set(i, 5);
                    } else if (i == 5) {
                        mNumList.set(i, 0);
                    } else {
                        mNumList.set(i, 9);
                    }
                }
            }
        }
    };
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private long mGoalTimeMs;

    private boolean mIsBound;
    private INotificationUpdate mServiceInterface;
    /**
     * onServiceConnected is where the service first gets the goal, so mGoalTimeMs must already be
     * set. Binding callbacks arrive later on the main thread, so the assignment just after
     * doBindService in pressedStart still comes first.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceInterface = ((NotificationUpdateService.LocalBinder) service).getService();
            mServiceInterface.enableTimer(mGoalTimeMs);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceInterface = null;
        }
    };
 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.timer_title);
        setContentView(R.layout.timer_activity);
        // 画面が消灯しないようにする
        Window win = getWindow();
        // Besides keeping the screen on, these flags turn the screen on and let this screen appear
        // over and dismiss the keyguard.
        win.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        initLayout();
        initDataList();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // The screen closes when TimerService's TIMER_KILLED broadcast arrives locally; onDestroy
        // unregisters this receiver.
        mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter(TokikoApplication.TIMER_KILLED));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any tick left from an earlier visit is removed first, so only one chain runs after the
        // display is rebuilt.
        mHandler.removeMessages(MESSAGE_UPDATE);
        // 最新の表示
        if (TimerPreferences.enabledTimer(this)) {
            disableInputButtons();
            // The returned delay is the part of a second left before the next whole-second step,
            // so the first tick lines up with the real remaining time. If the saved timer time has
            // already passed, no tick is queued.
            long messageTime = calculateShownTimer();
            if (TimerPreferences.getTimerTime(this) > System.currentTimeMillis()) {
                long lnextTime = SystemClock.uptimeMillis() + messageTime;
                Message message = mHandler.obtainMessage(MESSAGE_UPDATE, lnextTime);
                mHandler.sendMessageAtTime(message, lnextTime);
            }
        } else {
            enableInputButtons();
            // With no timer running, the last started entry is shown again from preferences so it
            // can be restarted unchanged.
            recoverySetTime();
        }
        showSetTime();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeMessages(MESSAGE_UPDATE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the binding is dropped here; the service was also started with startService, so it
        // keeps updating the notification after this screen is gone.
        doUnbindService();
        if ((mLocalBroadcastManager != null) && (mReceiver != null)) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
    }

    private void initLayout() {
        mHourText = (TextView) findViewById(R.id.timeHour);
        mMinText = (TextView) findViewById(R.id.timeMinute);
        mSecText = (TextView) findViewById(R.id.timeSecond);

        findViewById(R.id.button_1_id).setOnClickListener(this);
        findViewById(R.id.button_2_id).setOnClickListener(this);
        findViewById(R.id.button_3_id).setOnClickListener(this);
        findViewById(R.id.button_4_id).setOnClickListener(this);
        findViewById(R.id.button_5_id).setOnClickListener(this);
        findViewById(R.id.button_6_id).setOnClickListener(this);
        findViewById(R.id.button_7_id).setOnClickListener(this);
        findViewById(R.id.button_8_id).setOnClickListener(this);
        findViewById(R.id.button_9_id).setOnClickListener(this);
        findViewById(R.id.button_0_id).setOnClickListener(this);
        findViewById(R.id.button_reset_id).setOnClickListener(this);
        findViewById(R.id.button_start_id).setOnClickListener(this);
        findViewById(R.id.button_stop_id).setOnClickListener(this);
        findViewById(R.id.button_alarm_id).setOnClickListener(this);

        // Clickable - true
        findViewById(R.id.bottomButtons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Keeps the same list object when it exists and fills it with six zeros, which is 00:00:00.
     */
    private void initDataList() {
        if (mNumList == null) {
            mNumList = new ArrayList<Integer>();
        } else {
            mNumList.clear();
        }
        for (int i = 0; i < SHOW_NUMBER_COUNT; i++) {
            mNumList.add(0);
        }
    }

    /**
     * Sets the digits from TimerUtils' remaining time and returns the wait in ms before the first
     * tick. With 65,250 ms left the delay is 250. A remainder under 10 ms is raised to 10, and
     * less than one second left gives all zeros and a return of 0.
     */
    private long calculateShownTimer() {
        TimerUtils.RestTime restTime = TimerUtils.calculateRestTime(this, 0);
        if (restTime.restMs < 1000L) {
            initDataList();
            return 0;
        } else {
            mNumList.clear();
            // Each field is split into ones and then tens to keep the least-significant-first
            // order, so 42 seconds gives index 0 = 2 and index 1 = 4.
            mNumList.add(0, restTime.restSec % 10);
            mNumList.add(1, restTime.restSec / 10);
            mNumList.add(2, restTime.restMin % 10);
            mNumList.add(3, restTime.restMin / 10);
            mNumList.add(4, restTime.restHour % 10);
            mNumList.add(5, restTime.restHour / 10);

            long restShow = restTime.restMs % 1000;
            if (restShow < 10) {
                restShow = 10;
            }
            return restShow;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_1_id) {
            pressedNumber(1);
        } else if (v.getId() == R.id.button_2_id) {
            pressedNumber(2);
        } else if (v.getId() == R.id.button_3_id) {
            pressedNumber(3);
        } else if (v.getId() == R.id.button_4_id) {
            pressedNumber(4);
        } else if (v.getId() == R.id.button_5_id) {
            pressedNumber(5);
        } else if (v.getId() == R.id.button_6_id) {
            pressedNumber(6);
        } else if (v.getId() == R.id.button_7_id) {
            pressedNumber(7);
        } else if (v.getId() == R.id.button_8_id) {
            pressedNumber(8);
        } else if (v.getId() == R.id.button_9_id) {
            pressedNumber(9);
        } else if (v.getId() == R.id.button_0_id) {
            pressedNumber(0);
        } else if (v.getId() == R.id.button_reset_id) {
            pressedReset();
        } else if (v.getId() == R.id.button_start_id) {
            pressedStart();
            sendTimerWidgetUpdate();
        } else if (v.getId() == R.id.button_stop_id) {
            pressedStop();
            sendTimerWidgetUpdate();
        } else if (v.getId() == R.id.button_alarm_id) {
            final Intent intent = new Intent(this, TokikoActivity.class);
            // REORDER_TO_FRONT brings an existing TokikoActivity forward instead of stacking a new
            // one, and finish keeps this screen from staying behind it.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Digits shift in from the right: the new digit takes index 0 and the top digit drops off.
     * Keys 1, 2, 3 give [3,2,1,0,0,0], shown as 00:01:23, and a seventh key discards the oldest
     * digit.
     */
    private void pressedNumber(int value) {
        mNumList.add(0, value);
        mNumList.remove(mNumList.size() - 1);
        showSetTime();
    }

    private void showSetTime() {
        String hour = createHourString();
        mHourText.setText(hour);
        String min = createMinString();
        mMinText.setText(min);
        String sec = createSecString();
        mSecText.setText(sec);
    }

    /**
     * Joins the hours' tens and ones digits and pads values under 10, so 0 and 5 give "05"; the
     * minute and second helpers do the same with indexes 3/2 and 1/0.
     */
    private String createHourString() {
        int hourValue = mNumList.get(5) * 10 + mNumList.get(4);
        if (hourValue < 10) {
            StringBuilder sb = new StringBuilder();
            sb.append("0").append(Integer.toString(hourValue));
            return sb.toString();
        } else {
            return Integer.toString(hourValue);
        }
    }

    private String createMinString() {
        int minValue = mNumList.get(3) * 10 + mNumList.get(2);
        if (minValue < 10) {
            StringBuilder sb = new StringBuilder();
            sb.append("0").append(Integer.toString(minValue));
            return sb.toString();
        } else {
            return Integer.toString(minValue);
        }
    }

    private String createSecString() {
        int secValue = mNumList.get(1) * 10 + mNumList.get(0);
        if (secValue < 10) {
            StringBuilder sb = new StringBuilder();
            sb.append("0").append(Integer.toString(secValue));
            return sb.toString();
        } else {
            return Integer.toString(secValue);
        }
    }

    /**
     * Only the display and TimerService are reset; the saved goal, alarm and enabled flag stay as
     * they are.
     */
    private void pressedReset() {
        initDataList();
        showSetTime();
        stopSoundService();
    }

    /**
     * An all-zero entry is ignored. The goal is now plus the entry, so 00:01:30 pressed at
     * 10:00:00 gives 10:01:30, and the first display tick is queued one second after the press.
     */
    private void pressedStart() {
        if (isAllZero()) {
            return;
        }
        long time = getTimerTime();
        enableTimer(this, time);
        startService(new Intent(this, NotificationUpdateService.class));
        doBindService();
        mGoalTimeMs = time;

        disableInputButtons();
        long lnextTime = SystemClock.uptimeMillis() + 1000L;
        Message message = mHandler.obtainMessage(MESSAGE_UPDATE, lnextTime);
        mHandler.sendMessageAtTime(message, lnextTime);
        TimerPreferences.setTimerTime(this, time);
        // recoverySetTime reads this digit string back when the screen returns with no timer
        // running.
        TimerPreferences.setLastSetTimer(this, getTimeString());
        TimerPreferences.setEnabledTimer(this, true);
    }

    private void pressedStop() {
        AlarmAlertWakeLock.releaseCpuLock();
        stopSoundService();
        disableTimer();
        mHandler.removeMessages(MESSAGE_UPDATE);
        enableInputButtons();
        TimerPreferences.setEnabledTimer(this, false);
    }

    private boolean isAllZero() {
        for (int value : mNumList) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calendar carries the additions over day boundaries, so 00:15:00 entered at 23:50:00 gives
     * 00:05:00 on the next day.
     */
    private long getTimerTime() {
        Calendar rtc = Calendar.getInstance();
        int hourValue = mNumList.get(5) * 10 + mNumList.get(4);
        rtc.add(Calendar.HOUR_OF_DAY, hourValue);

        int minValue = mNumList.get(3) * 10 + mNumList.get(2);
        rtc.add(Calendar.MINUTE, minValue);

        int secValue = mNumList.get(1) * 10 + mNumList.get(0);
        rtc.add(Calendar.SECOND, secValue);
        return rtc.getTimeInMillis();
    }

    /**
     * Writes the digits in list order, least significant first, so 00:01:23 is saved as "321000".
     */
    private String getTimeString() {
        StringBuffer sb = new StringBuffer(SHOW_NUMBER_COUNT);
        for (int value : mNumList) {
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * The broadcast goes to TimerReceiver with TIMER_ALERT_ACTION and request code 0.
     * FLAG_CANCEL_CURRENT cancels an earlier pending intent of the same kind, and RTC_WAKEUP with
     * setExactAndAllowWhileIdle fires at the wall-clock goal even in idle mode.
     */
    public static void enableTimer(Context context, long timerMs) {
        final Intent intent = new Intent(context, TimerReceiver.class);
        intent.setAction(TokikoApplication.TIMER_ALERT_ACTION);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager am = (AlarmManager)
                context.getSystemService(ALARM_SERVICE);
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timerMs, pendingIntent);
    }

    /**
     * An equal intent and request code are rebuilt because AlarmManager matches alarms that way.
     * Unbinding does not clear mServiceInterface, so when a connection was made the service stops
     * itself through its own disableTimer; otherwise it is stopped with stopService.
     */
    private void disableTimer() {
        final Intent intent = new Intent(this, TimerReceiver.class);
        intent.setAction(TokikoApplication.TIMER_ALERT_ACTION);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager am = (AlarmManager)
                getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
        AlarmNotification.dismissTimerNotification(this);

        doUnbindService();
        if (mServiceInterface != null) {
            mServiceInterface.disableTimer();
        } else {
            doUnbindService();
            stopService(new Intent(this, NotificationUpdateService.class));
        }
    }

    /**
     * Stop is enabled only while the other keys are disabled, and the other way round, so a
     * running timer can only be stopped and an idle one only edited or started.
     */
    private void enableInputButtons() {
        findViewById(R.id.button_1_id).setEnabled(true);
        findViewById(R.id.button_2_id).setEnabled(true);
        findViewById(R.id.button_3_id).setEnabled(true);
        findViewById(R.id.button_4_id).setEnabled(true);
        findViewById(R.id.button_5_id).setEnabled(true);
        findViewById(R.id.button_6_id).setEnabled(true);
        findViewById(R.id.button_7_id).setEnabled(true);
        findViewById(R.id.button_8_id).setEnabled(true);
        findViewById(R.id.button_9_id).setEnabled(true);
        findViewById(R.id.button_0_id).setEnabled(true);
        findViewById(R.id.button_reset_id).setEnabled(true);
        findViewById(R.id.button_start_id).setEnabled(true);
        findViewById(R.id.button_stop_id).setEnabled(false);
    }

    private void disableInputButtons() {
        findViewById(R.id.button_1_id).setEnabled(false);
        findViewById(R.id.button_2_id).setEnabled(false);
        findViewById(R.id.button_3_id).setEnabled(false);
        findViewById(R.id.button_4_id).setEnabled(false);
        findViewById(R.id.button_5_id).setEnabled(false);
        findViewById(R.id.button_6_id).setEnabled(false);
        findViewById(R.id.button_7_id).setEnabled(false);
        findViewById(R.id.button_8_id).setEnabled(false);
        findViewById(R.id.button_9_id).setEnabled(false);
        findViewById(R.id.button_0_id).setEnabled(false);
        findViewById(R.id.button_reset_id).setEnabled(false);
        findViewById(R.id.button_start_id).setEnabled(false);
        findViewById(R.id.button_stop_id).setEnabled(true);
    }

    /**
     * Restores one digit per index from the saved string; null leaves the current digits. The
     * string needs at least six decimal digits, as getTimeString writes.
     */
    private void recoverySetTime() {
        String lastSetTime = TimerPreferences.getLastSetTimer(this);
        if (lastSetTime == null) {
            return;
        }
        mNumList.clear();
        for (int i = 0; i < SHOW_NUMBER_COUNT; i++) {
            String substring = lastSetTime.substring(i, i + 1);
            int value = Integer.parseInt(substring);
            mNumList.add(i, value);
        }
    }

    private void sendTimerWidgetUpdate() {
        Intent intent = new Intent(this, TimerWidgetProvider.class);
        intent.setAction(TimerWidgetProvider.ACTION_TIMER_IMAGE_UPDATE);
        sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ID_SETTING, 0, getString(R.string.settings_timer_str))
            .setIcon(android.R.drawable.ic_menu_preferences);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString title = new SpannableString(menu.getItem(i).getTitle().toString());
            title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), 0);
            item.setTitle(title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case MENU_ID_SETTING:
            startActivity(new Intent(this, TimerSettingsActivity.class));
            break;
        }
        return true;
    }

    /**
     * Binding goes through the application context, and doUnbindService uses the same context.
     * mIsBound keeps either call from running twice, because unbinding a connection that is not
     * bound throws.
     */
    private void doBindService() {
        if (!mIsBound) {
            Intent intent = new Intent(this, NotificationUpdateService.class);
            getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    private void doUnbindService() {
        if (mIsBound) {
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void stopSoundService() {
        stopService(new Intent(this, TimerService.class));
    }
}
