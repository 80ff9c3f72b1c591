/*
 * Drives ScannerActivity under Robolectric the way a person would. Every test calls start, which
 * destroys the previous activity, builds a new one to resumed and, when asked, fires
 * surfaceCreated so the camera opens. Frames are pushed with frame, which paints a code into the
 * camera's first callback buffer and waits until the camera source returns a buffer, so detection
 * has run before any assertion. setUp clears static fields in AppUtils, AppodealManager and
 * Appodeal and registers a back camera, so each test starts from its own Application. Outcomes are
 * read from attached result sheets, saved history, toasts, dialogs and preferences.
 */
package com.seldario.barcode.qrcode.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.ShadowBarcodeDetector;
import unnamed.AppUtils;
import unnamed.AppodealManager;
import unnamed.BarcodeResultDialog;
import unnamed.ConsentChoice;
import unnamed.HistoryItem;
import unnamed.RatingDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner screen as its user runs it, on the Robolectric camera (a back camera with a torch).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * Shortcut for the camera permission string, used for granting, denying and checking what the
     * activity asked for.
     */
    static final String CAMERA = Manifest.permission.CAMERA;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first start, so tearDown only winds down an activity that exists.
     */
    ActivityController<ScannerActivity> controller;

    @Before
    public void setUp() {
        // Static fields keep their values across tests in one JVM; nulling them keeps an earlier
        // test's Application out of this one.
        AppUtils.prefs = null;
        AppUtils.adManager = null;
        AppodealManager.instance = null;
        Appodeal.bannerViewId = 0;
        // Granted by default; the permission tests deny it before calling start.
        shadowOf(app).grantPermissions(CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 reports as back facing, so the activity finds a back camera to open.
        ShadowCamera.addCameraInfo(0, info);
        // Torch is offered by default so the flash button can work; the torch test narrows this to
        // off for one start.
        flashModes("off", "torch");
    }

    /**
     * Opens camera 0 only to edit its parameters, setting the flash modes it reports and the
     * current mode to off, then releases it so the camera is free for the activity.
     */
    static void flashModes(String... modes) {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(params)).setSupportedFlashModes(modes);
        params.setFlashMode("off");
        camera.release();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy in lifecycle order, so the activity lets go of the camera before
        // the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Only one activity may hold the camera, so any earlier one is wound down first; setup() takes
     * the new one through create, start and resume. With surface false the activity stays without
     * a preview surface, as it does before permission is granted.
     */
    ScannerActivity start(String action, boolean surface) {
        if (controller != null) controller.pause().stop().destroy();
        // The Intent action picks the mode: ACTION_MAIN for normal scanning, the package's SCAN
        // action for returning a result to a caller.
        controller = Robolectric.buildActivity(ScannerActivity.class, new Intent(action)).setup();
        ScannerActivity activity = controller.get();
        if (surface) created(activity);
        // Runs work the activity posted to the main thread during start-up.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    ScannerActivity start() {
        return start(Intent.ACTION_MAIN, true);
    }

    // Robolectric makes no surface: the display's part.
    static void created(ScannerActivity activity) {
        // The holder is Robolectric's fake, which exposes the callbacks the activity registered;
        // telling each of them the surface exists lets the activity open the camera and preview.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) activity.surfaceView.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /**
     * A 640 x 480 preview frame (the Robolectric camera's size), white, with the code drawn in
     * its top left width x height; waits until the camera source has handed the buffer back.
     */
    static void frame(ScannerActivity activity, String text, int width, int height) throws Exception {
        ShadowCamera camera = shadowOf(activity.camera);
        List<byte[]> buffers = camera.getAddedCallbackBuffers();
        // The camera source adds the buffer back once it has processed a frame, so the list
        // growing past this count marks this frame as done.
        int added = buffers.size();
        byte[] buffer = buffers.get(0), code = Codes.nv21(text, width, height);
        // A plain white frame, so the only thing a detector can find is the drawn code.
        Arrays.fill(buffer, (byte) 255);
        // NV21 starts with one luma byte per pixel in rows of 640, so code row y goes to offset y
        // * 640; for a 160 x 120 code, row 10 fills bytes 6400 to 6559.
        for (int y = 0; y < height; y++) System.arraycopy(code, y * width, buffer, y * 640, width);
        camera.invokePreviewCallback(buffer);
        await(() -> buffers.size() > added);
        // Lets main-thread work posted after detection, such as showing a sheet, run before the
        // caller checks.
        ShadowLooper.idleMainLooper();
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Up to 500 polls 10 ms apart, about five seconds, idling the main looper on each turn so
        // background work that posts back to it can finish.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts attached BarcodeResultDialog fragments, that is, the result sheets open on screen.
     */
    static int sheets(ScannerActivity activity) {
        int count = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BarcodeResultDialog) count++;
        }
        return count;
    }

    /**
     * Reads saved scans through the manager AppUtils hands out for this Application.
     */
    List<HistoryItem> history() throws Exception {
        return AppUtils.getAdManager(app).loadHistory();
    }

    /** Waits for the background save; a history read while a file is being written counts as not yet. */
    void awaitHistory(Predicate<List<HistoryItem>> condition) throws Exception {
        await(() -> {
            try {
                return condition.test(history());
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * True when any toast shown so far had the text of this string resource.
     */
    boolean toasted(int message) {
        return ShadowToast.showedToast(app.getString(message));
    }

    /**
     * The default preferences file, where settings such as scan_full_area and disable_scan_history
     * are written for the activity to read.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * A granted permission previews at once; a denied one is requested and leaves no camera source
     * until a grant arrives; a refusal toasts and finishes.
     */
    @Test
    public void startRunsThePreviewOnlyWithTheCameraPermission() {
        assertTrue(shadowOf(start().camera).isPreviewing());

        shadowOf(app).denyPermissions(CAMERA);
        ScannerActivity asked = start(Intent.ACTION_MAIN, false);
        assertEquals(CAMERA, shadowOf(asked).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(asked.cameraSource);
        shadowOf(app).grantPermissions(CAMERA);
        // A grant result of 0 is PERMISSION_GRANTED: the activity then builds the camera source
        // and previews without another start.
        asked.onRequestPermissionsResult(101, new String[]{CAMERA}, new int[]{0});
        assertTrue(shadowOf(asked.camera).isPreviewing());

        shadowOf(app).denyPermissions(CAMERA);
        ScannerActivity denied = start(Intent.ACTION_MAIN, false);
        // A grant result of -1 is PERMISSION_DENIED.
        denied.onRequestPermissionsResult(101, new String[]{CAMERA}, new int[]{-1});
        assertTrue(toasted(R.string.error_no_camera_access));
        assertTrue(denied.isFinishing());
    }

    /** The engine's module is still loading: the first answer, or all of them, say not ready. */
    @Implements(BarcodeDetector.class)
    public static class ShadowLoadingDetector extends ShadowBarcodeDetector {
        /**
         * How many isOperational calls still answer false; static because Robolectric creates the
         * shadow, so the test sets it before start.
         */
        static int notReady;

        @Implementation
        protected boolean isOperational() {
            // Post-decrement compares the old value: with 1, the first call sees 1 and returns
            // false and the second sees 0 and returns true; with 1000 the first 1000 calls return
            // false.
            return notReady-- <= 0;
        }
    }

    @Test
    @Config(shadows = ShadowLoadingDetector.class)
    public void aDetectorNotReadyShowsProgressThenStartsOrFails() throws Exception {
        // One not-ready answer: a progress dialog shows, then the camera source is built once the
        // detector reports ready.
        ShadowLoadingDetector.notReady = 1;
        ScannerActivity ready = start(Intent.ACTION_MAIN, false);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        await(() -> ready.cameraSource != null);
        // No surface was created, so the preview is started directly.
        ready.startPreview(true);
        assertTrue(shadowOf(ready.camera).isPreviewing());

        // Not ready for the whole wait: the activity gives up with a toast and finishes.
        ShadowLoadingDetector.notReady = 1000;
        ScannerActivity failed = start(Intent.ACTION_MAIN, false);
        await(failed::isFinishing);
        assertTrue(toasted(R.string.error_barcode_detector));
    }

    @Test
    public void aCodeInTheWindowOpensTheSheetOnceAndIsSaved() throws Exception {
        ScannerActivity activity = start();
        // A code away from the centre window is passed over.
        frame(activity, "corner", 160, 120);
        // Outside full-area mode only a centre window is scanned, so a 160 x 120 code in the
        // top-left corner opens nothing.
        assertEquals(0, sheets(activity));

        // A code filling the frame covers the window.
        frame(activity, "hello", 640, 480);
        assertEquals(1, sheets(activity));
        // activity.camera is cleared while a sheet is open.
        assertNull(activity.camera);
        // History is saved off the main thread, so it is polled.
        awaitHistory(items -> items.size() == 1 && items.get(0).text.equals("hello"));
        // A repeat within 500 ms is ignored, a later one is handled.
        Barcode barcode = Codes.scan(app, "hello");
        // lastScanTime holds the time of the last handled scan: 400 ms ago is under the limit and
        // skipped, 500 ms ago is the boundary and handled.
        activity.lastScanTime.set(System.currentTimeMillis() - 400);
        activity.handleBarcode(barcode);
        assertEquals(1, sheets(activity));
        activity.lastScanTime.set(System.currentTimeMillis() - 500);
        activity.handleBarcode(barcode);
        // The second sheet is added through the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(2, sheets(activity));

        // With every sheet closed, nothing is sent back in normal mode and the preview runs again.
        close(activity);
        assertFalse(activity.resultSent.get());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    /**
     * Casts every attached fragment, so it expects only result sheets to be attached; idling lets
     * the dismissals and the preview restart run.
     */
    static void close(ScannerActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            ((BarcodeResultDialog) fragment).dismiss();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewCodeRightAfterTheSheetClosesOpensItsOwnInBothModes() throws Exception {
        // Once with the centre window, once with the full frame; each pass starts a fresh
        // activity.
        for (boolean fullArea : new boolean[]{false, true}) {
            // commit() writes at once, so the activity started next reads the value.
            prefs().edit().putBoolean("scan_full_area", fullArea).commit();
            ScannerActivity activity = start();
            frame(activity, "WIFI:S:home;T:WPA;P:secret;;", 640, 480);
            close(activity);
            // Past the 500 ms rule, as a person's hand is.
            Thread.sleep(500);
            frame(activity, "https://example.com", 640, 480);
            // A different code right after a close opens its own sheet.
            assertEquals(1, sheets(activity));
            close(activity);
            Thread.sleep(500);
            // The same code held in place is still the one already scanned.
            frame(activity, "https://example.com", 640, 480);
            // The repeated text opens nothing, even past 500 ms.
            assertEquals(0, sheets(activity));
        }
        // Each pass saves the Wi-Fi code and the link but not the repeat: two passes give 4
        // entries.
        awaitHistory(items -> items.size() == 4);
    }

    @Test
    public void historyOffSavesNothing() throws Exception {
        prefs().edit().putBoolean("disable_scan_history", true).commit();
        ScannerActivity activity = start();
        frame(activity, "private", 640, 480);
        assertEquals(1, sheets(activity));
        // Nothing being saved gives no condition to wait for, so a fixed pause gives any
        // background save time to show up.
        Thread.sleep(200);
        assertTrue(history().isEmpty());
    }

    @Test
    public void fullAreaScansACodeOutsideTheWindow() throws Exception {
        prefs().edit().putBoolean("scan_full_area", true).commit();
        ScannerActivity activity = start();
        // The same corner code the window passed over now opens a sheet.
        frame(activity, "corner", 160, 120);
        assertEquals(1, sheets(activity));
    }

    @Test
    public void scanActionReturnsTheBarcodeAndSavesNothing() throws Exception {
        // The package's SCAN action: no toolbar, and the first code ends the activity with
        // RESULT_OK.
        ScannerActivity activity = start("com.seldario.barcode.qrcode.scanner.SCAN", true);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        frame(activity, "for the caller", 640, 480);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The barcode comes back as JSON under barcode_object_json and parses with Gson into a
        // Barcode with the same rawValue.
        String json = shadowOf(activity).getResultIntent().getStringExtra("barcode_object_json");
        assertEquals("for the caller", new com.google.gson.Gson().fromJson(json, Barcode.class).rawValue);
        assertTrue(history().isEmpty());
    }

    void pick(ScannerActivity activity, int result, Bitmap image) {
        activity.findViewById(R.id.fab_gallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Result code and image width end the path so each pick gets its own Uri: RESULT_OK (-1)
        // with a 50-wide image gives media/-150.
        Uri uri = Uri.parse("content://media/external/images/media/" + result + image.getWidth());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the code's pixels reach the decoder unchanged.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser, result, new Intent().setData(uri));
    }

    /**
     * Robolectric's default (legacy) graphics give ImageDecoder, and so getBitmap, a blank
     * bitmap: decode as getBitmap did before SDK 29.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImages {
        /**
         * Reads the stream registered for the Uri in pick.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            return BitmapFactory.decodeStream(resolver.openInputStream(uri));
        }
    }

    @Test
    @Config(shadows = ShadowImages.class)
    public void aPickedImageOpensTheSheet() throws Exception {
        ScannerActivity activity = start();
        // A cancelled pick sends nothing.
        pick(activity, Activity.RESULT_CANCELED, Codes.qr("x"));
        assertFalse(activity.resultSent.get());

        // A blank image holds no code: the no-data toast comes after the pick returns, so it is
        // awaited, and no sheet opens.
        pick(activity, Activity.RESULT_OK, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        await(() -> toasted(R.string.error_no_data));
        assertEquals(0, sheets(activity));

        pick(activity, Activity.RESULT_OK, Codes.qr("from the gallery"));
        // An image with a code opens one sheet.
        await(() -> sheets(activity) == 1);
    }

    @Test
    public void theTorchTogglesOnceTheCameraRuns() {
        // With only off supported the flash button stays hidden; torch is offered again for the
        // rest of the test.
        flashModes("off");
        assertNotEquals(View.VISIBLE, start().findViewById(R.id.fab_flash).getVisibility());
        flashModes("off", "torch");

        // Before the surface exists the camera is not open, so a press reports that the torch is
        // unavailable.
        ScannerActivity activity = start(Intent.ACTION_MAIN, false);
        FloatingActionButton button = activity.findViewById(R.id.fab_flash);
        button.performClick();
        assertTrue(toasted(R.string.error_failed_get_torch));

        created(activity);
        // Once the camera runs the button shows; each press flips the flash mode between torch and
        // off and swaps the icon, and the tag reads false once off.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals("torch", activity.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off_white_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals("off", activity.camera.getParameters().getFlashMode());
        assertEquals(false, button.getTag());
    }

    @Test
    public void theMenuItemsDoTheirPart() {
        ScannerActivity activity = start();
        // The actions live on the toolbar's menu and are fired by id.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_history, 0);
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Rating marks the app rated, hides the item and opens a view intent.
        menu.performIdentifierAction(R.id.action_rate, 0);
        assertTrue(AppUtils.hasRated(app));
        assertFalse(menu.findItem(R.id.action_rate).isVisible());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        menu.performIdentifierAction(R.id.action_follow_creator, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        menu.performIdentifierAction(R.id.action_donate, 0);
        // The donate dialog lists three choices.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    /**
     * Sets the day the prompt last showed, the press count and the never flag, clears earlier
     * dialogs so only this press counts, presses back, and reports whether a RatingDialog opened.
     */
    boolean back(ScannerActivity activity, int lastShownDay, int count, boolean never) {
        prefs().edit().putInt("rating_last_shown_day", lastShownDay).putInt("app_launch_count", count).commit();
        app.getSharedPreferences("RatingDialog", 0).edit().putBoolean("show_never", never).commit();
        ShadowDialog.reset();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog() instanceof RatingDialog;
    }

    @Test
    public void backAsksForARatingByCountsAndDays() {
        ScannerActivity activity = start();
        // Days since the epoch, the unit rating_last_shown_day is stored in.
        int day = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
        // The 10th counted press, 7 days after the last prompt.
        assertTrue(back(activity, day - 7, 9, false));
        // While the prompt shows, back does not finish; the count goes to 0 and the shown day to
        // today.
        assertFalse(activity.isFinishing());
        assertEquals(0, prefs().getInt("app_launch_count", -1));
        assertEquals(day, prefs().getInt("rating_last_shown_day", -1));
        // The positive choice sets show_never, opens a view intent and then finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.rating_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSharedPreferences("RatingDialog", 0).getBoolean("show_never", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // Count 4 makes this the 5th press, one short of the first prompt.
        assertFalse(back(activity, 0, 4, false));
        // 6 days since the last prompt is too soon, whatever the count.
        assertFalse(back(activity, day - 6, 50, false));
        // show_never blocks the prompt even when days and count allow it.
        assertFalse(back(activity, day - 7, 50, true));
        // The first prompt: the 6th counted press (day 0 counts as never).
        assertTrue(back(activity, 0, 5, false));
    }

    @Test
    public void consentIsAskedOnceAndTheBannerShows() {
        ScannerActivity first = start();
        // With no consent saved, the first start shows the form and keeps the test banner view
        // hidden.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertEquals(View.GONE, first.findViewById(R.id.test).getVisibility());
        // Cleared so only the positive press can set it.
        Appodeal.consent = false;
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The choice is saved, the manager is bound to this activity, consent reaches Appodeal and
        // the banner shows.
        assertEquals(ConsentChoice.GRANTED, AppUtils.getAdConsent(app));
        assertSame(first, AppodealManager.getInstance().activityRef.get());
        assertTrue(Appodeal.consent);
        assertEquals(View.VISIBLE, first.findViewById(R.id.test).getVisibility());

        // A second start with consent saved shows no form, yet the manager binds the new activity
        // and consent is passed again.
        ShadowDialog.reset();
        Appodeal.consent = false;
        ScannerActivity next = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertSame(next, AppodealManager.getInstance().activityRef.get());
        assertTrue(Appodeal.consent);
    }
}
