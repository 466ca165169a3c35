package com.talsanex.unified.ui.schedules;

import android.content.Intent;
import android.view.View;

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

import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    private BackendServer backend;
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        AppTestSupport.stopBackend(backend);
    }

    @Test
    public void explore() throws Exception {
        java.lang.reflect.Field pf = Class.forName("com.squareup.picasso.PicassoProvider").getDeclaredField("context");
        pf.setAccessible(true);
        System.out.println("PICASSO CTX " + pf.get(null));
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        backend = AppTestSupport.startBackend();
        MemberHome.signUp(backend);
        HomeActivity home = MemberHome.openHome();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.waitUntil(() -> map[0] != null && map[0].getInfoWindowView() != null);
        map[0].performInfoWindowClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        SchedulesActivity schedules = Robolectric.buildActivity(SchedulesActivity.class, intent).setup().get();
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        AppTestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        System.out.println(AppTestSupport.describeScreen(schedules));
        schedules.findViewById(R.id.schedule_next_corridor_imagebutton).performClick();
        AppTestSupport.waitUntil(() -> pager.getAdapter().getCount() == 3);
        System.out.println("PAGE " + pager.getCurrentItem());
        System.out.println(AppTestSupport.describeScreen(schedules));
        shadowOf(schedules).clickMenuItem(R.id.schedules_activity_info_icon);
        Intent info = shadowOf(schedules).getNextStartedActivity();
        CorridorInformationActivity ci = Robolectric.buildActivity(CorridorInformationActivity.class, info).setup().get();
        Thread.sleep(1000);
        AppTestSupport.waitUntil(() -> true);
        System.out.println(AppTestSupport.describeScreen(ci));
    }
}
