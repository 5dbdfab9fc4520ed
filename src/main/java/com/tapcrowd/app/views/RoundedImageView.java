/*
 * Draws its image inside the largest circle that fits in the view, centred.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view clipped to a circle (icon type 1: a list avatar, scaled to fill). */
public class RoundedImageView extends AppCompatImageView {

    private final Path clip = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setIconType(int iconType) {
        // Any icon type other than 1 shows the whole image inside the view rather than cropping
        // it.
        setScaleType(iconType == 1 ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // The clip is rebuilt on each draw so it follows size changes: a 100x60 view gets a circle
        // of radius 30 at (50, 30).
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the clip from reaching later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
