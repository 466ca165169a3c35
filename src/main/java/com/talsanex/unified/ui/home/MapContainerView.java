/*
 * Hosts the home screen's map, a slide-up "next booking" panel, a congratulations banner and a pod
 * list, and relays the host activity's lifecycle, menu, result, permission and back events to
 * them. After inflation it binds its views and requests the map asynchronously. When the map is
 * ready, a TabMapsProvider registers as the map's listener and forwards each map event to the
 * current tab map, building tab maps only when first selected. onResume first measures the booking
 * panel and then loads upcoming bookings, which decide whether the panel peeks or hides and
 * whether the lock/unlock button is shown. The panel's state is its Y offset:
 * nextBookingSectionHeight means hidden, height minus header height means peeking, and 0 means
 * fully open.
 */
package com.talsanex.unified.ui.home;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.UnlockToken;
import com.talsanex.unified.model.Vehicle;
import com.talsanex.unified.service.GoogleMapLastKnownLocationUtil;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.BluetoothLockUnlock;
import com.talsanex.unified.ui.home.map.BaseMap;
import com.talsanex.unified.ui.home.map.CCSMap;
import com.talsanex.unified.ui.home.map.CarmaMap;
import com.talsanex.unified.util.CarmaMediaPlayer;
import com.talsanex.unified.util.PodListViewUtil;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.dates.DayOfTheWeek;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.location.PlayServices;
import com.talsanex.unified.util.ui.CloudinaryImage;
import com.talsanex.unified.util.ui.ImageDownloaderBuilder;
import com.talsanex.unified.util.ui.ImageLoadingResult;
import com.talsanex.unified.util.ui.PodListView;
import com.talsanex.unified.util.ui.TabLayout;
import com.talsanex.unified.util.ui.UI;
import com.talsanex.unified.util.ui.ViewMetrics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class MapContainerView extends RelativeLayout implements TabLayout.TabChangeListener, OnMapReadyCallback {

    /**
     * Computed once when the class loads: 300 ms times the int returned by
     * UI.getAnimationEnabled(). A return of 1 gives 300 ms and a return of 0 makes every panel
     * animation instant.
     */
    public static final int BOTTOM_PANEL_ANIMATION_DURATION_MS = 300 * UI.getAnimationEnabled();

    @BindView(R.id.next_booking) LinearLayout nextBookingSection;
    @BindView(R.id.next_booking_header) RelativeLayout nextBookingHeader;
    @BindView(R.id.schedule_time) TextView nextBookingScheduleTime;
    @BindView(R.id.schedule_date) TextView nextBookingScheduleDate;
    @BindView(R.id.car) ImageView nextBookingScheduleCar;
    @BindView(R.id.next_booking_arrow) ImageView nextBookingArrow;
    @BindView(R.id.lock_unlock_button) Button lockUnlockButton;
    @BindView(R.id.pod_listview) PodListView podListView;
    @BindView(R.id.ccsbooking_gray_overlay) View grayOverlay;

    @BindView(R.id.congratulations) LinearLayout congratulations;
    @BindView(R.id.congrats_driver_test) TextView congratsDriverTest;
    /**
     * Set when a banner is requested but can't be shown yet, because views aren't bound or a
     * banner is already open. It is replayed after inflation or after the open banner hides.
     */
    private boolean displayTopBannerOnOpen;
    private boolean isTopBannerOpen;

    /**
     * Both heights stay 0 until initializeBookingHeaderHeight measures the panel. A value of 0
     * means "not measured yet", and both that method and handleBackButton check for it.
     */
    private int nextBookingSectionHeight = 0;
    private int nextBookingHeaderHeight = 0;
    /**
     * Updated by openBookingPanel and closeBookingPanel and read only when the pod list is opened
     * from the menu.
     */
    private boolean nextBookingPanelOpen = false;
    /**
     * Raw screen Y of the previous touch sample, so that each move is compared with the sample
     * before it.
     */
    private float bookingPanelMotionEventY;

    private HomeActivity homeActivity;
    private CarmaMediaPlayer carmaMediaPlayer;
    private GoogleMapLastKnownLocationUtil googleMapLastKnownLocationUtil;
    private BluetoothLockUnlock bluetoothLockUnlock;
    private PodListViewUtil podListViewUtil;

    private TabMapsProvider tabMapsProvider;
    private final UserService userService = UserService.getInstance();

    public MapContainerView(Context context) {
        super(context);
    }

    public MapContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayout getNextBookingSection()  { return nextBookingSection; }
    public PodListView getPodListView()          { return podListView; }
    public PodListViewUtil getPodListViewUtil()  { return podListViewUtil; }

    /**
     * Views must be bound before anything else uses them. The context must be a HomeActivity for
     * the cast to work, and the activity must already hold the map fragment. A banner queued
     * before inflation is replayed after the media player exists, so its chime can play.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        homeActivity = (HomeActivity) getContext();
        googleMapLastKnownLocationUtil = new GoogleMapLastKnownLocationUtil(homeActivity);

        SupportMapFragment mapFragment = (SupportMapFragment) homeActivity.getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        carmaMediaPlayer = new CarmaMediaPlayer(homeActivity, R.raw.chime_clickbell_chord_up);
        if (displayTopBannerOnOpen) {
            displayTopBannerOnOpen = false;
            displayTopBanner();
        }
        bluetoothLockUnlock = new BluetoothLockUnlock(homeActivity);
        podListViewUtil = new PodListViewUtil(this, podListView);
    }

    /**
     * Tab 0 is activated as soon as the map exists. The location subscription ends when the
     * activity is destroyed.
     */
    @Override public void onMapReady(GoogleMap map) {
        setUpMap(map);
        tabMapsProvider = new TabMapsProvider(map);

        tabMapsProvider.selectTabMapAtIndex(0);
        // Listen for the last known location; errors are ignored
        googleMapLastKnownLocationUtil.getLastKnownLocation().compose(homeActivity.bindUntilEvent(ActivityEvent.DESTROY))
                                      .subscribe(this::onLocationChange, error -> {});
    }

    /**
     * Returns null until onMapReady has run.
     */
    public BaseMap getCurrentMap() {
        return tabMapsProvider == null ? null : tabMapsProvider.currentMap;
    }

    /**
     * Defers building a tab map until its tab is first selected.
     */
    @FunctionalInterface
    private interface MapFactory { BaseMap get(); }

    /**
     * One set of GoogleMap listeners shared by all tabs. Each callback is delegated to currentMap,
     * so only the selected tab reacts to the map.
     */
    private class TabMapsProvider implements GoogleMap.InfoWindowAdapter, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
                                             GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
        final BaseMap[] tabMaps;
        private BaseMap currentMap;
        private final GoogleMap googleMap;
        private final List<MapFactory> factories = new ArrayList<>();

        /**
         * The order of the factories defines the tab indices: 0 builds a CarmaMap and 1 builds a
         * CCSMap. tabMaps is a cache of the same length, two entries, all null at first.
         */
        TabMapsProvider(GoogleMap googleMap) {
            this.googleMap = googleMap;
            factories.add(() -> new CarmaMap(homeActivity, MapContainerView.this, googleMap));
            factories.add(() -> new CCSMap(homeActivity, MapContainerView.this, googleMap));
            tabMaps = new BaseMap[factories.size()];

            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setInfoWindowAdapter(this);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setOnCameraIdleListener(this);
        }

        // Manage individual map tab lifecycle: initialization, activating, disabling
        // Map is created, setup, and activated then selected and cached
        void selectTabMapAtIndex(int index) {
            // Example of switching from tab 0 to tab 1: at i=0 the entry is the current map, so it
            // gets onDisableMap. At i=1 the entry is null, so the factory builds a CCSMap, runs
            // setupMap and caches it. It then becomes currentMap and gets onActiveMap. Selecting
            // the already-current index only calls onActiveMap again. index must be a valid tab
            // index.
            for (int i = 0; i < tabMaps.length; i++) {
                BaseMap tabMap = tabMaps[i];
                if (i == index) {
                    if (tabMap == null) {
                        tabMap = factories.get(index).get();
                        tabMap.setupMap();
                        tabMaps[index] = tabMap;
                    }
                } else if (tabMap != null && tabMap == currentMap) {
                    tabMap.onDisableMap();
                }
            }

            currentMap = tabMaps[index];
            currentMap.onActiveMap();
        }

        /**
         * Called from onDestroy, so the map stops calling back into the tab maps for markers, info
         * windows and camera idle.
         */
        private void clean() {
            googleMap.setOnMarkerClickListener(null);
            googleMap.setInfoWindowAdapter(null);
            googleMap.setOnInfoWindowClickListener(null);
            googleMap.setOnCameraIdleListener(null);
        }

        /**
         * Google Maps asks getInfoWindow first and falls back to getInfoContents only when that
         * returns null. A null here too means the default window is used.
         */
        @Override public View getInfoContents(Marker marker) { return null; }

        @Override public View getInfoWindow(Marker marker) { return currentMap.getInfoWindow(marker); }

        @Override public void onInfoWindowClick(Marker marker) {
            currentMap.onInfoWindowClick(marker);
        }

        /**
         * Every marker tap is tracked. If the current map doesn't consume the tap (false), the pod
         * list is hidden. The returned value tells Google Maps whether to skip its default marker
         * behaviour.
         */
        @Override public boolean onMarkerClick(Marker marker) {
            Analytics.trackEvent(Analytics.Selection.HOME_SCREEN_VIEW_TRIPS_CLICKED);
            boolean markerClick = currentMap.onMarkerClick(marker);
            if (!markerClick) {
                podListViewUtil.hidePodListView();
            }
            return markerClick;
        }

        @Override public void onMapClick(LatLng latLng) {
            currentMap.onMapClick(latLng);
        }

        /**
         * Reorders the list only while it is open, using the camera's centre as the reference
         * point.
         */
        @Override public void onCameraIdle() {
            if (podListViewUtil.isListViewOpen()) {
                LatLng position = googleMap.getCameraPosition().target;
                currentMap.getPodListAdapter().orderListBasedOnLocation(position);
            }
        }
    }

    @FunctionalInterface
    private interface MapConsumer { void accept(BaseMap map); }

    /**
     * Runs the operation only on tab maps already created. Before the map is ready it does
     * nothing.
     */
    private void doOnEachTab(MapConsumer operation) {
        if (tabMapsProvider != null) {
            for (BaseMap tabMap : tabMapsProvider.tabMaps) {
                if (tabMap != null) {
                    operation.accept(tabMap);
                }
            }
        }
    }

    private void setUpMap(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setBuildingsEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Sends the fix to every tab created so far, with true as the last argument, and then uploads
     * it through UserService. A tab built later doesn't receive this fix.
     */
    private void onLocationChange(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        doOnEachTab(map -> map.onLocationUpdated(latLng, location.getTime(), location.getAccuracy(), true));
        userService.uploadUserLocation(homeActivity, latLng, location.getTime(), location.getAccuracy());
    }

    /**
     * Without Play services the whole view is hidden and bookings aren't loaded. Measuring comes
     * before loading because updateBookingsSection sizes the car image and positions the panel
     * from the measured height. Errors are swallowed by onErrorComplete.
     */
    public void onResume() {
        if (!PlayServices.isPlayServicesEnabled(homeActivity)) {
            setVisibility(INVISIBLE);
            return;
        }
        initializeBookingHeaderHeight().andThen(initialiseBookings())
                .compose(homeActivity.bindUntilEvent(ActivityEvent.DESTROY))
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Measures once. After the first success the height is non-zero, so later resumes complete
     * immediately. setY(height) starts the section fully below its bottom edge, hidden.
     */
    private Completable initializeBookingHeaderHeight() {
        if (nextBookingSectionHeight > 0) {
            return Completable.complete();
        }

        return ViewMetrics.onMetricsReady(nextBookingSection).doOnSuccess(metrics -> {
            nextBookingHeaderHeight = nextBookingHeader.getHeight();
            nextBookingSectionHeight = metrics.height;

            nextBookingSection.setY(metrics.height);
        }).toCompletable();
    }

    /**
     * Pauses only the tab maps already created and stops the Bluetooth lock/unlock helper.
     */
    public void onPause() {
        doOnEachTab(BaseMap::onPause);
        bluetoothLockUnlock.stop();
    }

    /**
     * Both fields can be null if the view was destroyed before inflation or before the map became
     * ready.
     */
    public void onDestroy() {
        if (carmaMediaPlayer != null) {
            carmaMediaPlayer.release();
        }
        if (tabMapsProvider != null) {
            tabMapsProvider.clean();
        }
    }

    /**
     * Skips the work when the panel is already at the hidden offset. Otherwise it slides the panel
     * down and sets it GONE only when the animation ends, and tells the pod list the panel is
     * gone.
     */
    private void hideBookingPanel() {
        float nextBookingSectionY = nextBookingSection.getY();
        if (nextBookingSectionY != nextBookingSectionHeight) {
            UI.animateY(nextBookingSection, (int) nextBookingSectionY, nextBookingSectionHeight,
                    BOTTOM_PANEL_ANIMATION_DURATION_MS, () -> nextBookingSection.setVisibility(GONE));

            podListViewUtil.updatePositionIfNecessary(GONE);
        }
    }

    private void showBookingPanel() {
        nextBookingSection.setVisibility(VISIBLE);
        int currentY = (int) nextBookingSection.getY();
        // The panel only peeks its header. For example, a 400 px section with an 80 px header
        // gives peekY = 320.
        int peekY = nextBookingSectionHeight - nextBookingHeaderHeight;
        // No animation when the panel is already peeking or fully open (Y is 0), so a refresh
        // doesn't pull an open panel back down.
        if (currentY != peekY && currentY != 0) {
            UI.animateY(nextBookingSection, currentY, peekY, BOTTOM_PANEL_ANIMATION_DURATION_MS, null);

            podListViewUtil.updatePositionIfNecessary(VISIBLE);
        }
    }

    /**
     * The header is disabled until the animation ends, so a click mid-slide can't start a
     * competing animation. The arrow turns to 180 degrees to point down.
     */
    private void openBookingPanel() {
        nextBookingHeader.setEnabled(false);
        int currentY = (int) nextBookingSection.getY();

        UI.animateY(nextBookingSection, currentY, 0, BOTTOM_PANEL_ANIMATION_DURATION_MS, () -> nextBookingHeader.setEnabled(true),
                new AccelerateInterpolator());
        nextBookingArrow.animate().rotation(180).setDuration(BOTTOM_PANEL_ANIMATION_DURATION_MS).start();
        nextBookingPanelOpen = true;
    }

    /**
     * Mirrors openBookingPanel: it targets the peek offset, height minus header, and turns the
     * arrow back to 0 degrees.
     */
    private void closeBookingPanel() {
        nextBookingHeader.setEnabled(false);
        int currentY = (int) nextBookingSection.getY();

        UI.animateY(nextBookingSection, currentY, nextBookingSectionHeight - nextBookingHeaderHeight, BOTTOM_PANEL_ANIMATION_DURATION_MS,
                () -> nextBookingHeader.setEnabled(true), new AccelerateInterpolator());
        nextBookingArrow.animate().rotation(0).setDuration(BOTTOM_PANEL_ANIMATION_DURATION_MS).start();
        nextBookingPanelOpen = false;
    }

    @OnClick public void onBookingHeaderClick(View v) {
        // Y is 0 only when the panel is fully open; any other offset opens it.
        if (nextBookingSection.getY() == 0) {
            closeBookingPanel();
        } else {
            openBookingPanel();
        }
    }

    @OnClick public void onBookingPanelClick() { }

    /**
     * ACTION_DOWN only records the position and returns false so clicks still register. On each
     * move the delta from the previous sample decides the direction, because screen Y grows
     * downward. Example: a down at 900 then a move to 880 gives -20, which opens the panel. A move
     * to 930 gives +30, which closes it. A zero delta leaves the event unconsumed.
     */
    @OnTouch public boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                bookingPanelMotionEventY = event.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float currentEventYCoordinate = event.getRawY();
                float yDeltaMove = currentEventYCoordinate - bookingPanelMotionEventY;
                bookingPanelMotionEventY = currentEventYCoordinate;
                if (yDeltaMove > 0) {
                    closeBookingPanel();
                    return true;
                } else if (yDeltaMove < 0) {
                    openBookingPanel();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Results are delivered on the main thread because updateBookingsSection changes views.
     */
    private Completable initialiseBookings() {
        return userService.getUpcomingPersistedBookingsIfRecentUpdate().observeOn(AndroidSchedulers.mainThread())
                          .doOnSuccess(this::updateBookingsSection)
                          .toCompletable();
    }

    /**
     * The first booking in the list is treated as the next one. An empty list or a trip with no
     * known corridor hides the panel. The panel is shown at the end only when both are present.
     */
    private void updateBookingsSection(List<Booking> bookingList) {
        // Leave the panel untouched while the gray overlay is shown
        if (grayOverlay.getVisibility() == VISIBLE) {
            return;
        }

        if (bookingList.isEmpty()) {
            hideBookingPanel();
            return;
        }

        final Booking nextBooking = bookingList.get(0);
        final Corridor tripCorridor = userService.getCorridor(nextBooking.getTrip());
        if (tripCorridor == null) {
            hideBookingPanel();
            return;
        }
        updateUnlockCarFeature(nextBooking, tripCorridor);

        long bookingTimestamp = nextBooking.getTimestamp();
        nextBookingScheduleTime.setText(TimeFormatter.toHourAndMinute(bookingTimestamp));
        nextBookingScheduleDate.setText(homeActivity.getString(R.string.map_reservation_date,
                DayOfTheWeek.scheduleDate(homeActivity, bookingTimestamp) + " "));
        Vehicle vehicle = nextBooking.getVehicle();
        String vehicleImageUrl = vehicle != null ? vehicle.getImageUrl() : null;

        if (!StringUtils.isNullOrEmpty(vehicleImageUrl)) {
            // Example: a 1080 px wide screen gives 1080 × 0.6 × 0.8 = 518 px. A 400 px section
            // gives 320 px. The image is requested resized to fit that box.
            final int width = (int) (UI.getScreenWidthPX(homeActivity) * 0.6 * 0.8);
            final int height = (int) (nextBookingSectionHeight * 0.8);
            String url = CloudinaryImage.create(vehicleImageUrl).resize(width, height).makeFit().toUrl();
            ImageDownloaderBuilder.create().load(homeActivity, url, nextBookingScheduleCar, R.drawable.default_car_image,
                    new ImageLoadingResult() {
                        @Override public void onSuccess() {
                            nextBookingScheduleCar.setVisibility(VISIBLE);
                        }

                        // On a failed download the default car image is shown instead.
                        @Override public void onError(Exception e) {
                            nextBookingScheduleCar.setImageResource(R.drawable.default_car_image);
                        }
                    });
        } else {
            nextBookingScheduleCar.setImageDrawable(ContextCompat.getDrawable(homeActivity, R.drawable.default_car_image));
        }

        showBookingPanel();
    }

    /**
     * The button is hidden when the booking can't be unlocked. Otherwise it is tinted by corridor
     * type and refreshed straight away. The same refresh runnable goes to BluetoothLockUnlock so
     * it can refresh the button later. Bluetooth starts only when both an unlock token and a
     * vehicle exist.
     */
    private void updateUnlockCarFeature(Booking nextBooking, Corridor tripCorridor) {
        if (!nextBooking.canUnlock()) {
            lockUnlockButton.setVisibility(INVISIBLE);
            return;
        }

        if (tripCorridor.getCorridorType() == Corridor.Type.CARSHARE) {
            ViewCompat.setBackgroundTintList(lockUnlockButton, ContextCompat.getColorStateList(homeActivity, R.color.car_share_blue));
        } else {
            ViewCompat.setBackgroundTintList(lockUnlockButton, ContextCompat.getColorStateList(homeActivity, R.color.colorPrimary));
        }

        UnlockToken vehicleUnlockToken = nextBooking.getVehicleUnlockToken();
        Vehicle vehicle = nextBooking.getVehicle();
        Runnable updateLockUnlockButton = () -> BluetoothLockUnlock.updateLockUnlockButton(lockUnlockButton, nextBooking.getBookingId(),
                vehicle);
        updateLockUnlockButton.run();

        if (vehicleUnlockToken != null && vehicle != null) {
            bluetoothLockUnlock.start(vehicleUnlockToken, nextBooking.getBookingId(), updateLockUnlockButton);
        }
    }

    @OnClick void onLockUnlockButtonClicked() {
        bluetoothLockUnlock.onLockUnlockButtonClicked();
    }

    /**
     * congratsDriverTest is null until views are bound. In that case, or while a banner is open,
     * the request is queued. The banner starts off screen at the screen's width, fades in and
     * slides to the margin. After the slide it waits getStartActivityDelayMS before the chime, and
     * it hides itself after 3500 ms if still open.
     */
    public void displayTopBanner() {
        if (congratsDriverTest == null || isTopBannerOpen) {
            displayTopBannerOnOpen = true;
            return;
        }
        congratulations.setX(UI.getScreenWidthPX(homeActivity));
        congratulations.setVisibility(VISIBLE);

        int mediumAnimationMS = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        UI.animateAlpha(congratulations, 0, 1, mediumAnimationMS, null);
        UI.animateX(congratulations, (int) congratulations.getX(), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                mediumAnimationMS, () -> congratulations.postDelayed(() -> {
                    if (homeActivity == null || homeActivity.isDestroyed()) {
                        return;
                    }
                    if (carmaMediaPlayer != null) {
                        carmaMediaPlayer.play();
                    }
                }, UI.getStartActivityDelayMS()), new DecelerateInterpolator());

        isTopBannerOpen = true;

        new Handler().postDelayed(() -> {
            if (homeActivity.isDestroyed()) {
                return;
            }
            if (isTopBannerOpen) {
                hideTopBanner();
            }
        }, 3500);
    }

    /**
     * Slides the banner back off screen to the right and sets it GONE at the end. A banner queued
     * meanwhile is then shown. The flag is cleared first so the 3500 ms timer won't hide it a
     * second time.
     */
    public void hideTopBanner() {
        isTopBannerOpen = false;

        int mediumAnimationMS = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        UI.animateAlpha(congratulations, 1, 0, mediumAnimationMS, null);
        UI.animateX(congratulations, (int) congratulations.getX(), UI.getScreenWidthPX(homeActivity), mediumAnimationMS, () -> {
            if (homeActivity.isDestroyed()) {
                return;
            }
            congratulations.setVisibility(GONE);
            if (displayTopBannerOnOpen) {
                displayTopBannerOnOpen = false;
                displayTopBanner();
            }
        }, new DecelerateInterpolator());
    }

    /**
     * A tap dismisses the banner early.
     */
    @OnClick void onClickGreenPanel(View view) {
        if (isTopBannerOpen) {
            hideTopBanner();
        }
    }

    /**
     * If the map isn't ready the tab change is ignored, and tab 0 is shown once the map arrives.
     * The pod list is hidden on every change.
     */
    @Override public void onTabChange(int tabIndex) {
        if (tabMapsProvider != null) {
            tabMapsProvider.selectTabMapAtIndex(tabIndex);
        }
        podListViewUtil.hidePodListView();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem listMenuItem = menu.findItem(R.id.menu_item_list);
        listMenuItem.setIcon(podListViewUtil.isListViewOpen() ? R.drawable.menu_list_selected : R.drawable.menu_list);
    }

    /**
     * Opening the list first sends a null map click to clear the current tab's selection and
     * collapses an open booking panel. It then orders pods by the camera's centre before showing
     * them. Every item, list or not, is then passed to the current map, whose result is returned.
     * Before the map is ready, false is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (tabMapsProvider != null) {
            if (item.getItemId() == R.id.menu_item_list) {
                if (podListViewUtil.isListViewOpen()) {
                    podListViewUtil.hidePodListView();
                } else {
                    Analytics.trackEvent(Analytics.Selection.HOME_SCREEN_CORRIDOR_POD_LIST_ICON_CLICKED);
                    tabMapsProvider.onMapClick(null);
                    if (nextBookingPanelOpen) {
                        closeBookingPanel();
                    }

                    PodListAdapter podListAdapter = tabMapsProvider.currentMap.getPodListAdapter();
                    LatLng lastLatLng = tabMapsProvider.googleMap.getCameraPosition().target;
                    podListAdapter.orderListBasedOnLocation(lastLatLng);
                    podListViewUtil.showPodListView(podListAdapter);
                }
            }
            return tabMapsProvider.currentMap.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * The first handler that claims the request code wins: location, then Bluetooth, then the
     * current tab map.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (googleMapLastKnownLocationUtil.onActivityResult(requestCode, resultCode)) {
            return true;
        }

        if (bluetoothLockUnlock.onActivityResult(requestCode, resultCode)) {
            return true;
        }

        return tabMapsProvider != null && tabMapsProvider.currentMap.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both helpers receive every permission result and filter by request code themselves.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        googleMapLastKnownLocationUtil.onRequestPermissionsResult(requestCode, grantResults);

        bluetoothLockUnlock.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * The back button first closes a fully open, measured panel, then the pod list. false leaves
     * the press to the activity.
     */
    public boolean handleBackButton() {
        if (nextBookingSectionHeight > 0 && nextBookingSection.getY() == 0) {
            closeBookingPanel();
            return true;
        }

        if (podListViewUtil.isListViewOpen()) {
            podListViewUtil.hidePodListView();
            return true;
        }

        return false;
    }
}
