/*
 * Records the application context for AppUtils on every screen's creation and exposes isInvalid,
 * true once the screen is finishing or destroyed.
 */
package unnamed;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the app's screens. destroyed is set once onDestroy has run, so callbacks that arrive
 * later can tell and do nothing.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Atomic so that background threads that check isInvalid see the write made on the main
     * thread.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppUtils.getPrefs() with no argument reads this context.
        AppUtils.setAppContext(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
        super.onDestroy();
    }

    public boolean isInvalid() {
        return destroyed.get() || isFinishing();
    }
}
