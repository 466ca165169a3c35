/*
 * Exercises address search opened from Home's toolbar menu and the home and work favourites on the
 * search screen, against a backend started for each test and stopped in tearDown. Helpers type a
 * query and tap the first prediction, open the home/work editor from a favourites row, and read a
 * row back as text. Results travel between screens only when the test passes them on with
 * receiveResult. A last test checks the favourites' list adapter when rows and new layouts are
 * added after it is attached.
 */
package com.talsanex.unified.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.model.FavoriteLocation;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.util.ui.ListViewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.talsanex.unified.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Address search from Home's toolbar (the Places stand-in's address list) and home/work favourites. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    /**
     * Set only by openSearch, so it stays null in the adapter test and tearDown then gets null.
     */
    private BackendServer backend;
    private HomeActivity home;

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    /**
     * Starts the backend, signs up, opens Home and taps the search item, returning what Home
     * started for a result. Both fields are set here, so tests that read home must call this
     * first.
     */
    private ShadowActivity.IntentForResult openSearch() throws Exception {
        backend = MemberHome.startBackendAndSignUp();
        home = MemberHome.openHome();
        shadowOf(home).clickMenuItem(R.id.menu_item_search);
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** Types the query, taps the first prediction; what the screen hands back. */
    private static Intent pick(Activity screen, String query) throws Exception {
        ((EditText) screen.findViewById(R.id.search_src_text)).setText(query);
        ListView predictions = screen.findViewById(R.id.listview);
        // Predictions arrive after typing rather than at once, so the test waits until the list
        // holds at least one before tapping.
        AppTestSupport.waitUntil(() -> predictions.getAdapter().getCount() > 0);
        shadowOf(predictions).performItemClick(0);
        // The picked place is returned when the screen finishes, so the result intent is read only
        // after that.
        AppTestSupport.waitUntil(screen::isFinishing);
        return shadowOf(screen).getResultIntent();
    }

    /** Opens the home/work screen from the row (or its edit icon), picks the query there (null: clears it). */
    private static void editRow(SearchMapAddressActivity search, int row, boolean icon, String query) throws Exception {
        ListView rows = search.findViewById(R.id.map_search_favorite_location_listview);
        if (icon) {
            // The edit icon exists only on saved rows; tapping the row itself opens the same
            // editor.
            rows.getChildAt(row).findViewById(R.id.favorite_location_edit_image_view).performClick();
        } else {
            shadowOf(rows).performItemClick(row);
        }
        // The editor is built from the intent the search screen started, so it gets the same
        // extras the app would give it.
        ShadowActivity.IntentForResult edit = shadowOf(search).getNextStartedActivityForResult();
        SearchHomeWorkActivity screen = Robolectric.buildActivity(SearchHomeWorkActivity.class, edit.intent).setup().get();
        View clear = screen.findViewById(R.id.home_work_address_clear_button);
        // Callers use the icon only on saved rows, so the clear button's visibility must match
        // that flag.
        assertEquals(icon, clear.getVisibility() == View.VISIBLE);   // only a saved address can be cleared
        if (query == null) {
            clear.performClick();
        }
        // On clear, the editor's own result intent is passed back; otherwise it is the picked
        // prediction.
        Intent result = query == null ? shadowOf(screen).getResultIntent() : pick(screen, query);
        // The result reaches the search screen only through this call, as RESULT_OK under the
        // editor's request.
        shadowOf(search).receiveResult(edit.intent, Activity.RESULT_OK, result);
    }

    /**
     * A saved row reads as its address plus " (edit)", for example "1500 Marilla St, Dallas, TX
     * 75201, USA (edit)"; an empty one reads "Add home address".
     */
    private static String row(SearchMapAddressActivity search, int row) {
        View view = ((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).getChildAt(row);
        return text(view, R.id.favorite_location_address)
                + (view.findViewById(R.id.favorite_location_edit_image_view).getVisibility() == View.VISIBLE ? " (edit)" : "");
    }

    @Test
    public void searchedPlaceOrCurrentLocationMovesTheMap() throws Exception {
        ShadowActivity.IntentForResult request = openSearch();
        GoogleMap map = MemberHome.mapOf(home);
        // Home asks for the search result under request code 103.
        assertEquals(103, request.requestCode);
        SearchMapAddressActivity search = Robolectric.buildActivity(SearchMapAddressActivity.class, request.intent).setup().get();
        assertEquals("Main St, Dallas", text(search.getWindow().getDecorView(), R.id.map_search_current_address));
        Intent place = pick(search, "union station");
        assertEquals("400 S Houston St, Dallas, TX 75202, USA", place.getStringExtra("address"));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, place);
        // The camera target becomes the picked place's coordinate, which is set after the result
        // is handled, so the test waits for it.
        AppTestSupport.waitUntil(() -> map.getCameraPosition().target.equals(new LatLng(32.7755, -96.8080)));

        // A fresh search screen from the same request shows the current-location choice untouched
        // by the first pick.
        search = Robolectric.buildActivity(SearchMapAddressActivity.class, request.intent).setup().get();
        search.findViewById(R.id.map_search_current_location).performClick();
        // Choosing current location returns the words "Current location" as its address.
        assertEquals("Current location", shadowOf(search).getResultIntent().getStringExtra("address"));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        AppTestSupport.waitUntil(() -> map.getCameraPosition().target.equals(new LatLng(32.7812594, -96.7952415)));
    }

    @Test
    public void homeAndWorkAddressesAreSavedChangedAndCleared() throws Exception {
        SearchMapAddressActivity search = Robolectric.buildActivity(SearchMapAddressActivity.class, openSearch().intent).setup().get();
        assertEquals("Add home address", row(search, 0));
        assertEquals("Add work address", row(search, 1));

        // A place handed back without its coordinate is dropped.
        shadowOf((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).performItemClick(0);
        // The result carries an address but no "coordinate" extra, and the row must stay empty.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("address", "City Hall"));
        assertEquals("Add home address", row(search, 0));

        editRow(search, 0, false, "city hall");
        AppTestSupport.waitUntil(() -> row(search, 0).equals("1500 Marilla St, Dallas, TX 75201, USA (edit)"));
        List<FavoriteLocation> stored = UserService.getInstance().getFavoriteLocations().blockingGet();
        Long homeId = stored.get(0).getId();
        // One string compares all three values at once: one favourite, of type HOME, at latitude
        // 32.7763.
        assertEquals("1 HOME 32.7763", stored.size() + " " + stored.get(0).getType() + " " + stored.get(0).getLat());

        editRow(search, 0, true, "union station");   // the same favourite, moved
        AppTestSupport.waitUntil(() -> row(search, 0).equals("400 S Houston St, Dallas, TX 75202, USA (edit)"));
        stored = UserService.getInstance().getFavoriteLocations().blockingGet();
        // Same id with the new latitude means the favourite was changed in place and not added
        // again. If the list does not hold exactly one entry, the whole list is shown in the
        // failure.
        assertEquals(homeId + " 32.7755", stored.size() == 1 ? stored.get(0).getId() + " " + stored.get(0).getLat() : "" + stored);

        editRow(search, 1, false, "klyde warren");
        AppTestSupport.waitUntil(() -> row(search, 1).equals("2012 Woodall Rodgers Fwy, Dallas, TX 75201, USA (edit)"));
        // A null query taps clear, which removes the home favourite and leaves work.
        editRow(search, 0, true, null);
        AppTestSupport.waitUntil(() -> row(search, 0).equals("Add home address"));
        stored = UserService.getInstance().getFavoriteLocations().blockingGet();
        assertEquals("1 WORK", stored.size() + " " + stored.get(0).getType());

        // A saved work row hands its place back to the map.
        shadowOf((ListView) search.findViewById(R.id.map_search_favorite_location_listview)).performItemClick(1);
        // A saved work row returns its type, "WORK", as the address, not its street text.
        assertEquals("WORK", shadowOf(search).getResultIntent().getStringExtra("address"));
        assertEquals(new LatLng(32.7893, -96.8016), shadowOf(search).getResultIntent().getParcelableExtra("coordinate"));
    }

    /**
     * Builds a one-entry row map holding a layout resource under key -10003, the row shape the
     * test feeds to ListViewAdapter.
     */
    private static Map<Integer, Object> rowOf(int layout) {
        return Collections.singletonMap(-10003, layout);
    }

    /**
     * A ListView creates child views only when measured and laid out. This gives it a fixed
     * 480×800 size so getChildCount reflects the rows.
     */
    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** The favourites' adapter: set while it has no rows, then given a layout it had not seen. */
    @Test
    public void listAdapterTakesNoRowsAndALayoutAddedLater() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<Integer, Object>> rows = new ArrayList<>();
        // setupView does nothing, so only row creation and reuse across layouts are tested.
        ListViewAdapter adapter = new ListViewAdapter(screen, rows) {
            @Override
            protected void setupView(View view, Map<Integer, Object> value) {
            }
        };
        ListView list = new ListView(screen);
        list.setAdapter(adapter);
        // The first layout runs with no rows at all.
        layOut(list);

        rows.add(rowOf(R.layout.search_list));
        rows.add(rowOf(R.layout.search_map_address_row));
        adapter.notifyDataSetChanged();
        // Two rows with different layouts are added, and the adapter is set again after they
        // exist.
        list.setAdapter(adapter);
        layOut(list);
        // A third layout is added after the adapter has already been set with the first two.
        rows.add(rowOf(R.layout.layout_dark_overlay));
        // The second pass lays out again over the views made by the first pass.
        for (int i = 0; i < 2; i++) {
            adapter.notifyDataSetChanged();
            layOut(list);
        }
        // All three rows must show, one for each layout.
        assertEquals(3, list.getChildCount());
    }
}
