/*
 * Extends ImageView with one optional OnSizeChangeListener, set through setOnSizeChangeListener
 * and told of each size change after ImageView's own handling.
 */
package com.quavotec.Altimeter.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener when its size changes.
 */
public class ImageViewEx extends ImageView {

    public interface OnSizeChangeListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private OnSizeChangeListener mOnSizeChangeListener;

    public ImageViewEx(final Context context) {
        super(context);
    }

    public ImageViewEx(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangeListener(final OnSizeChangeListener listener) {
        mOnSizeChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The super call runs first, so the view already holds its new size when the listener
        // reacts; with no listener set, only the super call runs.
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangeListener != null) {
            mOnSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
