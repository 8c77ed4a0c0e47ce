package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ResourceCursorAdapter;

import jp.zalrevan.alarmclock.tokiko.R;

/**
 * ListMusicAdapter to store for listing sound file
 */
public class ListMusicAdapter extends ResourceCursorAdapter {

    /**
     * The row layout passed to super is the same one newView inflates itself.
     */
    public ListMusicAdapter(Context context,Cursor c) {
        super(context, R.layout.sound_check_list, c);
    }

    @Override
    public View newView(Context c, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)c.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sound_check_list, parent, false);
        return view;
    }

    /**
     * The cursor must include the MediaStore TITLE column, or reading it throws. A media title has no
     * file extension, so it is shown as it is.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CheckedTextView name_tv = (CheckedTextView)
                view.findViewById(R.id.sound_check_list_id);

        String title = cursor.getString(cursor.getColumnIndex(
                MediaStore.Audio.Media.TITLE));
        name_tv.setText(title);
    }
}
