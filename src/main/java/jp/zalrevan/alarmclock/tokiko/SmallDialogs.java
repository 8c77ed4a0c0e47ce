/*
 * Builds and at once shows three alert dialogs from the given context. One is an about box with
 * the app name, version and credits. The other two are yes/no confirmations for deleting a group
 * or an alarm. The confirmations attach the caller's listener to the yes button only; no has a
 * null listener, so it just closes the dialog.
 */
package jp.zalrevan.alarmclock.tokiko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SmallDialogs {
    /**
     * The title is the app name on one line and the version name on the next, and the message
     * credits the programmer and designer from string resources.
     */
    public void showAboutDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        StringBuffer title = new StringBuffer(32);
        StringBuffer msg = new StringBuffer(128);
        PackageInfo app = null;

        final PackageManager manager = context.getPackageManager();

        msg.append("Programmer : ")
           .append(context.getString(R.string.programmer_name) + "\n\n")
           .append("Designer : ")
           .append(context.getString(R.string.designer_name));

        try {
            // Looks up this app's own package with no flags, only to read its version name for the
            // title.
            app = manager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        title.append(context.getString(R.string.app_name) + "\n")
             .append(app.versionName);

        builder.setTitle(title.toString());

        builder.setMessage(msg.toString());
        builder.setIcon(R.drawable.icon);
        // The OK button has no listener, so pressing it only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Asks the user to confirm deleting a group; the deletion itself is up to the listener passed
     * in, which runs only on yes.
     */
    public void DelGroupConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        // Delete メニュー押下後の確認用ダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        StringBuffer title = new StringBuffer(32);
        StringBuffer msg = new StringBuffer(128);

        msg.append(context.getString(R.string.delete_group_confirm_msg));
        // The confirmation title ends with a newline, as in the alarm confirmation below.
        title.append(context.getString(R.string.confirmation) + "\n");
        builder.setTitle(title.toString());

        builder.setMessage(msg.toString());
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setPositiveButton(context.getString(R.string.yes), listener);
        builder.setNegativeButton(context.getString(R.string.no), null);
        builder.show();
    }

    /**
     * Same dialog as the group confirmation, differing only in its message, which uses the
     * alarm-deletion string.
     */
    public void DelUnitConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        // Delete メニュー押下後の確認用ダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        StringBuffer title = new StringBuffer(32);
        StringBuffer msg = new StringBuffer(128);

        msg.append(context.getString(R.string.delete_alarm_confirm_msg));
        title.append(context.getString(R.string.confirmation) + "\n");
        builder.setTitle(title.toString());

        builder.setMessage(msg.toString());
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setPositiveButton(context.getString(R.string.yes), listener);
        builder.setNegativeButton(context.getString(R.string.no), null);
        builder.show();
    }

}
