package unnamed;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionCompat {
    /**
     * The answer arrives in the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
