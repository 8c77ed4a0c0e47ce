package jp.zalrevan.alarmclock.tokiko.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.TokikoActivity;
import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

@RunWith(RobolectricTestRunner.class)
public class RateThisAppTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        app = RuntimeEnvironment.getApplication();
        // no permission request, so the only dialog or started screen can be the rate prompt
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static AlertDialog startMain() {
        Robolectric.buildActivity(TokikoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The prompt needs 10 starts and 7 days since the first; it appears once, unanswered too, and yes opens the store page. */
    @Test
    public void promptsOnceAfterThresholds() {
        assertNull(startMain());
        SharedPreferences prefs = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("launch_count", 0));
        // counted often enough, but the first start was only 6 days ago
        prefs.edit().putInt("launch_count", 20)
                .putLong("first_start_time", System.currentTimeMillis() - 6 * DAY).commit();
        assertNull(startMain());
        // 8 days ago, and this start is the 9th, then the 10th
        prefs.edit().putInt("launch_count", 8)
                .putLong("first_start_time", System.currentTimeMillis() - 8 * DAY).commit();
        assertNull(startMain());
        AlertDialog dialog = startMain();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rate_dialog_message), shadowOf(dialog).getMessage().toString());
        assertSame(dialog, startMain()); // unanswered: coming back shows no second copy

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=" + app.getPackageName(), store.getDataString());
        assertSame(dialog, startMain()); // answered: no new prompt
    }
}
