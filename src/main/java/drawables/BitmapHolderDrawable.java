package drawables;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** Draws the bitmap filtered, at its own pixel size whatever the screen density. */
public class BitmapHolderDrawable extends BitmapDrawable {

    public BitmapHolderDrawable(Bitmap bitmap) {
        super(null, bitmap);
        setTargetDensity(bitmap.getDensity());
        setFilterBitmap(true);
    }
}
