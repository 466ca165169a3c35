/*
 * Tests Home's map against a BackendServer started and signed up through MemberHome, in the
 * commute tab and the car-share tab, online and offline. Each test calls openHome first, which
 * fills the backend, home and map fields; tearDown stops that backend and clears the seed property
 * one test sets. Screens the map opens are read from the activity's recorded started intents, and
 * startedCorridor and podList turn those and the pod list into comparable values.
 */
package com.talsanex.unified.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.ui.schedules.LaunchingSoonHubActivity;
import com.talsanex.unified.ui.schedules.SchedulesActivity;
import com.talsanex.unified.ui.schedules_carshare.CSSchedulesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static com.talsanex.unified.AppTestSupport.text;
import static com.talsanex.unified.MemberHome.infoWindowText;
import static com.talsanex.unified.MemberHome.markerAt;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Home's two map tabs; the last known location defaults to Main St, Dallas. */
@RunWith(RobolectricTestRunner.class)
public class HomeMapsTest {

    /**
     * Per-test state set by openHome and read by the helpers; JUnit creates a new instance for
     * each test.
     */
    private BackendServer backend;
    private HomeActivity home;
    private GoogleMap map;

    @After
    public void tearDown() throws Exception {
        // Cleared even for tests that never set it, so the shared-origin seed cannot reach later
        // tests.
        System.clearProperty("backend.seed");
        AppTestSupport.stopBackend(backend);
    }

    private void openHome(boolean online) throws Exception {
        backend = MemberHome.startBackendAndSignUp();
        if (!online) {
            // Stopping the backend after sign-up leaves a member that exists but a Home that can
            // load nothing.
            backend.stop();
        }
        home = MemberHome.openHome();
        map = MemberHome.mapOf(home);
        // Online, waits until the map shows an info window; offline none will open, so the
        // condition holds at once.
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null || !online);
    }

    private int startedCorridor(Class<?> screen) {
        // Takes the next activity started for a result; class and request code are joined in one
        // string so a failing assertion shows both. Returns the id of the Corridor passed as the
        // screen's serializable extra.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(screen.getName() + " 1969", started.intent.getComponent().getClassName() + " " + started.requestCode);
        return ((Corridor) started.intent.getSerializableExtra("schedules_intent_extras_key")).getId();
    }

    /** Opens the list from the toolbar; "name, distance" of each row; taps Book on the given one. */
    private String podList(int book) throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_item_list);
        AppTestSupport.waitUntil(() -> true);
        View list = home.findViewById(R.id.pod_listview);
        ListAdapter adapter = ((MapContainerView) home.findViewById(R.id.root_map_view)).getPodListView().getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i < adapter.getCount(); i++) {   // 0 is the list's spacer header
            // Each row view is built directly from the adapter, so rows need not be on screen.
            View row = adapter.getView(i, null, (android.view.ViewGroup) list);
            rows.append(text(row, R.id.pod_row_name)).append(", ").append(text(row, R.id.pod_row_distance)).append("; ");
            // book counts data rows from 0, so row i is data row i − 1; with book 3 the fourth
            // data row's Book button is clicked.
            if (i - 1 == book) {
                row.findViewById(R.id.pod_row_book_now).performClick();
            }
        }
        return rows.toString();
    }

    @Test
    public void commuteTabShowsOriginsAndOpensWhatTheirWindowsOffer() throws Exception {
        openHome(true);
        AppTestSupport.waitUntil(() -> map.getPolylines().size() == 1);

        // Five origins, and the destination of the one nearest the last known location, with its route.
        assertEquals(6, map.getMarkers().size());
        assertEquals("Downtown Dallas | To Legacy West | Book a seat", infoWindowText(map));
        markerAt(map, 33.0776, -96.8256);
        // The route the Directions service computed from the origin to that destination.
        assertEquals(Arrays.asList(new LatLng(32.7811, -96.7972), new LatLng(33.0776, -96.7972),
                new LatLng(33.0776, -96.7972), new LatLng(33.0776, -96.8256)), map.getPolylines().get(0).getPoints());
        map.performInfoWindowClick();
        // Book a seat opens SchedulesActivity with request code 1969 for corridor 2, the Downtown
        // Dallas route.
        assertEquals(2, startedCorridor(SchedulesActivity.class));

        // Tapping another origin draws its route in place of the first.
        map.performMarkerClick(markerAt(map, 32.7530, -97.3327));
        AppTestSupport.waitUntil(() -> map.getPolylines().size() == 1
                && map.getPolylines().get(0).getPoints().get(0).equals(new LatLng(32.7530, -97.3327)));
        // The new route starts at the tapped origin; its fourth point is checked too.
        assertEquals(new LatLng(32.8693, -96.9400), map.getPolylines().get(0).getPoints().get(3));

        map.performMarkerClick(markerAt(map, 33.1507, -96.8236));
        AppTestSupport.waitUntil(() -> true);
        // A launching-soon corridor shows an empty middle part, and its window opens
        // LaunchingSoonHubActivity for corridor 5 instead of the schedules.
        assertEquals("Frisco Station |  | Launching soon", infoWindowText(map));
        map.performInfoWindowClick();
        Intent launchingSoon = shadowOf(home).getNextStartedActivity();
        assertEquals(LaunchingSoonHubActivity.class.getName(), launchingSoon.getComponent().getClassName());
        assertEquals(5, ((Corridor) launchingSoon.getSerializableExtra("hub_intent_corridor_key")).getId());

        // Nearest the camera (now on Frisco) first; distances from the last known location.
        assertEquals("Frisco Station, 25.6 miles away; Legacy West, 20.6 miles away; Las Colinas, 10.4 miles away; "
                + "Downtown Dallas, 0.1 miles away; Sundance Square, 31.3 miles away; ", podList(3));
        assertEquals(2, startedCorridor(SchedulesActivity.class));
    }

    @Test
    public void carShareTabShowsSharePodsAndOpensTheirSchedule() throws Exception {
        openHome(true);
        View tabBar = home.findViewById(R.id.map_horizontal_bar);
        // An ACTION_UP at three quarters of the bar's width lands in its right half; the car-share
        // marker then appears.
        tabBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tabBar.getWidth() * 0.75f, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the tab bar's delay
        AppTestSupport.waitUntil(() -> map.getMarkers().size() == 1 && map.getInfoWindowView() != null);

        markerAt(map, 32.7847, -96.7836);
        assertEquals("Deep Ellum hub | Private car share | View cars", infoWindowText(map));
        map.performInfoWindowClick();
        // The info window and row 0 of the list both open CSSchedulesActivity for corridor 10.
        assertEquals(10, startedCorridor(CSSchedulesActivity.class));
        assertEquals("Deep Ellum hub, 0.7 miles away; ", podList(0));
        assertEquals(10, startedCorridor(CSSchedulesActivity.class));
    }

    @Test
    public void routesSharingAnOriginAskForTheDestination() throws Exception {
        // This seed gives one origin two routes; tearDown clears the property.
        System.setProperty("backend.seed", "/backend/seed-shared-origin.json");
        openHome(true);
        assertEquals(3, map.getMarkers().size());   // one origin, two destinations
        assertEquals("Legacy West | 2 routes available | Book a seat", infoWindowText(map));
        map.performInfoWindowClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[To Downtown Dallas, To Las Colinas]", Arrays.toString(shadowOf(chooser).getItems()));
        // Item 1 is To Las Colinas, whose corridor is 6.
        shadowOf(chooser).clickOnItem(1);
        assertEquals(6, startedCorridor(SchedulesActivity.class));
    }

    @Test
    public void offlineWithNothingCachedOffersToTryAgain() throws Exception {
        openHome(false);
        // With the backend stopped the routes fail to load and a dialog opens, while no markers
        // are drawn.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The routes could not be downloaded.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, map.getMarkers().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Try again: asks again, fails again
        // Requires a different dialog instance that is showing, so the retry must have failed
        // again rather than the first dialog being read twice.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
