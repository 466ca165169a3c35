package com.talsanex.unified;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.service.rest.HttpClientProvider;
import com.talsanex.unified.ui.home.HomeActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.talsanex.unified.AppTestSupport.text;

/** A member signed up as the sign-up screens do it, Home opened from the launcher, its map read. */
public final class MemberHome {

    private MemberHome() {
    }

    /**
     * Starts the backend stand-in; then location allowed and a complete member signed up
     * (AppTestSupport.signUpCompleteMember) as ada@mail.example. Returns the backend.
     */
    public static BackendServer startBackendAndSignUp() throws Exception {
        BackendServer backend = AppTestSupport.startBackend();
        AppTestSupport.installPicassoProvider();
        AppTestSupport.grantLocationPermission();
        AppTestSupport.signUpCompleteMember(backend, "ada@mail.example", "Secret123", "Ada", "Rider", "2145550123");
        return backend;
    }

    /** Home from the launcher. */
    public static HomeActivity openHome() {
        return Robolectric.buildActivity(HomeActivity.class, AppTestSupport.launcherIntent()).setup().get();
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
        return text(window, R.id.infoWindowTitleTextView) + " | " + text(window, R.id.infoWindowSubtitleTextView)
                + " | " + text(window, R.id.infoWindowButton);
    }

    /** Google's web services are out of reach here: they answer a three-point route. Returns the URLs asked. */
    public static List<String> answerGoogleDirections() throws Exception {
        List<String> urls = new CopyOnWriteArrayList<>();
        setDefaultClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            if (!chain.request().url().host().equals("maps.googleapis.com")) {
                return chain.proceed(chain.request());
            }
            urls.add(chain.request().url().toString());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("application/json"),
                            "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}"))
                    .build();
        }).build());
        return urls;
    }

    public static void setDefaultClient(OkHttpClient client) throws Exception {
        Field field = HttpClientProvider.class.getDeclaredField("client");
        field.setAccessible(true);
        field.set(null, client);
    }
}
