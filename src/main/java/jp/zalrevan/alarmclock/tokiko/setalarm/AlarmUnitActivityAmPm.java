/*
 * Shows and enters the hour on a 12-hour clock with an AM/PM toggle, while still storing a 24-hour
 * value. Loading converts the stored hour to 1 to 12 and sets mAmFlg. Digit entry and key
 * colouring are limited to 01 to 12, and saving converts back using mAmFlg. The toggle button
 * flips mAmFlg and recolours the AM and PM labels.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.zalrevan.alarmclock.tokiko.R;

public class AlarmUnitActivityAmPm extends AlarmUnitActivity{
    /**
     * True means AM; set from the stored hour during loading, flipped by the toggle, and read by
     * getHourSaveValue when saving.
     */
    private boolean mAmFlg;

    View.OnClickListener mAmPmBtnListener = new View.OnClickListener(){
        public void onClick(View v){
            mAmFlg = !mAmFlg;
            updateAmPmBtn();
        }
    };

    @Override
    protected void setLayout() {
        setContentView(R.layout.unit_set_activity_ampm);
    }

    /**
     * Both restore hooks run initHourCalculate, so mAmFlg gets the same value whichever runs
     * first; e.g. a stored 13 gives "0", "1" and PM.
     */
    @Override
    protected String restoreHourHigh(int alarm_hour) {
        int num = initHourCalculate(alarm_hour);
        return Integer.toString(num / 10);
    }

    @Override
    protected String restoreHourLow(int alarm_hour) {
        int hourLow = initHourCalculate(alarm_hour) % 10;
        // The flag is known at this point, so the AM/PM labels are coloured as part of loading the
        // hour.
        updateAmPmBtn();
        return (Integer.toString(hourLow));
    }

    /**
     * Maps a 24-hour value to a 12-hour one and sets mAmFlg as a side effect: 0 becomes 12 AM, 1
     * to 11 stay AM, 12 stays as 12 PM, and 13 to 23 lose 12 and become PM, e.g. 18 gives 6 PM.
     */
    private int initHourCalculate(int alarm_hour) {
        if(alarm_hour == 0){
            mAmFlg = true;
            alarm_hour = 12;
        } else if(alarm_hour < 12){
            mAmFlg = true;
        } else if(alarm_hour == 12){
            mAmFlg = false;
        } else {
            mAmFlg = false;
            alarm_hour -= 12;
        }
        return alarm_hour;
    }

    protected void setButtonListener() {
        // Keeps the base OK, cancel, test and digit wiring, then adds the AM/PM toggle.
        super.setButtonListener();
        Button btn;
        btn = (Button)findViewById(R.id.am_pm_button_id);
        btn.setOnClickListener(mAmPmBtnListener);
    }

    private void updateAmPmBtn() {
        TextView am = (TextView)findViewById(R.id.am_text_id);
        TextView pm = (TextView)findViewById(R.id.pm_text_id);

        // The active half is drawn white and the other grey.
        if(mAmFlg){
            am.setTextColor(Color.WHITE);
            pm.setTextColor(Color.GRAY);
        } else {
            am.setTextColor(Color.GRAY);
            pm.setTextColor(Color.WHITE);
        }
    }

    @Override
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

            // The units limit follows the hour tens: after "1" only 0 to 2 (hours 10 to 12),
            // otherwise 1 to 9 with 0 disabled so 00 can't be entered.
            case TARGET_HOUR_LOW:
                //limit change when hour_h = 1

                if("1".equals(tv_hour_h.getText().toString())) {
                    limit = 3;  //numbers 0-2 enabled
                    for(int i=0; i<limit; i++) {
                        BUTTON_LAYOUT[i].setBackgroundDrawable(r.getDrawable(R.drawable.ts_e_enable_push));
                    }
                    for(int j=limit;j<10; j++){
                        BUTTON_LAYOUT[j].setBackgroundDrawable(disable_d);
                    }
                } else {
                    BUTTON_LAYOUT[0].setBackgroundDrawable(disable_d);
                    for(int i=1; i<10; i++) {
                        BUTTON_LAYOUT[i].setBackgroundDrawable(r.getDrawable(R.drawable.ts_e_enable_push));
                    }
                }
                break;

            case TARGET_HOUR_HIGH:
                limit = 2;  //numbers 0-1 enabled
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
     * Same position flow as the base class with 12-hour limits: hour tens 0 or 1, hour units 0 to
     * 2 after 1 and 1 to 9 after 0, minutes unchanged.
     */
    protected void transNumData(int num) {
        switch (mTarget) {
            case TARGET_HOUR_HIGH:
                if(num >= 0 && num <= 1) {
                    tv_hour_h.setText(Integer.toString(num));
                    mTarget = TARGET_HOUR_LOW;
                    refreshHighLight();
                    refreshBtn();
                }
                // Entering tens 0 over units 0 would show 00, so the units becomes 1; entering 1
                // over units above 2 clamps them, e.g. units 9 gives 12 rather than 19.
                if((num == 0) && (0 == Integer.valueOf(tv_hour_l.getText().toString()))) {
                    tv_hour_l.setText(Integer.toString(1));
                }
                if((num == 1) && (2 < Integer.valueOf(tv_hour_l.getText().toString()))) {
                    tv_hour_l.setText(Integer.toString(2));
                }
                break;

            case TARGET_HOUR_LOW :
                if("1".equals(tv_hour_h.getText().toString())) {
                    if(num >=0 && num <=2) {
                        tv_hour_l.setText(Integer.toString(num));
                        mTarget = TARGET_MINUTE_HIGH;
                        refreshHighLight();
                        refreshBtn();
                    }
                } else {
                    if(num >=1 && num <= 9) {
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
                    mTarget = TARGET_NOTHING;
                    refreshHighLight();
                    refreshBtn();
                }
                break;
            //don't do anymore

            case TARGET_NOTHING:
                //time nothing
            default:
                //time setting end
                break;
        }
    }

    /**
     * Converts the 12-hour digits back to 24 hours using mAmFlg: 12 AM gives 0, other AM hours are
     * unchanged, 12 PM stays 12, and other PM hours gain 12, e.g. 07 PM gives 19.
     */
    @Override
    protected int getHourSaveValue() {
        String hour_h = tv_hour_h.getText().toString();
        String hour_l = tv_hour_l.getText().toString();
        int alarm_hour = Integer.valueOf(hour_h) * 10 +
                Integer.valueOf(hour_l);

        if(mAmFlg) {
            if(alarm_hour == 12) {
                alarm_hour = 0;
            }
        } else {
            if(alarm_hour == 12) {
                alarm_hour = 12;
            } else {
                alarm_hour += 12;
            }
        }

        return alarm_hour;
    }

}
