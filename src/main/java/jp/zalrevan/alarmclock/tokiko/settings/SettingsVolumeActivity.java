/*
 * Shows a seek bar for choosing a sound volume and returns the choice to the caller as an activity
 * result. The bar starts from the launching intent's extra, and OK sends the bar's progress back
 * under that same key.
 */
package jp.zalrevan.alarmclock.tokiko.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import jp.zalrevan.alarmclock.tokiko.R;

public class SettingsVolumeActivity extends Activity {
    public static final String EXTRA_SOUND_VOLUME = "EXTRA_SOUND_VOLUME";
    private SeekBar mSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because the platform
        // rejects it afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_volume_activity);

        mSeekBar = (SeekBar) findViewById(R.id.sound_volume_seekbar);

        Button okButton = (Button) findViewById(R.id.setting_volume_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SOUND_VOLUME, mSeekBar.getProgress());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.setting_volume_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               // Cancel sends no data intent, so callers must check the result code before reading
               // the volume extra.
               setResult(RESULT_CANCELED);
               finish();
           }
        });
        updateVolumeValue();
    }

    /**
     * A missing extra gives 3, and any value outside 0 to 8 is also replaced by 3, so an extra of
     * 12 puts the bar at 3.
     */
    private void updateVolumeValue() {
        Intent startIntent = getIntent();
        int volume = startIntent.getIntExtra(EXTRA_SOUND_VOLUME, 3);
        if ((volume < 0) || (volume > 8)) {
            mSeekBar.setProgress(3);
        } else {
            mSeekBar.setProgress(volume);
        }
    }
}
