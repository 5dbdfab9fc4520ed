/*
 * Shows a floor map image that can be panned and zoomed, with overlays for exhibitors, sessions,
 * selected categories and a route between two exhibitors. onActivityCreated reads the map record,
 * wires the views and starts the image load. onLoaded then derives imageScale, starts the marker
 * loader and applies the exhibitor, session, group and route arguments. Every matrix change
 * reaches onMatrixChanged, which pushes it into the path drawer and all four marker containers so
 * overlays stay aligned with the image. The category selection is shared through the
 * "selecteditems" value of the "multiplechoice" preferences, and route endpoints arrive through
 * onActivityResult under request codes 101 and 102.
 */
package app.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.DimenUtils;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.LabelUtils;
import com.tapcrowd.app.utils.Navigator;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TitleUtils;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.EventManager;
import com.tapcrowd.app.views.ConfirmDialog;
import com.tapcrowd.app.views.PathDrawer;
import com.tapcrowd.app.views.AgendaRowView;
import com.tapcrowd.app.views.imageviewtouch.ImageViewTouch;
import com.tapcrowd.app.views.imageviewtouch.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import drawables.BitmapHolderDrawable;
import floormap.CountMarker;
import floormap.ExhibitorMarker;
import floormap.GroupMarker;
import floormap.MapMarker;
import floormap.MarkerLoader;
import floormap.RouteFinder;
import floormap.RouteFinder.RoutePoint;
import floormap.RouteSegmentMarker;
import floormap.SessionMarker;
import floormap.ZoomLevel;
import theme.ActionBarBackground;
import localization.Strings;

/**
 * Acts as its own image loader callback (onLoaded), matrix and zoom listener, click listener for
 * the bottom bar and route picker, and route finder callback (onReady).
 */
public class FloorplanFragment extends BaseFragment
		implements ImageLoader.Callback, ImageViewTouchBase.OnMatrixChangedListener,
		OnClickListener, RouteFinder.Callback, ImageViewTouchBase.OnZoomChangedListener {
	/**
	 * A null mapId from the arguments is replaced in onActivityCreated by the event's map whose
	 * parentId is '0'.
	 */
	private String mapId, eventId;

	/**
	 * The "map" row being shown; its height fixes imageScale and its width and height go to the
	 * exhibitor picker.
	 */
	private DataRecord mapRecord;
	private RouteFinder routeFinder;

	/**
	 * Set only when the chosen exhibitor lies on this map; null means that endpoint is elsewhere,
	 * so navigateToExhibitor places an arrow marker instead of a pin.
	 */
	private MapMarker startMarker, endMarker;
	/**
	 * Nearest routing points to the chosen exhibitors; both must be set before a route can be
	 * found.
	 */
	private RoutePoint startPoint, endPoint;

	private ImageViewTouch floorplanView;
	private PathDrawer pathDrawer;
	/**
	 * Holds the single marker shown by showMarker; groupContainer holds category markers and count
	 * badges.
	 */
	private ViewGroup markersContainer;
	private ViewGroup groupContainer;

	/**
	 * Hold the start (A) and end (B) pins or arrows of the drawn route.
	 */
	private ViewGroup routeAContainer, routeBContainer;
	private TextView startView, endView;

	/**
	 * Set only by highlightGroups; null means no selection is shown yet, which lets the delayed
	 * tasks in onActivityCreated add markers.
	 */
	private ArrayList<String> selectedGroupIds;

	private Bitmap pinABitmap, pinBBitmap;
	private Bitmap markerBitmap;
	private Bitmap arrowBitmap;

	/**
	 * Records whose "id" values get group markers once loadFloorplanUrl delivers a reloaded
	 * bitmap.
	 */
	private List<DataRecord> pendingItems;

	/**
	 * Map height divided by loaded bitmap height, -1 until the first bitmap arrives; onReady
	 * checks this value to know whether markers can be placed. Marker coordinates are multiplied
	 * by it to give route coordinates.
	 */
	private float imageScale = -1;
	/**
	 * Latest image matrix, passed by reference to the path drawer and to every marker so they draw
	 * in screen space.
	 */
	private Matrix imageMatrix;
	/**
	 * While true, onMatrixChanged leaves a fitted imageMatrix alone so loadFloorplanUrl can reapply
	 * it to the reloaded bitmap. It is cleared when that bitmap arrives.
	 */
	private boolean redrawPending;

	/**
	 * Exhibitor ids of the route ends, forwarded when switching to another map and sent to
	 * tracking.
	 */
	private String startId, endId;
	/**
	 * True when the route came from startId/endId arguments; lets navigateToExhibitor draw even
	 * when neither endpoint is on this map, instead of offering to switch maps.
	 */
	private boolean routeFromArgs;
	private View routePicker;

	/**
	 * True while the exhibitor picker is open, so onStart and onResume neither drop nor reload the
	 * image on return.
	 */
	private boolean awaitingResult;
	/**
	 * All markers from the MarkerLoader; findMarkerAt and highlightGroups search this list.
	 */
	private ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
	/**
	 * Base image at zoom 1 first, then rows from mapv2 in ascending zoom order.
	 */
	private ArrayList<ZoomLevel> zoomLevels = new ArrayList<ZoomLevel>();
	private ZoomLevel currentZoomLevel;

	/**
	 * Size cap used on low-memory devices; with the 1.5 factor in the loaders it requests at most
	 * 900 pixels.
	 */
	private int maxImageSize = 600;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A non-empty title marks the fragment as opened from a category selection; the same test
		// later schedules group markers from the stored selection.
		String title = TitleUtils.getTitle(getActivity());
		if (!title.isEmpty()) {
			getArguments().putString("title", title);
		}

		super.onActivityCreated(savedInstanceState);

		Navigator.open(this, Navigator.resolve("72", "detail", null));

		// When onCreateView reused a root view that was still attached, all views and state are
		// already set up, so setup stops here.
		if (viewReattached)
			return;

		LabelUtils.setLabel(((TextView) getView().findViewById(R.id.fromTxt)),
				"floorplan_label_from");
		LabelUtils.setLabel(((TextView) getView().findViewById(R.id.toTxt)),
				"floorplan_label_to");
		LabelUtils.setLabel(((TextView) getView().findViewById(R.id.openSearch)),
				"floorplan_action_categories");

		eventId = getArguments().getString("eventid");
		mapId = getArguments().getString("mapid");

		// The stored selection is cleared unless the launching intent asks to keep it;
		// navigateToExhibitor sets that extra when it opens another map, so categories survive the
		// map switch.
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
			SharedPreferences sp = getActivity().getSharedPreferences(
					"multiplechoice", 0);
			sp.edit().putString("selecteditems", "").commit();
		}

		// Without a mapid argument the event's map whose parentId is '0' is used, and its id
		// becomes mapId.
		if (mapId == null) {
			mapRecord = Database.findFirst("map", "parentId == '0' AND eventid",
					eventId);
			mapId = mapRecord.getString("id");
		} else {
			mapRecord = Database.findFirst("map", "id", mapId);
		}

		floorplanView = (ImageViewTouch) getView().findViewById(R.id.floorplan);
		floorplanView.setOnTouchListener(touchListener);
		floorplanView.setOnMatrixChangedListener(this);
		floorplanView.setOnZoomChangedListener(this);
		floorplanView.setFitToScreen(true);
		floorplanView.setContentDescription(getTitle() + " "
				+ Strings.get("general_label_image"));

		pathDrawer = (PathDrawer) getView().findViewById(R.id.pathdrawer);
		markersContainer = (ViewGroup) getView().findViewById(R.id.markerscontainer);
		groupContainer = (ViewGroup) getView().findViewById(R.id.groupcontainer);
		routeAContainer = (ViewGroup) getView().findViewById(R.id.routeacontainer);
		routeBContainer = (ViewGroup) getView().findViewById(R.id.routebcontainer);

		routePicker = getView().findViewById(R.id.routepicker);
		startView = (TextView) getView().findViewById(R.id.start);
		endView = (TextView) getView().findViewById(R.id.end);

		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);

		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);

		getView().findViewById(R.id.navigate).setOnClickListener(this);
		getView().findViewById(R.id.bottombar).setBackgroundColor(
				Strings.getColor("actionbarBackgroundColor"));

		TextView openSearch = (TextView) getView().findViewById(R.id.openSearch);
		openSearch.setTextColor(Strings.getColor("actionbarContentColor"));
		openSearch.setOnClickListener(this);

		TextView clearFilter = (TextView) getView().findViewById(R.id.clearFilter);
		clearFilter.setTextColor(Strings.getColor("actionbarContentColor"));
		clearFilter.setOnClickListener(this);
		LabelUtils.setLabel(clearFilter, "general_alert_button_cancel");

		// An empty navigationMarker setting falls back to the built-in marker drawable; otherwise
		// the loaded image is used. Both paths end in scaleForMarker.
		String navigationMarker = Strings.getValue("navigationMarker");
		if (StringUtils.isEmpty(navigationMarker)) {
			setMarkerBitmap(null);
		} else {
			ImageLoader.load(navigationMarker, bitmap -> {
				setMarkerBitmap(bitmap);
			});
		}

		// Route pins are scaled into a 30 by 20 dp box, the route arrow into 40 by 40 dp.
		Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_a)).getBitmap();
		b = scaleForMarker(b);
		pinABitmap = b;

		b = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_b)).getBitmap();
		b = scaleForMarker(b);
		pinBBitmap = b;

		b = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
		arrowBitmap = scaleBitmap(b, 40, 40);

		// The route finder reports readiness through onReady; processRouteArguments runs from
		// whichever of onReady or onLoaded comes second, since each checks for the other.
		routeFinder = new RouteFinder(mapId, eventId);
		routeFinder.init(getActivity(), this);

		// Lists groups having at least one exhibitor with non-zero coordinates on some map of this
		// event; only whether any exist is used, to hide the categories button.
		List<DataRecord> categoriesCount = Database
				.rawQuery("SELECT name FROM groups "
						+ "WHERE id IN (SELECT groupid FROM groupitems "
						+ "INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id "
						+ "WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == '"
						+ sqlEscape(eventId)
						+ "' AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE");

		if (categoriesCount.size() == 0) {
			getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
		}

		int routingPaths = Database.tableRowCount("indoor_routing_paths");
		if (routingPaths == 0) {
			getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
		} else {
			ViewUtils.showFloatingButton(this, R.id.openNavigate,
					R.drawable.navigate,
					Strings.get("floorplan_action_navigate"),
					new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							toggleRoutePicker();
						}
					});
		}

		// Zoom levels are loaded first because onResume and onZoomChanged read currentZoomLevel.
		loadZoomLevels();
		loadFloorplanImage();

		// Parses the stored selection: ",group:3,group:7" loses its leading comma, becomes
		// "'3','7'", and splitting on commas gives "'3'" and "'7'", whose quotes are stripped
		// before use.
		if (!title.isEmpty()) {
			String whereIn = getActivity().getSharedPreferences(
					"multiplechoice", 0).getString("selecteditems", "");
			if (whereIn.startsWith(",")) {
				whereIn = whereIn.replaceFirst(",", "");
			}
			if (!whereIn.equals("")) {
				whereIn = "'" + whereIn.replaceAll("group:", "").replaceAll(",", "','") + "'";
			}

			final String[] groupIdsArr = whereIn.split(",");
			for (int i = 0, len = groupIdsArr.length; i < len; i++) {
				final String groupid = groupIdsArr[i];
				// Each id's markers are added in a separate task posted 300 ms later on this
				// thread's looper, unless onResume has shown the selection by then.
				new Handler().postDelayed(() -> {
					if (selectedGroupIds == null)
						this.addGroupMarkers(groupid.replaceAll("'", ""));
				}, 300);
			}
			pendingItems = null;
		}
	}

	/**
	 * Each child tagged with a MapMarker gets remove() before the views are dropped, so the marker
	 * can release its own state; untagged children are simply removed.
	 */
	private void clearMarkers(ViewGroup container) {
		View child;
		for (int i = 0, len = container.getChildCount(); i < len; i++) {
			child = container.getChildAt(i);
			if ((child != null) && (child.getTag() != null) && (child.getTag() instanceof MapMarker)) {
				((MapMarker) child.getTag()).remove();
			}
		}
		container.removeAllViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == Activity.RESULT_OK) && (requestCode != 103)) {
			if ((requestCode == 101) || (requestCode == 102)) {
				clearMarkers(markersContainer);
				pathDrawer.setRoute(null, null);

				clearMarkers(routeAContainer);
				clearMarkers(routeBContainer);

				DataRecord record = Database.findFirst("exhibitors", "id",
						data.getExtras().getString("id"));
				// Picks the routing point on the exhibitor's map with the smallest squared
				// distance to its x1/y1; an exhibitor at (100, 50) and a point at (103, 54) give 9
				// + 16 = 25. With no points, the endpoint stays null and navigateToExhibitor will
				// alert.
				List<DataRecord> points = Database
						.rawQuery(String
								.format("SELECT *, ('%1$s' - x) * ('%1$s' - x) + ('%2$s' - y) * ('%2$s' - y) AS distance FROM indoor_routing_points WHERE mapid == '%3$s' ORDER BY distance ASC LIMIT 1",
										sqlEscape(record.getString("x1")), sqlEscape(record.getString("y1")), sqlEscape(record.getString("mapid"))));

				RoutePoint point = null;
				if (points.size() > 0) {
					DataRecord pointRecord = points.get(0);
					point = new RoutePoint(pointRecord.getString("id"),
							pointRecord.getString("mapid"),
							pointRecord.getString("x"), pointRecord.getString("y"));
				}

				if (requestCode == 101) {
					startView.setText(record.getString("name"));
					startPoint = point;

					startMarker = null;
					startId = record.getString("id");
					// A pin is only built for an exhibitor on the shown map; for other maps the
					// marker stays null and navigateToExhibitor falls back to arrows.
					if (record.getString("mapid").equals(mapId))
						startMarker = new MapMarker(this, record, "x1", "y1", "name", imageScale);
				} else {
					endView.setText(record.getString("name"));
					endPoint = point;

					endMarker = null;
					endId = record.getString("id");
					if (record.getString("mapid").equals(mapId))
						endMarker = new MapMarker(this, record, "x1", "y1", "name", imageScale);
				}
			}
		}
	}

	/**
	 * Pans so the marker sits in the middle of the view over 1000 ms. With scale 2, tx -100,
	 * marker x 300 and width 800, the marker is on screen at 500 and offsetX is -600 + 400 + 100 =
	 * -100, moving it to 400.
	 */
	public void centerOnMarker(MapMarker marker) {
		float scale = getMatrixValue(Matrix.MSCALE_X);
		float tx = getMatrixValue(Matrix.MTRANS_X);
		float ty = getMatrixValue(Matrix.MTRANS_Y);
		int height = floorplanView.getMeasuredHeight();
		int width = floorplanView.getMeasuredWidth();
		float offsetX = ((-(marker.x * scale) + width / 2) - tx);
		float offsetY = ((-(marker.y * scale) + height / 2) - ty);
		floorplanView.panBy(offsetX, offsetY, 1000);
		floorplanView.invalidate();
	}

	/**
	 * Only one marker is shown at a time: the container is emptied before the new one is added
	 * with the shared marker bitmap.
	 */
	public void showMarker(MapMarker marker) {
		clearMarkers(markersContainer);
		marker.addTo(markersContainer, markerBitmap, imageMatrix);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewReattached = true;
		}
		return rootView;
	}

	public void navigateToExhibitor() {
		// Both endpoints need a routing point; otherwise an alert is shown and nothing is drawn.
		if (startPoint == null || endPoint == null) {
			AgendaRowView.showAlert(getActivity(), false, Strings.get("floorplan_alert_title_route_calculation"), Strings.get("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

		// When neither endpoint is on this map and the route was picked by hand, the user is
		// offered the start point's map; the ids and doNotRemoveSelection go along so the new
		// screen's processRouteArguments rebuilds the route there.
		if ((startMarker == null) && (endMarker == null) && !routeFromArgs) {
			ConfirmDialog.OnConfirmListener listener = new ConfirmDialog.OnConfirmListener() {

				@Override
				public void onConfirm(View v, ConfirmDialog dialog) {

					dialog.dismiss();
					awaitingResult = false;

					floorplanView.setImageDrawable(null);
					Intent i = new Intent();
					i.putExtra("eventid", eventId);
					i.putExtra("mapid", startPoint.mapId);
					i.putExtra("startId", startId);
					i.putExtra("endId", endId);
					i.putExtra("doNotRemoveSelection", true);
					DataRecord mapRecord = Database.findFirst("map", "id", startPoint.mapId);
					ActivityLauncher.startWithTitle(getActivity(), i,
							ActivityLauncher.FLOORPLAN_CLASS,
							mapRecord.getString("title"));

				}
			};

			DataRecord mapRecord = Database.findFirst("map", "id", startPoint.mapId);
			String message = String.format(Strings.get("floorplan_alert_message_go_to_android"), mapRecord.getString("title"));
			AgendaRowView.showDialog(getActivity(), false, "", message, Strings.get("general_alert_button_ok"), Strings.get("general_alert_button_cancel"), listener, null);

			return;
		}

		Tracker.events.trackEvent("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);

		clearMarkers(routeAContainer);
		clearMarkers(routeBContainer);

		routeFinder.setStart(startPoint);
		// RouteFinder returns null when no route exists; the start must be set before findRoute.
		List<RoutePoint> route = routeFinder.findRoute(endPoint);

		if (route == null) {
			AgendaRowView.showAlert(getActivity(), false, Strings.get("floorplan_alert_title_route_calculation"), Strings.get("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

		// Endpoints on this map are added as exact first and last points, their marker coordinates
		// turned back into map units: marker x 150 with imageScale 2 becomes "300".
		if (startMarker != null) {
			route.add(0,
					new RoutePoint(startId, mapId, "" + (int) (startMarker.x * imageScale),
							"" + (int) (startMarker.y * imageScale)));
		}

		if (endMarker != null) {
			route.add(
					new RoutePoint(endId, mapId, "" + (int) (endMarker.x * imageScale),
							"" + (int) (endMarker.y * imageScale)));
		}

		pathDrawer.setRoute(route, mapId);

		// Start elsewhere: the first route point on this map gets an arrow linking to the previous
		// point's map. End elsewhere: the last point on this map links to the next point's map.
		if (startMarker == null) {
			RoutePoint point;
			for (int i = 0, len = route.size(); i < len; i++) {
				point = route.get(i);
				if (point.mapId.equals(mapId)) {
					new RouteSegmentMarker(this, point.x, point.y, imageScale, route.get(i - 1).mapId, eventId, startId, endId)
							.addTo(routeAContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		} else {
			startMarker.addTo(routeAContainer, pinABitmap, imageMatrix);
		}

		if (endMarker == null) {
			RoutePoint point;
			for (int i = route.size() - 1; i >= 0; i--) {
				point = route.get(i);
				if (point.mapId.equals(mapId)) {
					new RouteSegmentMarker(this, point.x, point.y, imageScale, route.get(i + 1).mapId, eventId, startId, endId)
							.addTo(routeBContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		} else {
			endMarker.addTo(routeBContainer, pinBBitmap, imageMatrix);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Unless returning from the picker, the drawable is dropped a second later, unless the
		// reload has arrived by then, while the current matrix is kept. redrawPending makes
		// onResume reload the current zoom level's image.
		if (!awaitingResult) {
			redrawPending = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (redrawPending)
						floorplanView.setImageDrawable(null, false, imageMatrix, -1);
				}
			}, 1000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker.events.setParameter("launcher",
				getArguments().getString("launcherid", null));

		// Reloads the current zoom level's image when onStart asked for it and the picker is not
		// being returned from; awaitingResult is then reset for the next cycle.
		if (redrawPending && !awaitingResult)
			loadFloorplanUrl(currentZoomLevel.imageUrl);
		awaitingResult = false;

		String title = TitleUtils.getTitle(getActivity());
		if (!title.isEmpty()) {
			ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
			bar.setTitle(title);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().create(getActivity())));
			// The selection is rebuilt from preferences: markers are cleared, added per id, and
			// highlightGroups stores the new list, before returning early so the map title below
			// is not applied.
			selectedGroupIds = null;
			String whereIn = getActivity().getSharedPreferences("multiplechoice", 0).getString("selecteditems", "");
			if (whereIn.startsWith(",")) {
				whereIn = whereIn.replaceFirst(",", "");
			}
			if (!whereIn.equals("")) {
				whereIn = "'" + whereIn.replaceAll("group:", "").replaceAll(",", "','") + "'";
			}

			ArrayList<String> groupIds = new ArrayList<String>();
			final String[] groupIdsArr = whereIn.split(",");
			clearMarkers(groupContainer);
			for (int i = 0, len = groupIdsArr.length; i < len; i++) {
				final String groupid = groupIdsArr[i];
				this.addGroupMarkers(groupid.replaceAll("'", ""));
				groupIds.add(groupid.replaceAll("'", ""));
			}

			rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
			highlightGroups(groupIds);
			pendingItems = null;
			return;
		} else {
			rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);
		}

		// Outside selection mode the title comes from the map record, or from the launcher row
		// with moduletypeid "72" when there is no map id.
		String mapTitle = "";
		if (mapId == null) {
			mapTitle = Database.findFirst("launchers", "moduletypeid", "72").getString("title", "");
		} else {
			mapRecord = Database.findFirst("map", "id", mapId);
			mapTitle = mapRecord.getString("title", "");
		}
		// Leaving selection mode drops the single marker and any category markers on each resume.
		clearMarkers(markersContainer);
		clearMarkers(groupContainer);
		ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
		bar.setTitle(mapTitle);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().create(getActivity())));
	}

	@Override
	public void onReady() {
		if (imageScale != -1) {
			processRouteArguments();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clearFilter:
				// Clearing the filter empties the stored selection and removes groupid from
				// arguments and intent, so onLoaded and onResume no longer restore it, then opens
				// the selection screen.
				SharedPreferences sp = getActivity().getSharedPreferences("multiplechoice", 0);
				sp.edit().putString("selecteditems", "").commit();
				getArguments().remove("groupid");
				getActivity().getIntent().removeExtra("groupid");
				selectedGroupIds = null;
				ActivityLauncher.openSelection(getActivity(), this);
				break;

			case R.id.openSearch:
				openCategories();
				break;

			case R.id.from:
				openExhibitorPicker(101);
				break;

			case R.id.to:
				openExhibitorPicker(102);
				break;

			// Clearing one endpoint removes the drawn route and both route markers, but the other
			// endpoint's point and text stay set.
			case R.id.clearStart:
				pathDrawer.setRoute(null, null);
				clearMarkers(routeAContainer);
				clearMarkers(routeBContainer);
				startView.setText("");
				startPoint = null;
				break;

			case R.id.clearEnd:
				pathDrawer.setRoute(null, null);
				clearMarkers(routeAContainer);
				clearMarkers(routeBContainer);
				endView.setText("");
				endPoint = null;
				break;
			case R.id.navigate:
				navigateToExhibitor();
				break;
		}
	}

	@Override
	public void onZoomChanged(float zoom) {
		if (zoomLevels.size() < 2)
			return;

		ZoomLevel newLevel = null;
		for (ZoomLevel level : zoomLevels) {
			if (level.zoom < zoom)
				newLevel = level;
		}

		if ((newLevel != null) && (newLevel.zoom != currentZoomLevel.zoom)) {
			currentZoomLevel = newLevel;
			loadFloorplanUrl(newLevel.imageUrl);
		}

	}

	@Override
	public void onMatrixChanged(Matrix matrix) {
		// A matrix taken before the view's first layout (the identity) gives way to the layout's fit.
		if (redrawPending && imageMatrix != null && !imageMatrix.isIdentity())
			return;

		// The matrix is kept by reference and pushed to the path drawer and every marker
		// container.
		imageMatrix = matrix;
		pathDrawer.setMatrix(matrix);
		updateMarkerMatrix(markersContainer);
		updateMarkerMatrix(groupContainer);
		updateMarkerMatrix(routeAContainer);
		updateMarkerMatrix(routeBContainer);
	}

	@Override
	public void onLoaded(Bitmap bitmap) {
		if (bitmap == null)
			return;

		// Map height is rounded before dividing: a height of 1999.6 becomes 2000, and with an
		// 800-pixel bitmap imageScale is 2.5. A height rounding to 0 gives scale 1.
		float mapHeight = Float.parseFloat(mapRecord.getString("height"));
		mapHeight = Math.round(mapHeight);
		imageScale = mapHeight / bitmap.getHeight();
		if (imageScale == 0)
			imageScale = 1;

		pathDrawer.setInitScale(imageScale);
		// The loader callback switches to the UI thread to redraw category markers from the
		// current selection; it does nothing once the fragment has no activity.
		MarkerLoader loader = new MarkerLoader(this, new MarkerLoader.Callback() {

			@Override
			public void onMarkersLoaded(final ArrayList<MapMarker> allMarkers) {
				markers = allMarkers;
				final Activity act = getActivity();
				if (act != null) {
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							clearMarkers(groupContainer);
							highlightGroups(selectedGroupIds);
							if (selectedGroupIds != null) {
								for (String s : selectedGroupIds) {
									addGroupMarkers(s);
								}
							}
						}
					});
				}
			}
		}, mapId, eventId, imageScale);
		loader.start();

		floorplanView.setImageDrawable(
				new BitmapHolderDrawable(bitmap));
		// The matrix read right after setting the drawable becomes imageMatrix and goes to the
		// path drawer.
		Matrix matrix = imageMatrix = floorplanView.getImageViewMatrix();
		pathDrawer.setMatrix(matrix);

		// The top-left pixel colours the background beyond the image edges.
		int pixel = bitmap.getPixel(0, 0);
		floorplanView.setBackgroundColor(pixel);

		if (routeFinder.isReady()) {
			processRouteArguments();
		}

		// An exhibitorid or sessionid argument shows that single marker and centres on it;
		// sessions use the xpos/ypos columns.
		if (getArguments().containsKey("exhibitorid")) {
			DataRecord record = Database.findFirst("exhibitors", "id", getArguments().getString("exhibitorid"));
			MapMarker marker = new ExhibitorMarker(this, record, "x1", "y1", imageScale);
			showMarker(marker);
			centerOnMarker(marker);
		}

		if (getArguments().containsKey("sessionid")) {
			DataRecord record = Database.findFirst("sessions", "id", getArguments().getString("sessionid"));
			MapMarker marker = new SessionMarker(this, record, "xpos", "ypos", imageScale);
			showMarker(marker);
			centerOnMarker(marker);
		}

		// The groupid argument is a string list; each id gets markers and the whole list is
		// highlighted with counts.
		if (getArguments().containsKey("groupid")) {
			ArrayList<String> groupIds = getArguments().getStringArrayList("groupid");
			for (String groupId : groupIds) {
				addGroupMarkers(groupId);
			}
			highlightGroups(groupIds);
		}
	}

	/**
	 * Falls back to the view's matrix when none has been stored yet, then returns one of the nine
	 * values selected by a Matrix index constant.
	 */
	private float getMatrixValue(int valueIndex) {
		float[] matrixValues = new float[9];
		if (imageMatrix == null) {
			imageMatrix = floorplanView.getImageMatrix();
		}
		imageMatrix.getValues(matrixValues);
		return matrixValues[valueIndex];
	}

	/**
	 * Only a true result is cached; false is computed again on each call.
	 */
	private boolean lowMemory;

	/**
	 * Memory class is in megabytes: below 129 counts as low, except on Samsung devices where only
	 * below 33 does.
	 */
	private boolean isLowMemoryDevice() {
		if (lowMemory) {
			return true;
		}
		ActivityManager actman = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		int memory = actman.getMemoryClass();
		if (memory < 129) {
			String man = android.os.Build.MANUFACTURER;
			if (man.equalsIgnoreCase("samsung")) {
				lowMemory = memory < 33;
			} else {
				lowMemory = true;
			}
		} else {
			lowMemory = false;
		}
		return lowMemory;
	}

	/**
	 * Bounds the first image at half the GL maximum texture size. If that reads 0, the bound is
	 * the larger of the screen height less 45 dp (and 100 more when the event has ads) and the
	 * width less 300 in landscape or 120 in portrait. Results go to onLoaded.
	 */
	private void loadFloorplanImage() {
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxSize = maxTextureSize[0] / 2;

		if (maxSize == 0) {
			int screenHeight = getActivity().getWindowManager()
					.getDefaultDisplay().getHeight()
					- DimenUtils.dpToPx(45, getActivity());
			if (Database.count("ad", "eventid",
					EventManager.getInstance().getEventId()) > 0) {
				screenHeight -= 100;
			}
			int screenWidth = getActivity().getWindowManager()
					.getDefaultDisplay().getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenWidth -= 300;
			} else {
				screenWidth -= 120;
			}

			if (screenHeight > screenWidth) {
				maxSize = screenHeight;
			} else {
				maxSize = screenWidth;
			}
		}

		// The request uses 1.5 times the bound: a 1785-pixel bound asks for at most 2677 by 2677.
		int max = isLowMemoryDevice() ? maxImageSize : maxSize;
		String url = mapRecord.getString("imageurl");
		ImageLoader.load(url, (int) (max * 1.5), (int) (max * 1.5), this);
	}

	/**
	 * Same size bound as loadFloorplanImage, but for a zoom level's or reloaded image: the new
	 * bitmap keeps the current matrix, so position and zoom do not jump.
	 */
	private void loadFloorplanUrl(String url) {
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxSize = maxTextureSize[0] / 2;
		if (maxSize == 0) {
			int screenHeight = getActivity().getWindowManager()
					.getDefaultDisplay().getHeight()
					- DimenUtils.dpToPx(45, getActivity());
			if (Database.count("ad", "eventid",
					EventManager.getInstance().getEventId()) > 0) {
				screenHeight -= 100;
			}
			int screenWidth = getActivity().getWindowManager()
					.getDefaultDisplay().getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenWidth -= 300;
			} else {
				screenWidth -= 120;
			}

			if (screenHeight > screenWidth) {
				maxSize = screenHeight;
			} else {
				maxSize = screenWidth;
			}
		}

		int max = isLowMemoryDevice() ? maxImageSize : maxSize;

		ImageLoader.load(url, (int) (max * 1.5), (int) (max * 1.5),
				new ImageLoader.Callback() {

					@Override
					public void onLoaded(Bitmap bitmap) {
						if (bitmap == null)
							return;

						// A copy is handed to the view so the view gets its own matrix, while
						// imageMatrix stays the reference passed to the path drawer.
						Matrix localMatrix = new Matrix(imageMatrix);

						BitmapHolderDrawable drawable = new BitmapHolderDrawable(
								bitmap);
						floorplanView.setImageDrawable(drawable, false,
								localMatrix, -1);
						pathDrawer.setMatrix(imageMatrix);

						// Clearing redrawPending lets onMatrixChanged take matrices again and
						// stops the delayed drop in onStart.
						redrawPending = false;
						if (pendingItems != null) {
							ArrayList<String> groupIds = new ArrayList<String>();
							for (DataRecord ele : pendingItems) {
								addGroupMarkers(ele.getString("id"));
								groupIds.add(ele.getString("id"));
							}
							highlightGroups(groupIds);
							pendingItems = null;
						}

					}
				});
	}

	/**
	 * Markers fit a box 30 dp high and 20 dp wide.
	 */
	private Bitmap scaleForMarker(Bitmap bitmap) {
		return scaleBitmap(bitmap, 30, 20);
	}

	/**
	 * Keeps the aspect ratio. At density 1, a 60 by 60 bitmap into a 30 by 20 box has ratio 1
	 * against 0.67, so it fits the width: scale 20/60 gives 20 by 20.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		int dpWidth = DimenUtils.dpToPx(width);
		int dpHeight = DimenUtils.dpToPx(height);

		double imageRatio = bitmapWidth / (double) bitmapHeight;
		double deviceRatio = dpWidth / (double) dpHeight;

		// images narrower than the target fit its height, others its width
		float scale = (float) (imageRatio < deviceRatio ? dpHeight
				/ (double) bitmapHeight : dpWidth / (double) bitmapWidth);

		return Bitmap.createScaledBitmap(bitmap,
				(int) (scale * bitmapWidth), (int) (scale * bitmapHeight),
				true);
	}

	/**
	 * Pushes the current imageMatrix to every child tagged with a MapMarker.
	 */
	private void updateMarkerMatrix(ViewGroup parent) {
		View child;
		for (int i = 0, len = parent.getChildCount(); i < len; i++) {
			child = parent.getChildAt(i);
			if ((child != null) && (child.getTag() != null) && (child.getTag() instanceof MapMarker)) {
				((MapMarker) child.getTag()).updateMatrix(imageMatrix);
			}
		}
	}

	/**
	 * Only acts when both startId and endId are present. Replays picker results for both ids
	 * through onActivityResult (the second putExtra replaces "id"), opens the route picker and
	 * draws the route.
	 */
	private void processRouteArguments() {
		Bundle args = getArguments();

		if (args.containsKey("startId") && args.containsKey("endId")) {
			// Set before navigateToExhibitor so a route whose ends are both on other maps is still
			// drawn here.
			routeFromArgs = true;
			Intent i = new Intent();
			i.putExtra("id", args.getString("startId"));
			onActivityResult(101, Activity.RESULT_OK, i);
			i.putExtra("id", args.getString("endId"));
			onActivityResult(102, Activity.RESULT_OK, i);

			showRoutePicker();
			navigateToExhibitor();
		}
	}

	/**
	 * Treats an up or cancel within touch slop of the down point as a tap; returning false leaves
	 * the gestures to the image view.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		private int touchSlop;
		private float downX;
		private float downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The slop is read on first touch, since the activity is needed for it.
			if (touchSlop == 0) {
				touchSlop = ViewConfiguration.get(getActivity())
						.getScaledTouchSlop();
			}

			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			}

			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				float upx = event.getX();
				float upy = event.getY();
				int distance = (int) Math.sqrt(
						(upx - downX) * (upx - downX) + (upy - downY) * (upy - downY));
				if (distance <= touchSlop) {
					findMarkerAt(upx, upy);
				}
			}
			return false;
		}
	};

	/**
	 * Converts the tap to unscaled image coordinates: tap x 500 with tx -100 and scale 2 gives
	 * 300. The nearest of all loaded markers is taken with no maximum distance; with no markers
	 * nothing happens.
	 */
	private void findMarkerAt(float screenX, float screenY) {
		float scale = getMatrixValue(Matrix.MSCALE_X);
		float tx = getMatrixValue(Matrix.MTRANS_X);
		float ty = getMatrixValue(Matrix.MTRANS_Y);

		screenX = (screenX - tx) / scale;
		screenY = (screenY - ty) / scale;

		MapMarker nearest = null;
		float distance = Float.MAX_VALUE;
		float newDistance;
		for (MapMarker marker : markers) {
			if (nearest == null) {
				distance = marker.distanceTo(screenX, screenY);
				nearest = marker;
				continue;
			}
			newDistance = marker.distanceTo(screenX, screenY);
			if (newDistance < distance) {
				nearest = marker;
				distance = newDistance;
			}
		}

		if (nearest != null) {

			// Group markers are highlighted with the current selection; other markers are
			// selected, shown alone and centred.
			boolean isGroup = nearest instanceof GroupMarker;
			if (isGroup) {
				((GroupMarker) nearest).highlight(selectedGroupIds);
			} else {
				nearest.select();
			}

			if (!isGroup) {
				showMarker(nearest);
				centerOnMarker(nearest);
			}
		}
	}

	/**
	 * Measures the hidden picker at the markers container's width to learn its height, then slides
	 * it up from that height and moves the navigate button up by the same amount.
	 */
	private void showRoutePicker() {
		if (routePicker.getVisibility() == View.GONE) {
			int widthSpec = View.MeasureSpec.makeMeasureSpec(
					markersContainer.getMeasuredWidth(),
					View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			routePicker.measure(widthSpec, heightSpec);

			int height = routePicker.getMeasuredHeight();
			TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);
			anim.setDuration(200);
			routePicker.setVisibility(View.VISIBLE);
			routePicker.startAnimation(anim);
			rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
		}
	}

	/**
	 * Uses the last measured height to slide the picker down and returns the navigate button to
	 * its place.
	 */
	private void hideRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			int height = routePicker.getMeasuredHeight();
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
			anim.setDuration(200);
			routePicker.startAnimation(anim);
			routePicker.setVisibility(View.GONE);
			rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
		}
	}

	private void toggleRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			hideRoutePicker();
		} else {
			showRoutePicker();
		}
	}

	private void openCategories() {
		Intent i = new Intent();
		i.putExtra("eventid", eventId);
		i.putExtra("callerClazz", ActivityLauncher.FLOORPLAN_CLASS);
		i.putExtra("type", "parentid");
		// The categories screen is opened on the event's group named "exhibitorcategories", with
		// this map's id passed along.
		DataRecord record = Database.findFirst("groups",
				"eventid == '" + sqlEscape(eventId) + "' AND name", "exhibitorcategories");
		i.putExtra("typeid", record.getString("id"));
		i.putExtra("mapid", mapId);
		ActivityLauncher.startTarget(getActivity(), i,
				ActivityLauncher.CATEGORIES,
				Strings.get("floorplan_action_categories"),
				ActivityLauncher.Target.Activity, false);
	}

	/**
	 * Map width and height are passed rounded to ints, as onLoaded rounds the height, 0 when missing.
	 * awaitingResult stops the image reload on return.
	 */
	private void openExhibitorPicker(int id) {
		awaitingResult = true;
		Intent i = new Intent();
		i.putExtra("mapwidth", Math.round(Float.parseFloat(mapRecord.getString("width", "0"))));
		i.putExtra("mapheight", Math.round(Float.parseFloat(mapRecord.getString("height", "0"))));
		i.putExtra("eventid", eventId);
		// The request code (101 or 102) returns in onActivityResult and decides which endpoint is
		// set.
		ActivityLauncher.startForResult(getActivity(), i,
				ActivityLauncher.EXHIBITOR_PICKER, "", id);
	}

	/**
	 * Stores the list even when null or empty, then for each group marker counts exhibitors on
	 * that marker's map in any selected group; a non-zero count adds a CountMarker at the marker's
	 * position times imageScale.
	 */
	private void highlightGroups(ArrayList<String> groupIds) {
		selectedGroupIds = groupIds;

		if (groupIds == null || groupIds.size() == 0)
			return;

		// Ids "3" and "7" build the IN list "'3','7'".
		String groupIdStr = "";
		for (String id : groupIds) {
			if (groupIdStr.length() > 0)
				groupIdStr += ",";

			groupIdStr += "'" + sqlEscape(id) + "'";
		}

		for (MapMarker marker : markers) {
			if (!(marker instanceof GroupMarker))
				continue;

			GroupMarker groupMarker = (GroupMarker) marker;
			String query = "SELECT COUNT(exhibitors.id) AS count "
					+ "FROM exhibitors "
					+ "INNER JOIN groupitems "
					+ "ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id "
					+ "WHERE exhibitors.mapid = '%1$s' AND groupitems.groupid IN (%2$s)";

			query = String.format(query, sqlEscape(groupMarker.mapId), groupIdStr);
			List<DataRecord> results = Database.rawQuery(query);
			int rowCount = Integer.parseInt(results.get(0).getString("count"));

			if (rowCount == 0)
				continue;

			marker = new CountMarker(this, marker.x * imageScale, marker.y
					* imageScale, imageScale, rowCount);
			marker.addTo(groupContainer, null, imageMatrix);
		}
	}

	/**
	 * The base image is zoom 1; stored zoom levels are percentages, so 150 becomes 1.5. Adding 0
	 * in the ORDER BY makes SQLite sort the text values numerically.
	 */
	private void loadZoomLevels() {
		zoomLevels.add(new ZoomLevel(1, mapRecord.getString("imageurl")));
		currentZoomLevel = zoomLevels.get(0);

		List<DataRecord> dbZoomLevels = Database.queryList("mapv2",
				"mapid", mapRecord.getString("id"), "zoomlevel +0 ASC");

		for (DataRecord record : dbZoomLevels) {
			zoomLevels
			.add(new ZoomLevel(Float.valueOf(record.getString("zoomlevel")) / 100,
					record.getString("imageurl")));
		}
	}

	/**
	 * Adds a marker for each exhibitor of the group on this map and event; it does not clear the
	 * container, so callers clear it first.
	 */
	private void addGroupMarkers(String groupId) {
		List<DataRecord> exhibitors = Database
				.rawQuery("SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE "
						+ "exhibitors.mapid == '"
						+ sqlEscape(mapId)
						+ "' AND groupid == '"
						+ sqlEscape(groupId)
						+ "' AND exhibitors.eventid =='" + sqlEscape(eventId) + "'");

		for (DataRecord exhibitor : exhibitors) {
			// Exhibitors whose x1 and y1 are both "0" have no position and are skipped.
			if (exhibitor.getString("x1", "").equals("0")
					&& exhibitor.getString("y1", "").equals("0")) {
				continue;
			}

			new MapMarker(this, exhibitor, "x1", "y1", "name",
					imageScale).addTo(groupContainer, markerBitmap, imageMatrix);
		}
	}

	/**
	 * Doubles single quotes for the hand-built queries: o'k becomes o''k; a null value becomes the
	 * text "null".
	 */
	private static String sqlEscape(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * A null bitmap selects the built-in marker drawable; either way the result is scaled to the
	 * 30 by 20 dp marker box.
	 */
	private void setMarkerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			Bitmap b = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.floorplanmarker)).getBitmap();
			markerBitmap = scaleForMarker(b);
		} else {
			markerBitmap = scaleForMarker(bitmap);
		}
	}
}
