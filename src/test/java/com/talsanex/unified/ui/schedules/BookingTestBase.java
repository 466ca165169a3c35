package com.talsanex.unified.ui.schedules;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The booking tests' set-up: the backend stand-in and a
 * member's steps on the way to a booking.
 */
public abstract class BookingTestBase extends AppTestSupport.BackendTestBase {

    /** The backend stand-in, and Picasso's provider as Android creates it at process start. */
    @Before
    @Override
    public void startBackend() throws Exception {
        super.startBackend();
        AppTestSupport.installPicassoProvider();
    }

    /**
     * A member as the sign-up screens leave one: signed up, phone verified with the texted code,
     * the default card added (unless card is null), terms accepted and the licence step skipped;
     * the outside check then set the licence to the status (unless null). Returns the member id.
     */
    protected long member(String email, String card, String licence) {
        AppTestSupport.signUp(email, "secret1", "Sam", "Rider", "2145550123");
        AppTestSupport.verifyPhoneWithLastTextedCode(server);
        AppState appState = AppState.getInstance(RuntimeEnvironment.getApplication());
        if (card != null) {
            AppTestSupport.addDefaultCard(card);
        } else {
            appState.skipCreditCardStep();
        }
        AppTestSupport.acceptTermsOfService();
        appState.skipDriverLicenseStep();
        long id = appState.getUser().getMemberId();
        if (licence != null) {
            licence(id, licence);
        }
        return id;
    }

    protected void licence(long memberId, String status) {
        server.state().setDriverLicenseStatus(memberId, status);
        UserService.getInstance().getOwnUser().blockingGet();
    }

    /** A corridor or share corridor, loaded (and stored) as the map loads them. */
    public static Corridor corridor(int id) {
        for (Corridor c : UserService.getInstance().getCorridors(System.currentTimeMillis(), list -> {
            List<Corridor> all = new ArrayList<>(list.getCorridors());
            all.addAll(list.getShareCorridors());
            return all;
        }).blockingGet()) {
            if (c.getId() == id) return c;
        }
        throw new AssertionError("no corridor " + id);
    }

    /** Home from the launcher; on resume it loads (and stores) the member's upcoming bookings. */
    public static HomeActivity home() throws Exception {
        HomeActivity home = MemberHome.openHome();
        AppTestSupport.waitUntil(() -> UserService.getInstance().getUserPersistence().zoomBookingsPersistence.get() != null);
        return home;
    }

    /** Opens the schedule, with nextDay paged to the next service day (after today: before every cutoff). */
    public static <T extends SchedulesActivity> ActivityController<T> open(Class<T> type, Intent intent, boolean nextDay) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CorridorViewPager pager = controller.get().findViewById(R.id.corridor_departure_pager);
        AppTestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2);
        if (nextDay) {
            controller.get().findViewById(R.id.schedule_next_corridor_imagebutton).performClick();
            AppTestSupport.waitUntil(() -> pager.getCurrentItem() == 1);
        }
        return controller;
    }

    /** The first trip of the page shown, and its seat button. */
    public static CorridorTrip firstTrip(SchedulesActivity schedules) {
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        return ((CorridorPaginatorAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getTrips().get(0);
    }

    public static TextView firstSeatButton(SchedulesActivity schedules) {
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        ViewGroup rows = pager.findViewWithTag(((CorridorPaginatorAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()))
                .findViewById(R.id.schedules_list_container);
        return rows.getChildAt(0).findViewById(R.id.available_seats_button);
    }

    /** Taps the first seat, checks the confirm dialog's text and confirms. */
    public static void bookFirstTrip(SchedulesActivity schedules, String dialogText) throws Exception {
        firstSeatButton(schedules).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.latestDialogMessage() != null);
        assertEquals(dialogText, AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Home opens the schedule (1969), the next day's first trip is booked, Home opens the confirmation (1970). */
    public static ShadowActivity.IntentForResult bookFromHome(HomeActivity home, Class<? extends SchedulesActivity> type,
                                                               Intent schedule, String dialogText) throws Exception {
        home.startActivityForResult(schedule, 1969);
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        SchedulesActivity schedules = open(type, opened.intent, true).get();
        bookFirstTrip(schedules, dialogText);
        AppTestSupport.waitUntil(schedules::isFinishing);
        shadowOf(home).receiveResult(opened.intent, shadowOf(schedules).getResultCode(), shadowOf(schedules).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** Books the index-th trip of the page-th schedule page of corridor 2 through UserService. */
    public static Booking book(int page, int index, String role) {
        UserService userService = UserService.getInstance();
        Corridor corridor = corridor(2);
        CorridorTripList list = userService.getCorridorTrips(corridor, 0).blockingGet();
        for (int i = 0; i < page; i++) {
            list = userService.getCorridorTrips(corridor, list.getNextTimeWindow().getFrom(), list.getNextTimeWindow().getTo()).blockingGet();
        }
        CorridorTrip trip = list.getTrips().get(index);
        trip.setRole(role);
        return userService.createBooking(trip, true, false).blockingGet();
    }
}
