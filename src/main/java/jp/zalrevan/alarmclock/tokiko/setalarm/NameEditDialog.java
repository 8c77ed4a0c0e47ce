/*
 * Small dialog-styled screen that edits a name. It opens with any passed text and sets a hint from
 * the passed name type. On OK it returns the text as EXTRA_NAME_EDIT with RESULT_OK. Cancel or
 * back finishes without a result, so the caller sees RESULT_CANCELED.
 */
package jp.zalrevan.alarmclock.tokiko.setalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import jp.zalrevan.alarmclock.tokiko.R;

public class NameEditDialog extends Activity {

    /**
     * Extra key used both for the starting text and for the returned text.
     */
    public final static String EXTRA_NAME_EDIT = "EXTRA_NAME_EDIT";
    public final static String EXTRA_NAME_TYPE = "EXTRA_NAME_TYPE";

    /**
     * Values for EXTRA_NAME_TYPE that choose the hint; any other value leaves the hint empty.
     */
    public final static int NAME_TYPE_UNIT = 0;
    public final static int NAME_TYPE_GROUP = 1;

    private EditText mNameEdit;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.name_edit_dialog);

        mNameEdit = (EditText) findViewById(R.id.group_name_edit);

        mNameEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key down finishes; returning false still lets the field handle every key
                // itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    }
                }
                return false;
            }
        });

        Intent i = getIntent();
        String editText = i.getStringExtra(EXTRA_NAME_EDIT);
        if (editText != null)
            mNameEdit.setText(editText);

        // A missing type defaults to the unit hint.
        int type = i.getIntExtra(EXTRA_NAME_TYPE, NAME_TYPE_UNIT);
        String typeString = "";
        if (type == NAME_TYPE_UNIT) {
            typeString = getString(R.string.unit_name_title);
        } else if (type == NAME_TYPE_GROUP) {
            typeString = getString(R.string.group_name_title);
        }
        mNameEdit.setHint(typeString);

        Button ok_btn = (Button)findViewById(R.id.group_name_ok);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                // The text may be empty; it is returned exactly as typed.
                i.putExtra(EXTRA_NAME_EDIT, mNameEdit.getText().toString());
                setResult(RESULT_OK, i);
                finish();
            }
        });

        Button cancel_btn = (Button)findViewById(R.id.group_name_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // There is no setResult call, so the caller gets RESULT_CANCELED.
                finish();
            }
        });
    }
}
