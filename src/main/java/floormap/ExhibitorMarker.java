/*
 * A map marker for one exhibitor record, placed from the given columns and titled with its "name".
 */
package floormap;

import com.tapcrowd.app.utils.DataRecord;

import app.floorplan.FloorplanFragment;

/** An exhibitor's stand, titled with its name. */
public class ExhibitorMarker extends MapMarker {

    public ExhibitorMarker(FloorplanFragment fragment, DataRecord exhibitor, String xColumn, String yColumn, float imageScale) {
        super(fragment, exhibitor, xColumn, yColumn, "name", imageScale);
    }
}
