package theme;

import android.app.Activity;
import android.graphics.Bitmap;

import localization.Strings;

/** The action bar's background in the theme's action-bar colour (the drawable stretches it). */
public class ActionBarBackground {

    public Bitmap create(Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Strings.getColor("actionbarBackgroundColor"));
        return bitmap;
    }
}
