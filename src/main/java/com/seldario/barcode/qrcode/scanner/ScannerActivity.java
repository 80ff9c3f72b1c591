/*
 * Runs a full-screen barcode scanner. onCreate builds a BarcodeDetector, narrowed to the requested
 * formats when the activity is launched with the SCAN action, and waits up to about a minute for
 * it to become operational. It then either asks for camera permission or calls startCamera and
 * requestConsent. startCamera wires the preview surface, the buttons and one of two detection
 * pipelines to a CameraSource, which the surface callbacks start and stop. Each barcode, live or
 * picked from the gallery, is either returned to the caller as JSON or saved and shown in a dialog
 * whose dismissal restarts the preview. The shared flags resultSent, paused and destroyed gate
 * these paths across detector, background and UI threads.
 */
package com.seldario.barcode.qrcode.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appodeal.ads.Appodeal;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.AppUtils;
import unnamed.AlertUtils;
import unnamed.AppodealManager;
import unnamed.BannerEvent;
import unnamed.BarcodeResultDialog;
import unnamed.BaseActivity;
import unnamed.ConsentChoice;
import unnamed.ConsentFormDialog;
import unnamed.ConsentFormVersion;
import unnamed.EventManager;
import unnamed.OnBannerEvent;
import unnamed.ProgressTask;
import unnamed.RatingDialog;
import unnamed.ScanProcessor;
import unnamed.ScanTask;

public class ScannerActivity extends BaseActivity {

    /**
     * resultSent makes later detections be ignored while one result is being shown or delivered;
     * startPreview(true), a cancelled picker and a failed dialog clear it. paused mirrors onPause
     * and onResume, so background work can wait and toasts are skipped while the activity is not
     * in front.
     */
    public final AtomicBoolean resultSent = new AtomicBoolean(false), paused = new AtomicBoolean(false);
    /**
     * Epoch milliseconds of the last barcode accepted by handleBarcode. A value of 0 means none
     * yet; otherwise it is used to drop repeats that arrive within 500 ms.
     */
    public final AtomicLong lastScanTime = new AtomicLong(0);
    /**
     * True only when the activity is launched with the SCAN action; then a scanned barcode goes
     * back to the caller instead of into the result dialog.
     */
    public boolean scanForResult = false;
    /**
     * Format bitmask from the launching intent. A value of 0 keeps the detector's default formats
     * and also selects the generic no-data message for failed gallery scans.
     */
    public int supportedFormats = 0;

    public SurfaceView surfaceView;
    public BarcodeView barcodeView;
    public BarcodeDetector barcodeDetector;
    public CameraSource cameraSource;
    public FloatingActionButton flashButton;
    /**
     * The camera taken out of cameraSource by updateFlashButton. stopCamera sets it to null, and
     * startPreview reads that null as the signal to start cameraSource again.
     */
    public Camera camera;
    /**
     * Set only when the full-area scan setting is off, and released in onDestroy.
     */
    public ScanProcessor scanProcessor;

    /**
     * Bus handler registered in onCreate. It posts to the UI thread before showing the banner and
     * swallows any error thrown by the ad library.
     */
    @OnBannerEvent
    public void bannerCallback(BannerEvent event) {
        if (event.isShown()) {
            runOnUiThread(() -> {
                try {
                    Appodeal.show(ScannerActivity.this, Appodeal.BANNER_VIEW);
                } catch (Throwable ignored) {

                }
            });
        }
    }

    /**
     * Resolves ad consent when the stored choice is UNKNOWN. It queries the consent service and
     * maps PERSONALIZED to GRANTED and NON_PERSONALIZED to DENIED. Otherwise it shows the consent
     * form for EEA or unknown locations and records NON_EU for the rest. Outcomes end in
     * AppodealManager.replaceInstance: true after a choice is stored, false when the query fails
     * or a choice already existed.
     */
    public final void requestConsent() {
        if (AppUtils.getAdConsent(getApplicationContext()) == ConsentChoice.UNKNOWN) {
            ConsentInformation consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        AppUtils.setAdConsent(getApplicationContext(), ConsentChoice.GRANTED);
                        AppodealManager.replaceInstance(ScannerActivity.this, true);
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        AppUtils.setAdConsent(getApplicationContext(), ConsentChoice.DENIED);
                        AppodealManager.replaceInstance(ScannerActivity.this, true);
                    } else {
                        // The status is unknown here. Only requests located in the EEA, or whose
                        // location cannot be told, get the form; all others are stored as NON_EU.
                        if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                            ConsentFormDialog consentFormDialog = new ConsentFormDialog(ScannerActivity.this, false);
                            consentFormDialog.setConsentFormListener(new ConsentFormListener() {
                                @Override
                                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                    super.onConsentFormClosed(consentStatus, userPrefersAdFree);
                                    // Every closed status other than NON_PERSONALIZED, including
                                    // unknown, is stored as GRANTED.
                                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                        AppUtils.setAdConsent(getApplicationContext(), ConsentChoice.DENIED);
                                    } else {
                                        AppUtils.setAdConsent(getApplicationContext(), ConsentChoice.GRANTED);
                                    }
                                    // The form can close after the activity is destroyed. The
                                    // choice is still stored in that case, but the ad instance is
                                    // not rebuilt.
                                    if (!destroyed.get()) {
                                        AppodealManager.replaceInstance(ScannerActivity.this, true);
                                    }
                                }
                            });
                            consentFormDialog.setFormVersion(ConsentFormVersion.PERSONALIZED);
                            consentFormDialog.load();
                        } else {
                            AppUtils.setAdConsent(getApplicationContext(), ConsentChoice.NON_EU);
                            AppodealManager.replaceInstance(ScannerActivity.this, true);
                        }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    AppodealManager.replaceInstance(ScannerActivity.this, false);
                }
            });
        } else {
            AppodealManager.replaceInstance(ScannerActivity.this, false);
        }
    }

    /**
     * Checks whether the running camera offers a flash, then shows or hides flashButton to match.
     * It also caches that camera in the camera field for setTorch. startPreview calls it right
     * after cameraSource.start, so the field holds the started camera.
     */
    public final void updateFlashButton() {
        if (cameraSource == null) return;
        boolean hasFlash = false;
        try {
            // CameraSource keeps its Camera in a private field
            Field[] declaredFields = CameraSource.class.getDeclaredFields();
            // The first field whose type is Camera is used, and the loop stops there. If reading
            // it fails, the catch leaves hasFlash false and the button hidden.
            for (Field field : declaredFields) {
                if (field.getType() == Camera.class) {
                    field.setAccessible(true);
                    camera = (Camera) field.get(cameraSource);
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getFlashMode() != null) {
                        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                        // A list holding only FLASH_MODE_OFF counts as no flash. For example,
                        // [off] gives false and [off, torch] gives true; a null or empty list also
                        // gives false.
                        hasFlash = !(supportedFlashModes == null || supportedFlashModes.isEmpty() || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)));
                    }
                    break;
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            // Runs even after an exception, so the button ends up either visible or hidden on
            // every path.
            if (hasFlash) {
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.hide();
            }
        }
    }

    /**
     * Throws with a user-facing message when camera permission is missing or the detector is not
     * operational; callers toast that message and finish. Otherwise it wires the surface callbacks
     * and buttons, installs one detection pipeline on barcodeDetector and builds cameraSource.
     * startPreview starts cameraSource later, from surfaceCreated or from
     * onRequestPermissionsResult.
     */
    public final void startCamera() throws Exception {
        if (!AppUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            throw new Exception(getString(R.string.error_no_camera_access));
        }
        Context context = getApplicationContext();
        if (!barcodeDetector.isOperational()) {
            throw new Exception(getString(R.string.error_barcode_detector));
        }
        // surfaceCreated starts the preview without clearing resultSent, so a result that is still
        // pending keeps scanning off. surfaceDestroyed stops the camera, which leaves camera null
        // for the next start.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startPreview(false);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopCamera();
            }
        });
        flashButton = findViewById(R.id.fab_flash);
        flashButton.setOnClickListener(v -> {
            // The button tag stores the current torch state, so the requested state is its
            // inverse.
            boolean newValue = !AppUtils.isTagTrue(flashButton);
            if (camera == null) {
                AlertUtils.makeToast(ScannerActivity.this, getString(R.string.error_failed_get_torch)).show();
            } else if (setTorch(newValue)) {
                flashButton.setImageResource(newValue ? R.drawable.ic_flash_off_white_24dp : R.drawable.ic_flash_on_white_24dp);
                flashButton.setBackgroundTintList(newValue ? ColorStateList.valueOf(ContextCompat.getColor(ScannerActivity.this, R.color.colorAccent)) : null);
                flashButton.setTag(newValue);
            } else {
                AlertUtils.makeToast(ScannerActivity.this, getString(newValue ? R.string.error_flash_lock : R.string.error_flash_unlock)).show();
            }
        });
        findViewById(R.id.fab_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.fab_gallery).setOnClickListener(v -> {
            try {
                // Set before the picker opens so live detection ignores frames in the meantime.
                // onActivityResult clears it on cancel, and a failed launch restarts the preview
                // with it cleared.
                resultSent.set(true);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent = Intent.createChooser(intent, getString(R.string.title_pick_image));
                // Request code 102 routes the picked image to onActivityResult.
                startActivityForResult(intent, 102);
            } catch (Throwable t) {
                startPreview(true);
                AlertUtils.makeToast(ScannerActivity.this, t.getMessage()).show();
            }
        });
        // The full-area setting selects a MultiProcessor that receives every tracked barcode.
        // Otherwise ScanProcessor, which also gets barcodeView, feeds new items to the tracker
        // below.
        if (AppUtils.getPrefs().getBoolean("scan_full_area", false)) {
            // The factory runs once for each newly tracked barcode, so the result handling happens
            // here and an empty Tracker is returned in both branches.
            MultiProcessor.Builder<Barcode> multiProcessor = new MultiProcessor.Builder<Barcode>(barcode -> {
                if (barcode != null && !TextUtils.isEmpty(barcode.displayValue) && !resultSent.get() && !destroyed.get()) {
                    if (scanForResult) {
                        // Setting resultSent before finish keeps frames still arriving from
                        // producing a second result.
                        resultSent.set(true);
                        if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_sound", true)) {
                            AppUtils.playScanSound(getApplicationContext());
                        }
                        if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_vibrate", true)) {
                            AppUtils.vibrateShort(getApplicationContext());
                        }
                        Intent intent = new Intent();
                        // The caller receives the whole Barcode serialized to JSON under
                        // barcode_object_json.
                        intent.putExtra("barcode_object_json", EventManager.getInstance().getSerializer().toJson(barcode));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        handleBarcode(barcode);
                    }
                    return new Tracker<>();
                } else {
                    return new Tracker<>();
                }
            });
            barcodeDetector.setProcessor(multiProcessor.build());
        } else {
            // Same result handling as the full-area branch, but triggered from onNewItem of the
            // tracker that ScanProcessor drives.
            scanProcessor = new ScanProcessor(barcodeView, barcodeDetector, new Tracker<Barcode>() {
                @Override
                public void onNewItem(int id, Barcode barcode) {
                    if (barcode != null && !TextUtils.isEmpty(barcode.displayValue) && !resultSent.get() && !destroyed.get()) {
                        if (scanForResult) {
                            resultSent.set(true);
                            if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_sound", true)) {
                                AppUtils.playScanSound(getApplicationContext());
                            }
                            if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_vibrate", true)) {
                                AppUtils.vibrateShort(getApplicationContext());
                            }
                            Intent intent = new Intent();
                            intent.putExtra("barcode_object_json", EventManager.getInstance().getSerializer().toJson(barcode));
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            handleBarcode(barcode);
                        }
                    }
                }
            });
            barcodeDetector.setProcessor(scanProcessor);
        }
        // Back camera with autofocus at a requested 15 frames per second. The source is only built
        // here; startPreview starts it.
        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector);
        builder.setFacing(CameraSource.CAMERA_FACING_BACK);
        builder.setAutoFocusEnabled(true);
        builder.setRequestedFps(15.0f);
        cameraSource = builder.build();
    }

    /**
     * Clears camera first so that the next startPreview starts cameraSource again, then marks
     * barcodeView inactive and stops the source. Errors are only logged.
     */
    public final void stopCamera() {
        try {
            camera = null;
            barcodeView.setPreviewActive(false, true);
            if (cameraSource != null) cameraSource.stop();
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result of the gallery picker launched with code 102; every other request code goes to
        // the base class.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                // doInBackground decodes the picked image and fills barcode and timestamp.
                // onPostExecute then returns the barcode to the caller, shows it in a dialog, or
                // reports the failure.
                new ScanTask(ScannerActivity.this) {
                    private long timestamp;
                    private Barcode barcode;

                    @Override
                    public void onPostExecute(Throwable error) {
                        super.onPostExecute(error);
                        // An error or no barcode restarts the preview with resultSent cleared.
                        // When the caller asked for specific formats the message says not found or
                        // invalid; otherwise it says there is no data.
                        if (error != null || barcode == null) {
                            startPreview(true);
                            AlertUtils.makeToast(ScannerActivity.this, getString((scanForResult && supportedFormats > 0) ? R.string.error_barcode_not_found_or_invalid : R.string.error_no_data)).show();
                        } else if (scanForResult) {
                            if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_sound", true)) {
                                AppUtils.playScanSound(getApplicationContext());
                            }
                            if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_vibrate", true)) {
                                AppUtils.vibrateShort(getApplicationContext());
                            }
                            Intent result = new Intent();
                            result.putExtra("barcode_object_json", EventManager.getInstance().getSerializer().toJson(barcode));
                            setResult(RESULT_OK, result);
                            finish();
                        } else {
                            // Same dialog path as handleBarcode: dismissing the dialog restarts
                            // the preview. A failed show clears resultSent and toasts only when
                            // the activity is not paused.
                            try {
                                final BarcodeResultDialog resultDialog = BarcodeResultDialog.newInstance(barcode, timestamp);
                                resultDialog.setOnDismissListener(dialog -> startPreview(true));
                                // A random tag keeps each dialog fragment's tag distinct.
                                resultDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
                                if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_sound", true)) {
                                    AppUtils.playScanSound(getApplicationContext());
                                }
                                if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_vibrate", true)) {
                                    AppUtils.vibrateShort(getApplicationContext());
                                }
                            } catch (Throwable ex) {
                                resultSent.set(false);
                                if (!paused.get()) {
                                    EventManager.getInstance().runOnMainThread(() -> AlertUtils.makeToast(getApplicationContext(), ex.getMessage()).show());
                                }
                            }
                        }
                    }

                    @Override
                    public Throwable doInBackground() {
                        try {
                            Frame.Builder builder = new Frame.Builder();
                            builder.setBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));
                            // When the image holds several barcodes, only the first entry of the
                            // result array is used.
                            SparseArray<Barcode> barcodes = barcodeDetector.detect(builder.build());
                            if (barcodes.size() > 0) {
                                barcode = barcodes.valueAt(0);
                                timestamp = System.currentTimeMillis();
                                // The picked image is saved to history here only outside result
                                // mode and when history is not disabled.
                                if (!scanForResult && !AppUtils.getPrefs().getBoolean("disable_scan_history", false)) {
                                    AppUtils.getAdManager(getApplicationContext()).saveScan(barcode, timestamp);
                                }
                                // Waits up to 100 × 20 ms, about 2 s, for the activity to resume
                                // before the result is handled. The loop exits at once when the
                                // activity is not paused.
                                for (int i = 0; i < 100; i++) {
                                    if (paused.get()) SystemClock.sleep(20);
                                    else break;
                                }
                            }
                            return null;
                        } catch (Throwable error) {
                            return error;
                        }
                    }
                }.execute();
            } else {
                // The picker was cancelled, so clearing resultSent lets live detection deliver
                // results again.
                resultSent.set(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Counts back presses in app_launch_count and may show a rating prompt before leaving. When
     * the prompt shows, the activity closes only when it is dismissed. Any error falls through to
     * a normal back press.
     */
    @Override
    public void onBackPressed() {
        try {
            SharedPreferences sharedPreferences = AppUtils.getPrefs(this);
            // Days since 1970, so the count runs on across the new year.
            int currentDate = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
            // A value of 0 means the prompt has never been shown.
            int savedDate = sharedPreferences.getInt("rating_last_shown_day", 0);
            int launchCount = sharedPreferences.getInt("app_launch_count", 0) + 1;
            sharedPreferences.edit().putInt("app_launch_count", launchCount).apply();
            // The first prompt needs 6 counted presses and later ones need 10. With savedDate 0
            // the 7-day test passes for any current day; for example, day 19000 gives 19000 - 0 ≥
            // 7.
            int minValue = savedDate > 0 ? 10 : 6;
            boolean shouldShowDialog = currentDate - savedDate >= 7;
            // A true show_never in the RatingDialog preferences blocks the prompt regardless of
            // the counts.
            shouldShowDialog = shouldShowDialog && !getSharedPreferences("RatingDialog", MODE_PRIVATE).getBoolean("show_never", false) && launchCount >= minValue;
            if (shouldShowDialog) {
                RatingDialog.Builder builder = new RatingDialog.Builder(ScannerActivity.this);
                builder.setIcon(ContextCompat.getDrawable(ScannerActivity.this, R.mipmap.ic_launcher));
                builder.setStyle(1);
                builder.setRating(4.0f);
                builder.setMessage(getString(R.string.message_rating_bar_info, getString(R.string.app_name)));
                builder.setButtonColor(R.color.colorPrimary);
                builder.setPositiveText(getString(R.string.action_ok));
                builder.setStoreUrl(AppUtils.buildPlayStoreUrl(ScannerActivity.this));
                builder.setOnRateListener((dialog, rating, fromStore) -> {
                    AlertUtils.makeToast(ScannerActivity.this, getString(R.string.message_rating_success)).show();
                    dialog.dismiss();
                });
                RatingDialog dialog = builder.build();
                // The default back action runs only on dismissal, so leaving waits until the user
                // closes the prompt.
                dialog.setOnDismissListener(dialog2 -> {
                    ScannerActivity.super.onBackPressed();
                });
                // The day is stored and the counter reset only once the dialog actually shows, so
                // a failed show does not restart the seven-day wait.
                dialog.setOnShowListener(d -> sharedPreferences.edit()
                        .putInt("rating_last_shown_day", currentDate)
                        .putInt("app_launch_count", 0)
                        .apply());
                dialog.show();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable error) {
            error.printStackTrace();
            super.onBackPressed();
        }
    }

    /**
     * Only the cached camera is rotated, so nothing is turned while the preview is stopped. The
     * banner is shown again after the layout change, and errors are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The back camera's sensor lies 90 degrees from portrait.
            if (camera != null) camera.setDisplayOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
            Appodeal.show(this, Appodeal.BANNER_VIEW);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Builds the detector and then starts scanning, either at once or after a progress task waits
     * for the detector to become operational. When camera permission is missing it is requested
     * first, and onRequestPermissionsResult continues the start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ---- Watermark ----
        android.widget.Toast.makeText(
            this,
            "Modded with \u2764\ufe0f by ExampleUser",
            android.widget.Toast.LENGTH_LONG
        ).show();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        try {
            // Registration failures are swallowed; the only effect is that bannerCallback receives
            // no events.
            EventManager.getInstance().getBus().register(this);
        } catch (Throwable ignored) {

        }
        surfaceView = findViewById(R.id.preview_surface);
        barcodeView = findViewById(R.id.barcode_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(getApplicationContext());
        // The SCAN action switches to result mode. A positive extra_supported_formats narrows the
        // detector's formats, and the toolbar is hidden.
        if (getIntent() != null && AppUtils.equalsAny(getIntent().getAction(), "com.seldario.barcode.qrcode.scanner.SCAN")) {
            scanForResult = true;
            supportedFormats = getIntent().getIntExtra("extra_supported_formats", 0);
            if (supportedFormats > 0) {
                builder.setBarcodeFormats(supportedFormats);
            }
            toolbar.setVisibility(View.GONE);
        }
        barcodeDetector = builder.build();
        // Shared by the immediate start and the delayed start. Any startCamera error is shown as a
        // toast and the activity finishes.
        Runnable startRunnable = () -> {
            if (!AppUtils.hasPermissions(ScannerActivity.this, Manifest.permission.CAMERA)) {
                // Request code 101. The permission result handler calls startCamera, which throws
                // if access was denied.
                ActivityCompat.requestPermissions(ScannerActivity.this, new String[]{Manifest.permission.CAMERA}, 101);
            } else {
                try {
                    startCamera();
                    requestConsent();
                } catch (Exception error) {
                    error.printStackTrace();
                    AlertUtils.makeToast(ScannerActivity.this, error.getMessage()).show();
                    finish();
                }
            }
        };
        if (barcodeDetector.isOperational()) {
            startRunnable.run();
        } else {
            new ProgressTask<Void>(ScannerActivity.this, R.string.title_loading_modules, true) {
                @Override
                public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    if (destroyed.get()) return;
                    AlertUtils.makeToast(getApplicationContext(), getString(R.string.error_barcode_detector)).show();
                    finish();
                }

                @Override
                public Void doInBackground() {
                    try {
                        // Polls every 500 ms for at most 120 tries, about 60 s. It stops early
                        // when the detector is ready, the task is cancelled or the activity is
                        // destroyed.
                        for (int i = 0; i < 120; i++) {
                            if (!barcodeDetector.isOperational() && !isCancelled() && !destroyed.get())
                                SystemClock.sleep(500);
                            else break;
                        }
                    } catch (Throwable ignored) {
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (destroyed.get()) return;
                    // startCamera checks isOperational again, so a detector that is still not
                    // ready after the wait ends in the error toast and finish.
                    startRunnable.run();
                }
            }.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scanner, menu);
        // The rate item is hidden once hasRated reports that the user has rated.
        if (AppUtils.hasRated(getApplicationContext())) {
            MenuItem item = menu.findItem(R.id.action_rate);
            if (item != null) item.setVisible(false);
        }
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On screens at most 480 px tall, the donate and settings items are set to show as actions
        // only if there is room.
        if (metrics.heightPixels <= 480) {
            MenuItem donate = menu.findItem(R.id.action_donate);
            MenuItem settings = menu.findItem(R.id.action_settings);
            if (donate != null) {
                donate.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (settings != null) {
                settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return true;
    }

    /**
     * Clears camera, unregisters from the bus, then releases processor, detector and camera source
     * in that order. Each release sits in its own try, so one failure does not skip the rest.
     */
    @Override
    public void onDestroy() {
        camera = null;
        try {
            EventManager.getInstance().getBus().unregister(this);
        } catch (Throwable ignored) {

        }
        try {
            if (scanProcessor != null) scanProcessor.release();
        } catch (Throwable error) {
            error.printStackTrace();
        }
        try {
            if (barcodeDetector != null) barcodeDetector.release();
        } catch (Throwable error) {
            error.printStackTrace();
        }
        try {
            if (cameraSource != null) cameraSource.release();
        } catch (Throwable error) {
            error.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_donate) {
            AppUtils.showDonateOptions(this);
        } else if (id == R.id.action_history) {
            Intent intent = new Intent(ScannerActivity.this, HistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(ScannerActivity.this, SettingsActivity.class));
        } else if (id == R.id.action_rate) {
            // The item counts as rated as soon as the store opens, which hides it now and on later
            // menu builds.
            AppUtils.markRated(getApplicationContext());
            item.setVisible(false);
            AppUtils.openPlayStore(ScannerActivity.this, getPackageName());
        } else if (id == R.id.action_follow_creator) {
            // Opens the profile link in one specific app first. When that app is not installed, it
            // falls back to opening the same link through AppUtils.openUrl.
            try {
                Uri uri = Uri.parse("https://profile.example/exampleuser");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.instagram.android");
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                AppUtils.openUrl(getApplicationContext(), "https://profile.example/exampleuser");
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The gallery task reads this flag to delay its result, and the dialog paths read it to
        // skip toasts while the activity is not in front.
        paused.set(true);
    }

    /**
     * Acts only when cameraSource was not yet built; it starts the camera, previews explicitly
     * because the surface may already exist, and requests consent. If permission was denied,
     * startCamera throws, which toasts and finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (cameraSource == null) {
            try {
                startCamera();
                startPreview(true);
                requestConsent();
            } catch (Exception error) {
                error.printStackTrace();
                AlertUtils.makeToast(ScannerActivity.this, error.getMessage()).show();
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused.set(false);
        try {
            Appodeal.show(this, Appodeal.BANNER_VIEW);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Sets the torch on the cached camera, writing parameters only when the current mode differs.
     * Returns false when there is no camera or the camera throws, and true otherwise.
     */
    public final boolean setTorch(boolean enabled) {
        try {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                String flashMode = params.getFlashMode();
                if (!AppUtils.equalsAny(flashMode, enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF)) {
                    params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    /**
     * Starts scanning unless the activity is destroyed or a result is still pending; a true
     * resetResultSent first clears that pending flag. cameraSource is started only when camera is
     * null, as after stopCamera, and the torch is then restored from the button tag.
     */
    @SuppressLint("MissingPermission")
    public final void startPreview(boolean resetResultSent) {
        try {
            if (destroyed.get()) return;
            if (resetResultSent) resultSent.set(false);
            if (resultSent.get()) return;
            barcodeView.setPreviewActive(true, true);
            if (camera == null && cameraSource != null) {
                cameraSource.start(surfaceView.getHolder());
                updateFlashButton();
                setTorch(AppUtils.isTagTrue(flashButton));
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Handles a live-scan barcode outside result mode and accepts at most one every 500 ms; after
     * one at t=1000, a barcode at t=1200 is dropped and one at t=1500 is accepted. It saves
     * history in the background unless disabled, then stops the camera and shows the result dialog
     * on the UI thread.
     */
    public final void handleBarcode(final Barcode barcode) {
        if (!destroyed.get() && (lastScanTime.get() <= 0 || (System.currentTimeMillis() - lastScanTime.get()) >= 500)) {
            final long timestamp = System.currentTimeMillis();
            lastScanTime.set(timestamp);
            if (!AppUtils.getPrefs().getBoolean("disable_scan_history", false)) {
                EventManager.getInstance().runInBackground(() -> AppUtils.getAdManager(getApplicationContext()).saveScan(barcode, timestamp));
            }
            runOnUiThread(() -> {
                if (destroyed.get()) return;
                // Set before the camera stops so further detections are ignored until dismissing
                // the dialog calls startPreview(true).
                resultSent.set(true);
                stopCamera();
                try {
                    final BarcodeResultDialog resultDialog = BarcodeResultDialog.newInstance(barcode, timestamp);
                    resultDialog.setOnDismissListener(dialog -> startPreview(true));
                    resultDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
                    if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_sound", true)) {
                        AppUtils.playScanSound(getApplicationContext());
                    }
                    if (AppUtils.getPrefs().getBoolean("barcode_scan_complete_vibrate", true)) {
                        AppUtils.vibrateShort(getApplicationContext());
                    }
                } catch (Throwable ex) {
                    // Showing the dialog failed, so resultSent is cleared to let a new scan be
                    // accepted.
                    resultSent.set(false);
                    if (!paused.get()) {
                        EventManager.getInstance().runOnMainThread(() -> AlertUtils.makeToast(getApplicationContext(), ex.getMessage()).show());
                    }
                }
            });
        }
    }
}
