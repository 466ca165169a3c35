package com.talsanex.unified;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.PicassoProvider;
import com.talsanex.backend.BackendServer;
import com.talsanex.backend.BackendState;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.service.rest.HttpClientProvider;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.home.MapContainerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.robolectric.Shadows.shadowOf;

/**
 * A member signed up against the backend stand-in the way the sign-up screens do it, Home opened
 * from the launcher, and what a test reads off its map.
 */
public final class MemberHome {

    /** A Directions answer with one three-point step. */
    private static final String DIRECTIONS =
            "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}";

    private MemberHome() {
    }

    /**
     * Accepts the terms, signs up through UserService, verifies the phone with the code the
     * stand-in texted, and skips the card and licence steps.
     */
    public static void signUp(BackendServer backend) throws Exception {
        // Android creates the manifest's providers before the app starts; Robolectric only on request.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.talsanex.unified.com.squareup.picasso");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UserService userService = UserService.getInstance();
        userService.setAcceptedTos(userService.getNonAcceptedTos().blockingGet());
        userService.signUp("ada@mail.example", "Secret123", "Ada", "Rider", "US", "2145550123").blockingAwait();
        List<BackendState.Message> sms = backend.smsOutbox();
        userService.verifyPhone(sms.get(sms.size() - 1).code).blockingAwait();
        AppState appState = AppState.getInstance(RuntimeEnvironment.getApplication());
        appState.skipCreditCardStep();
        appState.skipDriverLicenseStep();
    }

    /** Home as the launcher opens it. */
    public static HomeActivity openHome() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    public static GoogleMap mapOf(HomeActivity home) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.waitUntil(() -> map[0] != null);
        return map[0];
    }

    public static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(lat, lng))) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + lat + "," + lng + " in " + map.getMarkers());
    }

    /** "title | subtitle | button" of the open info window. */
    public static String infoWindowText(GoogleMap map) {
        View window = map.getInfoWindowView();
        return ((TextView) window.findViewById(R.id.infoWindowTitleTextView)).getText() + " | "
                + ((TextView) window.findViewById(R.id.infoWindowSubtitleTextView)).getText() + " | "
                + ((TextView) window.findViewById(R.id.infoWindowButton)).getText();
    }

    /** Opens the pod list from the toolbar and returns its rows' views. */
    public static View[] openPodList(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_item_list);
        AppTestSupport.waitUntil(() -> true);
        MapContainerView container = home.findViewById(R.id.root_map_view);
        ListAdapter adapter = container.getPodListView().getAdapter();
        View[] rows = new View[adapter.getCount() - 1];
        for (int i = 1; i < adapter.getCount(); i++) {   // 0 is the list's spacer header
            rows[i - 1] = adapter.getView(i, null, container.getPodListView());
        }
        return rows;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Answers the app's Google Maps web-service calls (no network here) with a short route, and
     * returns the list the requested URLs go to.
     */
    public static List<String> answerGoogleDirections() throws Exception {
        List<String> urls = new CopyOnWriteArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (!chain.request().url().host().equals("maps.googleapis.com")) {
                return chain.proceed(chain.request());
            }
            urls.add(chain.request().url().toString());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("application/json"), DIRECTIONS)).build();
        }).build();
        setDefaultClient(client);
        return urls;
    }

    public static void setDefaultClient(OkHttpClient client) throws Exception {
        Field field = HttpClientProvider.class.getDeclaredField("client");
        field.setAccessible(true);
        field.set(null, client);
    }
}
