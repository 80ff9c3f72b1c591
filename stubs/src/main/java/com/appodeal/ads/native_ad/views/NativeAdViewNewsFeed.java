package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;

/**
 * Stand-in for the Appodeal ad SDK's native ad view (see com.appodeal.ads.Appodeal): a plain
 * box with the word "Ad" that keeps the ad bound to it.
 */
public class NativeAdViewNewsFeed extends FrameLayout {
    public NativeAd nativeAd;

    public NativeAdViewNewsFeed(Context context) {
        this(context, null);
    }

    public NativeAdViewNewsFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView text = new TextView(context);
        text.setText("Ad");
        addView(text);
    }

    /**
     * Only keeps the reference here, whereas the SDK view fills itself with the ad's assets.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
