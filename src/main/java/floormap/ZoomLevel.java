package floormap;

/** An image of a map for zooming in past a level (1 = the map fitted to the screen). */
public class ZoomLevel {
    public final float zoom;
    public final String imageUrl;

    public ZoomLevel(float zoom, String imageUrl) {
        this.zoom = zoom;
        this.imageUrl = imageUrl;
    }
}
