package floormap;

import com.tapcrowd.app.utils.DataRecord;

import app.floorplan.FloorplanFragment;

/** A session's room, titled with the session's name. */
public class SessionMarker extends MapMarker {

    public SessionMarker(FloorplanFragment fragment, DataRecord session, String xColumn, String yColumn, float imageScale) {
        super(fragment, session, xColumn, yColumn, "name", imageScale);
    }
}
