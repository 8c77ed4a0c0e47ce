/*
 * Contract for starting and stopping a countdown refresh toward a goal time.
 */
package jp.zalrevan.alarmclock.tokiko.timer;

public interface INotificationUpdate {
    void enableTimer(long goalTimeMs);
    void disableTimer();
}
