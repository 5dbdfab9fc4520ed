package com.tapcrowd.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The imagezoom library's pinch-zoom and pan image view, telling listeners its display matrix
 * (image pixels to view pixels) and its zoom (1 = the image fitted to the view).
 */
public class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoom);
    }

    private OnMatrixChangedListener matrixListener;
    private OnZoomChangedListener zoomListener;
    private float zoom = 1;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    public void setFitToScreen(boolean fit) {
        setDisplayType(fit ? DisplayType.FIT_TO_SCREEN : DisplayType.NONE);
    }

    /** Moves the image by dx, dy view pixels over the duration. */
    public void panBy(float dx, float dy, long durationMs) {
        scrollBy(dx, dy, durationMs);
    }

    /**
     * Shows the drawable (null: none). reset false: with the display matrix given, so that an image
     * of the same size keeps the place and zoom; maxZoom -1: the default.
     */
    public void setImageDrawable(Drawable drawable, boolean reset, Matrix matrix, float maxZoom) {
        super.setImageDrawable(drawable, null, maxZoom == ZOOM_INVALID ? ZOOM_INVALID : 1, maxZoom);
        layoutNow();
        if (!reset && drawable != null && matrix != null) {
            // display = user matrix x base matrix
            mBaseMatrix.invert(mSuppMatrix);
            mSuppMatrix.postConcat(matrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        layoutNow();
    }

    /** Lays the image out at once, so that the display matrix is the new one as soon as it is set. */
    private void layoutNow() {
        if (getWidth() > 0) onLayout(false, getLeft(), getTop(), getRight(), getBottom());
    }

    /** A copy: the library changes its own as the image moves. */
    @Override
    public Matrix getImageViewMatrix() {
        return new Matrix(super.getImageViewMatrix());
    }

    @Override
    protected void onImageMatrixChanged() {
        super.onImageMatrixChanged();
        if (matrixListener != null) matrixListener.onMatrixChanged(getImageViewMatrix());
        if (zoomListener != null && getScale() != zoom) zoomListener.onZoomChanged(zoom = getScale());
    }
}
