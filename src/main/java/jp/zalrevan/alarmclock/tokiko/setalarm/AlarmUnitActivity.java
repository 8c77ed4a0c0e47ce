/*
 * Edits one stored alarm unit, chosen by the id in the launching intent, through a four-digit
 * on-screen keypad plus sound, volume, fade-in, vibration and name controls. onCreate loads the
 * unit into the views. Each digit press then goes through transNumData, which writes one digit and
 * advances mTarget to the next position. It then calls refreshHighLight and refreshBtn so the
 * highlight and the enabled keys match the new position. Tapping a digit view jumps mTarget to
 * that position. The OK button rebuilds a Unit from the views and writes it back, while the sound
 * picker and name editor return their values through onActivityResult.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.SmallDialogs;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.util.PermissionUtil;

public class AlarmUnitActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Request codes let onActivityResult tell a sound-picker result from a name-editor result.
     */
    private static final int REQUEST_CODE_SOUND = 1;
    private static final int REQUEST_CODE_EDIT = 2;

    /**
     * EXTRA_UNIT_ID is read in onCreate, while the two sound keys are read from the picker's
     * result intent.
     */
    public static final String EXTRA_UNIT_ID = "EXTRA_UNIT_ID";
    public static final String EXTRA_SOUND_TITLE = "EXTRA_SOUND_TITLE";
    public static final String EXTRA_SOUND_URI = "EXTRA_SOUND_URI";

    /**
     * Which digit the keypad currently writes; each value is used alone as a switch case and never
     * combined, and TARGET_NOTHING means all four digits are entered and every key is drawn
     * disabled.
     */
    protected static final int TARGET_NOTHING = 0;
    protected static final int TARGET_MINUTE_LOW = 1;
    protected static final int TARGET_MINUTE_HIGH = 2;
    protected static final int TARGET_HOUR_LOW = 4;
    protected static final int TARGET_HOUR_HIGH = 8;

    /**
     * The four digit views show the hour and minute tens and units, and the fl_ views behind them
     * carry the highlight background for the active digit.
     */
    TextView tv_hour_h, tv_hour_l;
    TextView tv_minute_h, tv_minute_l;
    TextView fl_hour_h, fl_hour_l;
    TextView fl_minute_h, fl_minute_l;
    TextView sound_title;
    SeekBar mSeekBar;
    CheckBox fade_in, vibration;

    /**
     * Current keypad position, one of the TARGET_ constants; set in onCreate, by transNumData as
     * digits are entered, and by onTouch when a digit view is tapped.
     */
    protected int mTarget;

    LinearLayout sound_choice;

    /**
     * Keypad buttons indexed by the digit they enter, so BUTTON_LAYOUT[3] is the "3" key;
     * refreshBtn relies on this order to enable a run of keys such as 0 to 2.
     */
    protected Button[] BUTTON_LAYOUT;

    private long mUnitId;

    /**
     * Resource ids for the digit keys in digit order 0 to 9, used to fill BUTTON_LAYOUT.
     */
    private int[] BUTTON_ID = {
            R.id.button_0_id,
            R.id.button_1_id,
            R.id.button_2_id,
            R.id.button_3_id,
            R.id.button_4_id,
            R.id.button_5_id,
            R.id.button_6_id,
            R.id.button_7_id,
            R.id.button_8_id,
            R.id.button_9_id
    };

    /**
     * Sound URI kept as a field because no view shows it; it is loaded from the unit, replaced by
     * the picker result, passed to the test player and saved.
     */
    String sound_uri;
    
    private static final int MENU_ID_VERSION = 2;
    
    private TextView mNameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set switch actionBar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.unit_setting_title));
        
        // The layout must be set before the two lookups below, since both call findViewById on it;
        // subclasses pick their layout here.
        setLayout();
        setButtonListener();
        initLayoutInfo();

        // A missing extra reads as 0, so a launch without a unit id closes the screen before
        // anything is loaded or saved.
        mUnitId = getIntent().getLongExtra(EXTRA_UNIT_ID, 0);
        if (mUnitId == 0) {
            finish();
            return;
        }

        //Restore for setting info
        setInfoSerial();

        // Entry starts at the hour tens digit, with the keys limited to match.
        mTarget = TARGET_HOUR_HIGH;
        refreshHighLight();
        refreshBtn();

    }

    protected void setLayout() {
        setContentView(R.layout.unit_set_activity);
    }

    private void initLayoutInfo(){
        tv_hour_h = (TextView)findViewById(R.id.hour_high_id);
        tv_hour_h.setOnTouchListener(this);
        tv_hour_l = (TextView)findViewById(R.id.hour_low_id);
        tv_hour_l.setOnTouchListener(this);
        tv_minute_h = (TextView)findViewById(R.id.minute_high_id);
        tv_minute_h.setOnTouchListener(this);
        tv_minute_l = (TextView)findViewById(R.id.minute_low_id);
        tv_minute_l.setOnTouchListener(this);
        fl_hour_h = (TextView)findViewById(R.id.hour_high_back_id);
        fl_hour_l = (TextView)findViewById(R.id.hour_low_back_id);
        fl_minute_h = (TextView)findViewById(R.id.minute_high_back_id);
        fl_minute_l = (TextView)findViewById(R.id.minute_low_back_id);

        sound_title = (TextView)findViewById(R.id.alarm_sound_tv);
        sound_title.setOnClickListener(this);
        mSeekBar = (SeekBar)findViewById(R.id.sound_volume_seekbar);
        fade_in = (CheckBox)findViewById(R.id.fade_in_check_id);
        vibration = (CheckBox)findViewById(R.id.vibrating_alert_id);

        mNameText = (TextView)findViewById(R.id.alarm_name_id);
        mNameText.setOnClickListener(this);
    }

    protected void setButtonListener(){
        View btn;
        btn = findViewById(R.id.alarm_setting_ok);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.alarm_setting_cancel);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.alarm_sound_test_btn);
        btn.setOnClickListener(this);
        BUTTON_LAYOUT = new Button[10];
        for(int i=0; i<10; i++){
            BUTTON_LAYOUT[i] = (Button)findViewById(BUTTON_ID[i]);
            BUTTON_LAYOUT[i].setOnClickListener(this);
        }
    }

    /**
     * Reads the unit from the database and copies each field into the views; the hour digits go
     * through the restore hooks so a subclass can show the hour in another form.
     */
    private void setInfoSerial() {
        //restore alarm list info setting info
        Unit unit = TokikoDBAccessor.getUnit(this, mUnitId);

        // These hold the minute's tens and units, e.g. minute 45 gives 4 and 5.
        int minute_high = unit.minute / 10;
        int minute_low = unit.minute % 10;

        tv_hour_h.setText(restoreHourHigh(unit.hour));
        tv_hour_l.setText(restoreHourLow(unit.hour));
        tv_minute_h.setText(Integer.toString(minute_high));
        tv_minute_l.setText(Integer.toString(minute_low));

        sound_title.setText(unit.soundTitle);
        mSeekBar.setProgress(unit.volume);
        fade_in.setChecked(unit.fadein);
        vibration.setChecked(unit.vibration);

        sound_uri = unit.soundPath;
        mNameText.setText(unit.name);

    }

    /**
     * Split a 24-hour value into digit strings, e.g. hour 7 gives "0" and "7", hour 23 gives "2"
     * and "3".
     */
    protected String restoreHourHigh(int alarm_hour) {
        return Integer.toString(alarm_hour / 10);
    }
    protected String restoreHourLow(int alarm_hour) {
        return Integer.toString(alarm_hour % 10);
    }

    @Override
    public void onClick(View v) {
        // OK saves and reports RESULT_OK; cancel closes without writing, so on-screen edits are
        // dropped.
        if(v.getId() == R.id.alarm_setting_ok) {
            updateDB();
            setResult(RESULT_OK);
            finish();
        } else if(v.getId() == R.id.alarm_setting_cancel) {
            finish();
        } else if(v.getId() == R.id.alarm_sound_test_btn) {
            // The test player gets the current, unsaved screen values, so the user can hear a
            // setting before confirming it.
            Intent intent = new Intent(this, TestPlayActivity.class);

            intent.putExtra(TestPlayActivity.EXTRA_TEST_UNIT_ID, mUnitId);
            intent.putExtra(TestPlayActivity.EXTRA_TEST_SOUND_URI, sound_uri);
            intent.putExtra(TestPlayActivity.EXTRA_TEST_VOLUME, mSeekBar.getProgress());
            intent.putExtra(TestPlayActivity.EXTRA_TEST_VIBRATE, vibration.isChecked());
            intent.putExtra(TestPlayActivity.EXTRA_TEST_FADEIN, fade_in.isChecked());

            startActivity(intent);
        } else if (v.getId() == R.id.alarm_sound_tv) {
            // Without storage read access the picker isn't opened; a permission request is made
            // and a toast shown, and the user has to tap the title again once access is granted.
            if (PermissionUtil.hasPermissionReadExternalStorage(this) == true) {
                Intent intent = new Intent(this, AlarmSoundActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SOUND);
            } else {
                PermissionUtil.requestStorageReadPermissionIfNeed(this);
                Toast.makeText(this, R.string.toast_need_storage_access_permission, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.alarm_name_id) {
            Intent intent = new Intent(this, NameEditDialog.class);

            // The current name is passed in so the dialog opens with it, and the new name comes
            // back under the same extra key.
            intent.putExtra(NameEditDialog.EXTRA_NAME_EDIT, mNameText.getText().toString());
            intent.putExtra(NameEditDialog.EXTRA_NAME_TYPE, NameEditDialog.NAME_TYPE_UNIT);

            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } else if(v.getId() == R.id.button_0_id) {
            transNumData(0);
        } else if(v.getId() == R.id.button_1_id) {
            transNumData(1);
        } else if(v.getId() == R.id.button_2_id) {
            transNumData(2);
        } else if(v.getId() == R.id.button_3_id) {
            transNumData(3);
        } else if(v.getId() == R.id.button_4_id) {
            transNumData(4);
        } else if(v.getId() == R.id.button_5_id) {
            transNumData(5);
        } else if(v.getId() == R.id.button_6_id) {
            transNumData(6);
        } else if(v.getId() == R.id.button_7_id) {
            transNumData(7);
        } else if(v.getId() == R.id.button_8_id) {
            transNumData(8);
        } else if(v.getId() == R.id.button_9_id) {
            transNumData(9);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the current sound and name unchanged.
        if (requestCode == REQUEST_CODE_SOUND) {
            if (resultCode == RESULT_OK) {
                String uri = data.getStringExtra(EXTRA_SOUND_URI);
                sound_uri = uri;

                String title = data.getStringExtra(EXTRA_SOUND_TITLE);
                sound_title.setText(title);
            }
        } else if (requestCode == REQUEST_CODE_EDIT) {
            if (resultCode == RESULT_OK) {
                //OK pressed
                String newName = data.getStringExtra(NameEditDialog.EXTRA_NAME_EDIT);
                mNameText.setText(newName);
            }
        }

    }

    private void updateDB() {
        // Builds a fresh Unit from what is on screen rather than editing the loaded one; time is
        // written as 0 and the other fields come from the views or sound_uri.
        Unit unit = new Unit();
        unit.id = mUnitId;

        unit.hour = getHourSaveValue();
        unit.minute = getMinSaveValue();

        unit.time = 0L;
        unit.soundPath = sound_uri;
        unit.soundTitle = sound_title.getText().toString();
        unit.volume = mSeekBar.getProgress();
        unit.fadein = fade_in.isChecked();
        unit.vibration = vibration.isChecked();
        unit.name = mNameText.getText().toString();

        TokikoDBAccessor.updateUnit(this, unit);
    }

    /**
     * Joins the two hour digit views back into a number, e.g. "1" and "7" give 17.
     */
    protected int getHourSaveValue() {
        String hour_h = tv_hour_h.getText().toString();
        String hour_l = tv_hour_l.getText().toString();
        int save_value = (Integer.valueOf(hour_h) * 10 +
                               Integer.valueOf(hour_l));
        return save_value;
    }

    protected int getMinSaveValue() {
        String min_h = tv_minute_h.getText().toString();
        String min_l = tv_minute_l.getText().toString();
        int savevalue = (Integer.valueOf(min_h) * 10 +
                Integer.valueOf(min_l));
        return savevalue;
    }

    /**
     * Writes num into the digit at mTarget only if it is valid there, then moves to the next
     * digit; a rejected digit changes nothing and the position stays. The limits keep a 24-hour
     * time: hour tens 0 to 2, hour units 0 to 3 when the tens is 2, minute tens 0 to 5.
     */
    protected void transNumData(int num) {
        switch (mTarget) {
            case TARGET_HOUR_HIGH:
                if(num >= 0 && num <= 2) {
                    tv_hour_h.setText(Integer.toString(num));
                    mTarget = TARGET_HOUR_LOW;
                    refreshHighLight();
                    refreshBtn();
                }
                // Changing the tens to 2 while the units is above 3 clamps the units, e.g. 19
                // becomes 23 on entering 2 rather than 29.
                if((num == 2) && (3 < Integer.valueOf(tv_hour_l.getText().toString()))) {
                    tv_hour_l.setText(Integer.toString(3));
                }
                break;

            case TARGET_HOUR_LOW :
                // The units limit depends on the tens digit already on screen, so after "2" only 0
                // to 3 are accepted.
                if("2".equals(tv_hour_h.getText().toString())) {
                    if(num >=0 && num <=3) {
                        tv_hour_l.setText(Integer.toString(num));
                        mTarget = TARGET_MINUTE_HIGH;
                        refreshHighLight();
                        refreshBtn();
                    }
                } else {
                    if(num >=0 && num <= 9) {
                        tv_hour_l.setText(Integer.toString(num));
                        mTarget = TARGET_MINUTE_HIGH;
                        refreshHighLight();
                        refreshBtn();
                    }
                }
                break;

            case TARGET_MINUTE_HIGH :
                if(num >=  0 && num <= 5) {
                    tv_minute_h.setText(Integer.toString(num));
                    mTarget= TARGET_MINUTE_LOW;
                    refreshHighLight();
                    refreshBtn();
                }
                break;

            case TARGET_MINUTE_LOW :
                if(num >= 0 && num <= 9) {
                    tv_minute_l.setText(Integer.toString(num));
                    // After the last minute digit nothing is selected, so further keys are ignored
                    // until a digit view is tapped.
                    mTarget = TARGET_NOTHING;
                    refreshHighLight();
                    refreshBtn();
                }
                break;  //don't do anymore

            case TARGET_NOTHING:
                //time nothing
            default:
                //time setting end
                break;
        }
    }

    /**
     * Clears all four highlight backgrounds first so only the active digit ends up highlighted,
     * then fades that one in over 100 ms; TARGET_NOTHING leaves none highlighted.
     */
    protected void refreshHighLight() {
        Resources r = getResources();
        fl_hour_h.setBackgroundDrawable(null);
        fl_hour_l.setBackgroundDrawable(null);
        fl_minute_h.setBackgroundDrawable(null);
        fl_minute_l.setBackgroundDrawable(null);

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(100);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());


        switch (mTarget) {
            case TARGET_MINUTE_LOW :
                fl_minute_l.setBackgroundDrawable(r.getDrawable(R.drawable.background_highlight));
                fl_minute_l.startAnimation(anim);
                break;

            case TARGET_MINUTE_HIGH :
                fl_minute_h.setBackgroundDrawable(r.getDrawable(R.drawable.background_highlight));
                fl_minute_h.startAnimation(anim);
                break;

            case TARGET_HOUR_LOW :
                fl_hour_l.setBackgroundDrawable(r.getDrawable(R.drawable.background_highlight));
                fl_hour_l.startAnimation(anim);
                break;

            case TARGET_HOUR_HIGH :
                fl_hour_h.setBackgroundDrawable(r.getDrawable(R.drawable.background_highlight));
                fl_hour_h.startAnimation(anim);
                break;

            case TARGET_NOTHING:
                //time nothing
            default:
                //time setting end
                break;
        }
    }

    /**
     * Colours the keys to match transNumData's limits for the current position: keys below the
     * limit look enabled and the rest disabled, e.g. at the hour tens a limit of 3 enables 0, 1
     * and 2. Every key keeps its click listener, so transNumData still does the checking.
     */
    protected void refreshBtn() {
        Resources r = getResources();

        // enabled buttons each get their own drawable instance, disabled ones share one
        Drawable disable_d = r.getDrawable(R.drawable.ts_d_disable_btn);
        int limit;
        switch (mTarget) {
            case TARGET_MINUTE_LOW:
                for(int i=0; i<10; i++) {
                    BUTTON_LAYOUT[i].setBackgroundDrawable(r.getDrawable(R.drawable.ts_e_enable_push));
                }
                break;

            case TARGET_MINUTE_HIGH:
                limit=6;
                for(int i=0; i<limit; i++) {
                    BUTTON_LAYOUT[i].setBackgroundDrawable(r.getDrawable(R.drawable.ts_e_enable_push));
                }
                for(int j=limit;j<10; j++){
                    BUTTON_LAYOUT[j].setBackgroundDrawable(disable_d);
                }
                break;

            case TARGET_HOUR_LOW:
                //limit changes when hour_h = 2
                if("2".equals(tv_hour_h.getText().toString())) {
                    limit = 4;
                    for(int i=0; i<limit; i++) {
                        BUTTON_LAYOUT[i].setBackgroundDrawable(r.getDrawable(R.drawable.ts_e_enable_push));
                    }
                    for(int j=limit;j<10; j++){
                        BUTTON_LAYOUT[j].setBackgroundDrawable(disable_d);
                    }
                } else {
                    for(int i=0; i<10; i++) {
                        BUTTON_LAYOUT[i].setBackgroundDrawable(r.getDrawable(R.drawable.ts_e_enable_push));
                    }
                }
                break;

            case TARGET_HOUR_HIGH:
                limit = 3;
                for(int i=0; i<limit; i++) {
                    BUTTON_LAYOUT[i].setBackgroundDrawable(r.getDrawable(R.drawable.ts_e_enable_push));
                }
                for(int j=limit;j<10; j++){
                    BUTTON_LAYOUT[j].setBackgroundDrawable(disable_d);
                }
                break;

            case TARGET_NOTHING:
            default:
                for(int i=0; i<10; i++) {
                    BUTTON_LAYOUT[i].setBackgroundDrawable(disable_d);
                }
                break;
        }
    }

    /**
     * Moves the keypad to a tapped digit and recolours the keys; onTouch refreshes the highlight
     * afterwards.
     */
    private void TimeSetting(int Time_Btn) {
        mTarget = Time_Btn;
        refreshBtn();
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Only the initial press selects a digit, and returning false leaves the event unconsumed
        // for the view's normal handling.
        if (e.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if(v.getId() == R.id.hour_high_id) {
            TimeSetting(TARGET_HOUR_HIGH);
        } else if(v.getId() == R.id.hour_low_id) {
            TimeSetting(TARGET_HOUR_LOW);
        } else if(v.getId() == R.id.minute_high_id) {
            TimeSetting(TARGET_MINUTE_HIGH);
        } else if(v.getId() == R.id.minute_low_id) {
            TimeSetting(TARGET_MINUTE_LOW);
        }
        // Runs for every press on the four digit views, the only views this listener is registered
        // on.
        refreshHighLight();
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        menu.add(Menu.NONE, MENU_ID_VERSION, Menu.NONE, getString(R.string.version_menu)).setIcon(android.R.drawable.ic_menu_info_details);
        
        // Recolours each item title present at this point to white by wrapping it in a span over
        // its full length.
        for(int i=0; i< menu.size(); i++){
            MenuItem menuItem = menu.getItem(i);
            SpannableString spanable = new SpannableString(menu.getItem(i).getTitle().toString());
            spanable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanable.length(), 0);
            menuItem.setTitle(spanable);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        switch (item.getItemId()) {
        
        case MENU_ID_VERSION:
            (new SmallDialogs()).showAboutDialog(this);
            break;
        // The action-bar up arrow closes the screen without saving, the same as cancel.
        case android.R.id.home: //Button back from actionBar
            finish();
            break;
        }
        return true;        
    }
}
