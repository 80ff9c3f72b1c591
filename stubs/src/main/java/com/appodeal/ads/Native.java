package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK's native ad settings (see Appodeal).
 */
public class Native {
    public enum NativeAdType {
        /**
         * Only Auto here; the SDK's enum also has NoVideo and Video.
         */
        Auto
    }

    public enum MediaAssetType {
        ALL
    }
}
