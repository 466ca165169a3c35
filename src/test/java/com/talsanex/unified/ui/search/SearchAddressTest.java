package com.talsanex.unified.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    private BackendServer backend;

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    @Test
    public void explore() throws Exception {
        backend = AppTestSupport.startBackend();
        MemberHome.signUp(backend);
        HomeActivity home = MemberHome.openHome();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.waitUntil(() -> map[0] != null && map[0].getInfoWindowView() != null);
        shadowOf(home).clickMenuItem(R.id.menu_item_search);
        ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
        System.out.println("REQ " + req.requestCode + " " + req.intent);
        SearchMapAddressActivity search = Robolectric.buildActivity(SearchMapAddressActivity.class, req.intent).setup().get();
        AppTestSupport.waitUntil(() -> true);
        System.out.println(AppTestSupport.describeScreen(search));
        EditText query = search.findViewById(R.id.search_src_text);
        query.setText("union station");
        ListView predictions = search.findViewById(R.id.listview);
        AppTestSupport.waitUntil(() -> predictions.getAdapter().getCount() > 0);
        System.out.println(AppTestSupport.describeScreen(search));
        shadowOf(predictions).performItemClick(0);
        AppTestSupport.waitUntil(search::isFinishing);
        Intent result = shadowOf(search).getResultIntent();
        System.out.println("RES " + shadowOf(search).getResultCode() + " " + result.getExtras());
        shadowOf(home).receiveResult(req.intent, Activity.RESULT_OK, result);
        AppTestSupport.waitUntil(() -> true);
        System.out.println("CAM " + map[0].getCameraPosition());

        // home row unset -> edit screen
        SearchMapAddressActivity search2 = Robolectric.buildActivity(SearchMapAddressActivity.class, req.intent).setup().get();
        ListView favs = search2.findViewById(R.id.map_search_favorite_location_listview);
        AppTestSupport.waitUntil(() -> favs.getAdapter().getCount() >= 2);
        shadowOf(favs).performItemClick(0);
        ShadowActivity.IntentForResult edit = shadowOf(search2).getNextStartedActivityForResult();
        System.out.println("EDIT " + edit.requestCode + " " + edit.intent);
        SearchHomeWorkActivity hw = Robolectric.buildActivity(SearchHomeWorkActivity.class, edit.intent).setup().get();
        System.out.println(AppTestSupport.describeScreen(hw));
        EditText q2 = hw.findViewById(R.id.search_src_text);
        q2.setText("city hall");
        ListView p2 = hw.findViewById(R.id.listview);
        AppTestSupport.waitUntil(() -> p2.getAdapter().getCount() > 0);
        shadowOf(p2).performItemClick(0);
        AppTestSupport.waitUntil(hw::isFinishing);
        shadowOf(search2).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(hw).getResultIntent());
        AppTestSupport.waitUntil(() -> true);
        Thread.sleep(500);
        AppTestSupport.waitUntil(() -> true);
        System.out.println(AppTestSupport.describeScreen(search2));
        System.out.println("FAVS " + backend.state());
    }
}
