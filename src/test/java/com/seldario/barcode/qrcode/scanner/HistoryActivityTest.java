/*
 * Drives HistoryActivity under Robolectric against real history files: scans are written with
 * Codes.scan and the history store's saveScan, then the screen is opened, laid out and clicked.
 * Loads and deletes run on EventManager's background pool and post back to the main looper, so
 * waitFor polls a condition while idling that looper. setUp clears the static fields the tests
 * touch and empties the history directory, so each test starts with no saved scans, and tearDown
 * destroys any activity a test left open.
 */
package com.seldario.barcode.qrcode.scanner;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppUtils;
import unnamed.AppodealManager;
import unnamed.BannerEvent;
import unnamed.BarcodeResultDialog;
import unnamed.EventManager;
import unnamed.HistoryItem;
import unnamed.ProgressTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    Context context = RuntimeEnvironment.getApplication();
    ActivityController<HistoryActivity> controller;
    HistoryActivity activity;

    @Before
    public void setUp() {
        AppUtils.prefs = null;
        AppUtils.adManager = null;
        AppodealManager.instance = null;
        Appodeal.bannerViewId = 0;
        AppUtils.getAdManager(context).clearHistory();
    }

    @After
    public void tearDown() {
        // A test that destroys the activity itself sets controller to null so it is not destroyed
        // twice.
        if (controller != null) controller.destroy();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds; the condition is checked before the
        // first sleep, so one already true costs no wait.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            // Runs what runOnMainThread posted meanwhile, such as a finished task's onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    void save(String text, long time) {
        // The time becomes the file name, so 1000 and 2000 order the rows.
        AppUtils.getAdManager(context).saveScan(Codes.scan(context, text), time);
    }

    // A new store over the same files, as after a restart.
    RecyclerView open() throws Exception {
        AppUtils.adManager = null;
        controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        activity = controller.get();
        // Waits until the screen hides its progress view, which the tests take as the end of the
        // load.
        waitFor(() -> activity.progressView.getVisibility() == View.GONE);
        return layout();
    }

    RecyclerView layout() {
        RecyclerView list = activity.recyclerView;
        // RecyclerView binds rows only during layout, so it is measured and laid out at 480 x 800,
        // tall enough for the few rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position) {
        // Lays out again first so the holder matches the adapter's latest items; a position with
        // no bound row gives null and the call fails.
        return layout().findViewHolderForAdapterPosition(position).itemView;
    }

    // Opens the row's menu and chooses the item at index (0 Details, 1 Delete).
    void menu(int position, int index) {
        row(position).findViewById(R.id.menuImageView).performClick();
        ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container holding it, so both
        // shapes are handled.
        ListView items = content instanceof ListView ? (ListView) content : (ListView) content.getChildAt(0);
        items.performItemClick(null, index, index);
    }

    BarcodeResultDialog sheet() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BarcodeResultDialog) return (BarcodeResultDialog) f;
        return null;
    }

    @Test
    public void listsScansNewestFirstAfterRestart() throws Exception {
        open();
        // First pass with no files: the empty view shows and the adapter has no rows.
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(0, activity.adapter.getItemCount());
        controller.destroy();
        // Saved after the first screen is destroyed, so only the reopened screen and its new store
        // see them.
        save("plain text", 1000);
        save("https://example.com", 2000);
        RecyclerView list = open();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        View first = row(0);
        assertEquals("https://example.com", ((TextView) first.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(context.getString(R.string.title_url), ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals(AppUtils.formatTime(2000, "-"), ((TextView) first.findViewById(R.id.time)).getText().toString());
        assertEquals(R.drawable.ic_url_white, shadowOf(((ImageView) first.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals("plain text", ((TextView) row(1).findViewById(R.id.subtitle)).getText().toString());
        assertEquals(R.drawable.ic_qrcode_white, shadowOf(((ImageView) row(1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void detailsOpenTheScanOrShowTheError() throws Exception {
        save("first", 1000);
        save("second", 2000);
        open();
        // Rows are newest first, so row 1 is the scan at 1000.
        row(1).performClick();
        waitFor(() -> sheet() != null);
        assertEquals(1000, sheet().getArguments().getLong("barcode_scan_time"));
        sheet().dismiss();
        waitFor(() -> sheet() == null);
        menu(0, 0);
        waitFor(() -> sheet() != null);
        assertEquals(2000, sheet().getArguments().getLong("barcode_scan_time"));
        sheet().dismiss();
        waitFor(() -> sheet() == null);

        HistoryItem gone = activity.adapter.items.get(0);
        // Deletes the JSON file behind the store's back, so reopening it finds no file and the
        // screen must report alert_qrcode_not_found instead of opening a sheet.
        assertTrue(new File(gone.getImagePath()).delete());
        row(0).performClick();
        String error = context.getString(R.string.alert_qrcode_not_found);
        waitFor(() -> {
            TextView text = activity.findViewById(R.id.snackbar_text);
            return text != null && error.equals(text.getText().toString());
        });
        assertNull(sheet());
    }

    @Test
    public void deleteRemovesRowAndStoredScan() throws Exception {
        save("first", 1000);
        save("second", 2000);
        open();
        File file = new File(activity.adapter.items.get(0).getImagePath());
        // Delete from the menu of row 0 removes the scan at 2000 and its file, leaving first as
        // the only row.
        menu(0, 1);
        waitFor(() -> activity.adapter.getItemCount() == 1);
        assertFalse(file.exists());
        assertEquals("first", ((TextView) row(0).findViewById(R.id.subtitle)).getText().toString());
        // A fresh load from the files confirms the deletion was stored, not only shown.
        assertEquals(1, AppUtils.getAdManager(context).loadHistory().size());
    }

    @Test
    public void clearAllAfterConfirmation() throws Exception {
        save("first", 1000);
        save("second", 2000);
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_action_clear);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation must be the app's Dialog, whose positive button show() attached.
        assertTrue(dialog instanceof unnamed.Dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.adapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertTrue(AppUtils.getAdManager(context).loadHistory().isEmpty());
    }

    // The banner callback reaches the screen through the bus, only while it is registered.
    @Test
    public void bannerEventShowsBannerWhileRegistered() throws Exception {
        open();
        View banner = activity.findViewById(R.id.test);
        AppodealManager.replaceInstance(activity, true);
        EventManager.getInstance().getBus().dispatch(new BannerEvent(false));
        // Right after dispatch nothing has changed yet; the test expects the banner's change only
        // once the main looper runs.
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.setVisibility(View.GONE);
        controller.destroy();
        controller = null;
        // Dispatched after destroy: the screen is expected to have unregistered, so the banner
        // stays hidden.
        EventManager.getInstance().getBus().dispatch(new BannerEvent(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    // A cancelled progress dialog cancels its task: no onPostExecute follows.
    @Test
    public void cancelledProgressTaskSkipsPostExecute() throws Exception {
        open();
        AtomicBoolean ran = new AtomicBoolean(), posted = new AtomicBoolean();
        ProgressTask<String> task = new ProgressTask<String>(activity, R.string.alert_loading_title, true) {
            public String doInBackground() {
                // A five-second cap, so the loop ends even if cancellation never arrives.
                long end = System.nanoTime() + 5_000_000_000L;
                while (!isCancelled() && System.nanoTime() < end) Thread.yield();
                ran.set(true);
                return "";
            }

            public void onPostExecute(String result) {
                posted.set(true);
            }
        };
        task.execute();
        // The dialog is cancelable, so back cancels it, which calls onCancel and then cancel() on
        // the task.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor(ran::get);
        // Runs the posted result delivery, which must find the task cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(posted.get());
    }
}
