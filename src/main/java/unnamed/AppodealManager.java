/*
 * Sets up banner and native ads through the Appodeal SDK for one weakly held activity and keeps a
 * single static manager that replaceInstance swaps out. Each ad callback first calls
 * getValidActivity, which destroys the manager once the activity is gone or invalid. Native loads
 * that fail, and native ads that are shown, schedule another cache request on a main-thread
 * handler after a random delay. destroy cancels those pending requests, destroys pooled native ads
 * and both ad types, and sets a shared flag that later managers read.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;

import java.lang.ref.WeakReference;
import java.util.Random;

public class AppodealManager {
    public final Random random = new Random();
    public static AppodealManager instance;
    /**
     * Held weakly so the manager does not keep the activity alive; destroy clears it.
     */
    public WeakReference<BaseActivity> activityRef;
    /**
     * Every delayed recache runs on the main looper, and destroy removes all pending ones at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AppodealManager(BaseActivity activity) {
        // Any failure during setup is swallowed, so the manager may be only partly configured.
        try {
            activityRef = new WeakReference<>(activity);
            Appodeal.disableLocationPermissionCheck();
            Appodeal.setAutoCache(643, false);
            Appodeal.disableWriteExternalStoragePermissionCheck();
            Appodeal.setNativeAdType(Native.NativeAdType.Auto);
            Appodeal.setRequiredNativeMediaAssetType(Native.MediaAssetType.ALL);
            Appodeal.setAutoCache(643, false);
            Appodeal.setBannerViewId(R.id.test);
            ConsentChoice consent = AppUtils.getAdConsent(activity);
            // Ads initialize with consent only for NON_EU or GRANTED; any other choice passes
            // false.
            Appodeal.initialize(activity, "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER | Appodeal.NATIVE, (consent == ConsentChoice.NON_EU || consent == ConsentChoice.GRANTED));
            Appodeal.setBannerCallbacks(new BannerCallbacks() {
                @Override
                public void onBannerLoaded(int height, boolean isPrecache) {
                    try {
                        // getValidActivity destroys the session when the activity is gone or
                        // invalid, so a late callback tears things down instead of dispatching.
                        if (getValidActivity() == null) {
                            return;
                        }
                        EventManager.getInstance().getBus().dispatch(new BannerEvent(true));
                    }
                    catch (Throwable ignored) {

                    }
                }

                @Override
                public void onBannerFailedToLoad() {
                    try {
                        if (getValidActivity() == null) {
                            return;
                        }
                        EventManager.getInstance().getBus().dispatch(new BannerEvent(false));
                    }
                    catch (Throwable ignored) {

                    }
                }

                @Override
                public void onBannerShown() {

                }

                @Override
                public void onBannerShowFailed() {

                }

                @Override
                public void onBannerClicked() {

                }

                @Override
                public void onBannerExpired() {

                }
            });
            // Native caching and callbacks are set up only when one of those packages is installed
            // or the shared flag is set. Because destroy sets that flag, a manager built by
            // replaceInstance after destroying the old one always takes this path.
            if (AppUtils.isPackageInstalled(activity, AppUtils.downloadManagerPackages) || AppUtils.adLoadInProgress.get()) {
                Appodeal.cache(activity, Appodeal.NATIVE, 2);
                Appodeal.setNativeCallbacks(new NativeCallbacks() {
                    @Override
                    public void onNativeLoaded() {
                        if (getValidActivity() == null) {
                            return;
                        }
                        // Hands every currently available native ad to the pool and restarts the
                        // failure budget.
                        AppUtils.addNativeAds(Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount()));
                        AppUtils.nativeAdLoadFailures = 0;
                    }

                    @Override
                    public void onNativeFailedToLoad() {
                        if (getValidActivity() == null) {
                            return;
                        }
                        // The counter increments only when there is room. After the increment it
                        // must be below 5, so at most four retries run between successful loads.
                        if (AppUtils.hasRoomForAd(2) && ++AppUtils.nativeAdLoadFailures < 5) {
                            try {
                                // The activity is checked again when the task runs, because it may
                                // have gone during the 3 to 10 second wait.
                                handler.postDelayed(() -> {
                                    try {
                                        if (getValidActivity() == null) {
                                            return;
                                        }
                                        Appodeal.cache(getValidActivity(), Appodeal.NATIVE, 2);
                                    }
                                    catch (Throwable ignored) {

                                    }
                                }, randomBetween(3000, 10000));
                            }
                            catch (Exception ignored){

                            }
                        }
                    }

                    @Override
                    public void onNativeShown(NativeAd nativeAd) {
                        try {
                            if (getValidActivity() == null) {
                                return;
                            }
                            // Each shown ad triggers a refill 2 to 8 seconds later, but only when
                            // there is room for three.
                            if (AppUtils.hasRoomForAd(3)) {
                                handler.postDelayed(() -> {
                                    try {
                                        if (getValidActivity() == null) {
                                            return;
                                        }
                                        Appodeal.cache(getValidActivity(), Appodeal.NATIVE, 2);
                                    }
                                    catch (Throwable ignored) {

                                    }
                                }, randomBetween(2000, 8000));
                            }
                        }
                        catch (Exception ignored){

                        }
                    }

                    @Override
                    public void onNativeClicked(NativeAd nativeAd) {

                    }

                    @Override
                    public void onNativeExpired() {

                    }

                    @Override
                    public void onNativeShowFailed(NativeAd nativeAd) {

                    }
                });
            }
        }
        catch (Throwable ignored) {

        }
    }

    public static AppodealManager getInstance() {
        return instance;
    }

    public static void reinitialize() {
        AppodealManager current = instance;
        if (current != null) {
            BaseActivity activity = current.activityRef.get();
            if (activity != null) {
                // Forcing the swap rebuilds the manager for the same activity even while it is
                // still valid.
                replaceInstance(activity, true);
            }
        }
    }

    public static void replaceInstance(BaseActivity activity, boolean force){
        // Without force, an instance with a valid activity is kept. Calling getValidActivity here
        // also destroys an instance whose activity is gone before it is replaced.
        if (!force && getInstance() != null && getInstance().getValidActivity() != null){
            return;
        }
        if (getInstance() != null){
            getInstance().destroy();
        }
        instance = new AppodealManager(activity);
    }

    public final BaseActivity getValidActivity() {
        BaseActivity activity = null;
        // An activity that is still referenced but reports itself invalid counts as gone.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isInvalid()) {
            activity = activityRef.get();
        }
        if (activity == null) {
            // Every call that finds no activity destroys again, so repeated callbacks repeat the
            // teardown.
            destroy();
        }
        return activity;
    }

    public void destroy() {
        if (!AppUtils.adLoadInProgress.get()) {
            AppUtils.adLoadInProgress.set(true);
        }
        handler.removeCallbacksAndMessages(null);
        // Each ad is destroyed in its own try, so one failure does not skip the rest; the pool
        // itself is not emptied here.
        for (NativeAd ad : AppUtils.nativeAdPool.keySet()) {
            try {
                ad.destroy();
            }
            catch (Throwable ignored) {

            }
        }
        try {
            Appodeal.destroy(Appodeal.NATIVE);
        }
        catch (Throwable ignored) {

        }
        try {
            Appodeal.destroy(Appodeal.BANNER);
        }
        catch (Throwable ignored) {

        }
        if (activityRef != null){
            activityRef.clear();
        }
    }

    public int randomBetween(int min, int max) {
        if (min > max) {
            int temp = min;
            min = max;
            max = temp;
        }
        try {
            // The range includes both ends, for example randomBetween(3000, 10000) gives
            // nextInt(7001) + 3000, which is 3000 to 10000. If nextInt throws, such as when max -
            // min + 1 overflows to a non-positive bound, max is returned.
            return random.nextInt((max - min) + 1) + min;
        }
        catch (Throwable ignored){
            return max;
        }
    }
}
