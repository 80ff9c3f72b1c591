/*
 * Fixes ProgressTask's title and message; the dialog stays non-cancelable, and the result type is
 * Throwable.
 */
package unnamed;

import android.app.Activity;

/**
 * A background load behind the app's loading title and wait message.
 */
public abstract class ScanTask extends ProgressTask<Throwable> {
    public ScanTask(Activity activity) {
        super(activity, activity.getString(R.string.alert_loading_title), activity.getString(R.string.wait_message));
    }
}
