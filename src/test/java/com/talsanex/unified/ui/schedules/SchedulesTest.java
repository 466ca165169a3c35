/*
 * Tests the screens a member reaches by tapping a corridor on Home's map. Each test starts the
 * backend, signs up, opens Home, clicks the marker at the given coordinates and then its info
 * window, and takes the intent Home starts to build the target activity. The schedule test checks
 * the header, the next day's trip rows against times computed from the corridor's window,
 * look-ahead fetching, and the previous and next buttons. The information test follows the route
 * map, directions, call and chat. The launching-soon test checks the email offered for a corridor
 * that has not launched.
 */
package com.talsanex.unified.ui.schedules;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import io.intercom.android.sdk.Intercom;

import static com.talsanex.unified.AppTestSupport.tap;
import static com.talsanex.unified.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens opened from Home's map: seed corridor 2 (weekdays 4:30-6:00 PM Chicago time) and 5 (not launched). */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    /**
     * Assigned inside openFromMap and stopped in tearDown.
     */
    private BackendServer backend;

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend(backend);
    }

    /**
     * Returns the intent instead of starting the activity, so each test builds the activity type
     * it expects from that intent.
     */
    private Intent openFromMap(double lat, double lng) throws Exception {
        backend = MemberHome.startBackendAndSignUp();
        HomeActivity home = MemberHome.openHome();
        GoogleMap map = MemberHome.mapOf(home);
        // Waits until the map has an info-window view before clicking a marker.
        AppTestSupport.waitUntil(() -> map.getInfoWindowView() != null);
        map.performMarkerClick(MemberHome.markerAt(map, lat, lng));
        AppTestSupport.waitUntil(() -> true);
        map.performInfoWindowClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** "time, seats, driver text" of each trip row of the page. */
    static List<String> rows(CorridorViewPager pager, int page) {
        Object trips = ((CorridorPaginatorAdapter) pager.getAdapter()).getItem(page);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == trips) {
                List<String> rows = new ArrayList<>();
                ViewGroup list = pager.getChildAt(i).findViewById(R.id.schedules_list_container);
                for (int r = 0; r < list.getChildCount(); r++) {
                    // Only rows with a title text view count as trip rows; any other child of the
                    // list container is skipped.
                    if (list.getChildAt(r).findViewById(R.id.schedule_title_textview) != null) {
                        rows.add(text(list.getChildAt(r), R.id.schedule_title_textview) + ", "
                                + text(list.getChildAt(r), R.id.available_seats_button) + ", "
                                + text(list.getChildAt(r), R.id.schedule_subtitle_textview));
                    }
                }
                return rows;
            }
        }
        throw new AssertionError("page " + page + " is not shown");
    }

    @Test
    public void schedulePagesOneDayOfTripsAtATime() throws Exception {
        // These coordinates match the origin used in the route map and directions checked in the
        // next test.
        SchedulesActivity schedules = Robolectric.buildActivity(SchedulesActivity.class, openFromMap(32.7811, -96.7972)).setup().get();
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        AppTestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        CorridorPaginatorAdapter pages = (CorridorPaginatorAdapter) pager.getAdapter();
        View decor = schedules.getWindow().getDecorView();
        assertEquals("Downtown Dallas to Legacy West", text(decor, R.id.schedule_corridor_info));
        assertEquals("($4.50)", text(decor, R.id.price));
        assertTrue(rows(pager, 0).size() > 0);

        tap(schedules, R.id.schedule_next_corridor_imagebutton);
        assertEquals(1, pager.getCurrentItem());
        // The service day is taken from the start of page 1's window, read in Chicago time, so it
        // is the local calendar day of those trips.
        LocalDate day = Instant.ofEpochMilli(pages.getItem(1).getCurrentTimeWindow().getFrom()).atZone(ZoneId.of("America/Chicago")).toLocalDate();
        // Times are printed in the JVM's default zone, so the test expects the rows to show trip
        // times in that zone, wherever the tests run.
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(ZoneId.systemDefault());
        List<String> expected = new ArrayList<>();
        String[] seats = {"8", "8", "6", "8"};
        for (int i = 0; i < 4; i++) {
            // 990 + 30·i minutes after Chicago midnight gives 16:30, 17:00, 17:30 and 18:00 for i
            // = 0..3.
            expected.add(clock.format(day.atStartOfDay(ZoneId.of("America/Chicago")).plusMinutes(990 + 30 * i)) + ", "
                    + seats[i] + " seats left, Driver needed, drive and save 25%");
        }
        assertEquals(expected, rows(pager, 1));
        AppTestSupport.waitUntil(() -> pages.getCount() == 3);   // the day after is fetched ahead

        tap(schedules, R.id.schedule_next_corridor_imagebutton);
        // Next then previous goes back to page 1.
        tap(schedules, R.id.schedule_prev_corridor_imagebutton);
        assertEquals(1, pager.getCurrentItem());
        tap(schedules, R.id.schedule_next_corridor_imagebutton);
        // Long-pressing previous from page 2 jumps straight to the first page, not one page back.
        schedules.findViewById(R.id.schedule_prev_corridor_imagebutton).performLongClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void corridorInformationShowsTheRouteAndOffersCallAndChat() throws Exception {
        SchedulesActivity schedules = Robolectric.buildActivity(SchedulesActivity.class, openFromMap(32.7811, -96.7972)).setup().get();
        AppTestSupport.waitUntil(() -> ((CorridorViewPager) schedules.findViewById(R.id.corridor_departure_pager)).getAdapter() != null);
        // The info menu item starts the information screen, which is then built from the intent it
        // recorded.
        shadowOf(schedules).clickMenuItem(R.id.schedules_activity_info_icon);
        CorridorInformationActivity info = Robolectric.buildActivity(CorridorInformationActivity.class,
                shadowOf(schedules).getNextStartedActivity()).setup().get();
        assertEquals("7800 Windrose Ave, Plano, TX 75024", text(info.getWindow().getDecorView(), R.id.corridor_info_to_address));

        // Directions, then a signed static map of that route on the Maps services' host, shown.
        ImageView routeMap = info.findViewById(R.id.corridor_route_map);
        // The route map is ready only once a BitmapDrawable is set; before that the view holds no
        // bitmap.
        AppTestSupport.waitUntil(() -> routeMap.getDrawable() instanceof BitmapDrawable);
        // The URL requested for the image is read from a field named model on the view's tag
        // object, through reflection.
        Field model = routeMap.getTag().getClass().getDeclaredField("model");
        model.setAccessible(true);
        String staticMap = (String) model.get(routeMap.getTag());
        // The static map request must go to the local backend's port. In the pattern, %7C is a
        // URL-encoded vertical bar and the dots are escaped. Size and signature are matched
        // loosely because they vary with the view and the request.
        assertTrue(staticMap, staticMap.matches("http://localhost:" + backend.getPort() + "/maps/api/staticmap\\?"
                + "markers=color:0x1FA086%7C32\\.7811,-96\\.7972&markers=color:0xFF5722%7C33\\.0776,-96\\.8256"
                + "&path=color:0x0000FF%7Cweight:4%7C32\\.7811,-96\\.7972%7C33\\.0776,-96\\.7972%7C33\\.0776,-96\\.7972"
                + "%7C33\\.0776,-96\\.8256"
                + "&size=\\d+x\\d+&scale=1&client=gme-YOUR_CLIENT_ID&signature=[\\w=-]+"));
        Bitmap shown = ((BitmapDrawable) routeMap.getDrawable()).getBitmap();
        // The size requested in the URL must equal the dimensions of the bitmap that was shown.
        assertTrue(staticMap, staticMap.contains("&size=" + shown.getWidth() + "x" + shown.getHeight() + "&"));

        tap(info, R.id.corridor_route_map);
        // Tapping the map opens directions with both ends printed to six decimal places.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=32.781100,-96.797200&destination=33.077600,-96.825600",
                shadowOf(info).getNextStartedActivity().getDataString());
        tap(info, R.id.corridor_info_valet_call);
        Intent dial = shadowOf(info).getNextStartedActivity();
        // The call button only fills in a dial intent and does not start a call.
        assertEquals(Intent.ACTION_DIAL + " tel:+12145550100", dial.getAction() + " " + dial.getDataString());
        tap(info, R.id.corridor_info_valet_chat);
        assertEquals(Arrays.asList(Intercom.SCREEN_CONVERSATIONS), Intercom.client().getDisplayedScreens());
    }

    @Test
    public void launchingSoonCorridorOffersAnEmail() throws Exception {
        // These coordinates are the marker of the corridor that has not launched, which opens the
        // launching-soon screen and not a schedule.
        LaunchingSoonHubActivity hub = Robolectric.buildActivity(LaunchingSoonHubActivity.class, openFromMap(33.1507, -96.8236)).setup().get();
        assertEquals("6801 Gaylord Pkwy, Frisco, TX 75034", hub.getSupportActionBar().getTitle());
        assertTrue(text(hub.getWindow().getDecorView(), R.id.launching_soon_body).startsWith("Service from 6801 Gaylord Pkwy"));
        tap(hub, R.id.launching_soon_email_button);
        // The started intent carries the mail intent as its EXTRA_INTENT, as a chooser does, so
        // the test unwraps it first.
        Intent mail = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " [team@mail.example] I am interested in Frisco Station",
                mail.getAction() + " " + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body begins with three newlines, which leave room to write, followed by the
        // signed-up member's name and email.
        assertEquals("\n\n\nAda Rider, ada@mail.example", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
