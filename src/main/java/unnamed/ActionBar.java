/*
 * Defines an abstract action bar contract and its layout parameters. Subclasses must supply the
 * title, icon, navigation and shortcut behaviour, while the menu, visibility, action-mode and
 * collapse queries have default implementations that report false, null or nothing. The nested
 * layout params add a gravity that child views of an action bar layout carry alongside their
 * margins.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.R;

public abstract class ActionBar {
    public abstract void setSubtitleVisible(boolean visible);
    public boolean hasNonEmptyMenu() { return false; }
    public void onConfigurationChanged(Configuration cfg) { }

    public boolean onMenuKeyEvent(KeyEvent keyEvent) { return false; }
    public abstract void setTitle(CharSequence charSequence);
    public abstract void setHomeButtonEnabled(boolean enabled);
    public boolean isShowing() { return false; }
    public abstract Context getThemedContext();
    public abstract boolean hasIcon();
    public abstract void setBackgroundVisible(boolean visible);
    public abstract boolean performShortcut(int keyCode, KeyEvent event);
    public abstract int getNavigationMode();
    public abstract void setDisplayOptionEnabled(boolean show);

    /**
     * Returns null unless overridden, so callers must handle a missing action mode.
     */
    public ActionMode startActionMode(ActionMode.ActionModeCallback callback) {return null;}

    public boolean collapseActionView() { return false;}
    public void onDestroy() { }

    public interface OnVisibilityListener{
        void onVisibilityChanged(boolean isVisible);
    }

    @Deprecated
    public static abstract class ActionBarInfo {
        public abstract CharSequence getTitle();
        public abstract CharSequence getSubtitle();
        public abstract Drawable getIcon();
        public abstract View getCustomView();
        public abstract void refresh();
    }
    /**
     * Layout parameters with a gravity, read from the ActionBarLayout attributes.
     */
    public static class ActionBarLayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * Gravity for the view associated with these LayoutParams.
         */
        public int gravity = 0;

        public ActionBarLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            // Gravity falls back to 0 when the layout attribute is absent; the typed array is
            // recycled right after the read.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ActionBarLayout);
            gravity = a.getInt(R.styleable.ActionBarLayout_android_layout_gravity, 0);
            a.recycle();
        }

        /**
         * Copies only the size and margins of a generic source, so gravity stays at its default of
         * 0.
         */
        public ActionBarLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public ActionBarLayoutParams(int width, int height) {
            super(width, height);
            // Without an explicit gravity, views sit at the start edge and are centred vertically.
            this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        public ActionBarLayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public ActionBarLayoutParams(int gravity) {
            // Width wraps the content and height fills the parent, for example
            // ActionBarLayoutParams(Gravity.END) places a full-height view at the end.
            this(WRAP_CONTENT, MATCH_PARENT, gravity);
        }

        public ActionBarLayoutParams(ActionBarLayoutParams source) {
            super(source);
            // Copies the gravity from a source of this same type, unlike the generic-source
            // constructor.
            this.gravity = source.gravity;
        }
    }

}
