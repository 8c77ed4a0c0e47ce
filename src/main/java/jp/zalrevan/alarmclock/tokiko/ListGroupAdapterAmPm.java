/*
 * Changes the list adapter to a 12-hour display by overriding both time-formatting hooks. The top
 * slot shows only the number and marks AM or PM by coloring the row's two indicator views, one
 * white and the other dark gray. Every other slot appends a localized am or pm string instead.
 */
package jp.zalrevan.alarmclock.tokiko;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.util.Formatter;

public class ListGroupAdapterAmPm extends ListGroupAdapter {

    /**
     * Adds a suffix to the 24-hour layout, e.g. "09 : 15" followed by the am string.
     */
    private static final String ALARM_TIME_FORMAT_AMPM = "%02d : %02d %s";

    public ListGroupAdapterAmPm(Context context, Cursor cursor, Handler handler) {
        super(context, cursor, handler);
    }

    @Override
    protected String getFormedTimeStringTop(View targetView, int hour, int minute){
    	
    	String strTime = null;
        Formatter tmpFormatter = new Formatter();

        boolean isAM = true;

        // Maps 24-hour to 12-hour: 0 becomes 12 AM, 11 stays 11 AM, 12 stays 12 PM, and 13 becomes
        // 1 PM.
        if (hour == 0) {
            hour = 12;
        } else if (hour >= 12) {
            isAM = false;
            if (hour != 12) {
                hour -= 12;
            }
        }
        
        TextView amView = ((TextView)targetView.findViewById(R.id.display_am)); 
        amView.setVisibility(View.VISIBLE);
        TextView pmView = ((TextView)targetView.findViewById(R.id.display_pm)); 
        pmView.setVisibility(View.VISIBLE);
        
        if(isAM){
        	amView.setTextColor(Color.WHITE);
        	pmView.setTextColor(Color.DKGRAY);
        }else{
        	amView.setTextColor(Color.DKGRAY);
        	pmView.setTextColor(Color.WHITE);
        }        	

        // Uses the parent's format with no suffix because the indicator views show AM or PM, e.g.
        // 18:30 gives "06 : 30" with PM in white.
        tmpFormatter.format(ALARM_TIME_FORMAT, hour, minute);
        strTime = tmpFormatter.toString();
        tmpFormatter.close();
        return strTime;
    	
    }
    
    @Override
    protected String getFormedTimeString(int hour, int minute){
    	String strTime = null;
        Formatter tmpFormatter = new Formatter();

        String strAMPM;
        boolean isAM = true;

        // Same conversion as the top slot, e.g. 0:45 gives "12 : 45" with the am string.
        if (hour == 0) {
            hour = 12;
        } else if (hour >= 12) {
            isAM = false;
            if (hour != 12) {
                hour -= 12;
            }
        }
        if (isAM) {
            strAMPM = mContext.getString(R.string.time_am);
        } else {
            strAMPM = mContext.getString(R.string.time_pm);
        }

        tmpFormatter.format(ALARM_TIME_FORMAT_AMPM, hour, minute, strAMPM);
        strTime = tmpFormatter.toString();
        tmpFormatter.close();
        return strTime;
    	
    }
}
