/*
 * Edits one alarm group, which is loaded from the database using the id passed in EXTRA_GROUP_ID.
 * The screen covers the group's name, its manner and alarm-mode radio choices, its once/weekday
 * repeat bitmask, its optional timeout and snooze settings, and the list of alarm units it
 * contains. Edits are held in mGroup and mWeekState. onStop writes them back unless the OK button
 * has already saved them, and OK also enables the group and its units and returns RESULT_OK. Each
 * onStart rebuilds the unit rows from a time-ordered query. Row taps, row long-taps and the
 * options menu open the unit editor, change skip or delete, or add units, calling
 * Alarms.setNextAlert after unit edits and skip/delete choices.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Formatter;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.ProviderUtil;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.worker.Alarms;

/**
 * Serves as the single click listener for the name text, the eight day buttons and the OK button,
 * and onClick tells them apart by view id.
 */
public class AlarmGroupActivity extends Activity implements OnClickListener {
    
    /**
     * Bit layout of Group.week: bit 7 marks a one-time alarm, and bits 6 down to 0 are Sunday down
     * to Monday. For example, Mon+Wed+Fri packs to 1|4|16 = 21, and once alone is 128.
     */
    static final public int BIT_ONCE = 1 << 7;
    static final public int BIT_SUN = 1 << 6;
    static final public int BIT_SAT = 1 << 5;
    static final public int BIT_FRI = 1 << 4;
    static final public int BIT_THU = 1 << 3;
    static final public int BIT_WED = 1 << 2;
    static final public int BIT_TUE = 1 << 1;
    static final public int BIT_MON = 1;
    
    /**
     * Intent extra key for the group id. onCreate reads it, and every result intent sent back
     * carries it.
     */
    static final public String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    
    /**
     * The day buttons are kept as fields so refreshWeekBtnImages and pushWeekBtnImages can restyle
     * them after any toggle.
     */
    private Button once_btn, mon_btn, tue_btn, wed_btn, thu_btn;
    private Button fri_btn, sat_btn, sun_btn;
    
    /**
     * Set to this in onCreate so that anonymous listeners and dialog callbacks can reach the
     * activity context.
     */
    private Context mContext = null;
    private Group mGroup = null;
    
    /**
     * Container for the unit rows. dispAlarmUnitInfo clears it and inflates one row per unit, and
     * selectDelete removes single rows from it.
     */
    private LinearLayout mListLinearLayout;

    /**
     * Shows mGroup.name. Tapping it opens NameEditDialog, and a confirmed result writes the new
     * text back here and into mGroup.
     */
    private TextView mNameTextView;
    
    // 選択確認用(保存時に参照される)
    private WeekState mWeekState;
    
    /**
     * Request codes that let onActivityResult tell a result from the name editor apart from one
     * returned by the unit editor.
     */
    private static final int REQUEST_CODE_GROUP_NAME = 1;
    private static final int REQUEST_CODE_ALARM_TIME = 2;

    /**
     * Pads hour and minute to two digits; for example, hour 7 and minute 5 format as "07 : 05".
     */
    private static final String ALARM_TIME_FORMAT = "%02d : %02d";

    /**
     * Set to true only by the OK button. onStop checks it and skips its fallback save, because OK
     * has already written the group.
     */
    private boolean mUpdatedFlg = false;
    
    // Menu item ITEM ID
    private static final int MENU_ID_ADDING = Menu.FIRST + 1;
    /**
     * The upgrade item is added to the menu only when TokikoApplication.mPaidVersion is false.
     */
    private static final int MENU_ID_UPGRADE = Menu.FIRST + 2;

    /**
     * Per-group unit caps checked before adding a unit: 3 when mPaidVersion is false, 30 when it
     * is true.
     */
    private static final int LIMIT_UNIT_COUNT_FREE = 3;
    private static final int LIMIT_UNIT_COUNT = 30;
    
    /**
     * An alarmTimeout at or above this value displays as the no-limit string. Negative values are
     * shown as seconds and the rest as minutes.
     */
    private static final int ALARM_TIMEOUT_NO_LIMIT = 100000;

    /**
     * Number of unit rows currently shown. dispAlarmUnitInfo resets and recounts it, selectDelete
     * decrements it, and both the add limit and the delete guard compare against it.
     */
    private static int mAlmCnt = 0;

    /**
     * Unpacked form of the week bitmask, with one flag per bit. dispWeekSetting fills it from
     * mGroup.week, and getWeekInt packs it back.
     */
    class WeekState {
        public boolean once;
        public boolean mon;
        public boolean tue;
        public boolean wed;
        public boolean thu;
        public boolean fri;
        public boolean sat;
        public boolean sun;
    }

    /**
     * The order of steps matters. The layout must be set before any findViewById, mGroup must be
     * loaded before the three setup calls that read it, and mWeekState must exist before
     * dispWeekSetting fills it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.group_setting_title));
        
        setContentView(R.layout.group_set_activity);
        
        Intent intent = getIntent();
        // A missing extra yields the default 0, which is treated as having no group to edit.
        long groupId = intent.getLongExtra(EXTRA_GROUP_ID, 0L);
        if (0L == groupId) {
            finish();
        }

        // mGroup is the working copy: handlers change its fields in memory, and only onStop or the
        // OK button write it to the database.
        mGroup = TokikoDBAccessor.getGroup(this, groupId);
        mContext = this;
        mListLinearLayout = (LinearLayout) findViewById(R.id.alarm_time_area);
        
        mWeekState = new WeekState();
        
        setButtonListener();

        // Groupの復元処理
        recoverGroupData();

        // 日にち設定
        dispWeekSetting();
        
        // 詳細設定の表示制御、初期化
        initAdvancedSettingItems();
    }
    
    /**
     * Presets RESULT_CANCELED with the group id, so leaving by back or home-up still tells the
     * caller which group was open. The OK button later replaces this with RESULT_OK. Rebuilding
     * the units here picks up changes made in the unit editor when this screen comes back to the
     * foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_GROUP_ID, mGroup.id);
        setResult(Activity.RESULT_CANCELED, intent);

        // Unitの取り出し
        dispAlarmUnitInfo();
    }
    
    /**
     * When OK was not pressed, the day buttons are packed into mGroup.week and the whole group is
     * saved, so name, manner, mode, timeout and snooze edits persist even without OK. The enabled
     * flag is not touched on this path.
     */
    @Override
    public void onStop() {
        if (!mUpdatedFlg) {
            // 後始末を行う
            mGroup.week = getWeekInt();
            TokikoDBAccessor.updateGroup(mContext, mGroup);
        }
        super.onStop();
    }
    
    /**
     * Only the day buttons and OK are bound here. recoverGroupData binds the name TextView to the
     * same listener.
     */
    private void setButtonListener() {
        // 日付選択ボタンのイベント登録
        once_btn = (Button)findViewById(R.id.one_time_btn);
        once_btn.setOnClickListener(this);
        mon_btn = (Button)findViewById(R.id.monday_btn);
        mon_btn.setOnClickListener(this);
        tue_btn = (Button)findViewById(R.id.tuesday_btn);
        tue_btn.setOnClickListener(this);
        wed_btn = (Button)findViewById(R.id.wednesday_btn);
        wed_btn.setOnClickListener(this);
        thu_btn = (Button)findViewById(R.id.thursday_btn);
        thu_btn.setOnClickListener(this);
        fri_btn = (Button)findViewById(R.id.friday_btn);
        fri_btn.setOnClickListener(this);
        sat_btn = (Button)findViewById(R.id.saturday_btn);
        sat_btn.setOnClickListener(this);
        sun_btn = (Button)findViewById(R.id.sunday_btn);
        sun_btn.setOnClickListener(this);
        // 決定ボタンのイベント登録
        final Button okBtn = (Button) findViewById(R.id.group_setting_ok);
        okBtn.setOnClickListener(this);
    }

    /**
     * Each day toggle flips one WeekState flag and then restyles through pushWeekBtnImages. The
     * once button instead triggers a full refresh, because its state changes how every day button
     * is drawn.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.alarm_group_id) {
            Intent intent = new Intent(this, NameEditDialog.class);
            intent.putExtra(NameEditDialog.EXTRA_NAME_EDIT, mNameTextView.getText().toString());
            intent.putExtra(NameEditDialog.EXTRA_NAME_TYPE, NameEditDialog.NAME_TYPE_GROUP);
            startActivityForResult(intent, REQUEST_CODE_GROUP_NAME);
        } else if (v.getId() == R.id.one_time_btn) {
            mWeekState.once = !mWeekState.once;
            refreshWeekBtnImages();
        } else if (v.getId() == R.id.monday_btn) {
            mWeekState.mon = !mWeekState.mon;
            pushWeekBtnImages(BIT_MON);
        } else if (v.getId() == R.id.tuesday_btn) {
            mWeekState.tue = !mWeekState.tue;
            pushWeekBtnImages(BIT_TUE);
        } else if (v.getId() == R.id.wednesday_btn) {
            mWeekState.wed = !mWeekState.wed;
            pushWeekBtnImages(BIT_WED);
        } else if (v.getId() == R.id.thursday_btn) {
            mWeekState.thu = !mWeekState.thu;
            pushWeekBtnImages(BIT_THU);
        } else if (v.getId() == R.id.friday_btn) {
            mWeekState.fri = !mWeekState.fri;
            pushWeekBtnImages(BIT_FRI);
        } else if (v.getId() == R.id.saturday_btn) {
            mWeekState.sat = !mWeekState.sat;
            pushWeekBtnImages(BIT_SAT);
        } else if (v.getId() == R.id.sunday_btn) {
            mWeekState.sun = !mWeekState.sun;
            pushWeekBtnImages(BIT_SUN);
        } else if (v.getId() == R.id.group_setting_ok) {
            // The flag is set before finish() so the onStop that follows does not save the group a
            // second time. The OK path is the only one that sets enabled and enables the group's
            // units.
            mUpdatedFlg = true;
            mGroup.enabled = true;
            mGroup.week = getWeekInt();
            ProviderUtil.enableUnitData(this, mGroup);
            TokikoDBAccessor.updateGroup(this, mGroup);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_GROUP_ID, mGroup.id);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the unit editor only reschedules the next alert here. The rows
        // themselves are rebuilt by onStart when this activity is restarted.
        switch (requestCode) {
        case REQUEST_CODE_ALARM_TIME:
            // Alarmに設定をする
            if (resultCode == RESULT_OK) {
                Alarms.setNextAlert(mContext);
            }
            break;
        case REQUEST_CODE_GROUP_NAME:
            if (resultCode == RESULT_OK) {
                // A new name is kept in memory only and reaches the database at onStop or OK.
                String name = data.getStringExtra(NameEditDialog.EXTRA_NAME_EDIT);
                mNameTextView.setText(name);
                mGroup.name = name;
                // mGroup更新はOnStopで
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Called after a day flag has been toggled. If once was on, the tap only turns once off and
     * redraws every button in weekday style. Otherwise the single pushed button is restyled.
     */
    private void pushWeekBtnImages(int week) {
        if (mWeekState.once) {
            mWeekState.once = false;
            refreshWeekBtnImages();
            return;
        }
        boolean stat = false;
        Button btn = null;
        switch (week) {
        case BIT_MON:
            stat = mWeekState.mon;
            btn = mon_btn;
            break;
        case BIT_TUE:
            stat = mWeekState.tue;
            btn = tue_btn;
            break;
        case BIT_WED:
            stat = mWeekState.wed;
            btn = wed_btn;
            break;
        case BIT_THU:
            stat = mWeekState.thu;
            btn = thu_btn;
            break;
        case BIT_FRI:
            stat = mWeekState.fri;
            btn = fri_btn;
            break;
        case BIT_SAT:
            stat = mWeekState.sat;
            btn = sat_btn;
            break;
        case BIT_SUN:
            stat = mWeekState.sun;
            btn = sun_btn;
            break;
        default:
            break;
        }
        // An empty set would mean neither repeat days nor once. refreshWeekBtnImages turns once
        // back on, so, for example, un-tapping the only selected Tuesday (week 2 becomes 0) falls
        // back to a one-time alarm.
        if (getWeekInt() == 0) {
            refreshWeekBtnImages();
        } else {
            changeBtnImage(btn, stat);
        }
    }
    
    /**
     * Chooses the e or d variant of the enable_push pair by isEnable. This is the same pair
     * refreshWeekBtnImages uses for day buttons while once is off.
     */
    private void changeBtnImage(Button btn, boolean isEnable) {
        Resources res = getResources();
        btn.setBackgroundDrawable(isEnable ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push));
    }
    
    /**
     * Forces once on when no bit is set, then draws the once button. While once is on, the day
     * buttons use the disable_push pair but still reflect each stored flag, so days chosen earlier
     * stay marked. Otherwise the days use the enable_push pair.
     */
    private void refreshWeekBtnImages() {
        // 有効無効でボタンのイメージを変える
        Resources res = getResources();
        if (getWeekInt() == 0) {
            mWeekState.once = true;
        }
        Drawable dw;
        dw = (mWeekState.once) ? res.getDrawable(R.drawable.ts_e_enable_push) :
            res.getDrawable(R.drawable.ts_d_enable_push);
        once_btn.setBackgroundDrawable(dw);
        if (mWeekState.once) {
            dw = (mWeekState.mon) ? res.getDrawable(R.drawable.ts_e_disable_push) :
                res.getDrawable(R.drawable.ts_d_disable_push);
            mon_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.tue) ? res.getDrawable(R.drawable.ts_e_disable_push) :
                res.getDrawable(R.drawable.ts_d_disable_push);
            tue_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.wed) ? res.getDrawable(R.drawable.ts_e_disable_push) :
                res.getDrawable(R.drawable.ts_d_disable_push);
            wed_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.thu) ? res.getDrawable(R.drawable.ts_e_disable_push) :
                res.getDrawable(R.drawable.ts_d_disable_push);
            thu_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.fri) ? res.getDrawable(R.drawable.ts_e_disable_push) :
                res.getDrawable(R.drawable.ts_d_disable_push);
            fri_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.sat) ? res.getDrawable(R.drawable.ts_e_disable_push) :
                res.getDrawable(R.drawable.ts_d_disable_push);
            sat_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.sun) ? res.getDrawable(R.drawable.ts_e_disable_push) :
                res.getDrawable(R.drawable.ts_d_disable_push);
            sun_btn.setBackgroundDrawable(dw);
        } else {
            dw = (mWeekState.mon) ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push);
            mon_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.tue) ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push);
            tue_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.wed) ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push);
            wed_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.thu) ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push);
            thu_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.fri) ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push);
            fri_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.sat) ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push);
            sat_btn.setBackgroundDrawable(dw);
            dw = (mWeekState.sun) ? res.getDrawable(R.drawable.ts_e_enable_push) :
                res.getDrawable(R.drawable.ts_d_enable_push);
            sun_btn.setBackgroundDrawable(dw);
        }
    }
    
    /**
     * Packs WeekState into the Group.week layout. For example, sat and sun alone give 32|64 = 96.
     * Day flags are kept while once is set, so the result can combine BIT_ONCE with days, such as
     * 128|1 = 129.
     */
    private int getWeekInt() {
        int week = 0;
        if (mWeekState.once) {
            week |= BIT_ONCE;
        }
        if (mWeekState.mon) {
            week |= BIT_MON;
        }
        if (mWeekState.tue) {
            week |= BIT_TUE;
        }
        if (mWeekState.wed) {
            week |= BIT_WED;
        }
        if (mWeekState.thu) {
            week |= BIT_THU;
        }
        if (mWeekState.fri) {
            week |= BIT_FRI;
        }
        if (mWeekState.sat) {
            week |= BIT_SAT;
        }
        if (mWeekState.sun) {
            week |= BIT_SUN;
        }
        return week;
    }
    
    /**
     * Fills the name, manner and mode controls from mGroup. The change listeners are attached only
     * after the initial check() calls, so restoring the state does not write back into mGroup.
     */
    private void recoverGroupData() {
        // 名前の設定
        mNameTextView = (TextView)findViewById(R.id.alarm_group_id);
        mNameTextView.setOnClickListener(this);
        
        mNameTextView.setText(mGroup.name);
        
        // Radio Setting
        RadioGroup mannerGrp = (RadioGroup) findViewById(R.id.conform_manner_id);
        // Any unknown manner value falls into default, which shares the NORMAL case, so the normal
        // button is checked.
        switch (mGroup.manner) {
        default:
        case Group.MANNER_ACTION_NORMAL:
            mannerGrp.check(R.id.conform_manner_normal_id);
            break;
        case Group.MANNER_ACTION_TURN_OFF:
            mannerGrp.check(R.id.conform_manner_turn_off_id);
            break;
        case Group.MANNER_ACTION_VIBRATE:
            mannerGrp.check(R.id.conform_manner_vibration_id);
            break;
        }
        
        mannerGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.conform_manner_vibration_id) {
                    mGroup.manner = Group.MANNER_ACTION_VIBRATE;
                } else if (checkedId == R.id.conform_manner_turn_off_id) {
                    mGroup.manner = Group.MANNER_ACTION_TURN_OFF;
                } else {
                    mGroup.manner = Group.MANNER_ACTION_NORMAL;
                }
            }
        });

        // Radio Setting
        RadioGroup modeGrp = (RadioGroup) findViewById(R.id.sound_repeat_mode);
        // Any alarmMode other than ALARM or MATH_ALARM shows the signal button, and choosing that
        // button stores ALARM_MODE_CUCKOO_CLOCK.
        if (mGroup.alarmMode == Group.ALARM_MODE_ALARM) {
            modeGrp.check(R.id.alarm_mode);
        } else if (mGroup.alarmMode == Group.ALARM_MODE_MATH_ALARM) {
            modeGrp.check(R.id.math_alarm_mode);
        } else {
            modeGrp.check(R.id.signal_mode);
        }
        
        modeGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.alarm_mode) {
                    mGroup.alarmMode = Group.ALARM_MODE_ALARM;
                } else if (checkedId == R.id.math_alarm_mode) {
                    mGroup.alarmMode = Group.ALARM_MODE_MATH_ALARM;
                } else {
                    mGroup.alarmMode = Group.ALARM_MODE_CUCKOO_CLOCK;
                }
            }
        });
    }
    
    /**
     * Unpacks the stored bitmask into WeekState; for example, 21 sets mon, wed and fri. The redraw
     * that follows also turns once on when week is 0.
     */
    private void dispWeekSetting() {
        int week = mGroup.week;
        mWeekState.once = (week & BIT_ONCE) != 0;
        mWeekState.mon = (week & BIT_MON) != 0;
        mWeekState.tue = (week & BIT_TUE) != 0;
        mWeekState.wed = (week & BIT_WED) != 0;
        mWeekState.thu = (week & BIT_THU) != 0;
        mWeekState.fri = (week & BIT_FRI) != 0;
        mWeekState.sat = (week & BIT_SAT) != 0;
        mWeekState.sun = (week & BIT_SUN) != 0;
        
        refreshWeekBtnImages();
    }
    
    /**
     * Outside advanced mode, hides the advanced layout and the math-alarm choice and returns
     * without binding the timeout and snooze views. In advanced mode, shows the current values and
     * binds taps to picker dialogs.
     */
    private void initAdvancedSettingItems() {
        if (!SettingsAccessor.isAdvancedMode(this)) {
            View layout = findViewById(R.id.advancedModeLayout);
            layout.setVisibility(View.GONE);
            View radioBtn = findViewById(R.id.math_alarm_mode);
            radioBtn.setVisibility(View.GONE);

            return;
        }

        TextView textView = (TextView) findViewById(R.id.alarm_timeout_id);
        textView.setText(getAlarmTimeoutString());
        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAlarmTimeoutDialog();
            }
        });
        
        textView = (TextView) findViewById(R.id.snoze_time_id);
        textView.setText(getSnoozeTimeString());
        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSnoozeTimeDialog();
            }
        });

        // At this point textView refers to the snooze time view. It is hidden while snooze is
        // unchecked, and the checkbox listener keeps its visibility and mGroup.useSnooze in step.
        CheckBox checkBox = (CheckBox) findViewById(R.id.snooze_enable_checkbox);
        if (mGroup.useSnooze) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
            textView.setVisibility(View.GONE);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView textView = (TextView) findViewById(R.id.snoze_time_id);
                if (isChecked) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
                mGroup.useSnooze = isChecked;
            }
        });
    }

    /**
     * The sign of alarmTimeout selects the unit. -30 becomes "30" plus the seconds suffix, 5
     * becomes "5" plus the minutes suffix, and 100000 or more becomes the no-limit string.
     */
    private String getAlarmTimeoutString() {
        String result;
        if (mGroup.alarmTimeout < 0) {
            result = (mGroup.alarmTimeout * (-1)) + " " + getString(R.string.suffix_sec);
        } else if (mGroup.alarmTimeout < ALARM_TIMEOUT_NO_LIMIT) {
            result = mGroup.alarmTimeout + " " + getString(R.string.suffix_min);
        } else {
            // 無制限
            result = getString(R.string.no_limits);
        }
        return result;
    }

    /**
     * snoozeTime is always shown in minutes.
     */
    private String getSnoozeTimeString() {
        return mGroup.snoozeTime + " " + getString(R.string.suffix_min);
    }

    /**
     * Clears the rows and the count, then queries this group's units ordered by time. For each
     * cursor row it inflates a row and tags it with the unit id. A null cursor returns early,
     * leaving an empty list and a count of 0.
     */
    private void dispAlarmUnitInfo() {
        mListLinearLayout.removeAllViews();
        mAlmCnt = 0;
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Cursor cursor= TokikoDBAccessor.queryUnitOrderTime(this, mGroup.id, true);
        if(cursor == null) return;
        if (cursor.moveToFirst()) {
            do {
                Unit unit = TokikoDBAccessor.getUnit(cursor);
                View row = inflater.inflate(R.layout.group_unit_row, null);
                mListLinearLayout.addView(row);
                // The boxed unit id stored as the tag is how the click, long-click and delete
                // handlers find the unit behind a row.
                row.setTag(unit.id);
                setListListener(row);
                
                // 表示部分の編集
                TextView text = (TextView)row.findViewById(R.id.timeUnitId);
                text.setText(getTimeString(row, unit.hour, unit.minute));
                
                text = (TextView)row.findViewById(R.id.alarmNameId);
                text.setText(unit.name);
                
                text = (TextView) row.findViewById(R.id.soundTitleId);
                text.setText(unit.soundTitle);
                
                ImageView image = (ImageView)row.findViewById(R.id.volumeImage);
                image.setBackgroundDrawable(getVolumeDrawable(unit.volume));
                
                image = (ImageView)row.findViewById(R.id.vibrationImage);
                if (unit.vibration) {
                    image.setBackgroundResource(R.drawable.vibration_on);
                } else {
                    image.setBackgroundResource(R.drawable.vibration_off);
                }
                
                image = (ImageView)row.findViewById(R.id.fadeinImage);
                if (unit.fadein) {
                    image.setBackgroundResource(R.drawable.fadein_on);
                } else {
                    image.setBackgroundResource(R.drawable.fadein_off);
                }

                text = (TextView)row.findViewById(R.id.skipText);
                if (unit.skip) {
                    text.setVisibility(View.VISIBLE);
                } else {
                    text.setVisibility(View.GONE);
                }
                mAlmCnt++;
            } while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Converts the 24-hour time for display in 12-hour mode. Hour 0 becomes 12 AM, 1-11 stay AM,
     * 12 stays 12 PM, and 13-23 lose 12 and become PM; for example, 18:30 shows "06 : 30" with PM
     * in white. In 24-hour mode the AM/PM labels are INVISIBLE rather than GONE, so they keep
     * their layout space.
     */
    private String getTimeString(View row, int hour, int minute) {
        TextView amText = (TextView) row.findViewById(R.id.display_am);
        TextView pmText = (TextView) row.findViewById(R.id.display_pm);
        String timeString = null;
        if (SettingsAccessor.is12TimeFormatUsed(this)) {
            Formatter formatter = new Formatter();
            boolean isAm = false;
            // 表示用に変更
            if (hour == 0) {
                hour = 12;
                isAm = true;
            } else if (hour < 12) {
                isAm = true;
            } else if (hour == 12) {
            } else {
                hour -= 12;
            }
            amText.setVisibility(View.VISIBLE);
            pmText.setVisibility(View.VISIBLE);
            if (isAm) {
                amText.setTextColor(Color.WHITE);
                pmText.setTextColor(Color.DKGRAY);
            } else {
                amText.setTextColor(Color.DKGRAY);
                pmText.setTextColor(Color.WHITE);
            }
            formatter.format(ALARM_TIME_FORMAT, hour, minute);
            timeString = formatter.toString();
            formatter.close();
        } else {
            Formatter formatter = new Formatter();
            formatter.format(ALARM_TIME_FORMAT, hour, minute);
            timeString = formatter.toString();
            formatter.close();
            amText.setVisibility(View.INVISIBLE);
            pmText.setVisibility(View.INVISIBLE);
        }
        return timeString;
    }
    
    /**
     * Volumes 0 to 7 map to their own level images. 8 and any other value, including negative
     * ones, show the level 8 image.
     */
    private Drawable getVolumeDrawable(int volume) {
        Resources res = getResources();
        Drawable drawable;
        switch (volume) {
        case 0:
            drawable = res.getDrawable(R.drawable.volume_level_0);
            break;
        case 1:
            drawable = res.getDrawable(R.drawable.volume_level_1);
            break;
        case 2:
            drawable = res.getDrawable(R.drawable.volume_level_2);
            break;
        case 3:
            drawable = res.getDrawable(R.drawable.volume_level_3);
            break;
        case 4:
            drawable = res.getDrawable(R.drawable.volume_level_4);
            break;
        case 5:
            drawable = res.getDrawable(R.drawable.volume_level_5);
            break;
        case 6:
            drawable = res.getDrawable(R.drawable.volume_level_6);
            break;
        case 7:
            drawable = res.getDrawable(R.drawable.volume_level_7);
            break;
        case 8:
        default:
            drawable = res.getDrawable(R.drawable.volume_level_8);
            break;
        }
        return drawable;
    }
    
    // 以下、ListViewのセッティング
    private void setListListener(View row) {
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                long unitId = (Long)v.getTag();
                Unit unit = TokikoDBAccessor.getUnit(mContext, unitId);
                if (unit.skip) {
                    return;
                }
                Intent intent = null;
                if (SettingsAccessor.is12TimeFormatUsed(mContext)) {
                    intent = new Intent(mContext, AlarmUnitActivityAmPm.class);
                } else {
                    intent = new Intent(mContext, AlarmUnitActivity.class);
                }
                intent.putExtra(AlarmUnitActivity.EXTRA_UNIT_ID, unitId);
                startActivityForResult(intent, REQUEST_CODE_ALARM_TIME);
            }
        });
        row.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongTapEventDialog(v);
                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;
            }
        });
    }

    /**
     * Builds a two-item list. Index 0 toggles skip, with a label that depends on the current
     * state, and index 1 deletes. The title is set only when the unit has a non-empty name.
     */
    private void showLongTapEventDialog(final View v) {
        long id = (Long) v.getTag();
        final Unit unit = TokikoDBAccessor.getUnit(this, id);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        String deleteMenuStr = getString(R.string.ctx_menu_delete);
        final int deleteItemIndex = 1;
        CharSequence[] items = { unit.skip ?
                getString(R.string.ctx_menu_skip_disable) :
                    getString(R.string.ctx_menu_skip_enable),
                deleteMenuStr
        };
        String name = unit.name;
        if (!TextUtils.isEmpty(name)) {
            dlgBuilder.setTitle(name);
        }
        dlgBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    selectSkipChange(v, unit);
                    break;
                case deleteItemIndex:
                    selectDelete(v);
                    break;
                default:
                    break;
                }
                // Runs after either choice, including a delete that selectDelete refused, so the
                // schedule is recomputed every time.
                Alarms.setNextAlert(mContext);
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.cancel, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgBuilder.show();
    }

    /**
     * Turning skip on stores skipTime as the next occurrence computed by Alarms.calculateAlarm.
     * The week bits come from the group as stored in the database, not from the on-screen buttons,
     * which are only written at onStop or OK.
     */
    private void selectSkipChange(View v, Unit unit) {
        TextView skipText = (TextView) v.findViewById(R.id.skipText);
        if (unit.skip) {
            unit.skip = false;
            skipText.setVisibility(View.GONE);
        } else {
            unit.skip = true;
            skipText.setVisibility(View.VISIBLE);
            Group group = TokikoDBAccessor.getGroup(this, unit.groupId);
            unit.skipTime = Alarms.calculateAlarm(unit.hour, unit.minute, group.week).getTimeInMillis();
        }
        TokikoDBAccessor.updateUnit(this, unit);
    }

    /**
     * Refuses when one or no row is shown, so a group keeps at least one unit. Otherwise it
     * deletes the database row, cancels that unit's snooze alert, removes the row view and
     * decrements the count.
     */
    private void selectDelete(View v) {
        if (mAlmCnt <= 1) {
            return;
        }
        long unitId = (Long) v.getTag();
        TokikoDBAccessor.deleteUnit(mContext, unitId);
        Alarms.disableSnoozeAlert(mContext, unitId);
        mListLinearLayout.removeView(v);
        mAlmCnt--;
    }

    /**
     * Labels come from list_snooze_duration, while the chosen index is looked up in
     * list_entry_snooze_duration. The two arrays must line up by position, and the entries must be
     * integer strings, or parseInt throws. The value goes only into mGroup and is saved at onStop
     * or OK.
     */
    private void showSnoozeTimeDialog() {
        String[] items = getResources().getStringArray(R.array.list_snooze_duration);
        ListAdapter adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        for (String str : items) {
            ((ArrayAdapter<String>)adapter).add(str);
        }
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getString(R.string.pref_snooze_duration_title));
        dlgBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String snoozeTimeStr = mContext.getResources().getStringArray(
                        R.array.list_entry_snooze_duration)[which];
                mGroup.snoozeTime = Integer.parseInt(snoozeTimeStr);
                TextView displayView = (TextView) findViewById(R.id.snoze_time_id);
                displayView.setText(getSnoozeTimeString());
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.cancel, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgBuilder.show();
    }

    /**
     * Mirrors the snooze dialog. The entry values must follow the sign-and-limit encoding read by
     * getAlarmTimeoutString: negative for seconds, 100000 or more for no limit.
     */
    private void showAlarmTimeoutDialog() {
        String[] items = getResources().getStringArray(R.array.list_timeout_duration);
        ListAdapter adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        for (String str : items) {
            ((ArrayAdapter<String>)adapter).add(str);
        }
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getString(R.string.pref_alarm_timeout_title));
        dlgBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String timeoutStr = mContext.getResources().getStringArray(
                        R.array.list_entry_timeout_duration)[which];
                mGroup.alarmTimeout = Integer.parseInt(timeoutStr);
                TextView displayView = (TextView) findViewById(R.id.alarm_timeout_id);
                displayView.setText(getAlarmTimeoutString());
            }
        });
        dlgBuilder.setNegativeButton(android.R.string.cancel, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgBuilder.show();
    }
    
    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item is always present. Afterwards, every title is rewrapped in a
        // SpannableString with a white color span over its full length.
        super.onCreateOptionsMenu(menu);

        menu.add(
            Menu.NONE, MENU_ID_ADDING, Menu.NONE, getString(R.string.add_unit_str)).setIcon(
                android.R.drawable.ic_menu_add);
        if (!TokikoApplication.mPaidVersion) {
            menu.add(
                    Menu.NONE, MENU_ID_UPGRADE, Menu.NONE, getString(R.string.upgrade)).setIcon(
                            R.drawable.icon);
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // タイトルの文字色を白にする
            SpannableString title = new SpannableString(
                    menu.getItem(i).getTitle().toString());
            title.setSpan(
                    new ForegroundColorSpan(Color.WHITE),
                    0, title.length(), 0);
            item.setTitle(title);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles three items. Adding a unit checks the limit first, and the home-up item finishes
        // the screen, leaving the RESULT_CANCELED set in onStart and letting onStop save.
        switch (item.getItemId()) {
        case MENU_ID_ADDING:
            final int limitCnt = TokikoApplication.mPaidVersion ? LIMIT_UNIT_COUNT : LIMIT_UNIT_COUNT_FREE;
            // For example, with mPaidVersion false and 3 rows shown, a toast is displayed and
            // nothing is added.
            if (mAlmCnt >= limitCnt) {
                Resources res = getResources();
                final String msg = (TokikoApplication.mPaidVersion) ?
                        res.getString(R.string.toast_msg_over_unit) : res.getString(R.string.toast_msg_over_unit_free);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }
            // クエリを発行し、最後のUnitを引っ張ってくる
            Cursor cursor = TokikoDBAccessor.queryUnitOrderTime(this, mGroup.id, false);
            if (cursor == null) {
                break; 
            }
            try {
                // The copy keeps every field of the first row returned except id and name, which
                // are cleared so insertUnit creates a new row. If the group has no units, nothing
                // is inserted.
                if (cursor.moveToFirst()) {
                    // ぬけがら作成
                    Unit setting = TokikoDBAccessor.getUnit(cursor);
                    setting.id = null;
                    setting.name = null;
                    TokikoDBAccessor.insertUnit(this, setting);
                }
            } finally {
                cursor.close();
                cursor = null;
            }

            // Rebuilding shows the new row and recounts mAlmCnt for the next limit check.
            dispAlarmUnitInfo();
            break;
        case MENU_ID_UPGRADE:
            Uri upgradeUri = Uri.parse("http://market.android.com/details?id=jp.zalrevan.alarmclock.tokiko");
            // Opens the upgrade URI in whatever app handles ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, upgradeUri));
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }
}
