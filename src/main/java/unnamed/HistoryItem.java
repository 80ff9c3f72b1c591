/*
 * Holds one history row as an immutable value built by AdManager.loadHistory. imagePath is the
 * path of the scan's JSON file, which AdManager.deleteItem removes and loadBarcode reads back;
 * time is the number parsed from that file's name and orders the list newest first.
 */
package unnamed;

/**
 * One saved scan as the history list shows it: the barcode's format and value format, its text,
 * scan time, and imagePath, the file the whole barcode is stored in.
 */
public class HistoryItem {
    public final int format;
    public final int valueFormat;
    public final String text;
    public final long time;
    public final String imagePath;

    public HistoryItem(int format, int valueFormat, String text, long time, String imagePath) {
        this.format = format;
        this.valueFormat = valueFormat;
        this.text = text;
        this.time = time;
        this.imagePath = imagePath;
    }

    public int getFormat() {
        return format;
    }

    public int getValueFormat() {
        return valueFormat;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public String getImagePath() {
        return imagePath;
    }
}
