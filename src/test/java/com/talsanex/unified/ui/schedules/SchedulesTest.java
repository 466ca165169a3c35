package com.talsanex.unified.ui.schedules;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.ui.home.HomeActivity;
import com.yalantis.phoenix.PullToRefreshView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.intercom.android.sdk.Intercom;

import static com.talsanex.unified.MemberHome.markerAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A corridor's schedule, information and launching-soon screens, opened from Home's commute map
 * as a signed-up member (seed corridor 2: Downtown Dallas to Legacy West, weekdays 4:30-6:00 PM
 * Chicago time; corridor 5: Frisco Station, not launched).
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    private static final ZoneId CORRIDOR_ZONE = ZoneId.of("America/Chicago");

    private BackendServer backend;

    @After
    public void tearDown() throws Exception {
        MemberHome.setDefaultClient(null);
        AppTestSupport.stopBackend(backend);
    }

    /** Home as a member, then the screen behind the given origin's info window. */
    private Intent openFromMap(double lat, double lng) throws Exception {
        backend = AppTestSupport.startBackend();
        MemberHome.signUp(backend);
        HomeActivity home = MemberHome.openHome();
        GoogleMap map = MemberHome.mapOf(home);
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null);
        map.performMarkerClick(markerAt(map, lat, lng));
        AppTestSupport.waitUntil(() -> true);
        map.performInfoWindowClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static List<String> rows(CorridorViewPager pager, int page) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = pageView(pager, page).findViewById(R.id.schedules_list_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView time = list.getChildAt(i).findViewById(R.id.schedule_title_textview);
            if (time != null) {
                rows.add(time.getText() + ", " + ((TextView) list.getChildAt(i).findViewById(R.id.available_seats_button)).getText()
                        + ", " + ((TextView) list.getChildAt(i).findViewById(R.id.schedule_subtitle_textview)).getText());
            }
        }
        return rows;
    }

    private static View pageView(CorridorViewPager pager, int page) {
        CorridorTripList trips = ((CorridorPaginatorAdapter) pager.getAdapter()).getItem(page);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == trips) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("page " + page + " is not shown");
    }

    /** A tap; the looper then runs, as between two real taps (the click listeners ignore a second tap in one turn). */
    private static void tap(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void schedulePagesOneDayOfTripsAtATime() throws Exception {
        SchedulesActivity schedules = Robolectric.buildActivity(SchedulesActivity.class, openFromMap(32.7811, -96.7972)).setup().get();
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        CorridorPaginatorAdapter pages = (CorridorPaginatorAdapter) pager.getAdapter();
        AppTestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);

        View today = pageView(pager, 0);
        assertEquals("Downtown Dallas to Legacy West", text(today, R.id.schedule_corridor_info));
        assertEquals("($4.50)", text(today, R.id.price));
        assertTrue(rows(pager, 0).size() > 0);

        tap(schedules, R.id.schedule_next_corridor_imagebutton);
        AppTestSupport.waitUntil(() -> pages.getCount() == 3);   // the day after is fetched ahead
        assertEquals(1, pager.getCurrentItem());
        assertNotEquals(text(today, R.id.schedule_date_textview), text(pageView(pager, 1), R.id.schedule_date_textview));
        LocalDate day = Instant.ofEpochMilli(pages.getItem(1).getCurrentTimeWindow().getFrom()).atZone(CORRIDOR_ZONE).toLocalDate();
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(ZoneId.systemDefault());
        List<String> expected = new ArrayList<>();
        int[] departures = {990, 1020, 1050, 1080};
        String[] seats = {"8 seats left", "8 seats left", "6 seats left", "8 seats left"};
        for (int i = 0; i < departures.length; i++) {
            expected.add(clock.format(day.atStartOfDay(CORRIDOR_ZONE).plusMinutes(departures[i])) + ", " + seats[i]
                    + ", Driver needed, drive and save 25%");
        }
        assertEquals(expected, rows(pager, 1));

        tap(schedules, R.id.schedule_next_corridor_imagebutton);
        assertEquals(2, pager.getCurrentItem());
        tap(schedules, R.id.schedule_prev_corridor_imagebutton);
        assertEquals(1, pager.getCurrentItem());
        tap(schedules, R.id.schedule_next_corridor_imagebutton);
        schedules.findViewById(R.id.schedule_prev_corridor_imagebutton).performLongClick();
        assertEquals(0, pager.getCurrentItem());

        // Pull the page down far enough: the day is fetched again and replaces the page.
        CorridorTripList before = pages.getItem(0);
        PullToRefreshView pull = schedules.findViewById(R.id.schedules_pull_to_refresh);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(pull.isRefreshing());
        AppTestSupport.waitUntil(() -> !pull.isRefreshing());
        assertNotSame(before, pages.getItem(0));
        assertEquals(before.getTrips().size(), pages.getItem(0).getTrips().size());
    }

    @Test
    public void corridorInformationShowsTheRouteAndOffersCallAndChat() throws Exception {
        List<String> googleCalls = MemberHome.answerGoogleDirections();
        SchedulesActivity schedules = Robolectric.buildActivity(SchedulesActivity.class, openFromMap(32.7811, -96.7972)).setup().get();
        AppTestSupport.waitUntil(() -> ((CorridorViewPager) schedules.findViewById(R.id.corridor_departure_pager)).getAdapter() != null);
        shadowOf(schedules).clickMenuItem(R.id.schedules_activity_info_icon);
        CorridorInformationActivity info = Robolectric.buildActivity(CorridorInformationActivity.class,
                shadowOf(schedules).getNextStartedActivity()).setup().get();

        assertEquals("Downtown Dallas", text(info.getWindow().getDecorView(), R.id.corridor_info_from_name));
        assertEquals("1500 Main St, Dallas, TX 75201", text(info.getWindow().getDecorView(), R.id.corridor_info_from_address));
        assertEquals("7800 Windrose Ave, Plano, TX 75024", text(info.getWindow().getDecorView(), R.id.corridor_info_to_address));
        assertEquals("How to find the Downtown Dallas pick-up point",
                text(info.getWindow().getDecorView(), R.id.corridor_route_directions_title));

        // The route map: directions first, then a signed static map of that route (which can't load here).
        ImageView routeMap = info.findViewById(R.id.corridor_route_map);
        AppTestSupport.waitUntil(() -> routeMap.getDrawable() != null);
        assertTrue(googleCalls.get(0).contains("directions/json?origin=32.7811,-96.7972&destination=33.0776,-96.8256&client=gme-"));
        Object request = routeMap.getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        String staticMap = (String) model.get(request);
        assertTrue(staticMap, staticMap.matches("https://maps\\.googleapis\\.com/maps/api/staticmap\\?"
                + "markers=color:0x1FA086%7C32\\.7811,-96\\.7972&markers=color:0xFF5722%7C33\\.0776,-96\\.8256"
                + "&path=color:0x0000FF%7Cweight:4%7C38\\.5,-120\\.2%7C40\\.7,-120\\.95%7C43\\.252,-126\\.453"
                + "&size=\\d+x\\d+&scale=1&client=gme-YOUR_CLIENT_ID&signature=[\\w=-]+"));
        assertEquals(R.drawable.map_placeholder, shadowOf(routeMap.getDrawable()).getCreatedFromResId());

        tap(info, R.id.corridor_route_map);
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=32.781100,-96.797200&destination=33.077600,-96.825600",
                shadowOf(info).getNextStartedActivity().getDataString());
        tap(info, R.id.corridor_info_to_address);   // from the last known location
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=32.781259,-96.795242&destination=33.077600,-96.825600",
                shadowOf(info).getNextStartedActivity().getDataString());
        tap(info, R.id.corridor_info_valet_call);
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12145550100", dial.getDataString());
        tap(info, R.id.corridor_info_valet_chat);
        assertEquals(Collections.singletonList(Intercom.SCREEN_CONVERSATIONS), Intercom.client().getDisplayedScreens());
    }

    @Test
    public void launchingSoonCorridorOffersAnEmail() throws Exception {
        LaunchingSoonHubActivity hub = Robolectric.buildActivity(LaunchingSoonHubActivity.class, openFromMap(33.1507, -96.8236)).setup().get();
        assertEquals("6801 Gaylord Pkwy, Frisco, TX 75034", hub.getSupportActionBar().getTitle());
        assertEquals("Service from 6801 Gaylord Pkwy, Frisco, TX 75034 is launching soon. Let us know you are interested "
                + "and we will tell you when it starts.", text(hub.getWindow().getDecorView(), R.id.launching_soon_body));

        tap(hub, R.id.launching_soon_email_button);
        Intent mail = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[team@mail.example]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("I am interested in Frisco Station", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\n\n\nAda Rider, ada@mail.example", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
