/*
 * Shows corridors as origin markers on a Google map, with all corridors that share exact origin
 * coordinates grouped under one marker. Selecting a marker adds a destination marker and a route
 * line for each of its corridors. Each new corridor list goes through updateCorridors, which
 * rebuilds the MarkerCorridorMap, carries over the earlier selection or picks the origin closest
 * to the last known location, and refreshes the pod list. Route replies are cached per corridor
 * and drawn only if no later marker click happened. Info window and pod list taps lead to booking:
 * a single corridor opens its screen directly, and several open a choice dialog.
 */
package com.talsanex.unified.ui.home.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.UnifiedPod;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.service.googlemaps.GoogleMaps;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.home.MapContainerView;
import com.talsanex.unified.ui.home.PodListAdapter;
import com.talsanex.unified.ui.schedules.LaunchingSoonHubActivity;
import com.talsanex.unified.ui.schedules.SchedulesActivity;
import com.talsanex.unified.ui.search.SearchMapAddressActivity;
import com.talsanex.unified.util.DebugLog;
import com.talsanex.unified.util.location.LocationUtils;
import com.talsanex.unified.util.networkstate.NetworkStateReceiver;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CarmaMap extends BaseMap implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Used only for the last known location when corridors are reloaded.
     */
    private final UserService userService = UserService.getInstance();

    private final CarmaPodListAdapter carmaPodListAdapter;

    /**
     * Loaded in setupMap, so that has to run before markers are added if they are to get these
     * icons.
     */
    private BitmapDescriptor startPoint, endPoint, deselectedPoint;

    /**
     * The sorted list from the latest updateCorridors call, scanned by findClosestCorridor;
     * onDisableMap sets it to null.
     */
    private List<Corridor> corridorList;
    private Marker selectedOriginMarker = null;
    /**
     * Holds one marker per corridor of the selected origin. They are removed and the list emptied
     * whenever the selection changes.
     */
    private List<Marker> selectedDestinationMarkers = new ArrayList<>();
    private MarkerCorridorMap markerCorridorMap = new MarkerCorridorMap();

    /**
     * Set once the closest corridor has been selected automatically, so later location updates do
     * not pick it again. Only onDisableMap resets it.
     */
    private boolean closestCorridorSelected = false;

    /**
     * Raised on every origin click; each route request keeps the value it started with and draws
     * its line only if the count is still the same when the reply arrives.
     */
    private int routeClickCount = 0;
    private List<Polyline> displayedRoutes = new ArrayList<>();

    /**
     * Filled by drawRoute replies and used as a HashMap key, so lookups depend on Corridor's
     * equals and hashCode; clearRoutes removes lines but leaves this cache alone.
     */
    private HashMap<Corridor, PolylineOptions> cachedRoutes = new HashMap<>();

    /**
     * Given to BaseMap through getMapFunction to take the corridor list out of the list DTO.
     */
    private final UserService.Function<Corridor.ListDto, List<Corridor>> mapFunction = Corridor.ListDto::getCorridors;

    private int routeLineColor;
    private int routeLineWidth;

    public CarmaMap(HomeActivity homeActivity, MapContainerView mapContainerView, GoogleMap map) {
        super(homeActivity, mapContainerView, map);

        this.routeLineColor = ContextCompat.getColor(homeActivity, R.color.carma_blue);
        // Turns 3 dp into pixels for the route width; on a 2.0 density screen that is 6, and the
        // cast truncates any fraction.
        this.routeLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, homeActivity.getResources().getDisplayMetrics());
        // Created after super has run, because the adapter's constructor reads getHomeActivity and
        // mapContainerView from this map.
        this.carmaPodListAdapter = new CarmaPodListAdapter(this);
    }

    @Override
    public void setupMap(){
        startPoint = BitmapDescriptorFactory.fromResource(R.drawable.carma_selected);
        endPoint = BitmapDescriptorFactory.fromResource(R.drawable.map_endpoint);
        deselectedPoint = BitmapDescriptorFactory.fromResource(R.drawable.carma_unselected);
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 103 is the request code used to start the search screen in onOptionsItemSelected. The
        // result counts as handled even when it was cancelled, and any other code returns false so
        // other handlers can take it.
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                moveTo(data);
            }

            return true;
        }

        return false;
    }

    @Override
    protected UserService.Function<Corridor.ListDto, List<Corridor>> getMapFunction() {
        return mapFunction;
    }

    @Override
    public void onPause() {
        networkStateManager.unregisterNetworkChangeEvents(this);
    }

    @Override
    public void onLocationUpdated(LatLng latLng, long locationTime, float gpsAccuracy, boolean isUserAction) {
        // Every location update runs the selection again; a selection carried over from a reload
        // moves the camera to that marker each time.
        selectMarker(latLng);
    }

    /**
     * Linear scan by distance to each origin, with coordinates narrowed to float. The strict
     * comparison keeps the first of equal distances, which is the earliest destination alias after
     * the sort. Returns null for an empty list and needs corridorList to be non-null.
     */
    private Corridor findClosestCorridor(@NonNull final LatLng latLng) {
        float matchDistance = Float.MAX_VALUE;
        Corridor savedCorridor = null;
        for (Corridor corridor : this.corridorList) {
            final float dist = LocationUtils.distFrom((float) latLng.latitude, (float) latLng.longitude,
                    (float) corridor.getOriginLatitude(), (float) corridor.getOriginLongitude());
            if (dist < matchDistance) {
                matchDistance = dist;
                savedCorridor = corridor;
            }
        }
        return savedCorridor;
    }

    @Override
    protected void updateCorridors(@NonNull final List<Corridor> corridors){
        // An inactive map ignores updates, and the same list object passed twice is skipped;
        // onDisableMap nulls corridorList so that a later update is not skipped.
        if (!isActive() || this.corridorList == corridors) {
            return;
        }

        // sort corridors by destination
        Collections.sort(corridors, (lhs, rhs) -> lhs.getDestinationAlias().compareTo(rhs.getDestinationAlias()));

        this.corridorList = corridors;

        // This must run before markerCorridorMap.clear(). setSelectedCorridors reads the marker's
        // corridor list from the old entries, and that list object outlives the clear. The old
        // origin marker is dropped because clear() removes it from the map; its destinations and
        // routes are cleared here.
        if (selectedOriginMarker != null) {
            markerCorridorMap.setSelectedCorridors(selectedOriginMarker);
            selectedOriginMarker = null;
            deselectMarker();
        } else {
            markerCorridorMap.setSelectedCorridors(null);
        }

        // Removes every old marker from the map and empties both indexes, so stale markers give
        // null corridors in onMarkerClick.
        markerCorridorMap.clear();
        for (Corridor corridor : corridors) {
            // If two or more corridors share the same LatLng, add all of them into MarkerCorridorMap.
            // When user selects this Map Marker, let user chooses which destination he/she wants.
            LatLng latLng = new LatLng(corridor.getOriginLatitude(), corridor.getOriginLongitude());
            // Exact double equality on the origin decides grouping. For example, two corridors
            // with origin (40.0, -3.0) share one marker whose list has size 2, while a third at
            // (40.0001, -3.0) gets its own marker.
            Marker marker = markerCorridorMap.findMarker(new LatLng(corridor.getOriginLatitude(), corridor.getOriginLongitude()));
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(deselectedPoint)
                        .anchor(0.5f, 0.5f));
            }

            markerCorridorMap.put(marker, corridor);
        }
        // Runs only after every marker exists, so a carried-over selection can be found again by
        // its first corridor's id.
        selectMarker(userService.getLastKnowLocation().getLatLngObject());
        carmaPodListAdapter.updatePods(getPodList());
    }

    @NonNull
    private List<CarmaPodModel> getPodList() {
        // Sized to the marker count because each marker gives at most one pod.
        List<CarmaPodModel> podList = new ArrayList<>(markerCorridorMap.size());
        for (List<Corridor> corridors: markerCorridorMap.getCorridorsGroupByOrigin()) {
            // CarmaPodModel reads element 0, so empty groups are skipped.
            if (!corridors.isEmpty()) {
                podList.add(new CarmaPodModel(corridors));
            }
        }


        return podList;
    }

    private void selectMarker(@Nullable LatLng lastKnowLocation) {
        if (markerCorridorMap == null || markerCorridorMap.size() == 0 || !isActive()) {
            return;
        }

        // A selection carried over from the previous list wins over the location-based choice.
        final Marker selectedMarker = markerCorridorMap.getSelectedMarkerFromSelectedCorridors();
        if (selectedMarker != null) {
            moveCameraAndSelectMarker(selectedMarker);
        } else if (lastKnowLocation != null) { // else select closest corridor
            if (!closestCorridorSelected) {
                final Corridor corridor = findClosestCorridor(lastKnowLocation);
                if (corridor != null) {
                    // The flag is set only when a corridor was found, so a null result leaves the
                    // next update free to try again.
                    closestCorridorSelected = true;
                    moveCameraAndSelectMarker(markerCorridorMap.findMarker(corridor.getId()));
                }
            }
            // Reached without a selection only when no closest corridor was found; the camera then
            // centres on the location at zoom 11.
            if (!closestCorridorSelected) {
                // Move the camera
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastKnowLocation, 11));
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map shows no info window and does not move its
        // camera while inactive.
        if (!isActive()) {
            return true;
        }

        // A second click on the selected origin keeps its routes and destinations and lets the map
        // show the info window as usual.
        if (marker != null && marker.equals(selectedOriginMarker)) {
            return false;
        }

        if (marker == null) {
            return false;
        }

        List<Corridor> corridors = markerCorridorMap.getCorridors(marker);
        if (corridors == null) {
            // We can only get null corridors if we click on a stale marker
            // after the map refreshes the corridor list. Return true for
            // a less noisy map exp.
            return true;
        }

        // The old selection is undone before the new icon is set, in case the user moves straight
        // from one origin to another without tapping the map.
        if (selectedOriginMarker != null) {
            selectedOriginMarker.setIcon(deselectedPoint);
            selectedOriginMarker = null;
        }
        if (selectedDestinationMarkers != null && !selectedDestinationMarkers.isEmpty()) {
            for (Marker destMarker : selectedDestinationMarkers) {
                destMarker.remove();
            }
            selectedDestinationMarkers.clear();
        }

        selectedOriginMarker = marker;
        selectedOriginMarker.setIcon(startPoint);

        clearRoutes();

        // Routes that arrive after a later click are cached but not drawn.
        routeClickCount++;

        // For each item
        for (Corridor corridor : corridors) {
            // One destination marker and one route request per corridor in the group.
            LatLng latLng = new LatLng(corridor.getDestinationLatitude(), corridor.getDestinationLongitude());
            selectedDestinationMarkers.add(map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(endPoint)
                    .anchor(.5f, .5f)));

            drawRoute(corridor, routeClickCount);
        }

        // False lets the map do its default click handling, which opens this marker's info window.
        return false;
    }

    /**
     * Removes only the drawn lines; cached PolylineOptions stay for reuse.
     */
    private void clearRoutes() {
        if (displayedRoutes != null && !displayedRoutes.isEmpty()) {
            for (Polyline routeLine : displayedRoutes) {
                routeLine.remove();
            }

            displayedRoutes.clear();
        }
    }

    private void drawRoute(final Corridor corridor, final int clickCount) {

        // Check cache
        if (cachedRoutes.containsKey(corridor)) {
            // A cached route is drawn at once, with no click count check, because it belongs to
            // the click that is running now.
            displayedRoutes.add(map.addPolyline(cachedRoutes.get(corridor)));
            return;
        }

        LatLng origin = new LatLng(corridor.getOriginLatitude(), corridor.getOriginLongitude());
        LatLng destination = new LatLng(corridor.getDestinationLatitude(), corridor.getDestinationLongitude());

        // The request is tied to the activity lifecycle and its reply is handled on the main
        // thread, where map objects are changed.
        getDirections(origin, destination)
            .compose(homeActivity.bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe(polyline -> {
                    if (homeActivity.isDestroyed()) {
                        return;
                    }

                    // Cached even when the click is stale, so selecting that origin again draws it
                    // without a request.
                    cachedRoutes.put(corridor, polyline);

                    // If the user clicks origin A (count 1) and then B (count 2), A's reply
                    // carries 1, which no longer matches 2, so it is cached but not drawn.
                    if (routeClickCount == clickCount) {
                        displayedRoutes.add(map.addPolyline(polyline));
                    }
                }, error -> {
                    // Failures are only logged. Nothing is cached, so the next click on that
                    // origin asks again.
                    DebugLog.d("CarmaMap", "Error: " + error.getMessage());
                });
    }

    private Single<PolylineOptions> getDirections(LatLng src, LatLng dest) {
        // Styled with the width and color worked out in the constructor.
        PolylineOptions polyline = new PolylineOptions()
                .width(routeLineWidth)
                .color(routeLineColor);

        // The options are emitted only after the directions call completes. An error there skips
        // the emission and reaches the subscriber's error handler.
        return GoogleMaps.getDirections(src, dest, polyline.getPoints())
                .andThen(Single.just(polyline));
    }

    @Override
    public void onDisableMap() {
        // Markers are removed from the map but their index entries remain, while the null
        // corridorList and the reset flag make the next update rebuild everything and choose the
        // closest corridor again.
        clearRoutes();
        markerCorridorMap.removeMarkers();

        for (Marker marker : selectedDestinationMarkers) {
            marker.remove();
        }

        closestCorridorSelected = false;
        this.corridorList = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_search) {
            Analytics.trackEvent(Analytics.Selection.HOME_SCREEN_SEARCH_ICON_CLICKED);
            // Its result comes back through onActivityResult with the same code, 103.
            homeActivity.startActivityForResult(SearchMapAddressActivity.createIntent(homeActivity, null), 103);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // A new view is inflated for each call. The container supplies layout parameters, but the
        // view is not attached to it.
        MapInfoWindow infoWindowLayout = (MapInfoWindow)LayoutInflater.from(homeActivity).inflate(R.layout.carma_map_info_window, mapContainerView, false);

        // Null when the marker has no corridors, as with destination markers, and the layout is
        // then returned without its texts set.
        String[] text = getInfoWindowTexts(marker);
        if (text != null) {
            infoWindowLayout.setup(text[0], text[1], text[2]);
        }

        return infoWindowLayout;
    }

    private String[] getInfoWindowTexts(Marker marker) {
        List<Corridor> corridors = markerCorridorMap.getCorridors(marker);
        if (corridors != null && !corridors.isEmpty()) {
            Corridor corridor = corridors.get(0);

            String title = corridor.getOriginAlias();
            String subtitle = null;
            String buttonText;

            // One active corridor gives the booking label and a destination subtitle; one inactive
            // corridor gives the launching-soon label with no subtitle; three corridors give the
            // booking label and the plural text for 3.
            int size = corridors.size();
            if (size == 1) { // 1 corridor

                if (corridor.isActive()) {
                    buttonText = homeActivity.getString(R.string.map_book_seat_action);
                    subtitle = homeActivity.getString(R.string.map_origin_to_destination, corridor.getDestinationAlias());
                } else {
                    buttonText = homeActivity.getString(R.string.map_launching_soon);
                    title = corridor.getOriginAlias();
                }
            } else { // more than one corridor
                buttonText = homeActivity.getString(R.string.map_book_seat_action);
                // The size both chooses the plural form and fills its number.
                subtitle = homeActivity.getResources().getQuantityString(R.plurals.map_routes_available, size, size);

            }

            return new String[]{ title, subtitle, buttonText };
        }

        return null;
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        final List<Corridor> corridors = markerCorridorMap.getCorridors(marker);
        if (corridors != null && !corridors.isEmpty()) {
            onBookClick(corridors);
        }
    }

    private void onBookClick(@Nullable final List<Corridor> corridors) {
        if (corridors == null) {
            return;
        }

        // Only a single corridor skips the destination dialog.
        if (corridors.size() == 1) {
            openActivityForCorridor(corridors.get(0));
        } else {
            showDestinationSelectionDialog(corridors);
        }
    }

    private void showDestinationSelectionDialog(final List<Corridor> corridors) {
        final HomeActivity context = getHomeActivity();
        new AlertDialog.Builder(context)
                .setTitle(R.string.map_choose_destination_title)
                .setItems(getDestinationsArray(context, corridors), (dialog, which) -> {
                    // The dialog index matches the list position, because getDestinationsArray
                    // keeps the corridors in order.
                    openActivityForCorridor(corridors.get(which));
                })
                .create()
                .show();
    }

    @NonNull
    private static CharSequence[] getDestinationsArray(final Context context, final List<Corridor> corridors) {
        final List<CharSequence> destinationNames = new ArrayList<>();
        for (final Corridor corridor : corridors) {
            // Builds one label per corridor from the direction_to format and its destination
            // alias.
            final String destinationName = String.format(context.getString(R.string.direction_to), corridor.getDestinationAlias());
            destinationNames.add(destinationName);
        }
        return destinationNames.toArray(new CharSequence[destinationNames.size()]);
    }

    private void openActivityForCorridor(Corridor corridor) {
        if (corridor.isActive()) {
            // Active corridors open schedules for a result; inactive ones open the launching-soon
            // screen with no result.
            homeActivity.startActivityForResult(SchedulesActivity.createIntent(getHomeActivity(), corridor), 1969);
        } else {
            homeActivity.startActivity(LaunchingSoonHubActivity.createIntent(getHomeActivity(), corridor));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map clears the whole selection.
        deselectMarker();
    }

    private void deselectMarker() {
        if (selectedOriginMarker != null) {
            // The info window is hidden before the icon goes back to the unselected point.
            if (selectedOriginMarker.isInfoWindowShown()) {
                selectedOriginMarker.hideInfoWindow();
            }

            selectedOriginMarker.setIcon(deselectedPoint);
            selectedOriginMarker = null;
        }
        if (selectedDestinationMarkers != null && !selectedDestinationMarkers.isEmpty()) {
            for (Marker marker : selectedDestinationMarkers) {
                marker.remove();
            }

            selectedDestinationMarkers.clear();
        }

        clearRoutes();
    }

    @Override
    public PodListAdapter<?> getPodListAdapter() {
        return carmaPodListAdapter;
    }

    // PodListAdapter
    private static class CarmaPodListAdapter extends  PodListAdapter<CarmaPodModel> {
        private final CarmaMap carmaMap;

        CarmaPodListAdapter(CarmaMap carmaMap) {
            // Takes the activity and container from the map, so the map's fields must already be
            // set.
            super(carmaMap.getHomeActivity(), carmaMap.mapContainerView);
            this.carmaMap = carmaMap;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();
            // The view holder is created only for a new row and reused through the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.carma_pod_list_row, parent, false);
                convertView.setTag(new CarmaPodListViewHolder(convertView, carmaMap));
            }

            CarmaPodListViewHolder holder = (CarmaPodListViewHolder) convertView.getTag();
            final CarmaPodModel pod = getPodItem(position);

            bindUnifiedPod(position, pod, holder);

            // Shows how many corridors leave from this pod's origin.
            holder.routesTextView.setText(context.getResources().getQuantityString(R.plurals.map_routes_available, pod.getRoutesSize(), pod.getRoutesSize()));

            return convertView;
        }

        @Override
        protected int getDefaultImage() {
            return R.drawable.default_corridor_image;
        }
    }

    private static class CarmaPodListViewHolder extends PodListAdapter.PodListViewHolder<CarmaPodModel> {

        private CarmaMap carmaMap;

        TextView routesTextView;

        CarmaPodListViewHolder(final View itemView, CarmaMap carmaMap) {
            super(itemView);

            this.carmaMap = carmaMap;

            routesTextView = itemView.findViewById(R.id.carma_pod_routes);
        }

        @Override
        protected void onBookButtonClicked(final CarmaPodModel pod, final Activity activity) {
            // The book button takes the same path as the info window tap, so several corridors
            // open the choice dialog.
            carmaMap.onBookClick(pod.getCorridorList());
        }
    }

    /**
     * Wraps one origin group; the first corridor supplies the name, image and position. The list
     * must be non-empty, since the constructor reads element 0.
     */
    private static class CarmaPodModel implements UnifiedPod {
        private final Corridor first;
        private final List<Corridor> corridorList;

        CarmaPodModel(List<Corridor> corridorList) {
            first = corridorList.get(0);
            this.corridorList = corridorList;
        }

        @Override
        public String getDisplayName() {
            return first.getOriginAlias();
        }

        @Override
        public String getImageUrl() {
            final List<String> images = first.getImages();
            // The first image URL, or null when there are none.
            return images != null && images.size() > 0 ? images.get(0) : null;
        }

        @Override
        public double getLatitude() {
            return first.getOriginLatitude();
        }

        @Override
        public double getLongitude() {
            return first.getOriginLongitude();
        }

        int getRoutesSize() {
            return corridorList.size();
        }

        List<Corridor> getCorridorList() {
            return corridorList;
        }
    }
}
