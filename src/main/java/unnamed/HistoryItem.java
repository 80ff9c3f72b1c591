package unnamed;

/**
 * One saved scan as the history list shows it. type is the barcode's format (256 is QR_CODE),
 * format its value format, and imagePath the file the whole barcode is stored in.
 */
public class HistoryItem {
    public final int type;
    public final int format;
    public final String text;
    public final long time;
    public final String imagePath;

    public HistoryItem(int type, int format, String text, long time, String imagePath) {
        this.type = type;
        this.format = format;
        this.text = text;
        this.time = time;
        this.imagePath = imagePath;
    }

    public int getType() {
        return type;
    }

    public int getFormat() {
        return format;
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
