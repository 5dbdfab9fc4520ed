package floormap;

import android.content.Intent;

import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.DataRecord;

import java.util.ArrayList;

import app.floorplan.FloorplanFragment;

/** A map placed on its parent map (a hall): a map row with parentId, placed at its x, y. */
public class GroupMarker extends MapMarker {

    public final String mapId;
    private final String eventId;

    public GroupMarker(FloorplanFragment fragment, DataRecord map, float imageScale) {
        super(fragment, map, "x", "y", "title", imageScale);
        mapId = map.getString("id");
        eventId = map.getString("eventid");
    }

    /** Opens this map's floor plan, showing the selected groups' exhibitors (none: null). */
    public void highlight(ArrayList<String> selectedGroupIds) {
        Intent intent = new Intent().putExtra("eventid", eventId).putExtra("mapid", mapId).putExtra("doNotRemoveSelection", true);
        if (selectedGroupIds != null) intent.putStringArrayListExtra("groupid", selectedGroupIds);
        ActivityLauncher.startWithTitle(fragment.getActivity(), intent, ActivityLauncher.FLOORPLAN_CLASS, title);
    }
}
