/*
 * Shows car-share corridors as markers on a Google map and lets the user select one, open its info
 * window and go on to book it. Each time corridors arrive, updateCorridors rebuilds the markers
 * and records each one in markerPodModelMap. That map is the shared state behind selection,
 * info-window text, booking and the pod list. Selection is restored first from the previously
 * chosen corridor; only on first load is the closest corridor chosen instead. Booking can start
 * from the info window or from the list row's button, and both go through onBookClick. setupMap
 * loads the marker icons that updateCorridors and the click handlers use.
 */
package com.talsanex.unified.ui.home.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talsanex.unified.R;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.UnifiedPod;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.home.MapContainerView;
import com.talsanex.unified.ui.home.PodListAdapter;
import com.talsanex.unified.ui.schedules_carshare.CSSchedulesActivity;
import com.talsanex.unified.ui.search.SearchMapAddressActivity;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.location.LocationUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CCSMap extends BaseMap {
    private final UserService userService = UserService.getInstance();

    private BitmapDescriptor podIconUnselected;
    private BitmapDescriptor podIconSelected;
    /**
     * Becomes true after the first automatic pick of the closest corridor, so later location
     * updates do not keep pulling the camera back; onDisableMap resets it.
     */
    private boolean closestCorridorSelected = false;
    /**
     * Keys are the Marker objects returned by map.addMarker; this map is the only record of which
     * markers are on the map, so clearMap can remove them.
     */
    private Map<Marker, Corridor> markerPodModelMap = new HashMap<>();
    private Marker selectedMarker = null;
    /**
     * The corridor is kept apart from its marker because markers are recreated on every update,
     * and selection is then matched back by corridor equality.
     */
    private Corridor selectedPodModel = null;

    /**
     * Pulls the share corridors out of the list DTO; it is handed out through getMapFunction.
     */
    private final UserService.Function<Corridor.ListDto, List<Corridor>> mapFunction = Corridor.ListDto::getShareCorridors;
    private final CcsPodListAdapter ccsPodListAdapter;

    public CCSMap(HomeActivity homeActivity, MapContainerView mapContainerView, GoogleMap googleMap) {
        super(homeActivity, mapContainerView, googleMap);
        ccsPodListAdapter = new CcsPodListAdapter(homeActivity, mapContainerView);
    }

    @Override
    public void setupMap() {
        // Setup our custom marker icons
        podIconUnselected = BitmapDescriptorFactory.fromResource(R.drawable.ccs_unselected);
        podIconSelected = BitmapDescriptorFactory.fromResource(R.drawable.ccs_selected);
    }

    @Override
    protected UserService.Function<Corridor.ListDto, List<Corridor>> getMapFunction() {
        return mapFunction;
    }

    @Override
    protected void updateCorridors(List<Corridor> corridors) {
        // When the map is inactive the update is dropped entirely, including the list adapter
        // refresh.
        if(!this.isActive()) {
            return;
        }

        // Old markers are removed first so repeated updates do not stack duplicate markers.
        clearMap();

        for (Corridor corridor : corridors) {
            // Add a marker for each corridor
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(corridor.getOriginLatitude(), corridor.getOriginLongitude()))
                    .icon(podIconUnselected)
                    .anchor(0.5f, 0.5f));
            markerPodModelMap.put(marker, corridor);
        }

        // Re-applies selection against the freshly created markers, using the last location known
        // to UserService.
        selectMarker(userService.getLastKnowLocation().getLatLngObject());

        // The list gets wrapped corridors in HashMap iteration order, which is not tied to the
        // order of the corridors passed in.
        ccsPodListAdapter.updatePods(getPodList());
    }

    @Override
    public void onDisableMap() {
        clearMap();
        // Make sure we re-select the closest corridor next time we enable
        closestCorridorSelected = false;
    }

    private void clearMap() {
        for (Marker marker : markerPodModelMap.keySet()) {
            marker.remove();
        }
        markerPodModelMap.clear();
    }

    @Override
    public void onLocationUpdated(LatLng latLng, long locationTime, float gpsAccuracy, boolean isUserAction) {
        selectMarker(latLng);
    }

    private void selectMarker(LatLng latLng) {
        // Nothing can be selected without markers or while the map is inactive.
        if (markerPodModelMap == null || markerPodModelMap.isEmpty() || !this.isActive()) {
            return;
        } else if (selectedPodModel != null) {
            boolean found = false;
            for (Map.Entry<Marker, Corridor> markerPodModelEntry : markerPodModelMap.entrySet()) {
                if(selectedPodModel.equals(markerPodModelEntry.getValue())) {
                    // selectedMarker is cleared first because after updateCorridors it may still
                    // point at a marker that clearMap has already removed.
                    selectedMarker = null;
                    moveCameraAndSelectMarker(markerPodModelEntry.getKey());

                    found = true;
                    break;
                }
            }

            // The selected corridor is no longer in the data, so the selection is dropped rather
            // than left pointing at nothing.
            if (!found) {
                // Can no longer find selected pod
                selectedMarker = null;
                selectedPodModel = null;
            }
        } else if (latLng != null) {
            // The closest corridor is chosen automatically only once per enable.
            if (!closestCorridorSelected) {
                // Select closest pod
                Marker closestMarker = findClosestPod(latLng);
                if (closestMarker != null) {
                    closestCorridorSelected = true;
                    moveCameraAndSelectMarker(closestMarker);
                }
            }

            // Reached only when no closest marker was found, for example when every distance is
            // not below Float.MAX_VALUE; the camera then just centres on the location at zoom 15.
            if (!closestCorridorSelected) {
                // Could not find closest pod
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker clickedMarker) {
        // Returning true consumes the click, so the map's default marker behaviour does not run
        // while inactive.
        if (!this.isActive()) {
            return true;
        }

        // Change old selected marker icon back
        if (selectedMarker != null) {
            // Deselect previous marker
            selectedMarker.setIcon(podIconUnselected);
        }

        // This yields null for a marker not in markerPodModelMap; the marker is still shown as
        // selected.
        selectedPodModel = markerPodModelMap.get(clickedMarker);

        selectedMarker = clickedMarker;
        selectedMarker.setIcon(podIconSelected);

        // Return false to indicate that we have not consumed the event and that
        // we wish the default behavior to occur.
        return false;
    }

    /**
     * A click on empty map space clears both halves of the selection and restores the previous
     * marker's icon.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // first, deselect selected marker, if there is one
        if (selectedMarker != null) {
            selectedMarker.setIcon(podIconUnselected);

            // hide any showing info window
            if (selectedMarker.isInfoWindowShown()) {
                selectedMarker.hideInfoWindow();
            }
        }

        // now clear out the selected pod and marker
        selectedPodModel = null;
        selectedMarker = null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // With no selection, null leaves the window to the map's default handling.
        if (selectedMarker == null) {
            return null;
        }

        // The corridor is read from selectedMarker rather than the marker argument, which matches
        // because onMarkerClick sets the selection before the window opens.
        MapInfoWindow infoWindow = (MapInfoWindow) LayoutInflater.from(homeActivity).inflate(R.layout.carma_map_info_window, mapContainerView, false);

        // Set info window button color to match fragment
        ViewCompat.setBackgroundTintList(
                infoWindow.findViewById(R.id.infoWindowButton),
                ContextCompat.getColorStateList(homeActivity, R.color.car_share_blue));
        String[] texts = getInfoWindowTexts();
        // texts is null when the selected marker has no corridor; the inflated layout is then
        // returned without its texts set.
        if (texts != null) {
            infoWindow.setup(texts[0], texts[1], texts[2]);
        }

        return infoWindow;
    }

    @SuppressWarnings("ConstantConditions")
    private String[] getInfoWindowTexts() {
        Corridor podModel = markerPodModelMap.get(selectedMarker);
        if (podModel == null) {
            return null;
        }

        String podName = podModel.getOriginAlias();
        String viewType = homeActivity.getString(R.string.private_carshare);
        String btnText = homeActivity.getString(R.string.carshare_view_cars);

        // The order name, view type, button text matches the three arguments of
        // MapInfoWindow.setup.
        return new String[] {
                podName,
                viewType,
                btnText
        };
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Books the currently selected corridor, the same one whose window was shown.
        onBookClick(markerPodModelMap.get(selectedMarker));
    }

    private void onBookClick(Corridor podModel) {
        Intent intent = CSSchedulesActivity.createIntent(getHomeActivity(), podModel);
        // Request code 1969 is not one that onActivityResult here handles, so the result falls
        // through as unhandled.
        homeActivity.startActivityForResult(intent, 1969);
    }

    private Marker findClosestPod(LatLng target) {
        // Linear scan over every marker, starting at Float.MAX_VALUE so the first real distance
        // always wins; on ties the earlier marker is kept. Example: candidates at 300 m then 120 m
        // give the 120 m marker.
        float minDist = Float.MAX_VALUE;
        Marker minDistMarker = null;
        for (Marker markerCandidate : markerPodModelMap.keySet()) {
            LatLng candidateLoc = markerCandidate.getPosition();
            // Calculate distance
            float distMeters = LocationUtils.distFrom((float) target.latitude, (float) target.longitude, (float) candidateLoc.latitude, (float) candidateLoc.longitude);
            if (distMeters < minDist) {
                minDistMarker = markerCandidate;
                minDist = distMeters;
            }
        }

        return minDistMarker;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_item_search:
                // Request code 102 is matched in onActivityResult below.
                homeActivity.startActivityForResult(SearchMapAddressActivity.createIntent(homeActivity, null), 102);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 102:
                // the user has just completed searching for an address. data will contain the lat/lng, which the map should update with.
                if(resultCode == Activity.RESULT_OK){
                    String address = data.getStringExtra("address");
                    LatLng latLng = data.getParcelableExtra("coordinate");
                    Marker closestMarker = null;
                    // The map snaps to the nearest corridor only when the pod list is closed and
                    // the result is a real address, not empty and not the HOME or WORK labels.
                    if(!mapContainerView.getPodListViewUtil().isListViewOpen() && !StringUtils.isNullOrEmpty(address) && !address.equals("HOME") && !address.equals("WORK")){
                        closestMarker = findClosestPod(latLng);
                    }

                    if (closestMarker != null) {
                        moveCameraAndSelectMarker(closestMarker);
                    } else {
                        // Otherwise the camera moves to whatever the search result carries,
                        // handled by moveTo.
                        moveTo(data);
                    }
                }
                // Code 102 is reported as handled even when the search was cancelled.
                return true;
        }

        return false;
    }

    @Override
    public PodListAdapter getPodListAdapter() {
        return ccsPodListAdapter;
    }

    private List<CarmaSharePodModel> getPodList() {
        // The list is sized to the number of markers, one entry per corridor.
        List<CarmaSharePodModel> podModelList = new ArrayList<>(markerPodModelMap.size());

        for (Corridor podModel : markerPodModelMap.values()) {
            podModelList.add(new CarmaSharePodModel(podModel));
        }

        return podModelList;
    }

    /**
     * Adapts a Corridor to the UnifiedPod shape the shared pod list expects, using the origin
     * point as its position.
     */
    private static class CarmaSharePodModel implements UnifiedPod {

        final Corridor corridor;

        CarmaSharePodModel(Corridor corridor) {
            this.corridor = corridor;
        }

        @Override
        public String getDisplayName() {
            return corridor.getOriginAlias();
        }

        @Override
        public String getImageUrl() {
            List<String> images = corridor.getImages();
            // Only the first image is used; a null or empty list gives null, so the row can fall
            // back to its default image.
            return (images != null && images.size() > 0) ? images.get(0) : null;
        }

        @Override
        public double getLatitude() {
            return corridor.getOriginLatitude();
        }

        @Override
        public double getLongitude() {
            return corridor.getOriginLongitude();
        }
    }

    /**
     * Renders rows of CarmaSharePodModel using the car-share layout and default image.
     */
    private class CcsPodListAdapter extends PodListAdapter<CarmaSharePodModel> {

        CcsPodListAdapter(HomeActivity homeActivity, MapContainerView mapContainerView) {
            super(homeActivity, mapContainerView);
        }

        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {
            Context context = parent.getContext();

            View rowView;
            // Rows are inflated once and their view holder stored in the tag; recycled rows reuse
            // that holder.
            if (recycledView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.ccs_pod_list_row, parent, false);
                rowView.setTag(new CcsPodListViewHolder(rowView));
            } else {
                rowView = recycledView;
            }

            CcsPodListViewHolder vh = (CcsPodListViewHolder) rowView.getTag();

            // Find the pod item and bind it
            CarmaSharePodModel podItem = getPodItem(position);
            // Binding is left to the shared base adapter with the holder created above.
            bindUnifiedPod(position, podItem, vh);

            return rowView;
        }

        @Override
        protected int getDefaultImage() {
            return R.drawable.default_pod_image;
        }
    }

    private class CcsPodListViewHolder extends PodListAdapter.PodListViewHolder<CarmaSharePodModel> {

        CcsPodListViewHolder(View rootView) {
            super(rootView);

            // Set the book button color to match ccs theme
            ViewCompat.setBackgroundTintList(bookButton, ContextCompat.getColorStateList(CCSMap.this.homeActivity, R.color.car_share_blue));
        }

        @Override
        protected void onBookButtonClicked(CarmaSharePodModel podItem, Activity activity) {
            // Books through the same path as the info window, using the wrapped corridor directly
            // rather than the map selection.
            CCSMap.this.onBookClick(podItem.corridor);
        }
    }
}
