/*
 * Couples a BaseTask to a ProgressDialog: execute shows the dialog before the background work
 * starts and onPostExecute dismisses it, so a subclass that overrides onPostExecute must call
 * super to close it.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * A task that shows a progress dialog while it runs. Cancelling the dialog, where it is
 * cancelable, cancels the task, and onPostExecute is then not called.
 */
public abstract class ProgressTask<T> extends BaseTask<T> implements DialogInterface.OnCancelListener {
    public final ProgressDialog dialog;

    public ProgressTask(Activity activity, String title, String message) {
        dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Not cancelable by default; only the constructor with a cancelable flag changes that.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(this);
    }

    public ProgressTask(Activity activity, int titleRes, boolean cancelable) {
        this(activity, activity.getString(titleRes), activity.getString(R.string.wait_message));
        dialog.setCancelable(cancelable);
    }

    @Override
    public void execute() {
        dialog.show();
        super.execute();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling has already closed the dialog, so the skipped onPostExecute is not needed to
        // dismiss it.
        cancel();
    }

    @Override
    public void onPostExecute(T result) {
        dialog.dismiss();
    }
}
