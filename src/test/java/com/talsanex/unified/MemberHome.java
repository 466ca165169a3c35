package com.talsanex.unified;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.PicassoProvider;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.service.rest.HttpClientProvider;
import com.talsanex.unified.ui.home.HomeActivity;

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

/** A member signed up as the sign-up screens do it, Home opened from the launcher, its map read. */
public final class MemberHome {

    private MemberHome() {
    }

    /** Location allowed, terms accepted, signed up, phone verified with the texted code, card and licence skipped. */
    public static void signUp(BackendServer backend) throws Exception {
        // Android creates the manifest's providers before the app starts; Robolectric only on request.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.talsanex.unified.com.squareup.picasso");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UserService userService = UserService.getInstance();
        userService.setAcceptedTos(userService.getNonAcceptedTos().blockingGet());
        userService.signUp("ada@mail.example", "Secret123", "Ada", "Rider", "US", "2145550123").blockingAwait();
        userService.verifyPhone(backend.smsOutbox().get(backend.smsOutbox().size() - 1).code).blockingAwait();
        AppState.getInstance(RuntimeEnvironment.getApplication()).skipCreditCardStep();
        AppState.getInstance(RuntimeEnvironment.getApplication()).skipDriverLicenseStep();
    }

    public static HomeActivity openHome() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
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

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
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
