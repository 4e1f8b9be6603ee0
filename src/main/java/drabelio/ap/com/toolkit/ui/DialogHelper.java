/*
 * Keeps at most one dialog per helper. alert and showProgressDialog each dismiss the current
 * dialog before showing and storing theirs, and isShowing and dismissDialog act on that stored
 * dialog. The calls create and dismiss dialogs, so they belong on the activity's UI thread.
 */
package drabelio.ap.com.toolkit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Shows one dialog at a time over an activity: an alert with up to two buttons, or a progress
 * dialog.
 */
public class DialogHelper {
    private final Activity activity;
    private Dialog dialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void alert(String title, String message, String positiveText, DialogInterface.OnClickListener positive,
                      String negativeText, DialogInterface.OnClickListener negative) {
        dismissDialog();
        // setCancelable(false) stops back presses and outside taps from closing the alert, so only
        // a button ends it. With a null negativeText, only the positive button is added.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(false).setPositiveButton(positiveText, positive);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        dialog = builder.show();
    }

    @SuppressWarnings("deprecation")
    public void showProgressDialog(String message, boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                   boolean indeterminate) {
        dismissDialog();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(message);
        progress.setCancelable(cancelable);
        progress.setOnCancelListener(onCancel);
        progress.setIndeterminate(indeterminate);
        progress.show();
        dialog = progress;
    }

    public void dismissDialog() {
        // A finishing activity's dialog is not dismissed here, but the reference is dropped either
        // way, so isShowing reports false afterwards.
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
