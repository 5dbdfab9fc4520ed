package floormap;

import com.tapcrowd.app.utils.DataRecord;

import java.util.ArrayList;

import app.floorplan.FloorplanFragment;
import database.Database;

/**
 * Reads the map's tap targets on a worker thread: the event's exhibitors placed on the map and
 * the maps placed on it. The callback runs on that thread.
 */
public class MarkerLoader extends Thread {

    public interface Callback {
        void onMarkersLoaded(ArrayList<MapMarker> markers);
    }

    private final FloorplanFragment fragment;
    private final Callback callback;
    private final String mapId, eventId;
    private final float imageScale;

    public MarkerLoader(FloorplanFragment fragment, Callback callback, String mapId, String eventId, float imageScale) {
        this.fragment = fragment;
        this.callback = callback;
        this.mapId = mapId;
        this.eventId = eventId;
        this.imageScale = imageScale;
    }

    @Override
    public void run() {
        ArrayList<MapMarker> markers = new ArrayList<>();
        for (DataRecord exhibitor : Database.queryList("exhibitors", "mapid", mapId)) {
            // as the fragment does: left out only when both coordinates are "0"
            if (!exhibitor.get("eventid", "").equals(eventId) || exhibitor.get("x1", "").equals("0") && exhibitor.get("y1", "").equals("0")) continue;
            markers.add(new ExhibitorMarker(fragment, exhibitor, "x1", "y1", imageScale));
        }
        for (DataRecord map : Database.queryList("map", "parentId", mapId)) {
            markers.add(new GroupMarker(fragment, map, imageScale));
        }
        callback.onMarkersLoaded(markers);
    }
}
