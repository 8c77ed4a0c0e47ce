/*
 * Binds each row of a group cursor into a list item showing an enable checkbox, the group's name,
 * a weekday summary and the group's alarm times. The times come from a second cursor of that
 * group's units, ordered by time. The first five times fill fixed text views, and any further ones
 * are inflated into an extra area that is cleared on every bind because list rows are recycled.
 * Time text comes from two overridable formatting methods, so a subclass can change how times are
 * shown. Toggling a checkbox stores the group's new enabled state, may show a toast for the next
 * alarm, resets the saved snooze and posts a message to the handler given at construction.
 */
package jp.zalrevan.alarmclock.tokiko;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.Formatter;

import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.ProviderUtil;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.worker.Alarms;

public class ListGroupAdapter extends ResourceCursorAdapter {

    /**
     * 24-hour format with two digits for each part, e.g. hour 7, minute 5 gives "07 : 05"; the
     * AM/PM subclass also uses it for the top slot.
     */
    protected static final String ALARM_TIME_FORMAT = "%02d : %02d";

    private static final int COLOR_NORMAL = Color.WHITE;
    private static final int COLOR_SKIP   = Color.GRAY;

    /**
     * Fixed row slots, filled in order from the unit cursor; its length of five decides how many
     * units get fixed views before the rest go to the extra area.
     */
    private static final int[] idArray = {
        R.id.inf_time_1,
        R.id.inf_time_2,
        R.id.inf_time_3,
        R.id.inf_time_4,
        R.id.inf_time_5
    };

    /**
     * Indexed by bit position in the week mask: bit 0 is Monday through bit 6 Sunday, as
     * RepeatWeekStr reads it.
     */
    private static final int[] WEEK_STR_ID = {
        R.string.repeated_monday,
        R.string.repeated_tuesday,
        R.string.repeated_wednesday,
        R.string.repeated_thursday,
        R.string.repeated_friday,
        R.string.repeated_saturday,
        R.string.repeated_sunday
    };
    protected Context mContext;
    private LayoutInflater mLayoutInflater;
    private Handler mHandler;

    public ListGroupAdapter(Context context, Cursor cursor, Handler handler) {
        super(context, R.layout.group_list, cursor);
        mContext = context;
        mHandler = handler;

        mLayoutInflater =
            (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.group_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Group aGroup = TokikoDBAccessor.getGroup(cursor);

        CheckBox cb = (CheckBox)view.findViewById(R.id.valid_check_box);
        // The tag carries the group id as a boxed Long, which is how the single shared listener
        // knows which row's group was clicked.
        cb.setTag(aGroup.id);
        cb.setOnClickListener(mOnOffButtonListener);

        cb.setChecked(aGroup.enabled);

        TextView title = (TextView)view.findViewById(R.id.inf_group_title);
        if (!TextUtils.isEmpty(aGroup.name)) {
            title.setText(aGroup.name);
        } else {
            title.setText(" ");
        }

        TextView repeat = (TextView)view.findViewById(R.id.inf_group_repeat);
        String strRepeat = RepeatWeekStr(aGroup.week.intValue());
        repeat.setText(strRepeat);

        // If this returns null the method stops here, leaving the time views and extra area with
        // whatever a recycled row last showed.
        final Cursor unitCursor = TokikoDBAccessor.queryUnitOrderTime(mContext, aGroup.id, true);
        if (unitCursor == null) {
            return;
        }

        for (int loop = 0; loop < idArray.length; loop++) {
            TextView timeView = (TextView)view.findViewById(idArray[loop]);
            // moveToPosition fails once the group has fewer units than the slot index; e.g. with
            // two units, slots 0 and 1 get times and slots 2 to 4 get "- - : - -" in the normal
            // color.
            if (unitCursor.moveToPosition(loop)) {
                Unit aUnit = TokikoDBAccessor.getUnit(unitCursor);
                // Only the first slot goes through the Top variant, which also sets the row's
                // AM/PM indicator views.
                String strTime =
                    (loop == 0) ? 
                        getFormedTimeStringTop(
                                view,
                                aUnit.hour.intValue(),
                                aUnit.minute.intValue()) :
                        getFormedTimeString(
                                aUnit.hour.intValue(),
                                aUnit.minute.intValue());
                timeView.setText(strTime);

                setAlarmTextColor(timeView, aUnit.skip);

            } else {
                timeView.setText("- - : - -");
                setAlarmTextColor(timeView, false);
            }
        }
        
        final LinearLayout otherAlarmsArea =
        	(LinearLayout)view.findViewById(R.id.otherAlarmsArea);
        // Recycled rows still hold views added by earlier binds, so they are removed before
        // appending.
        otherAlarmsArea.removeAllViews();
        
        // The loop leaves the cursor on the fifth unit, so this continues from the sixth; e.g.
        // seven units put units 6 and 7 here. With five or fewer units the last moveToPosition
        // went past the end and moveToNext returns false at once.
        while(unitCursor.moveToNext()){
        	final Unit aUnit = TokikoDBAccessor.getUnit(unitCursor);
        	final View alarmView = mLayoutInflater.inflate(R.layout.alarm_textview,
        			null);
        	otherAlarmsArea.addView(alarmView);
        	final TextView timeView = (TextView)alarmView.findViewById(R.id.alarmTextView);
        	final String strTime = getFormedTimeString(
                    aUnit.hour.intValue(),
                    aUnit.minute.intValue());
        	timeView.setText(strTime);
        	setAlarmTextColor(timeView, aUnit.skip);
        }
        
        // The unit cursor is opened per bind, so it is closed here once both passes over it are
        // done.
        unitCursor.close();
    }

    /**
     * Base version hides both AM/PM views and returns the same 24-hour text as the other slots.
     */
    protected String getFormedTimeStringTop(View targetView, int hour, int minute){
    	//AMPM非対応のため、ずっと非表示
    	((TextView)targetView.findViewById(R.id.display_am)).setVisibility(View.INVISIBLE);
    	((TextView)targetView.findViewById(R.id.display_pm)).setVisibility(View.INVISIBLE);
    	return getFormedTimeString(hour, minute);
    }

    /**
     * Uses a fresh Formatter per call and closes it after reading the text, e.g. (23, 0) gives "23
     * : 00".
     */
    protected String getFormedTimeString(int hour, int minute){
    	String strTime = null;
        Formatter tmpFormatter = new Formatter();

        tmpFormatter.format(ALARM_TIME_FORMAT, hour, minute);
        strTime = tmpFormatter.toString();
        tmpFormatter.close();
        return strTime;
    }
    /**
     * Turns the week bit mask into text. 0x7F, all seven day bits, gives the "every" string. Any
     * mask with 0x80 set gives the "once" string, checked after 0x7F, so 0xFF counts as once.
     * Otherwise matching days are joined with ", ", e.g. 0x05 gives Monday then Wednesday, and 0
     * gives an empty string.
     */
    private String RepeatWeekStr(int repeatWeek) {
        StringBuffer repeat = new StringBuffer(32);
        Resources res = mContext.getResources();

        if (repeatWeek == 0x7F) {
            return res.getString(R.string.repeated_every);
        } else if ((repeatWeek & 0x80) != 0) {
            return res.getString(R.string.repeated_once);
        }

        boolean first = true;
        for (int loop = 0; loop < 7; loop++) {
            int check = (1 << loop);
            if ((check & repeatWeek) != 0) {
                if (first != true) {
                    repeat.append(", ");
                } else {
                    first = false;
                }
                repeat.append(res.getString(WEEK_STR_ID[loop]));
            }
        }

        return repeat.toString();
    }

    /**
     * Shared by every row's checkbox: reloads the group by the tagged id, applies the checked
     * state through ProviderUtil.enableUnitData, then stores it with updateGroup.
     */
    private View.OnClickListener mOnOffButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            CheckBox onOffButton = (CheckBox) v;
            long groupId = ((Long)onOffButton.getTag()).longValue();
            boolean isOn = onOffButton.isChecked();
            Group aGroup = TokikoDBAccessor.getGroup(mContext, groupId);
            aGroup.enabled = isOn;
            ProviderUtil.enableUnitData(mContext, aGroup);
            TokikoDBAccessor.updateGroup(mContext, aGroup);

            if (isOn) {
                // 次に鳴るアラームをトーストで通知
                Unit tempUnit = Alarms.calculateNextAlert(mContext);
                if (tempUnit != null) {
                    Group tempgroup = TokikoDBAccessor.getGroup(mContext, tempUnit.groupId.longValue());
                    TokikoActivity.popAlarmSetToast(
                            mContext,
                            tempUnit.hour,
                            tempUnit.minute,
                            tempgroup.week,
                            tempUnit.skip);
                }
            }
            // Runs on every toggle, on or off, storing zeros for the snooze alert before the
            // handler is told to refresh.
            Alarms.saveSnoozeAlert(mContext, 0L, 0L);
            mHandler.sendEmptyMessage(TokikoActivity.WHAT_UPDATE_TITLE_ALARM);
        }
    };
    /**
     * Skipped alarms are drawn gray, all others white; every slot is set explicitly so a recycled
     * view never keeps an old color.
     */
    private void setAlarmTextColor(TextView alarmTextView, boolean isSkip){
    	if(isSkip){
    		alarmTextView.setTextColor(COLOR_SKIP);
    	}else{
    		alarmTextView.setTextColor(COLOR_NORMAL);
    		
    	}
    }
    
}
