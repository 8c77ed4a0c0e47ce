/*
 * Feeds the ringtone cursor into the same single check row layout, showing only each row's title.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ResourceCursorAdapter;

import jp.zalrevan.alarmclock.tokiko.R;

public class ListRingtoneAdapter extends ResourceCursorAdapter {

    public ListRingtoneAdapter(Context context, Cursor cursor) {
        super(context, R.layout.sound_check_list, cursor);
    }

    /**
     * Inflates against the parent to get layout parameters but does not attach, because the list
     * adds the row itself.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sound_check_list, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CheckedTextView titleTextView = (CheckedTextView) view.findViewById(R.id.sound_check_list_id);
        // The title is read by the fixed column index that RingtoneManager defines for its cursor,
        // not by column name.
        titleTextView.setText(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
    }
}
