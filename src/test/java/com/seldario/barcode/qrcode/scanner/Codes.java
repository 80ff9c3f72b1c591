/*
 * Produces test barcodes with ZXing and reads them back with a Mobile Vision detector. matrix
 * encodes text as a QR bit matrix, bitmap and nv21 turn a matrix into an image or a raw camera
 * frame, and scan or scanEan13 pass an image to first to return what a real detector finds.
 */
package com.seldario.barcode.qrcode.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR codes for the tests, drawn with ZXing, centred with a white quiet zone around them.
 */
public class Codes {
    static BitMatrix matrix(String text, int width, int height) {
        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            // Turns ZXing's checked exception into an unchecked one, so callers need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    public static Bitmap qr(String text) {
        return bitmap(matrix(text, 240, 240));
    }

    static Bitmap bitmap(BitMatrix matrix) {
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        // Row-major order: with width 240, index 241 is the pixel at x 1, y 1.
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % width, i / width) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A camera frame: the code in the luminance plane of an NV21 image, with grey colour planes.
     */
    public static byte[] nv21(String text, int width, int height) {
        BitMatrix matrix = matrix(text, width, height);
        // NV21 is a full-size luminance plane followed by chroma at half that size: 640 x 480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            // Dark modules become 0 and light ones 255 in luminance; every chroma byte is the
            // neutral 128.
            data[i] = i >= width * height ? (byte) 128 : matrix.get(i % width, i / width) ? 0 : (byte) 255;
        }
        return data;
    }

    /**
     * The first barcode that a default detector finds in the QR image of the text, or null.
     */
    public static Barcode scan(Context context, String text) {
        return first(context, qr(text));
    }

    /**
     * The first barcode that a default detector finds in the EAN-13 image of the digits, or null.
     */
    public static Barcode scanEan13(Context context, String digits) {
        return first(context, bitmap(new EAN13Writer().encode(digits, BarcodeFormat.EAN_13, 300, 100)));
    }

    static Barcode first(Context context, Bitmap image) {
        SparseArray<Barcode> found = new BarcodeDetector.Builder(context).build()
                .detect(new Frame.Builder().setBitmap(image).build());
        // An empty result gives null.
        return found.size() > 0 ? found.valueAt(0) : null;
    }
}
