package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tapcrowd.app.utils.DimenUtils;

import java.util.List;

import floormap.RouteFinder.RoutePoint;
import localization.Strings;

/**
 * Draws the route over the floor plan: each step whose two points are on the shown map. Route
 * points are in map units: divided by the initial scale they are image pixels, which the matrix
 * puts on the screen.
 */
public class PathDrawer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<RoutePoint> route;
    private String mapId;
    private Matrix matrix;
    private float initScale = 1;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DimenUtils.dpToPx(4, context));
        paint.setColor(Strings.getColor("navigationColor"));
    }

    /** null: no route. */
    public void setRoute(List<RoutePoint> route, String mapId) {
        this.route = route;
        this.mapId = mapId;
        invalidate();
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    public void setInitScale(float initScale) {
        this.initScale = initScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (route == null || matrix == null) return;
        for (int i = 1; i < route.size(); i++) {
            RoutePoint from = route.get(i - 1), to = route.get(i);
            if (!from.mapId.equals(mapId) || !to.mapId.equals(mapId)) continue;
            float[] line = {from.x / initScale, from.y / initScale, to.x / initScale, to.y / initScale};
            matrix.mapPoints(line);
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        }
    }
}
