/*
 * Draws the scan overlay and answers whether a detected barcode lies inside it. getScanWindow
 * computes the square from the view's current size, and both onDraw and isInScanWindow call it, so
 * the drawn frame and the accepted area always match, even after a resize. isInScanWindow maps a
 * point from camera-frame coordinates to view coordinates before testing it. setPreviewActive only
 * changes the view's alpha, so the window keeps its geometry while hidden.
 */
package com.seldario.barcode.qrcode.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: dims the area outside the centre scan window and frames the
 * window. Only barcodes whose centre lies in the window are scanned (see ScanProcessor).
 */
public class BarcodeView extends View {

    /**
     * ARGB colour: black at alpha 0x99, about 60% opaque.
     */
    public final Paint dimPaint = new Paint();
    public final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // Converts 4 dp to pixels, e.g. 8 px at density 2.
        framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * The window is a centred square whose side is two thirds of the view's shorter side.
     */
    public RectF getScanWindow() {
        // Example: a 1080 x 1920 view gives side 720 and the rectangle 180, 600, 900, 1320. Before
        // layout the size is 0, so the rectangle is empty and contains() rejects every point.
        float side = Math.min(getWidth(), getHeight()) * 2f / 3f;
        float left = (getWidth() - side) / 2f, top = (getHeight() - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    /**
     * The preview is stretched over this view, so a point of a frameWidth x frameHeight camera
     * frame maps to the view by scaling each axis.
     */
    public boolean isInScanWindow(Rect box, int frameWidth, int frameHeight) {
        // Example: frame 480 x 640 and view 1080 x 1440 map a box centre (240, 320) to (540, 720),
        // inside the window 180, 360, 900, 1080.
        return getScanWindow().contains(box.exactCenterX() * getWidth() / frameWidth, box.exactCenterY() * getHeight() / frameHeight);
    }

    /**
     * The window is shown while the camera runs and faded out while it is stopped.
     */
    public void setPreviewActive(boolean active, boolean animate) {
        if (animate) {
            animate().alpha(active ? 1f : 0f).start();
        } else {
            setAlpha(active ? 1f : 0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF window = getScanWindow();
        // The four bands never overlap, so no area is dimmed twice: top and bottom span the full
        // width, left and right only the window's height.
        canvas.drawRect(0, 0, getWidth(), window.top, dimPaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, dimPaint);
        // The stroke is centred on the window's edge, half inside it and half outside.
        canvas.drawRect(window, framePaint);
    }
}
