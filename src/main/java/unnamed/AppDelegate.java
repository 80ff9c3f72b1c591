/*
 * Defines the abstract delegate API. An Activity or Dialog forwards its lifecycle, content-view,
 * menu and action-bar calls to it, and static factories build a DelegateImpl for either host. A
 * static registry holds active delegates through weak references, so being registered does not
 * keep a delegate reachable. Each registry change synchronizes on one shared lock object.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AppDelegate {

  /**
   * Process-wide value read by getDefaultNightMode. It is public and mutable, so it can change
   * after startup.
   */
  public static int localNightMode = -100;
  public static final WeakReferenceList<WeakReference<AppDelegate>> activeDelegates = new WeakReferenceList<>();
  public static final Object lock = new Object();

  /**
   * Runs the attachBaseContext hook, which does nothing unless overridden, and returns the same
   * context it was given.
   */
  public Context wrapBaseContext(Context baseContext) {
    attachBaseContext(baseContext);
    return baseContext;
  }

  public static AppDelegate create(Activity activity, DelegateCallback callback) {
    return new DelegateImpl(activity, callback);
  }

  public static AppDelegate create(Dialog dialog, DelegateCallback callback) {
    return new DelegateImpl(dialog, callback);
  }

  public static void deactivateDelegate(AppDelegate delegate) {
    synchronized (lock) {
      removeActiveDelegate(delegate);
    }
  }

  /**
   * Removing first makes activation repeatable: activating the same delegate twice leaves a single
   * entry. The nested synchronized block in removeActiveDelegate uses the same monitor, which Java
   * lets a thread re-enter.
   */
  public static void activateDelegate(AppDelegate delegate) {
    synchronized (lock) {
      removeActiveDelegate(delegate);
      activeDelegates.add(new WeakReference<>(delegate));
    }
  }

  // Also drops entries whose delegate has already been collected.
  public static void removeActiveDelegate(AppDelegate delegate) {
    synchronized (lock) {
      // Removal goes through the iterator so entries can be dropped while the list is being
      // walked.
      final Iterator<WeakReference<AppDelegate>> i = activeDelegates.iterator();
      while (i.hasNext()) {
        final AppDelegate d = i.next().get();
        if (d == delegate || d == null) {
          i.remove();
        }
      }
    }
  }

  public static int getDefaultNightMode() {
    return localNightMode;
  }

  /**
   * Always -100 at this level, independent of the static localNightMode.
   */
  public int getLocalNightMode() {
    return -100;
  }

  public abstract <T extends View> T findViewById(int id);

  @Deprecated
  public void attachBaseContext(Context context) {
  }

  public abstract void onConfigurationChanged(Configuration newConfiguration);

  public abstract void onCreate(Bundle savedInstanceState);

  public abstract void setContentView(View v);

  public abstract void setContentView(View v, ViewGroup.LayoutParams params);

  public abstract void setSupportActionBar(Toolbar toolbar);

  public abstract void setTitle(CharSequence title);

  public abstract MenuInflater getMenuInflater();

  public abstract void onPostCreate(Bundle savedInstanceState);

  public abstract void addContentView(View v, ViewGroup.LayoutParams params);

  public abstract boolean requestWindowFeature(int featureId);

  public abstract SupportActionBar getActionBarCompat();

  public abstract void setContentView(int resId);

  public abstract void onSaveInstanceState(Bundle outState);

  public abstract void invalidateOptionsMenu();

  public void setTheme(int resId) {
  }

  public abstract void onDestroy();

  public abstract void onPostResume();

  public abstract void onStart();

  public abstract void onStop();

  public abstract void onBackPressed();
}
