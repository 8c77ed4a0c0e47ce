package jp.zalrevan.alarmclock.tokiko.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.zalrevan.alarmclock.tokiko.R;

/**
 * Counts the app's starts and, once the app has been used often enough over enough days, asks
 * one time whether the user will rate it.
 */
public class RateThisApp {
    private static final String PREF_NAME = "RateThisApp";
    /** Time of the first start in ms */
    private static final String KEY_FIRST_START_TIME = "first_start_time";
    /** Number of starts */
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    /** True once the user has answered the question */
    private static final String KEY_ASKED = "asked";

    /** Starts needed before asking */
    private static final int LAUNCH_COUNT_THRESHOLD = 10;
    /** Days since the first start needed before asking */
    private static final long DAYS_THRESHOLD = 7;

    /** True once the dialog has been shown in this process, so it is not shown twice */
    private static boolean sShown;

    /**
     * Counts one start, and keeps its time when it is the first.
     *
     * @param context context
     */
    public static void onStart(Context context) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        if (pref.getLong(KEY_FIRST_START_TIME, 0) == 0) {
            editor.putLong(KEY_FIRST_START_TIME, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_COUNT, pref.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        editor.commit();
    }

    /**
     * Shows the rate dialog when it has not been answered yet, the app has started at least 10
     * times and the first start is at least 7 days ago. It is shown at most once a process, and
     * either answer keeps it from being shown again; yes opens the store page of this package.
     *
     * @param context the activity the dialog is shown on
     */
    public static void showRateNotificationIfNeeded(final Context context) {
        SharedPreferences pref = getPreferences(context);
        if (sShown || pref.getBoolean(KEY_ASKED, false)) {
            return;
        }
        if (pref.getInt(KEY_LAUNCH_COUNT, 0) < LAUNCH_COUNT_THRESHOLD) {
            return;
        }
        long firstStart = pref.getLong(KEY_FIRST_START_TIME, 0);
        if (System.currentTimeMillis() - firstStart < DAYS_THRESHOLD * 24 * 60 * 60 * 1000L) {
            return;
        }

        sShown = true;
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAsked(context);
                        Uri uri = Uri.parse("http://market.android.com/details?id="
                                + context.getPackageName());
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAsked(context);
                    }
                })
                // The back key does not close it, so it ends only with a recorded answer.
                .setCancelable(false)
                .show();
    }

    private static void setAsked(Context context) {
        getPreferences(context).edit().putBoolean(KEY_ASKED, true).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
