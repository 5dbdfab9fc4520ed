/*
 * Marks the point where a route crosses to another map and launches that map's floor plan when
 * tapped. The intent carries the event, the target map, both route ends and doNotRemoveSelection,
 * so the opened screen draws its own stretch of the same route and keeps the category choice.
 */
package floormap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.tapcrowd.app.utils.ActivityLauncher;

import app.floorplan.FloorplanFragment;
import database.Database;

/**
 * An arrow where the route leaves or enters this map; a tap opens the floor plan of the map on
 * the other side with the same route.
 */
public class RouteSegmentMarker extends MapMarker {

    private final String targetMapId, eventId, startId, endId;

    public RouteSegmentMarker(FloorplanFragment fragment, float mapX, float mapY, float imageScale, String targetMapId, String eventId, String startId, String endId) {
        // The title is the target map's title from the map table; it labels the view and heads the
        // opened screen.
        super(fragment, mapX, mapY, imageScale, Database.findFirst("map", "id", targetMapId).getString("title"));
        this.targetMapId = targetMapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
        // Not a pin, so the view is centred on its point rather than standing on it.
        pin = false;
    }

    @Override
    protected View createView(Context context, Bitmap bitmap) {
        View view = super.createView(context, bitmap);
        view.setContentDescription(title);
        view.setOnClickListener(v -> {
            Intent intent = new Intent().putExtra("eventid", eventId).putExtra("mapid", targetMapId)
                    .putExtra("startId", startId).putExtra("endId", endId).putExtra("doNotRemoveSelection", true);
            ActivityLauncher.startWithTitle(fragment.getActivity(), intent, ActivityLauncher.FLOORPLAN_CLASS, title);
        });
        return view;
    }
}
