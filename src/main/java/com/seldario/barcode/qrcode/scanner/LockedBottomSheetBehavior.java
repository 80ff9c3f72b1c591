/*
 * Keeps a bottom sheet where code puts it: the behavior refuses every touch and nested scroll, so
 * the user can neither drag it nor move it by scrolling its content, while state changes made
 * through the inherited BottomSheetBehavior methods still apply.
 */
package com.seldario.barcode.qrcode.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom-sheet behavior that the user cannot drag: touches and nested scrolls are not taken.
 */
public class LockedBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * This constructor lets CoordinatorLayout create the behavior from a layout attribute.
     */
    public LockedBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                       View directTargetChild, View target, int axes, int type) {
        return false;
    }
}
