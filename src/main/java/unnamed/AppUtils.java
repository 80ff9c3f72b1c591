/*
 * Static helpers shared across the app: reading and writing default shared preferences (ad
 * consent, search engine, rating flag), building search and store URLs, launching share, browser,
 * store and scanner intents, giving vibration and sound feedback, formatting strings and numbers,
 * mapping barcode types and formats to labels and resources, and keeping a pool of native ads.
 * Shared state lives in static fields: appContext must be set through setAppContext before the
 * no-argument getPrefs is used, and adManager and prefs are created on first request and reused
 * afterwards. Store and partner URLs are kept as substituted text and made readable by
 * decodeString, which maps characters through two parallel arrays. The ad pool is filled by
 * addNativeAds, handed out in rotation by pollNativeAd and shown by bindNativeAd, all guarded by
 * locking on the pool map itself.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.appodeal.ads.NativeAd;
import com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed;
import com.google.android.gms.vision.barcode.Barcode;
import com.seldario.barcode.qrcode.scanner.ScannerActivity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppUtils {

    /**
     * Package names in a form that can be passed straight to the varargs of isPackageInstalled.
     */
    public static final String[] downloadManagerPackages = new String[] {
        "idm.internet.download.manager",
        "idm.internet.download.manager.adm.lite",
        "idm.internet.download.manager.plus"
    };

    /**
     * Output side of decodeString's mapping: the character at index j here replaces the character
     * at index j of charSubstitutionSource, so both arrays must keep the same length (63) and the
     * same order; index 0 maps space to space.
     */
    public static final char[] charSubstitutionTarget = new char[] {
        ' ', 'A','B', 'C', 'D', 'E', 'F', 'G', 'H', 'I','J',
        'K','0','1','2','3','8','9','L','M','N','O','P','Q','R',
        'S','T','U','4','5','6','7', 'V','W','X','Y','Z',
        'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'
    };

    /**
     * Input side of decodeString's mapping; it is scanned from index 0 and the first match wins.
     * Characters absent here, such as ':', '/' and '.', pass through decodeString unchanged.
     */
    public static final char[] charSubstitutionSource = new char[] {
            ' ', '6', '9', '2', '0', '8', '1', '4', '3', '5', '7', 'O', 'W', 'F', 'B', 'S', 'V', 'A', 'M',
            'G', 'H', 'U', 'X', 'C', 'Y', 'L', 'E', 'Q', 'I', 'R', 'Z', 'P', 'N', 'K', 'J', 'T', 'D', 'c',
            'l', 'i', 'w', 'h', 'r', 'v', 'g', 'b', 'e', 's', 'j', 'a', 'u', 'z', 'x', 't', 'n', 'q', 'd',
            'o', 'y', 'p', 'm', 'k', 'f'
    };

    /**
     * Held for the life of the process and read by getPrefs(); the lint suppression silences the
     * warning about keeping a Context in a static field.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * Filled lazily by getAdManager; a second call with another context still returns the instance
     * built from the first one.
     */
    public static AdManager adManager;

    public static void setAppContext(Context context) {
        AppUtils.appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AdManager getAdManager(Context context) {
        if(adManager == null) {
            adManager = new AdManager(context);
        }
        return adManager;
    }

    /**
     * -1 is passed when no choice has been saved. Its meaning is left to ConsentChoice.fromValue.
     * This uses the same key that setAdConsent writes.
     */
    public static ConsentChoice getAdConsent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return ConsentChoice.fromValue(prefs.getInt("ad_consent_choice", -1));
    }

    /**
     * consent must be non-null because getValue is called on it; apply() writes to disk in the
     * background, but getAdConsent sees the new value at once.
     */
    public static void setAdConsent(Context context, ConsentChoice consent) {
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit()
            .putInt("ad_consent_choice", consent.getValue()).apply();
    }

    /**
     * A null view counts as false rather than throwing.
     */
    public static boolean isTagTrue(View view) {
        return view != null && isTrueValue(view.getTag());
    }

    /**
     * String.valueOf followed by a case-insensitive compare makes Boolean.TRUE, "true" and "TRUE"
     * all match, while values such as "yes" or 1 do not.
     */
    public static boolean isTrueValue(Object value) {
        if(value == null)
            return false;
        return String.valueOf(value).equalsIgnoreCase("true");
    }

    /**
     * Prefixes matched case-insensitively against the saved engine host; the trailing dot lets
     * "google.co.uk" match while a host like "googlex.com" does not.
     */
    public static final CharSequence googleDomain = "google.";
    public static final CharSequence duckDuckGoDomain = "duckduckgo.";
    public static final CharSequence bingDomain = "bing.";
    public static final CharSequence baiduDomain = "baidu.";
    public static String buildSearchUrl(Context context, String query) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String engine = prefs.getString( "search_engine", "google.com");
        String startWith = "https://www.";
        String searchUrl;
        // Encoding before concatenation keeps characters such as '&' or '#' in the query from
        // ending the q parameter early.
        query = Uri.encode(query);
        if(startsWithIgnoreCase(engine, googleDomain)) {
            searchUrl = "/search?q=" + query + "&source=scanner.example";
        } else if(startsWithIgnoreCase(engine, duckDuckGoDomain)) {
            searchUrl = "/?q=" + query + "&t=scanner.example";
        } else if(startsWithIgnoreCase(engine, bingDomain)) {
            searchUrl = "/search?q=" + query;
        } else if(startsWithIgnoreCase(engine, baiduDomain)) {
            searchUrl = "/s?wd=" + query + "&tn=sitescanner";
        } else { // else default to google
            // Replacing the host means an unrecognized stored value never ends up in the URL.
            engine = "google.com";
            searchUrl = "/search?q=" + query + "&source=scanner.example";
        }
        return startWith + engine + searchUrl;
    }

    /**
     * Uses the same key and default as buildSearchUrl, so an unset preference counts as Google.
     */
    public static boolean isGoogleSearchEngine(Context context) {
        return startsWithIgnoreCase(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("search_engine", "google.com"), googleDomain);
    }

    /**
     * Needs setAppContext to have run first unless prefs is already cached; otherwise a null
     * context is passed on.
     */
    public static SharedPreferences getPrefs() {
        return getPrefs(appContext);
    }

    /**
     * Both branches build the same products path; a non-Google engine is replaced by google.com,
     * while a Google host such as "google.de" is kept as stored.
     */
    public static String buildProductSearchUrl(Context context, String query) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String engine = prefs.getString( "search_engine", "google.com");
        String startWith = "https://www.";
        String searchUrl;
        query = Uri.encode(query);
        if(startsWithIgnoreCase(engine, googleDomain)) {
            searchUrl = "/m/products?q=" + query + "&source=scanner.example";
        } else { // else default to google
            engine = "google.com";
            searchUrl = "/m/products?q=" + query  + "&source=scanner.example";
        }
        return startWith + engine + searchUrl;
    }

    public static SharedPreferences prefs;
    /**
     * The first context creates the cached instance; later calls ignore their argument and return
     * that same object.
     */
    public static SharedPreferences getPrefs(Context context) {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    /**
     * Runtime permissions are only checked above API 22; at or below it permissions are granted at
     * install, so true is returned. An empty list also gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (String permission : permissions) {
                if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends plain text whose body embeds buildPlayStoreUrl's link through a chooser; any failure,
     * such as a missing resource or no handler, becomes a toast with the exception message.
     */
    public static void shareAppLink(final Activity context) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_desc));
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.msg_check_this_app, buildPlayStoreUrl(context)));
            sendIntent.setType("text/plain");
            // NEW_TASK together with the task-reset flags lets the chooser start in its own task
            // instead of stacking on the caller.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.button_share));
            context.startActivity(chooser);
        } catch (final Throwable e) {
            EventManager.getInstance().runOnMainThread(()-> AlertUtils.makeToast(context, e.getMessage()).show());
        }
    }

    /**
     * Appends the package to the decoded store base URL; any failure, for example no app able to
     * view the URI, shows a fixed toast instead of the exception text.
     */
    public static void openPlayStore(final Activity context, String appPackage) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(decodeString("gddxq://xjck.vzzvjh.iza/qdznh/cxxq/whdcbjq?bw=") + appPackage));
            context.startActivity(sendIntent);
        } catch (final Throwable e) {
            EventManager.getInstance().runOnMainThread(()-> AlertUtils.makeToast(context, "Could not launch Play Store!").show());
        }
    }

    /**
     * Lists the ways to support the app: share its link, rate it, get the partner app.
     */
    public static void showDonateOptions(final Activity activity) {
        // The order of items fixes the indices checked below: 0 share, 1 rate, 2 partner app.
        CharSequence[] items = {activity.getString(R.string.action_share_app), activity.getString(R.string.action_rate), activity.getString(R.string.action_get_partner_app)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_support)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        shareAppLink(activity);
                    } else if (which == 1) {
                        openPlayStore(activity, activity.getPackageName());
                    } else {
                        openUrl(activity, getPartnerAppUrl());
                    }
                })
                .show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; a bad URL or missing
     * browser ends in a toast with the exception message.
     */
    public static void openUrl(final Context context, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } catch (final Throwable e) {
            EventManager.getInstance().runOnMainThread(()-> AlertUtils.makeToast(context, e.getMessage()).show());
        }
    }

    /**
     * subjectId must be a valid string resource, or getString throws and the catch shows a toast;
     * an empty subject leaves EXTRA_SUBJECT out.
     */
    public static void shareText(final Activity context, int subjectId, String text) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String subject = context.getString(subjectId);
            if(!TextUtils.isEmpty(subject))
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.title_share_to));
            context.startActivity(chooser);
        }catch(final Throwable e) {
            EventManager.getInstance().runOnMainThread(()-> AlertUtils.makeToast(context, e.getMessage()).show());
        }
    }

    /**
     * Zero or negative durations return early; a missing vibrator service is skipped, and any
     * exception is printed rather than thrown.
     */
    public static void vibrate(Context context, long millis) {
        if(millis <= 0) {
            return;
        }
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(millis);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed 200 ms pulse.
     */
    public static void vibrateShort(Context context) {
        vibrate(context, 200);
    }

    /**
     * A null URI is a no-op; getRingtone can return null when the URI cannot be played, so that
     * case is checked before play().
     */
    public static void playRingtone(Context context, Uri ringtoneUri) {
        if(ringtoneUri == null) {
            return;
        }
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    public static void playScanSound(Context context) {
        try {
            Uri ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ticktickticktick);
            playRingtone(context, ringtoneUri);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts with the system display metrics; at a density of 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Math.round rounds half up: 1.5 dp at density 1.5 is 2.25 px and becomes 2.
     */
    public static int dpToPxRounded(float dp) {
        return Math.round(dpToPx(dp));
    }

    /**
     * Linear scan; a null or empty list gives false.
     */
    public static boolean containsInt(int value, int... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (int otherValue : values) {
            if (value == otherValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null chars trims trailing whitespace, an empty chars returns s unchanged, and otherwise
     * any trailing character found in chars is stripped. Example: trimEnd("1.500", "0") gives
     * "1.5".
     */
    public static String trimEnd(String s, String chars) {
        if (s == null)
            return s;

        int len = s.length();
        if (len == 0)
            return s;
        if (chars == null) {
            while (len != 0 && Character.isWhitespace(s.charAt(len - 1))) {
                len--;
            }
        } else if (chars.length() == 0) {
            return s;
        } else {
            while (len != 0 && chars.indexOf(s.charAt(len - 1)) != -1) {
                len--;
            }

        }

        return s.substring(0, len);
    }

    /**
     * Mirror of trimEnd working from the front. Example: trimStart("00120", "0") gives "120"; a
     * string made only of those characters becomes "".
     */
    public static String trimStart(String s, String chars) {
        if (s == null)
            return s;

        int pos = 0;
        int len = s.length();
        if (len == 0)
            return s;
        if(chars == null) {
            while (pos != len && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        } else if (chars.length() == 0) {
            return s;
        } else {
            while (pos != len && chars.indexOf(s.charAt(pos)) != -1) {
                pos++;
            }
        }
        return s.substring(pos);
    }

    /**
     * Null and empty are treated alike only when both arguments are null or empty, which gives
     * true; a null on just one side gives false. Otherwise both are upper-cased in the default
     * locale, so ("Google.com", "google.") is true and any string starts with "".
     */
    public static boolean startsWithIgnoreCase(CharSequence str, CharSequence prefix)
    {
        if((str == null || str.length() == 0) && (prefix == null || prefix.length() == 0))
            return true;

        return !(str == null || prefix == null)
                && str.toString().toUpperCase().startsWith(prefix.toString()
                .toUpperCase());
    }

    /**
     * Pattern gives abbreviated month, day, year, 12-hour time with seconds, AM/PM marker and time
     * zone, with month names in the default locale.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a z");
    /**
     * A timestamp of zero or less counts as missing and returns nullValue.
     */
    public static CharSequence formatTime(long timestamp, String nullValue) {
        return timestamp <= 0 ? nullValue : dateFormat.format(new Date(timestamp));
    }

    /**
     * A null date returns nullValue.
     */
    public static CharSequence formatDate(Date date, String nullValue) {
        return date == null ? nullValue : dateFormat.format(date);
    }

    public static String geoPointToUrl(Barcode.GeoPoint geoPoint) {
        // %f prints six decimal places, with a point in any locale. A null point gives an empty string.
        return geoPoint == null ? "" : String.format(Locale.US, "http://maps.google.com/maps?q=loc:%f,%f", geoPoint.lat, geoPoint.lng);
    }

    /**
     * Readable label for a content type; any value without a case gives "-".
     */
    public static CharSequence barcodeTypeName(int barCodeType) {
        switch (barCodeType) {
            case Barcode.CONTACT_INFO:
                return "CONTACT_INFO";
            case Barcode.CALENDAR_EVENT:
                return "CALENDAR_EVENT";
            case Barcode.DRIVER_LICENSE:
                return "DRIVER_LICENSE";
            case Barcode.GEO:
                return "GEO/LOCATION";
            case Barcode.EMAIL:
                return "EMAIL";
            case Barcode.ISBN:
                return "ISBN";
            case Barcode.PHONE:
                return "PHONE";
            case Barcode.PRODUCT:
                return "PRODUCT";
            case Barcode.SMS:
                return "SMS";
            case Barcode.TEXT:
                return "TEXT";
            case Barcode.URL:
                return "URL";
            case Barcode.WIFI:
                return "WIFI";
        }
        return "-";
    }

    /**
     * The content type is checked first; format matters only when the type has no case, such as
     * TEXT. Example: a TEXT payload in QR_CODE gives the QR icon, the same payload in EAN_13 gives
     * the barcode icon. ISBN and PRODUCT share the barcode icon.
     */
    public static int getBarcodeIconRes(int format, int barCodeType) {
        switch (barCodeType) {
            case Barcode.CONTACT_INFO:
                return R.drawable.ic_contact_white;
            case Barcode.CALENDAR_EVENT:
                return R.drawable.ic_calendar_event_white;
            case Barcode.DRIVER_LICENSE:
                return R.drawable.ic_id_card_white;
            case Barcode.GEO:
                return R.drawable.ic_map_marker_white;
            case Barcode.EMAIL:
                return R.drawable.ic_email_white;
            case Barcode.ISBN:
                return R.drawable.ic_barcode_white;
            case Barcode.PHONE:
                return R.drawable.ic_phone_white;
            case Barcode.PRODUCT:
                return R.drawable.ic_barcode_white;
            case Barcode.SMS:
                return R.drawable.ic_sms_white;
            case Barcode.URL:
                return R.drawable.ic_url_white;
            case Barcode.WIFI:
                return R.drawable.ic_wifi_white;
        }
        return format == Barcode.QR_CODE ? R.drawable.ic_qrcode_white : R.drawable.ic_barcode_white;
    }

    /**
     * Same decision order as getBarcodeIconRes, returning title string resources; ISBN and PRODUCT
     * share the barcode title.
     */
    public static int getBarcodeTitleRes(int format, int barCodeType) {
        switch (barCodeType) {
            case Barcode.CONTACT_INFO:
                return R.string.title_contact_info;
            case Barcode.CALENDAR_EVENT:
                return R.string.title_calendar_event;
            case Barcode.DRIVER_LICENSE:
                return R.string.title_drivers_license;
            case Barcode.GEO:
                return R.string.title_location;
            case Barcode.EMAIL:
                return R.string.title_email;
            case Barcode.ISBN:
                return R.string.title_barcode;
            case Barcode.PHONE:
                return R.string.title_phone;
            case Barcode.PRODUCT:
                return R.string.title_barcode;
            case Barcode.SMS:
                return R.string.title_sms;
            case Barcode.URL:
                return R.string.title_url;
            case Barcode.WIFI:
                return R.string.title_wifi_network;
        }
        return format == Barcode.QR_CODE ? R.string.title_qr_code : R.string.title_barcode;
    }

    /**
     * Readable label for a symbology; any value without a case gives "-".
     */
    public static CharSequence barcodeFormatName(int format) {
        switch (format) {
            case Barcode.AZTEC:
                return "AZTEC";
            case Barcode.CODABAR:
                return "CODABAR";
            case Barcode.CODE_128:
                return "CODE_128";
            case Barcode.CODE_39:
                return "CODE_39";
            case Barcode.CODE_93:
                return "CODE_93";
            case Barcode.DATA_MATRIX:
                return "DATA_MATRIX";
            case Barcode.EAN_13:
                return "EAN_13";
            case Barcode.EAN_8:
                return "EAN_8";
            case Barcode.ITF:
                return "ITF";
            case Barcode.PDF417:
                return "PDF417";
            case Barcode.QR_CODE:
                return "QR_CODE";
            case Barcode.UPC_A:
                return "UPC_A";
            case Barcode.UPC_E:
                return "UPC_E";
        }
        return "-";
    }

    /**
     * AtomicBoolean, so reads and updates from different threads need no lock.
     */
    public static final AtomicBoolean adLoadInProgress = new AtomicBoolean(false);

    /**
     * Maps each ad to a used flag; LinkedHashMap keeps insertion order, which sets the order
     * pollNativeAd hands ads out. Code that changes the map locks on the map itself.
     */
    public static final LinkedHashMap<NativeAd, Boolean> nativeAdPool = new LinkedHashMap<>();
    /**
     * Null entries are skipped; adding an ad already in the pool resets its flag to false but
     * keeps its original position, since re-inserting a key does not change LinkedHashMap order.
     */
    public static void addNativeAds(List<NativeAd> items) {
        synchronized (nativeAdPool) {
            if(items == null || items.size() == 0)
                return;
            for (NativeAd cached : items) {
                if (cached != null) {
                    nativeAdPool.put(cached, false);
                }
            }
        }
    }

    /**
     * Counts used and unused ads alike.
     */
    public static boolean hasNativeAds() {
        return nativeAdPool.size() > 0;
    }

    /**
     * Used ads still take room. Example: maxBufferSize 3 with three ads in the pool gives false.
     */
    public static boolean hasRoomForAd(int maxBufferSize) {
        synchronized (nativeAdPool) {
            return nativeAdPool.size() < maxBufferSize;
        }
    }

    /**
     * Returns the first unused ad in insertion order and marks it used; an empty pool gives null.
     */
    public static NativeAd pollNativeAd() {
        synchronized (nativeAdPool) {
            if (nativeAdPool.size() == 0) {
                return null;
            }
            for (Map.Entry<NativeAd, Boolean> entry : nativeAdPool.entrySet()) {
                if(!entry.getValue()) {
                    entry.setValue(true);
                    return entry.getKey();
                }
            }
            // All ads were used: hand out the first one again and mark the rest as unused
            NativeAd first = null;
            // Example: pool [A, B, C] all used returns A, leaves A used and B and C unused, so the
            // next two polls return B and then C.
            for (Map.Entry<NativeAd, Boolean> entry : nativeAdPool.entrySet()) {
                NativeAd nativeAd = entry.getKey();
                if(first == null) {
                    first = nativeAd;
                    entry.setValue(true);
                } else {
                    entry.setValue(false);
                }
            }
            return first;
        }
    }

    /**
     * Polls and binds on the UI thread; no ad, or any exception while binding, hides the view.
     * Null arguments are ignored, and the outer catch swallows anything thrown while posting.
     */
    public static void bindNativeAd(final Activity context, final NativeAdViewNewsFeed nativeAdViewNewsFeed) {
        if(context == null || nativeAdViewNewsFeed == null) {
            return;
        }
        try {
            context.runOnUiThread(() -> {
                try {
                    NativeAd ad = pollNativeAd();
                    if (ad == null) {
                        nativeAdViewNewsFeed.setVisibility(View.GONE);
                    } else {
                        nativeAdViewNewsFeed.setNativeAd(ad);
                        nativeAdViewNewsFeed.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable e) {
                    nativeAdViewNewsFeed.setVisibility(View.GONE);
                }
            });
        }catch (Throwable e) {
        }
    }

    /**
     * volatile, so a value written on one thread is seen by reads on other threads.
     */
    public static volatile long nativeAdLoadFailures = 0;

    /**
     * makeRestartActivityTask builds an intent that clears the task and makes ScannerActivity its
     * root; overridePendingTransition(0, 0) turns the switch animation off. Unlike the other
     * launchers, failures here are not caught.
     */
    public static void openScanner(final Activity context) {
        Intent i = new Intent(context, ScannerActivity.class);
        ComponentName cn = i.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(cn);
        context.startActivity(mainIntent);
        context.overridePendingTransition(0,0);
    }

    /**
     * Returns false on any Exception, for example a null clipboard service causing a
     * NullPointerException.
     */
    public static boolean copyToClipboard(Context context, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("CPFROMQSCANNER", value);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same decoded base URL as openPlayStore with this app's package appended.
     */
    public static String buildPlayStoreUrl(Context context) {
        return decodeString("gddxq://xjck.vzzvjh.iza/qdznh/cxxq/whdcbjq?bw=") + context.getPackageName();
    }

    /**
     * The whole URL is decoded again on each call; nothing is cached.
     */
    public static String getPartnerAppUrl() {
        return decodeString("gddxq://xjck.vzzvjh.iza/qdznh/cxxq/whdcbjq?bw=bwa.budhnuhd.wzpujzcw.acucvhn&nhrhnnhn=oda_qzonih%S06xx%BZoda_ahwboa%S0CLicuuhn%BZoda_icaxcbvu%S050G");
    }

    /**
     * Defaults to false until markRated writes true under the same key.
     */
    public static boolean hasRated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_app_rating", false);
    }

    public static void markRated(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_app_rating", true).apply();
    }

    /**
     * Returns true as soon as one non-empty name resolves; getPackageInfo throws for an absent
     * package, which is logged and the loop moves on. Empty names are skipped, and no match gives
     * false.
     */
    public static boolean isPackageInstalled(Context context, String... packages) {
        if (packages == null || packages.length == 0) return false;
        PackageManager packageManager = context.getPackageManager();
        for (String pack : packages) {
            try {
                if(!TextUtils.isEmpty(pack)) {
                    packageManager.getPackageInfo(pack, PackageManager.GET_META_DATA);
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares through toString, so a StringBuilder holding "ab" equals the String "ab"; matching
     * is case-sensitive, and null matches only null. An empty list gives false.
     */
    public static boolean equalsAny(CharSequence str, CharSequence... others) {
        if (others == null || others.length == 0) {
            return false;
        }
        String strValue = str == null ? null : str.toString();
        for (CharSequence chars : others) {
            if (strValue == null && chars == null) {
                return true;
            } else if (strValue != null && chars != null) {
                if (strValue.equals(chars.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips both null and empty values and returns "" rather than null when none qualify.
     */
    public static CharSequence firstNonEmpty(CharSequence... values) {
        for (CharSequence str : values) {
            if (!TextUtils.isEmpty(str)) {
                return str;
            }
        }
        return "";
    }

    /**
     * Example: 2.0 gives "2.0", then trailing zeros go to "2.", then the dot goes to "2". The
     * contains(".") check stops whole numbers from losing real zeros: 1e20 prints as
     * "100000000000000000000" and would otherwise shrink to "1".
     */
    public static String formatNumber(double value, boolean cleanup) {
        String text = formatDouble(value);
        return cleanup && text.contains(".") ? trimEnd(trimEnd(text, "0"), ".") : text;
    }

    /**
     * Double.toString gives the shortest form and BigDecimal removes exponent notation: 1.0E-5
     * becomes "0.000010". NaN or infinite values make the BigDecimal constructor throw
     * NumberFormatException.
     */
    public static String formatDouble(double value) {
        return new BigDecimal(Double.toString(value)).toPlainString();
    }

    // Replaces each character found in charSubstitutionSource with the one at the same index in charSubstitutionTarget
    public static String decodeString(String code) {
        // Null or empty input is returned as is.
        if (TextUtils.isEmpty(code))
            return code;
        char[] chars = code.toCharArray();
        for (int i = 0; i < code.length(); i++) {
            for (int j = 0; j < charSubstitutionSource.length; j++) {
                if (chars[i] == charSubstitutionSource[j]) {
                    chars[i] = charSubstitutionTarget[j];
                    // Stopping at the first match keeps a replaced character from being looked up
                    // again in the same pass.
                    break;
                }
            }
        }
        return new String(chars);
    }
}
