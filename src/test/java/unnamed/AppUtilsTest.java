/*
 * Checks AppUtils' static helpers under Robolectric: search and product URLs chosen by the
 * search_engine preference, with the query encoded; case-insensitive prefix and exact text
 * matching, with null inputs; rotation through the shared native ad pool; and the icon, title,
 * number and map-link formatting the result sheet uses.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.appodeal.ads.NativeAd;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of AppUtils that the result sheet, the scanner and the settings rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Saves the engine, then joins both URLs with a space so one assertEquals checks the pair.
     */
    String search(String engine) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("search_engine", engine).commit();
        return AppUtils.buildSearchUrl(app, "42") + " " + AppUtils.buildProductSearchUrl(app, "42");
    }

    @Test
    public void searchUrlsByEngine() {
        String google = "https://www.google.com/search?q=42&source=scanner.example";
        String product = " https://www.google.com/m/products?q=42&source=scanner.example";
        // With no engine saved, Google is used.
        assertEquals(google + product, AppUtils.buildSearchUrl(app, "42") + " " + AppUtils.buildProductSearchUrl(app, "42"));
        assertEquals("https://www.duckduckgo.com/?q=42&t=scanner.example" + product, search("duckduckgo.com"));
        assertEquals("https://www.baidu.com/s?wd=42&tn=sitescanner" + product, search("baidu.com"));
        // An engine it does not know falls back to Google; the product URL is the same for every
        // engine.
        assertEquals(google + product, search("example.com"));
        // The query is encoded, so & # % and spaces stay in it.
        String query = "?q=a%26b%20%23%25&source=scanner.example";
        assertEquals("https://www.google.com/search" + query + " https://www.google.com/m/products" + query,
                AppUtils.buildSearchUrl(app, "a&b #%") + " " + AppUtils.buildProductSearchUrl(app, "a&b #%"));
    }

    @Test
    public void textMatching() {
        // Prefix match ignoring case; null, or text shorter than the prefix, is false.
        assertTrue(AppUtils.startsWithIgnoreCase("GOOGLE.de", AppUtils.googleDomain));
        assertFalse(AppUtils.startsWithIgnoreCase(null, AppUtils.googleDomain));
        assertFalse(AppUtils.startsWithIgnoreCase("go", AppUtils.googleDomain));
        // Any CharSequence is compared by content and case-sensitively; null, or no candidates at
        // all, is false.
        assertTrue(AppUtils.equalsAny(new StringBuilder("torch"), "off", "torch"));
        assertFalse(AppUtils.equalsAny(null, "com.seldario.barcode.qrcode.scanner.SCAN"));
        assertFalse(AppUtils.equalsAny("torch", "TORCH"));
        assertFalse(AppUtils.equalsAny("torch"));
    }

    @Test
    public void nativeAdRotation() {
        // The pool is static, so it is emptied before and after to keep other tests apart.
        AppUtils.nativeAdPool.clear();
        assertNull(AppUtils.pollNativeAd());
        NativeAd a = new NativeAd(), b = new NativeAd(), c = new NativeAd();
        // The null entry is skipped.
        AppUtils.addNativeAds(Arrays.asList(a, null, b));
        assertSame(a, AppUtils.pollNativeAd());
        assertSame(b, AppUtils.pollNativeAd());
        // All handed out: the first again, and the rest start over.
        assertSame(a, AppUtils.pollNativeAd());
        assertSame(b, AppUtils.pollNativeAd());
        // Adding again makes an ad unused, in its old place.
        AppUtils.addNativeAds(Arrays.asList(c, a));
        // b is still marked used, so with the pool ordered a, b, c the polls give a then c.
        assertSame(a, AppUtils.pollNativeAd());
        assertSame(c, AppUtils.pollNativeAd());
        AppUtils.nativeAdPool.clear();
    }

    @Test
    public void sheetValues() {
        // The value type decides first: a Wi-Fi value gets the Wi-Fi icon even in a QR code;
        // otherwise the format picks QR or barcode.
        assertEquals(R.drawable.ic_qrcode_white, AppUtils.getBarcodeIconRes(Barcode.QR_CODE, Barcode.TEXT));
        assertEquals(R.drawable.ic_barcode_white, AppUtils.getBarcodeIconRes(Barcode.CODE_128, Barcode.TEXT));
        assertEquals(R.drawable.ic_wifi_white, AppUtils.getBarcodeIconRes(Barcode.QR_CODE, Barcode.WIFI));
        assertEquals(R.string.title_barcode, AppUtils.getBarcodeTitleRes(Barcode.CODE_128, Barcode.TEXT));
        // A value type of 0 falls back to the format's title.
        assertEquals(R.string.title_qr_code, AppUtils.getBarcodeTitleRes(Barcode.QR_CODE, 0));
        // With true, trailing zeros and a bare point go and no exponent appears: 100.0 gives 100,
        // -1e-5 gives -0.00001, 2.50 gives 2.5; with false, 3.0 keeps its point.
        assertEquals("100", AppUtils.formatNumber(100.0, true));
        assertEquals("-0.00001", AppUtils.formatNumber(-1e-5, true));
        assertEquals("2.5", AppUtils.formatNumber(2.50, true));
        assertEquals("3.0", AppUtils.formatNumber(3.0, false));
        // A locale with a decimal comma keeps the map link's points.
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma; the link must still use points, six places each.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("http://maps.google.com/maps?q=loc:52.500000,13.250000",
                    AppUtils.geoPointToUrl(new Barcode.GeoPoint(52.5, 13.25)));
        } finally {
            // The default locale is JVM-wide, so it is put back even if the check fails.
            Locale.setDefault(locale);
        }
    }
}
