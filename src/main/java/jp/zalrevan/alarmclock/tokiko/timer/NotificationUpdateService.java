/*
 * Keeps a notification showing the remaining countdown time, refreshed once a second until a
 * wall-clock goal passes. A client binds, gets the service through LocalBinder and calls
 * enableTimer with the goal. That starts a Handler tick chain and registers screen on and off
 * receivers, so ticking pauses while the screen is off and resumes when it comes back on. Each
 * tick formats the remaining time from TimerUtils and posts it through AlarmNotification. The goal
 * passing, or disableTimer, ends the work with stopSelf, and terminate clears the ticks and
 * receivers.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import jp.zalrevan.alarmclock.tokiko.worker.AlarmNotification;

public class NotificationUpdateService extends Service implements INotificationUpdate {
    private static final int MESSAGE_UPDATE = 1;
    private long mGoalTimeMs;
    /**
     * Guards receiver registration so that repeated enableTimer calls register only once and
     * terminate only unregisters what was registered.
     */
    private boolean mRegisterFlg = false;

    public class LocalBinder extends Binder {
        NotificationUpdateService getService() {
            return NotificationUpdateService.this;
        }
    }
    private BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                startRepeatHandler();
            }
        }
    };
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mHandler.removeMessages(MESSAGE_UPDATE);
            }
        }
    };
    /**
     * Each tick is queued at the previous tick's planned uptime plus 1000 ms rather than at the
     * time it ran, so late delivery does not add drift: a tick planned for 5000 that runs at 5030
     * queues the next one at 6000. The stop test uses System.currentTimeMillis because the goal is
     * a wall-clock time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE) {
                updateNotification();
                if (System.currentTimeMillis() < mGoalTimeMs) {
                    long messageTimeMs = (Long) msg.obj + 1000L;
                    Message message = mHandler.obtainMessage(MESSAGE_UPDATE, messageTimeMs);
                    mHandler.sendMessageAtTime(message, messageTimeMs);
                } else {
                    stopSelf();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public void enableTimer(long goalTimeMs) {
        mGoalTimeMs = goalTimeMs;
        startRepeatHandler();
        if (!mRegisterFlg) {
            mRegisterFlg = true;
            registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }

    private void startRepeatHandler() {
        // A tick chain already running is dropped, so only one chain refreshes the notification.
        mHandler.removeMessages(MESSAGE_UPDATE);
        // The current uptime makes the first refresh run as soon as the looper reaches it, and it
        // is also the base that later ticks add 1000 ms to.
        long messageTimeMs = SystemClock.uptimeMillis();
        Message message = mHandler.obtainMessage(MESSAGE_UPDATE, messageTimeMs);
        mHandler.sendMessageAtTime(message, messageTimeMs);
    }

    public void disableTimer() {
        // terminate also runs again in onDestroy; mRegisterFlg stops that second call from
        // unregistering the receivers twice.
        terminate();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        terminate();
    }

    private void terminate() {
        mHandler.removeMessages(MESSAGE_UPDATE);
        if (mRegisterFlg) {
            mRegisterFlg = false;
            unregisterReceiver(mScreenOnReceiver);
            unregisterReceiver(mScreenOffReceiver);
        }
    }

    /**
     * Hours are left out when zero and padded to two digits from 1 to 9, while minutes and seconds
     * always have two digits: 1 h 5 min 7 s gives "01:05:07" and 42 s gives "00:42".
     */
    private void updateNotification() {
        TimerUtils.RestTime now = TimerUtils.calculateRestTime(this, mGoalTimeMs);
        StringBuilder sb = new StringBuilder();
        if (now.restHour > 9) {
            sb.append(now.restHour).append(":");
        } else if (now.restHour > 0) {
            sb.append("0").append(now.restHour).append(":");
        }
        if (now.restMin > 9) {
            sb.append(now.restMin).append(":");
        } else if (now.restMin > 0) {
            sb.append("0").append(now.restMin).append(":");
        } else {
            sb.append("00").append(":");
        }
        if (now.restSec > 9) {
            sb.append(now.restSec);
        } else if (now.restSec > 0) {
            sb.append("0").append(now.restSec);
        } else {
            sb.append("00");
        }
        AlarmNotification.showTimerNotification(this, sb.toString());
    }
}
