/*
 * Wraps AlertDialog with a builder whose positive button is attached only in show(), so
 * positiveText and onPositive may be set in any order before it.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A confirmation dialog built in steps: a title, a message, a positive button with its callback
 * and a negative button that only closes it.
 */
public class Dialog extends AlertDialog {

    public Dialog(Context context) {
        super(context);
    }

    /**
     * Receives the dialog and the button pressed, which is always POSITIVE here.
     */
    public interface Callback {
        void onClick(Dialog dialog, DialogAction which);
    }

    public static class Builder {
        public final Dialog dialog;
        public String positiveText;
        public Callback onPositive;

        public Builder(Context context) {
            dialog = new Dialog(context);
        }

        public Builder title(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder content(String content) {
            dialog.setMessage(content);
            return this;
        }

        public Builder positiveText(String text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(String text) {
            // An empty handler: AlertDialog closes itself after a button click, so this button
            // only dismisses.
            dialog.setButton(BUTTON_NEGATIVE, text, (d, which) -> {});
            return this;
        }

        public Builder onPositive(Callback callback) {
            onPositive = callback;
            return this;
        }

        public Dialog show() {
            dialog.setButton(BUTTON_POSITIVE, positiveText, (d, which) -> {
                // With no onPositive the positive button just closes the dialog.
                if (onPositive != null) onPositive.onClick(dialog, DialogAction.POSITIVE);
            });
            dialog.show();
            return dialog;
        }
    }
}
