/*
 * Keeps values in one synchronized process-wide map; put replaces any value under the same key,
 * get returns null for an unknown key, and no shown code removes entries.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map that holds objects too large or not parcelable for fragment arguments, such as
 * a scanned Barcode, under a key that the arguments carry.
 */
public class ScanResultStore {
    public static final ScanResultStore instance = new ScanResultStore();

    public final Map<String, Object> values = new HashMap<>();

    public static ScanResultStore getInstance() {
        return instance;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }
}
