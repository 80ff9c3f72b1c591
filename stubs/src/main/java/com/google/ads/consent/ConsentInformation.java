package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's consent SDK, which no registry serves, and its server. With no server to
 * ask, the status is always unknown and the user counts as in the EEA, so the app's own consent
 * form runs.
 */
public class ConsentInformation {
    public static ConsentInformation getInstance(Context context) {
        // Returns a new object on each call here, whereas the SDK hands out one shared instance.
        return new ConsentInformation();
    }

    /**
     * Answers on the main looper, as the real SDK answers after its request.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
