package floormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapcrowd.app.utils.DataRecord;

import app.floorplan.FloorplanFragment;

/**
 * A place on the floor plan, shown as a view over the map. x and y are image pixels: the record's
 * map units divided by the image scale. A pin stands with its foot on the place; a selected marker
 * shows its title above the pin.
 */
public class MapMarker {

    protected final FloorplanFragment fragment;
    public float x, y;
    protected final String title;
    /** False: the view is centred on the place (badges, arrows). */
    protected boolean pin = true;
    private boolean selected;
    private View view;

    public MapMarker(FloorplanFragment fragment, DataRecord record, String xColumn, String yColumn, String titleColumn, float imageScale) {
        this(fragment, Float.parseFloat(record.getString(xColumn)), Float.parseFloat(record.getString(yColumn)), imageScale, record.getString(titleColumn));
    }

    protected MapMarker(FloorplanFragment fragment, float mapX, float mapY, float imageScale, String title) {
        this.fragment = fragment;
        this.x = mapX / imageScale;
        this.y = mapY / imageScale;
        this.title = title;
    }

    /** The marker's view: the bitmap, with the title above it once selected. */
    protected View createView(Context context, Bitmap bitmap) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, new BitmapDrawable(context.getResources(), bitmap));
        if (selected) {
            view.setText(title);
            view.setShadowLayer(4, 0, 0, Color.WHITE);
        }
        return view;
    }

    /** Shows the marker in the container (one view at a time), placed through the matrix. */
    public void addTo(ViewGroup container, Bitmap bitmap, Matrix matrix) {
        remove();
        view = createView(container.getContext(), bitmap);
        view.setTag(this);
        container.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateMatrix(matrix);
    }

    /** Places the view where the matrix (image to screen) puts the marker. */
    public void updateMatrix(Matrix matrix) {
        if (view == null || matrix == null) return;
        float[] point = {x, y};
        matrix.mapPoints(point);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
        view.setTranslationY(point[1] - (pin ? view.getMeasuredHeight() : view.getMeasuredHeight() / 2f));
    }

    public void remove() {
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }

    public float distanceTo(float x, float y) {
        return (float) Math.hypot(this.x - x, this.y - y);
    }

    public void select() {
        selected = true;
    }
}
