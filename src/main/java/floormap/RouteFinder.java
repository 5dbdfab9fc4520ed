package floormap;

import android.content.Context;
import android.os.Handler;

import com.tapcrowd.app.utils.DataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import database.Database;

/**
 * The shortest way between two routing points: the event's indoor_routing_points joined by its
 * indoor_routing_paths (both ways), each path as long as the straight line between its points. A
 * path whose points lie on two maps crosses from one map to the other.
 */
public class RouteFinder {

    public interface Callback {
        void onReady();
    }

    /** A routing point; x and y in map units. */
    public static class RoutePoint {
        public final String id, mapId;
        public final float x, y;

        public RoutePoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = Float.parseFloat(x);
            this.y = Float.parseFloat(y);
        }

        float distanceTo(RoutePoint other) {
            return (float) Math.hypot(x - other.x, y - other.y);
        }
    }

    private final String eventId;
    private final Map<String, RoutePoint> points = new HashMap<>();
    private final Map<String, List<RoutePoint>> neighbours = new HashMap<>();
    private boolean ready;
    private RoutePoint start;

    /** The search spans all the event's maps, whichever map is shown. */
    public RouteFinder(String mapId, String eventId) {
        this.eventId = eventId;
    }

    /** Reads the graph off the main thread, then is ready and tells the callback on it. */
    public void init(Context context, Callback callback) {
        Handler main = new Handler(context.getMainLooper());
        new Thread(() -> {
            for (DataRecord point : Database.queryList("indoor_routing_points", "eventid", eventId)) {
                points.put(point.getString("id"), new RoutePoint(point.getString("id"), point.getString("mapid"), point.getString("x"), point.getString("y")));
            }
            for (DataRecord path : Database.queryList("indoor_routing_paths", "eventid", eventId)) {
                RoutePoint a = points.get(path.getString("startpointid")), b = points.get(path.getString("endpointid"));
                if (a == null || b == null) continue;
                neighbours(a).add(b);
                neighbours(b).add(a);
            }
            main.post(() -> {
                ready = true;
                callback.onReady();
            });
        }).start();
    }

    private List<RoutePoint> neighbours(RoutePoint point) {
        if (!neighbours.containsKey(point.id)) neighbours.put(point.id, new ArrayList<>());
        return neighbours.get(point.id);
    }

    public boolean isReady() {
        return ready;
    }

    public void setStart(RoutePoint start) {
        this.start = start;
    }

    /**
     * The points from the start to the end, both included, or null when the graph is not read yet,
     * either end is not in it or no path joins them (Dijkstra).
     */
    public List<RoutePoint> findRoute(RoutePoint end) {
        if (!ready || start == null || end == null) return null;
        RoutePoint from = points.get(start.id), to = points.get(end.id);
        if (from == null || to == null) return null;

        Map<RoutePoint, Float> distance = new HashMap<>();
        Map<RoutePoint, RoutePoint> previous = new HashMap<>();
        Set<RoutePoint> open = new HashSet<>();
        distance.put(from, 0f);
        open.add(from);
        while (!open.isEmpty()) {
            RoutePoint point = null;
            for (RoutePoint candidate : open) {
                if (point == null || distance.get(candidate) < distance.get(point)) point = candidate;
            }
            open.remove(point);
            if (point == to) break;
            if (!neighbours.containsKey(point.id)) continue;
            for (RoutePoint next : neighbours.get(point.id)) {
                float length = distance.get(point) + point.distanceTo(next);
                if (!distance.containsKey(next) || length < distance.get(next)) {
                    distance.put(next, length);
                    previous.put(next, point);
                    open.add(next);
                }
            }
        }
        if (!distance.containsKey(to)) return null;

        List<RoutePoint> route = new ArrayList<>();
        for (RoutePoint point = to; point != null; point = previous.get(point)) route.add(point);
        Collections.reverse(route);
        return route;
    }
}
