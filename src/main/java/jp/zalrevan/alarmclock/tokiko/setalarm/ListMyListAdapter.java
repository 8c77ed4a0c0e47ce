/*
 * Binds saved list rows into single check rows. Each row shows its stored title, or a fixed label
 * for the random-play marker row. A stored path that neither starts with the content scheme nor
 * names an existing file is drawn in red. newView inflates the row layout, and bindView fills it
 * from the cursor's current row.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ResourceCursorAdapter;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.device.FileUtil;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;

public class ListMyListAdapter extends ResourceCursorAdapter {
    /**
     * Kept so bindView can read the random-play label string.
     */
    Context mContext;
    
    public ListMyListAdapter(Context context, Cursor cursor) {
        super(context, R.layout.sound_check_list, cursor);
        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sound_check_list, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CheckedTextView checkTextView = (CheckedTextView) view.findViewById(R.id.sound_check_list_id);
        // Reset to white on every bind, because a row view reused from a missing-file entry would
        // otherwise stay red.
        checkTextView.setTextColor(Color.WHITE);
        String uri = cursor.getString(cursor.getColumnIndex("uri"));
        String title = null;
        if (!MyList.MYLIST_RANDOM_PLAY.equals(uri)) {
            title = cursor.getString(cursor.getColumnIndex("title"));
            // Content URIs are not checked on disk; only plain paths are tested for existence.
            if (!uri.startsWith(ContentResolver.SCHEME_CONTENT) && !FileUtil.existFile(uri)) {
                 checkTextView.setTextColor(Color.RED);
             }
        } else {
             title = mContext.getString(R.string.random_play_str);
        }
        // A saved title is a media title without a file extension, so it is shown as it is.
        checkTextView.setText(title);
    }
}
