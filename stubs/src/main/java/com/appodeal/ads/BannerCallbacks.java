package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK's banner callbacks (see Appodeal).
 */
public interface BannerCallbacks {
    void onBannerLoaded(int height, boolean isPrecache);

    void onBannerFailedToLoad();

    void onBannerShown();

    void onBannerShowFailed();

    void onBannerClicked();

    void onBannerExpired();
}
