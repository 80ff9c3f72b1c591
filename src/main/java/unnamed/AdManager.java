/*
 * Stores each scanned barcode as Gson JSON in a history directory under the app's files directory,
 * and lists, loads and deletes those files. saveScan writes a file named after the scan time,
 * loadHistory reads every file back into HistoryItems sorted by that time, and loadBarcode reopens
 * one item's file by the path the item carries. One lock on the instance covers all file access.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The scan history. Each scan is one JSON file of its barcode in the app's private storage,
 * named after its scan time, so the history outlasts the process. The methods are synchronized,
 * as scans are saved from background threads while the history may be loading.
 */
public class AdManager {
    public final File dir;

    public AdManager(Context context) {
        dir = new File(context.getApplicationContext().getFilesDir(), "history");
    }

    /**
     * Failures are only logged, as callers run this in the background with nothing to show them.
     */
    public synchronized void saveScan(Barcode barcode, long time) {
        // Creates the directory on first save; loadHistory and clearHistory treat a missing
        // directory as empty.
        dir.mkdirs();
        // The file name is the time, e.g. 1000 gives 1000.json; two scans with the same time share
        // one file, the later replacing the earlier.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, time + ".json")), "UTF-8")) {
            EventManager.getInstance().getSerializer().toJson(barcode, writer);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Newest first. Each file's name is its scan time.
     */
    public synchronized List<HistoryItem> loadHistory() throws IOException {
        List<HistoryItem> items = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return items;
        for (File file : files) {
            Barcode barcode = loadBarcode(file.getPath());
            // The time comes back from the file name, 2000.json giving 2000, and the item keeps
            // the file's path so details and delete find it again.
            items.add(new HistoryItem(barcode.format, barcode.valueFormat, barcode.displayValue, Long.parseLong(file.getName().replace(".json", "")), file.getPath()));
        }
        // Descending order: 2000 comes before 1000.
        Collections.sort(items, (a, b) -> Long.compare(b.time, a.time));
        return items;
    }

    public synchronized void deleteItem(HistoryItem item) {
        new File(item.getImagePath()).delete();
    }

    public synchronized void clearHistory() {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Null when the file is gone.
     */
    public synchronized Barcode loadBarcode(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return EventManager.getInstance().getSerializer().fromJson(reader, Barcode.class);
        }
    }
}
