package jp.zalrevan.alarmclock.tokiko;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.zalrevan.alarmclock.tokikofree.provider.TokikoFreeProvider;

/**
 * The start: Robolectric, the host here, launches the main screen from the app's own manifest,
 * Application class and resources, and this prints what the screen shows. Not one of the tests
 * (its name matches no test pattern); run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStart {

    @Test
    public void start() {
        // On a device the process start creates the manifest's provider before any activity; Robolectric
        // creates it only on first use, so the host's part is done here.
        Robolectric.setupContentProvider(TokikoFreeProvider.class);
        ActivityController<TokikoActivity> controller =
                Robolectric.buildActivity(TokikoActivity.class).setup();
        TokikoActivity activity = controller.get();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.alarmGroupList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder(
                    ((CheckBox) row.findViewById(R.id.valid_check_box)).isChecked() ? "[x]" : "[ ]");
            appendTexts(row, line);
            System.out.println(line);
        }
        controller.pause().stop().destroy();
    }

    /** Appends the text of every visible TextView under the view, in layout order. */
    private static void appendTexts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof CheckBox)) {
            line.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
