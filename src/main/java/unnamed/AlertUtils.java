/*
 * Builds a short Toast; it is not shown here, so callers must call show() on it.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public class AlertUtils {
    /**
     * A short message. A Toast needs no activity window, so the application context and an
     * activity that has already finished both work.
     */
    public static Toast makeToast(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
