/*
 * Stands in for a consent form behind a ConsentFormListener: the caller sets the listener, then
 * calls load(), which shows the dialog at once rather than preparing it for later. Each button
 * reports its ConsentStatus through onConsentFormClosed.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

/**
 * The app's own consent form: load() shows a dialog that asks whether ads may be personalised and
 * hands the answer to the listener. The dialog has no cancel, so it closes only with an answer.
 */
public class ConsentFormDialog {
    public final Activity activity;
    // Whether an ad-free choice is offered. None is, so the flag is only kept, and the listener
    // always hears false for userPrefersAdFree.
    public final boolean adFreeOption;
    /**
     * Must be set before the user presses a button, as the button handlers call it without a null
     * check.
     */
    public ConsentFormListener listener;
    /**
     * Only kept: load() does not read it, so every version shows the same dialog.
     */
    public ConsentFormVersion formVersion;

    public ConsentFormDialog(Activity activity, boolean adFreeOption) {
        this.activity = activity;
        this.adFreeOption = adFreeOption;
    }

    public void setConsentFormListener(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void setFormVersion(ConsentFormVersion formVersion) {
        this.formVersion = formVersion;
    }

    public void load() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_consent)
                .setMessage(R.string.message_consent)
                .setCancelable(false)
                .setPositiveButton(R.string.action_consent_personalized, (dialog, which) -> listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false))
                .setNegativeButton(R.string.action_consent_non_personalized, (dialog, which) -> listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false))
                .show();
    }
}
