package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Appodeal ad SDK, which no registry serves. It reaches no ad network: it keeps
 * the callbacks and ids it is given, reports a banner loaded after initialize, shows the banner
 * view, and hands out plain NativeAd objects, so the app's ad code runs.
 */
public class Appodeal {
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    public static final int NATIVE = 512;

    public static BannerCallbacks bannerCallbacks;
    public static NativeCallbacks nativeCallbacks;
    public static int bannerViewId;
    public static boolean consent;
    public static final List<NativeAd> nativeAds = new ArrayList<>();

    public static void disableLocationPermissionCheck() {
    }

    public static void disableWriteExternalStoragePermissionCheck() {
    }

    /**
     * Ignored here, so native ads are cached only through cache(). The real SDK applies the
     * auto-cache setting to the given ad types.
     */
    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setNativeAdType(Native.NativeAdType type) {
    }

    public static void setRequiredNativeMediaAssetType(Native.MediaAssetType type) {
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    /**
     * A session with banners reports one banner loaded. The report is posted to the main looper,
     * as the real SDK answers later, so callbacks set right after this call receive it.
     */
    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        Appodeal.consent = consent;
        if ((adTypes & BANNER) != 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (bannerCallbacks != null) bannerCallbacks.onBannerLoaded(50, false);
            });
        }
    }

    /**
     * Shows the view given to setBannerViewId. Returns false when the activity has no such view.
     */
    public static boolean show(Activity activity, int adType) {
        View view = adType == BANNER_VIEW ? activity.findViewById(bannerViewId) : null;
        if (view == null) return false;
        view.setVisibility(View.VISIBLE);
        return true;
    }

    public static void cache(Activity activity, int adTypes, int count) {
        if ((adTypes & NATIVE) != 0) {
            for (int i = 0; i < count; i++) nativeAds.add(new NativeAd());
            new Handler(Looper.getMainLooper()).post(() -> {
                if (nativeCallbacks != null) nativeCallbacks.onNativeLoaded();
            });
        }
    }

    public static int getAvailableNativeAdsCount() {
        return nativeAds.size();
    }

    /**
     * Hands out up to count cached ads; they are no longer available afterwards.
     */
    public static List<NativeAd> getNativeAds(int count) {
        List<NativeAd> taken = new ArrayList<>(nativeAds.subList(0, Math.min(count, nativeAds.size())));
        nativeAds.removeAll(taken);
        return taken;
    }

    /**
     * Drops the cached native ads. A banner holds nothing here to drop.
     */
    public static void destroy(int adTypes) {
        if ((adTypes & NATIVE) != 0) nativeAds.clear();
    }
}
