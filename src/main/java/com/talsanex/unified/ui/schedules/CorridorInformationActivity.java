/*
 * Shows one corridor's origin and destination names and addresses, optional route directions, a
 * static route map and an image slider. Taps open map directions, a chat or a phone call, and most
 * also send analytics events. onCreate binds the views, reads the last known user location and the
 * Corridor from the launching intent, then runs populateView, loadMap and setupSlider in turn;
 * with no corridor it stops after binding. The static map is requested only after the map view has
 * been measured. The toolbar title fades in as the app bar collapses.
 */
package com.talsanex.unified.ui.schedules;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.LastKnownLocation;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.service.googlemaps.GoogleMaps;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.schedules.imagesliderlib.Indicators.PagerIndicator;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderLayout;
import com.talsanex.unified.util.DebugLog;
import com.talsanex.unified.util.GoogleMapsApp;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.ui.Share;
import com.talsanex.unified.util.ui.ViewMetrics;
import com.google.android.gms.maps.model.LatLng;

import io.intercom.android.sdk.Intercom;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;

public class CorridorInformationActivity extends CarmaActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * onCreate reads the corridor back with getSerializableExtra, so the Corridor must be
     * Serializable for this extra to round-trip.
     */
    public static Intent createIntent(Context context, Corridor corridor, CorridorTrip corridorTripDetail) {
        Intent intent = new Intent(context, CorridorInformationActivity.class);
        intent.putExtra(CORRIDOR_INTENT_KEY, corridor);
        intent.putExtra(CORRIDOR_TRIP_INTENT_KEY, corridorTripDetail);
        return intent;
    }

    /**
     * Set in onCreate. The click handlers dereference it, so they depend on the intent having
     * carried a corridor.
     */
    private Corridor corridor;
    /**
     * Read once in onCreate and used by openAddress as the start point of directions.
     */
    private LastKnownLocation lastKnownLocation;

    @BindView(R.id.corridor_info_from_name)
    TextView corridorFromName;

    @BindView(R.id.corridor_info_from_address)
    TextView corridorFromAddress;

    @BindView(R.id.corridor_info_to_name)
    TextView corridorToName;

    @BindView(R.id.corridor_info_to_address)
    TextView corridorToAddress;

    @BindView(R.id.corridor_route_map)
    ImageView corridorRouteMap;

    @BindView(R.id.corridor_page_slider)
    SliderLayout scheduleSlider;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;

    @BindView(R.id.toolbar_title_textview)
    TextView activityTitle;

    @BindView(R.id.pod_info_name)
    TextView podInfoName;

    @BindView(R.id.corridor_route_directions_divider)
    View routeDirectionsDivider;

    @BindView(R.id.corridor_route_directions_title)
    TextView routeDirectionsTitle;

    @BindView(R.id.corridor_route_directions_body)
    TextView routeDirectionsBody;

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.CORRIDOR_INFORMATION;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedules_corridor_information_activity);
        // Binding must happen before any bound field is used, including the toolbar on the next
        // line.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        setDisplayHomeAsUp();
        // Registers this activity so that scrolling the app bar drives the title fade in
        // onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);
        lastKnownLocation = UserService.getInstance().getLastKnowLocation();
        corridor = (Corridor) getIntent().getSerializableExtra(CORRIDOR_INTENT_KEY);

        // Without a corridor the text views stay unfilled, and the map and slider are never set
        // up.
        if (corridor == null) {
            return;
        }
        populateView(corridor);
        loadMap(corridor);
        setupSlider(corridor);
    }

    private static final String CORRIDOR_INTENT_KEY = "CORRIDOR_INTENT_KEY";
    private static final String CORRIDOR_TRIP_INTENT_KEY = "CORRIDOR_TRIP_INTENT_KEY";
    private static final String TAG = "CorridorInformationActivity";

    public void populateView(Corridor corridor) {
        podInfoName.setText(corridor.getOriginAlias());
        corridorFromName.setText(corridor.getOriginAlias());
        corridorFromAddress.setText(corridor.getOriginAddress());
        corridorToName.setText(corridor.getDestinationAlias());
        corridorToAddress.setText(corridor.getDestinationAddress());

        // Null or empty directions hide the title, divider and body together. Otherwise the title
        // is formatted with the origin alias.
        if (StringUtils.isNullOrEmpty(corridor.getRouteDirections())) {
            routeDirectionsTitle.setVisibility(View.GONE);
            routeDirectionsDivider.setVisibility(View.GONE);
            routeDirectionsBody.setVisibility(View.GONE);
        } else {
            routeDirectionsTitle.setText(getString(R.string.corridor_route_directions,
                    corridor.getOriginAlias()));
            routeDirectionsBody.setText(corridor.getRouteDirections());
        }
    }

    public void loadMap(Corridor corridor) {
        // Waits until the map ImageView has a measured size, then asks for a static map URL of
        // that exact width and height from origin to destination. The URL is loaded with Glide on
        // the main thread, and bindToLifecycle ties the subscription to this activity's lifecycle.
        ViewMetrics.onMetricsReady(corridorRouteMap)
                .flatMap(metrics ->
                        GoogleMaps.getStaticMapUrl(metrics.width, metrics.height,
                                new LatLng(corridor.getOriginLatitude(), corridor.getOriginLongitude()),
                                new LatLng(corridor.getDestinationLatitude(), corridor.getDestinationLongitude())
                        )
                )
                .compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((mapUrl) ->
                    Glide.with(this)
                        .load(mapUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The placeholder is set only while the activity is alive.
                                // Returning true tells Glide the failure has been handled, so its
                                // own error handling is skipped.
                                if (!isDestroyed()) {
                                    corridorRouteMap.setImageResource(R.drawable.map_placeholder);
                                }
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning true once the activity is destroyed tells Glide the
                                // resource was handled, so it is not set into the view; otherwise
                                // Glide displays it.
                                return isDestroyed();
                            }
                        })
                        .into(corridorRouteMap),
                        (e) -> {
                            // Errors from measuring or from building the map URL also fall back to
                            // the placeholder image.
                            DebugLog.d(TAG, "Error: " + e.getMessage());
                            if (!isDestroyed()) {
                                corridorRouteMap.setImageResource(R.drawable.map_placeholder);
                            }
                        }
                );

    }

    /**
     * Gives directions from the corridor origin to its destination, unlike the address taps, which
     * start from the user's last known location.
     */
    @OnClick
    public void onMapClick(View view) {
        GoogleMapsApp.openDirections(this,
            corridor.getOriginLatitude(),
            corridor.getOriginLongitude(),
            corridor.getDestinationLatitude(),
            corridor.getDestinationLongitude());
    }

    @OnClick
    void onAddressFromClick() {
        Analytics.trackEvent(
            Analytics.Selection.CORRIDOR_INFORMATION_SCREEN_ADDRESS_CLICKED
        );

        openAddress(corridor.getOriginLatitude(), corridor.getOriginLongitude());
    }

    @OnClick
    void onAddressToClick() {
        Analytics.trackEvent(
            Analytics.Selection.CORRIDOR_INFORMATION_SCREEN_ADDRESS_CLICKED
        );

        openAddress(corridor.getDestinationLatitude(), corridor.getDestinationLongitude());
    }

    /**
     * Uses the location read in onCreate, which is not refreshed while this screen stays open.
     */
    private void openAddress(double destLatitude, double destLongitude) {
        GoogleMapsApp.openDirections(this,
                lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                destLatitude, destLongitude);
    }

    @OnClick
    void onChatButtonClick() {
        Analytics.trackEvent(
            Analytics.Selection.CORRIDOR_INFORMATION_SCREEN_CHAT_CLICKED
        );

        Intercom.client().displayConversationsList();
    }

    @OnClick
    void onCallButtonClick() {
        Analytics.trackEvent(
            Analytics.Selection.CORRIDOR_INFORMATION_SCREEN_CALL_CLICKED
        );

        // Dials the corridor contact number in its E.164 form.
        Share.dial(this, corridor.getContactPhoneNumber().getE164());
    }

    /**
     * The Default transformer and a visible indicator replace the Fade and Invisible used by the
     * three-argument constructor.
     */
    public void setupSlider(Corridor corridor) {
        Map<String, Object> params = new HashMap<>();
        params.put("transformer_key", SliderLayout.Transformer.Default);
        params.put("indicator_visibility", PagerIndicator.IndicatorVisibility.Visible);
        // A zero transition time keeps the slider from auto cycling
        params.put("transition_time", (long) 0);
        // The slider configures scheduleSlider during construction, so the instance itself is not
        // kept.
        new CorridorImagesSlider(corridor, scheduleSlider, this, params);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when the bar is expanded down to minus the total scroll range
        // when it is collapsed, so alpha goes from 0 to 1. For example, an offset of -150 with a
        // range of 300 gives 0.5.
        float alpha = ((float) verticalOffset)/ ((float) appBarLayout.getTotalScrollRange()) * -1;
        activityTitle.setAlpha(alpha);
    }
}
