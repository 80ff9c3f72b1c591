/*
 * Filters detections so the tracker follows only a barcode centred in the overlay's window. For
 * each frame, selectFocus tests the detected barcodes' bounding boxes against BarcodeView using
 * the frame size from the metadata.
 */
package unnamed;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.FocusingProcessor;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.seldario.barcode.qrcode.scanner.BarcodeView;

/**
 * Hands the tracker only a barcode that lies in the scan window of the BarcodeView.
 */
public class ScanProcessor extends FocusingProcessor<Barcode> {

    public final BarcodeView barcodeView;

    public ScanProcessor(BarcodeView barcodeView, Detector<Barcode> detector, Tracker<Barcode> tracker) {
        super(detector, tracker);
        this.barcodeView = barcodeView;
    }

    /**
     * Returns the id of the first barcode whose centre is in the window, or -1 when none is. The
     * frame size in the metadata is already turned upright, like the barcodes' corner points.
     */
    @Override
    public int selectFocus(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        Frame.Metadata metadata = detections.getFrameMetadata();
        // SparseArray iterates by ascending key, so when several barcodes lie in the window the
        // one with the smallest id wins.
        for (int i = 0; i < barcodes.size(); i++) {
            if (barcodeView.isInScanWindow(barcodes.valueAt(i).getBoundingBox(), metadata.getWidth(), metadata.getHeight())) {
                return barcodes.keyAt(i);
            }
        }
        // -1 stands for no barcode in the window this frame.
        return -1;
    }
}
