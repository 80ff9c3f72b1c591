package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK's native ad callbacks (see Appodeal).
 */
public interface NativeCallbacks {
    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);

    void onNativeExpired();

    void onNativeShowFailed(NativeAd nativeAd);
}
