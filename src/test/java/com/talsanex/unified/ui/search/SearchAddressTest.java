package com.talsanex.unified.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.model.FavoriteLocation;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Address search from Home's toolbar (the Places stand-in answers from its address list) and the
 * member's home and work addresses, kept as favourites on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    private BackendServer backend;

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    private HomeActivity openHomeAsMember() throws Exception {
        backend = AppTestSupport.startBackend();
        MemberHome.signUp(backend);
        return MemberHome.openHome();
    }

    private static void type(Activity screen, String query) throws Exception {
        ((EditText) screen.findViewById(R.id.search_src_text)).setText(query);
        ListView predictions = screen.findViewById(R.id.listview);
        AppTestSupport.waitUntil(() -> predictions.getAdapter().getCount() > 0);
    }

    /** Types the query, taps the first prediction and returns what the screen hands back. */
    private static Intent pick(Activity screen, String query) throws Exception {
        type(screen, query);
        shadowOf((ListView) screen.findViewById(R.id.listview)).performItemClick(0);
        AppTestSupport.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private static String row(SearchMapAddressActivity search, int position) {
        ListView rows = search.findViewById(R.id.map_search_favorite_location_listview);
        View row = rows.getChildAt(position);
        return ((TextView) row.findViewById(R.id.favorite_location_address)).getText()
                + (row.findViewById(R.id.favorite_location_edit_image_view).getVisibility() == View.VISIBLE ? " (edit)" : "");
    }

    @Test
    public void searchedPlaceOrCurrentLocationMovesTheMap() throws Exception {
        HomeActivity home = openHomeAsMember();
        GoogleMap map = MemberHome.mapOf(home);
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null);

        shadowOf(home).clickMenuItem(R.id.menu_item_search);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(103, request.requestCode);
        SearchMapAddressActivity search = Robolectric.buildActivity(SearchMapAddressActivity.class, request.intent).setup().get();
        assertEquals("Main St, Dallas", ((TextView) search.findViewById(R.id.map_search_current_address)).getText().toString());
        Intent place = pick(search, "union station");
        assertEquals("400 S Houston St, Dallas, TX 75202, USA", place.getStringExtra("address"));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, place);
        AppTestSupport.waitUntil(() -> map.getCameraPosition().target.equals(new LatLng(32.7755, -96.8080)));

        search = Robolectric.buildActivity(SearchMapAddressActivity.class, request.intent).setup().get();
        search.findViewById(R.id.map_search_current_location).performClick();
        Intent current = shadowOf(search).getResultIntent();
        assertEquals("Current location", current.getStringExtra("address"));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, current);
        AppTestSupport.waitUntil(() -> map.getCameraPosition().target.equals(new LatLng(32.7812594, -96.7952415)));

        // On the car-share tab a searched place snaps to the nearest pod.
        View tabBar = home.findViewById(R.id.map_horizontal_bar);
        tabBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tabBar.getWidth() * 0.75f, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppTestSupport.waitUntil(() -> map.getMarkers().size() == 1);
        map.performMapClick(new LatLng(32.7755, -96.8080));
        shadowOf(home).clickMenuItem(R.id.menu_item_search);
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, place);
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null);
        assertEquals(new LatLng(32.7847, -96.7836), map.getCameraPosition().target);
    }

    @Test
    public void homeAndWorkAddressesAreSavedChangedAndCleared() throws Exception {
        HomeActivity home = openHomeAsMember();
        shadowOf(home).clickMenuItem(R.id.menu_item_search);
        Intent searchIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        SearchMapAddressActivity search = Robolectric.buildActivity(SearchMapAddressActivity.class, searchIntent).setup().get();
        assertEquals("Add home address", row(search, 0));
        assertEquals("Add work address", row(search, 1));

        // Unset home: its row opens the home search, without a clear button.
        shadowOf((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).performItemClick(0);
        ShadowActivity.IntentForResult edit = shadowOf(search).getNextStartedActivityForResult();
        SearchHomeWorkActivity homeSearch = Robolectric.buildActivity(SearchHomeWorkActivity.class, edit.intent).setup().get();
        assertEquals(View.GONE, homeSearch.findViewById(R.id.home_work_address_clear_button).getVisibility());
        shadowOf(search).receiveResult(edit.intent, Activity.RESULT_OK, pick(homeSearch, "city hall"));
        AppTestSupport.waitUntil(() -> row(search, 0).equals("1500 Marilla St, Dallas, TX 75201, USA (edit)"));
        List<FavoriteLocation> stored = UserService.getInstance().getFavoriteLocations().blockingGet();
        assertEquals(1, stored.size());
        long homeId = stored.get(0).getId();
        assertEquals(FavoriteLocation.Type.HOME, stored.get(0).getType());
        assertEquals(32.7763, stored.get(0).getLat(), 0);

        // Change it from its edit icon: the search starts from the saved address; same favourite.
        ((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).getChildAt(0)
                .findViewById(R.id.favorite_location_edit_image_view).performClick();
        edit = shadowOf(search).getNextStartedActivityForResult();
        homeSearch = Robolectric.buildActivity(SearchHomeWorkActivity.class, edit.intent).setup().get();
        assertEquals("1500 Marilla St, Dallas, TX 75201, USA",
                ((EditText) homeSearch.findViewById(R.id.search_src_text)).getText().toString());
        shadowOf(search).receiveResult(edit.intent, Activity.RESULT_OK, pick(homeSearch, "union station"));
        AppTestSupport.waitUntil(() -> row(search, 0).equals("400 S Houston St, Dallas, TX 75202, USA (edit)"));
        stored = UserService.getInstance().getFavoriteLocations().blockingGet();
        assertEquals(1, stored.size());
        assertEquals(homeId, (long) stored.get(0).getId());
        assertEquals("400 S Houston St, Dallas, TX 75202, USA", stored.get(0).getAddressDisplay().getAddress());

        // Work goes to its own row.
        shadowOf((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).performItemClick(1);
        edit = shadowOf(search).getNextStartedActivityForResult();
        SearchHomeWorkActivity workSearch = Robolectric.buildActivity(SearchHomeWorkActivity.class, edit.intent).setup().get();
        shadowOf(search).receiveResult(edit.intent, Activity.RESULT_OK, pick(workSearch, "klyde warren"));
        AppTestSupport.waitUntil(() -> row(search, 1).equals("2012 Woodall Rodgers Fwy, Dallas, TX 75201, USA (edit)"));

        // Clear home: the favourite is deleted and the row is a placeholder again.
        ((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).getChildAt(0)
                .findViewById(R.id.favorite_location_edit_image_view).performClick();
        edit = shadowOf(search).getNextStartedActivityForResult();
        homeSearch = Robolectric.buildActivity(SearchHomeWorkActivity.class, edit.intent).setup().get();
        assertEquals(View.VISIBLE, homeSearch.findViewById(R.id.home_work_address_clear_button).getVisibility());
        homeSearch.findViewById(R.id.home_work_address_clear_button).performClick();
        assertTrue(homeSearch.isFinishing());
        shadowOf(search).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(homeSearch).getResultIntent());
        AppTestSupport.waitUntil(() -> row(search, 0).equals("Add home address"));
        stored = UserService.getInstance().getFavoriteLocations().blockingGet();
        assertEquals(1, stored.size());
        assertEquals(FavoriteLocation.Type.WORK, stored.get(0).getType());

        // A set work row hands its place back to the map.
        shadowOf((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).performItemClick(1);
        assertEquals("WORK", shadowOf(search).getResultIntent().getStringExtra("address"));
        assertEquals(new LatLng(32.7893, -96.8016), shadowOf(search).getResultIntent().getParcelableExtra("coordinate"));
    }
}
