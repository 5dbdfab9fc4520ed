package com.tapcrowd.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;

/** The floor plan's zoomable image (layouts name this class). */
public class ImageViewTouch extends ImageViewTouchBase {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
