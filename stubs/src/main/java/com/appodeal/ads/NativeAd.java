package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK's native ad (see Appodeal): a plain object with no content.
 */
public class NativeAd {
    /**
     * Does nothing here; in the SDK it releases the ad's resources.
     */
    public void destroy() {
    }
}
