package com.talsanex.unified.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.NetworkLink;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.ui.schedules.LaunchingSoonHubActivity;
import com.talsanex.unified.ui.schedules.SchedulesActivity;
import com.talsanex.unified.ui.schedules_carshare.CSSchedulesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.talsanex.unified.MemberHome.infoWindowText;
import static com.talsanex.unified.MemberHome.markerAt;
import static com.talsanex.unified.MemberHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's two map tabs as a signed-up member sees them, from the seed corridors of the backend
 * stand-in (the last known location defaults to Main St, Dallas).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMapsTest {

    private BackendServer backend;
    private NetworkLink link;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("backend.seed");
        MemberHome.setDefaultClient(null);
        if (link != null) {
            link.close();
        }
        AppTestSupport.stopBackend(backend);
    }

    private HomeActivity openHomeAsMember() throws Exception {
        backend = AppTestSupport.startBackend();
        MemberHome.signUp(backend);
        return MemberHome.openHome();
    }

    private static Corridor startedForResult(HomeActivity home, Class<?> screen) {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(1969, started.requestCode);
        return (Corridor) started.intent.getSerializableExtra("schedules_intent_extras_key");
    }

    @Test
    public void commuteTabShowsOriginsAndOpensWhatTheirWindowsOffer() throws Exception {
        List<String> directions = MemberHome.answerGoogleDirections();
        HomeActivity home = openHomeAsMember();
        GoogleMap map = MemberHome.mapOf(home);
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null && map.getPolylines().size() == 1);

        // Five corridors with five origins, and the selected origin's destination.
        assertEquals(6, map.getMarkers().size());
        assertEquals("Downtown Dallas | To Legacy West | Book a seat", infoWindowText(map));
        markerAt(map, 33.0776, -96.8256);
        assertTrue(directions.get(0), directions.get(0).contains("origin=32.7811,-96.7972&destination=33.0776,-96.8256"));
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        map.performInfoWindowClick();
        assertEquals(2, startedForResult(home, SchedulesActivity.class).getId());

        map.performMarkerClick(markerAt(map, 33.1507, -96.8236));
        AppTestSupport.waitUntil(() -> true);
        assertEquals("Frisco Station |  | Launching soon", infoWindowText(map));
        map.performInfoWindowClick();
        Intent launchingSoon = shadowOf(home).getNextStartedActivity();
        assertEquals(LaunchingSoonHubActivity.class.getName(), launchingSoon.getComponent().getClassName());
        assertEquals(5, ((Corridor) launchingSoon.getSerializableExtra("hub_intent_corridor_key")).getId());

        // Nearest the camera (now on Frisco) first, distances from the last known location.
        View[] rows = MemberHome.openPodList(home);
        StringBuilder list = new StringBuilder();
        for (View row : rows) {
            list.append(text(row, R.id.pod_row_name)).append(", ").append(text(row, R.id.pod_row_distance)).append("; ");
        }
        assertEquals("Frisco Station, 25.6 miles away; Legacy West, 20.6 miles away; Las Colinas, 10.4 miles away; "
                + "Downtown Dallas, 0.1 miles away; Sundance Square, 31.3 miles away; ", list.toString());
        rows[3].findViewById(R.id.pod_row_book_now).performClick();
        assertEquals(2, startedForResult(home, SchedulesActivity.class).getId());
    }

    @Test
    public void carShareTabShowsSharePodsAndOpensTheirSchedule() throws Exception {
        HomeActivity home = openHomeAsMember();
        GoogleMap map = MemberHome.mapOf(home);
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null);

        View tabBar = home.findViewById(R.id.map_horizontal_bar);
        tabBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tabBar.getWidth() * 0.75f, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppTestSupport.waitUntil(() -> map.getMarkers().size() == 1 && map.getInfoWindowView() != null);

        markerAt(map, 32.7847, -96.7836);
        assertEquals("Deep Ellum hub | Private car share | View cars", infoWindowText(map));
        map.performInfoWindowClick();
        assertEquals(10, startedForResult(home, CSSchedulesActivity.class).getId());

        View[] rows = MemberHome.openPodList(home);
        assertEquals(1, rows.length);
        assertEquals("Deep Ellum hub", text(rows[0], R.id.pod_row_name));
        assertEquals("0.7 miles away", text(rows[0], R.id.pod_row_distance));
        rows[0].findViewById(R.id.pod_row_book_now).performClick();
        assertEquals(10, startedForResult(home, CSSchedulesActivity.class).getId());
    }

    @Test
    public void routesSharingAnOriginAskForTheDestination() throws Exception {
        System.setProperty("backend.seed", "/backend/seed-shared-origin.json");
        HomeActivity home = openHomeAsMember();
        GoogleMap map = MemberHome.mapOf(home);
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null);

        assertEquals(3, map.getMarkers().size());   // one origin, two destinations
        assertEquals("Legacy West | 2 routes available | Book a seat", infoWindowText(map));
        map.performInfoWindowClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[To Downtown Dallas, To Las Colinas]", Arrays.toString(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(1);
        assertEquals(6, startedForResult(home, SchedulesActivity.class).getId());
    }

    @Test
    public void offlineWithNothingCachedOffersToTryAgain() throws Exception {
        backend = AppTestSupport.startBackend();
        link = new NetworkLink(backend.getPort());
        MemberHome.signUp(backend);
        link.setUp(false);
        HomeActivity home = MemberHome.openHome();
        GoogleMap map = MemberHome.mapOf(home);
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The routes could not be downloaded.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, map.getMarkers().size());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Try again: still offline
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();     // OK: waits for the network
        AppTestSupport.waitUntil(() -> true);
        assertEquals(0, map.getMarkers().size());

        link.setUp(true);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null);
        assertEquals("Downtown Dallas | To Legacy West | Book a seat", infoWindowText(map));
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }
}
