/*
 * Checks the result dialog over HistoryActivity under Robolectric. setUp builds and resumes the
 * activity, and show() adds a BarcodeResultDialog through its fragment manager, then drains the
 * main looper so the dialog's view exists. The tests then read the title and table rows, or click
 * buttons and inspect the clipboard, the toast or the intent the activity was asked to start.
 * AppUtils keeps static state (prefs, ad manager, native ad pool) that outlives a test, so it is
 * reset before each activity is built.
 */
package unnamed;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;
import com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed;
import com.google.android.gms.vision.barcode.Barcode;
import com.seldario.barcode.qrcode.scanner.Codes;
import com.seldario.barcode.qrcode.scanner.HistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The result sheet as the app shows it, over the history screen, with barcodes decoded by the
 * real detector.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeResultDialogTest {
    /**
     * A fixed scan instant, so the expected Scanned row, built with AppUtils.formatTime(TIME,
     * "-"), is the same on every run.
     */
    static final long TIME = 1700000000000L;
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<HistoryActivity> controller;

    @Before
    public void setUp() {
        // Reset before buildActivity, because the dialog reads these statics. A pooled ad left by
        // partnerAppOrNativeAd would otherwise replace the install button in the next test.
        AppUtils.prefs = null;
        AppUtils.adManager = null;
        AppUtils.nativeAdPool.clear();
        // setup() runs the activity through create, start and resume, so dialogs can be committed
        // to its fragment manager.
        controller = Robolectric.buildActivity(HistoryActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Ends the activity built in setUp, so each test starts with a fresh one.
        controller.destroy();
    }

    View show(Barcode barcode) {
        BarcodeResultDialog dialog = BarcodeResultDialog.newInstance(barcode, TIME);
        dialog.show(controller.get().getSupportFragmentManager(), "result");
        // DialogFragment.show only queues a fragment transaction on the main looper. Idling runs
        // it; without this, getView would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    // The title, then each row of the table as title=value.
    String sheet(Barcode barcode) {
        // For tel:+15551234 this gives Phone|Format=QR_CODE|Type=PHONE|Phone
        // number=+15551234|Scanned=..., that is, the title and then one title=value pair per row.
        // Every child of the table must be a TableRow whose first two children are TextViews, or
        // the casts fail.
        View root = show(barcode);
        StringBuilder s = new StringBuilder(((TextView) root.findViewById(R.id.titleView)).getText());
        TableLayout table = root.findViewById(R.id.contentLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            s.append('|').append(((TextView) row.getChildAt(0)).getText()).append('=')
                    .append(((TextView) row.getChildAt(1)).getText());
        }
        return s.toString();
    }

    String sheet(String text) {
        // Builds the Barcode from the text with Codes.scan and then shows it.
        return sheet(Codes.scan(app, text));
    }

    // The URL that a click on the view opens.
    String open(View root, int id) {
        root.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // from its own click. A click that starts nothing gives null, and getDataString then
        // throws a NullPointerException.
        return shadowOf(controller.get()).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsRowsByType() {
        // end is the Scanned row that every sheet ends with, and qr holds the Format and Type rows
        // of a QR code, with its Type value still to follow. The contact, calendar and licence
        // sheets have no Format or Type rows at all.
        String end = "|Scanned=" + AppUtils.formatTime(TIME, "-"), qr = "|Format=QR_CODE|Type=";
        // Rows follow the sheet's own order, not the vCard's. Title comes before Company even
        // though ORG precedes TITLE in the text.
        assertEquals("Contact|Name=John Doe|Title=Boss|Company=Acme|Work address=1 Main St\nTown"
                + "|Mobile phone=123|Work phone=456|Home email=j@d.com|Web page=http://d.com" + end,
                sheet("BEGIN:VCARD\nFN:John Doe\nORG:Acme\nTITLE:Boss\nTEL;TYPE=CELL:123\nTEL;TYPE=WORK:456\n"
                        + "EMAIL;TYPE=HOME:j@d.com\nURL:http://d.com\nADR;TYPE=WORK:;;1 Main St;Town\nEND:VCARD"));
        assertEquals("Email" + qr + "EMAIL|Email address=a@b.com|Subject=Hi|Body=Yo" + end,
                sheet("MATMSG:TO:a@b.com;SUB:Hi;BODY:Yo;;"));
        // 9780306406157 begins with 978, which ZXing parses as an ISBN, while 4006381333931 below
        // stays a product. Each gets its own labelled row.
        assertEquals("Barcode|Format=EAN_13|Type=ISBN|ISBN=9780306406157" + end,
                sheet(Codes.scanEan13(app, "9780306406157")));
        assertEquals("Phone" + qr + "PHONE|Phone number=+15551234" + end, sheet("tel:+15551234"));
        assertEquals("Barcode|Format=EAN_13|Type=PRODUCT|Product=4006381333931" + end,
                sheet(Codes.scanEan13(app, "4006381333931")));
        assertEquals("SMS" + qr + "SMS|Phone number=+15551234|Message=Hello" + end, sheet("SMSTO:+15551234:Hello"));
        assertEquals("QR code" + qr + "TEXT|Text=hello world" + end, sheet("hello world"));
        assertEquals("URL" + qr + "URL|Web page=https://example.com" + end, sheet("https://example.com"));
        assertEquals("WiFi network" + qr + "WIFI|SSID=home|Password=secret|Security=WPA" + end,
                sheet("WIFI:T:WPA;S:home;P:secret;;"));
        assertEquals("Location" + qr + "GEO/LOCATION|Latitude=52.5|Longitude=13.25" + end, sheet("geo:52.5,13.25"));
        // The text after each start and end time is matched loosely, and the Scanned value is
        // matched by pattern rather than by end.
        String event = sheet("BEGIN:VEVENT\nSUMMARY:Party\nLOCATION:Hall\nDTSTART:20240102T030405\n"
                + "DTEND:20240102T040405\nEND:VEVENT");
        assertTrue(event, event.matches("Calendar event\\|Title=Party\\|Location=Hall\\|Starts=Jan 02, 2024 3:04:05 AM"
                + " [^|]+\\|Ends=Jan 02, 2024 4:04:05 AM [^|]+\\|Scanned=.+"));
        // Built by hand, because the detector shadow never yields DRIVER_LICENSE, so no scanned
        // text reaches this sheet. The null middle name shows as -, and the rows follow the
        // sheet's order rather than the constructor's.
        Barcode licence = new Barcode();
        licence.format = Barcode.PDF417;
        licence.valueFormat = Barcode.DRIVER_LICENSE;
        licence.driverLicense = new Barcode.DriverLicense("DL", "Ann", null, "Lee", "F", "1 Elm St", "Town", "CA",
                "90001", "D123", "2020-01-01", "2030-01-01", "1990-05-05", "USA");
        assertEquals("Driver licence|Document type=DL|Licence number=D123|Issue date=2020-01-01|Issuing country=USA"
                + "|Expiry date=2030-01-01|First name=Ann|Middle name=-|Last name=Lee|Birth date=1990-05-05|Gender=F"
                + "|Street=1 Elm St|City=Town|State=CA|ZIP code=90001" + end, sheet(licence));
    }

    @Test
    public void copiesAndSharesSummary() {
        // Copy puts only the detail rows on the clipboard, each as a "title: value" line ending in
        // a newline. The title, Format, Type and Scanned rows are left out, and a toast confirms
        // the copy.
        show(Codes.scan(app, "WIFI:T:WPA;S:home;P:secret;;")).findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("SSID: home\nPassword: secret\nSecurity: WPA\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        // A second dialog over the same activity. Share wraps an ACTION_SEND intent that carries
        // the raw text inside a chooser.
        show(Codes.scan(app, "hello world")).findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello world", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchesByEngineAndOpensMap() {
        // With no search_engine preference set, an ISBN gets both a product search and a web
        // search, each with the source parameter.
        View root = show(Codes.scanEan13(app, "9780306406157"));
        assertEquals("https://www.google.com/m/products?q=9780306406157&source=scanner.example",
                open(root, R.id.primaryButton));
        assertEquals("https://www.google.com/search?q=9780306406157&source=scanner.example",
                open(root, R.id.secondaryButton));

        // commit() writes at once, so the dialog built next already sees bing.com. With that
        // engine the product search button is hidden, and the web search drops the source
        // parameter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("search_engine", "bing.com").commit();
        root = show(Codes.scanEan13(app, "4006381333931"));
        assertEquals(View.GONE, root.findViewById(R.id.primaryButton).getVisibility());
        assertEquals("https://www.bing.com/search?q=4006381333931", open(root, R.id.secondaryButton));

        // A location offers only the map button, relabelled. Its coordinates are written to six
        // decimals, so 52.5 becomes 52.500000.
        root = show(Codes.scan(app, "geo:52.5,13.25"));
        assertEquals(View.GONE, root.findViewById(R.id.secondaryButton).getVisibility());
        assertEquals("View on map", ((TextView) root.findViewById(R.id.primaryButton)).getText().toString());
        assertEquals("http://maps.google.com/maps?q=loc:52.500000,13.250000", open(root, R.id.primaryButton));
    }

    @Test
    public void partnerAppOrNativeAd() {
        // With no pooled ad and the package not installed, both the install button and the message
        // open the partner app URL.
        View root = show(Codes.scan(app, "hello"));
        assertEquals(AppUtils.getPartnerAppUrl(), open(root, R.id.installButton));
        assertEquals(AppUtils.getPartnerAppUrl(), open(root, R.id.messageView));

        NativeAd ad = new NativeAd();
        // With one pooled ad, the dialog binds that very instance to the ad view and hides the
        // install button.
        AppUtils.addNativeAds(Collections.singletonList(ad));
        root = show(Codes.scan(app, "hello"));
        NativeAdViewNewsFeed adView = root.findViewById(R.id.nativeAd);
        assertEquals(View.GONE, root.findViewById(R.id.installButton).getVisibility());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertSame(ad, adView.nativeAd);

        // The pool is empty again, but the package at AppUtils.downloadManagerPackages[1] is
        // installed, so the install button is hidden as well.
        AppUtils.nativeAdPool.clear();
        PackageInfo partner = new PackageInfo();
        partner.packageName = AppUtils.downloadManagerPackages[1];
        shadowOf(app.getPackageManager()).installPackage(partner);
        root = show(Codes.scan(app, "hello"));
        assertEquals(View.GONE, root.findViewById(R.id.installButton).getVisibility());
        // No pooled ad to bind: the ad view stays hidden.
        assertEquals(View.GONE, root.findViewById(R.id.nativeAd).getVisibility());
    }
}
