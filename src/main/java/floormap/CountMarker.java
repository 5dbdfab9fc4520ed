/*
 * A map marker shown as a filled circle holding a number, centred on its place rather than
 * standing on it like a pin.
 */
package floormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tapcrowd.app.utils.DimenUtils;

import app.floorplan.FloorplanFragment;
import localization.Strings;

/** A round badge with a number, centred on the place. */
public class CountMarker extends MapMarker {

    private final int count;

    public CountMarker(FloorplanFragment fragment, float mapX, float mapY, float imageScale, int count) {
        // No title is passed: the badge draws only the count, and the bitmap argument is not used.
        super(fragment, mapX, mapY, imageScale, null);
        this.count = count;
        // pin false makes updateMatrix move the view up by half its height, not the whole height.
        pin = false;
    }

    @Override
    protected View createView(Context context, Bitmap bitmap) {
        TextView badge = new TextView(context);
        // With a 24dp minimum both ways, one or two digits sit in a circle; a wider number
        // stretches it into an oval.
        int size = DimenUtils.dpToPx(24, context);
        badge.setMinWidth(size);
        badge.setMinHeight(size);
        badge.setGravity(Gravity.CENTER);
        badge.setText(String.valueOf(count));
        badge.setTextColor(Strings.getColor("actionbarContentColor"));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Strings.getColor("navigationColor"));
        badge.setBackground(circle);
        return badge;
    }
}
