package com.google.ads.consent;

/**
 * Stand-in for Google's consent SDK (see ConsentInformation): the app's own consent form reports
 * its outcome here.
 */
public abstract class ConsentFormListener {
    /**
     * Only the close callback exists here; the SDK's listener also has loaded, opened and error
     * callbacks.
     */
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
