package com.talsanex.unified;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.stripe.android.model.Card;
import com.talsanex.backend.BackendServer;
import com.talsanex.backend.BackendState;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.PushToken;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.SharedPersistence;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the start command: resets the app's process-wide singletons between
 * tests (each test gets a fresh Application, but static fields outlive it), the steps a member
 * takes, and prints a screen.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Every test of the class runs against the backend stand-in, started before it and stopped after. */
    public abstract static class BackendTestBase {
        protected BackendServer server;

        @Before
        public void startBackend() throws Exception {
            server = AppTestSupport.startBackend();
        }

        @After
        public void stopBackend() {
            AppTestSupport.stopBackend(server);
        }
    }

    /** As BackendTestBase, with a complete member (signUpCompleteMember) logged in before each test. */
    public abstract static class CompleteMemberTestBase extends BackendTestBase {
        protected final Application app = RuntimeEnvironment.getApplication();
        protected User member;

        @Before
        public void signUpMember() {
            member = signUpCompleteMember(server);
        }

        /** Home as the app opens it for a logged-in member. */
        protected HomeActivity openHome() {
            return Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup().get();
        }

        /** The member's driver licence, submitted (its check pending). */
        protected static void addDriverLicense() {
            UserService.getInstance().addDriverLicense("Dana", "", "Rivera", "TX", "31415926", new Date(0)).blockingAwait();
        }
    }

    public static void resetSingletons() throws Exception {
        setStatic(AppState.class, "instance", null);
        setStatic(UserService.class, "sInstance", null);
    }

    /**
     * Starts the backend stand-in on a free port and points the app at it (REST and card tokens).
     */
    public static BackendServer startBackend() throws Exception {
        resetSingletons();
        BackendServer server = BackendServer.start(0);
        System.setProperty("denali.url", server.getBaseUrl());
        System.setProperty("stripe.url", server.getBaseUrl());
        System.setProperty("google.maps.url", "http://localhost:" + server.getPort());
        return server;
    }

    /**
     * startBackend with the corridors' time zone set so that it is about noon there now: today's
     * car-share cars can then be booked whenever the test runs.
     */
    public static BackendServer startBackendAtNoon() throws Exception {
        int offsetHours = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        System.setProperty("backend.timeZone", ZoneOffset.ofHours(offsetHours).getId());
        try {
            return startBackend();
        } finally {
            System.clearProperty("backend.timeZone");
        }
    }

    public static void stopBackend(BackendServer server) {
        System.clearProperty("denali.url");
        System.clearProperty("stripe.url");
        System.clearProperty("google.maps.url");
        if (server != null) {
            server.stop();
        }
    }

    /** The intent Android's launcher starts the app with. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Creates Picasso's provider as Android does at process start (Robolectric creates manifest
     * providers only on first use), so Picasso.get() has its context.
     */
    public static void installPicassoProvider() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.talsanex.unified.com.squareup.picasso");
    }

    public static void grantLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The current terms of service accepted, as on an earlier sign-up attempt (nothing when already accepted). */
    public static void acceptTermsOfService() {
        UserService userService = UserService.getInstance();
        String terms = userService.getNonAcceptedTos().blockingGet();
        if (terms != null) {
            userService.setAcceptedTos(terms);
        }
    }

    /** Signs a member up through UserService (a US phone number), stored as the sign-up screen stores it. */
    public static void signUp(String email, String password, String firstName, String lastName, String phoneNumber) {
        UserService.getInstance().signUp(email, password, firstName, lastName, "US", phoneNumber).blockingAwait();
    }

    /** The text message the stand-in sent last. */
    public static BackendState.Message lastTextMessage(BackendServer server) {
        List<BackendState.Message> sms = server.smsOutbox();
        return sms.get(sms.size() - 1);
    }

    /** Verifies the member's phone with the code the stand-in texted last. */
    public static void verifyPhoneWithLastTextedCode(BackendServer server) {
        UserService.getInstance().verifyPhone(lastTextMessage(server).code).blockingAwait();
    }

    /** The card and licence steps skipped: a complete login. */
    public static void skipCardAndLicenceSteps() {
        AppState appState = AppState.getInstance(RuntimeEnvironment.getApplication());
        appState.skipCreditCardStep();
        appState.skipDriverLicenseStep();
    }

    /** Adds the card (expiring 12/30) as the member's default, through the card-token stand-in and /cc. */
    public static void addDefaultCard(String cardNumber) {
        UserService.getInstance().addCreditCard(new Card(cardNumber, 12, 30, "123"), true).blockingGet();
    }

    /**
     * Accepts the terms, signs up dana@example.com (password secret1) through UserService against
     * the stand-in, verifies the phone with the SMS code from its outbox and skips the card and
     * licence steps: a complete login.
     */
    public static User signUpCompleteMember(BackendServer server) {
        return signUpCompleteMember(server, "dana@example.com", "secret1", "Dana", "Rivera", "2145550147");
    }

    public static User signUpCompleteMember(BackendServer server, String email, String password, String firstName,
                                            String lastName, String phoneNumber) {
        acceptTermsOfService();
        signUp(email, password, firstName, lastName, phoneNumber);
        verifyPhoneWithLastTextedCode(server);
        skipCardAndLicenceSteps();
        return AppState.getInstance(RuntimeEnvironment.getApplication()).getUser();
    }

    /**
     * Signs a new member up through the app, adds a card and books today's first car-share car as
     * its driver; returns that booking as the app lists it (persisted as upcoming).
     */
    public static Booking signUpAndBookCarShareCar() {
        UserService userService = UserService.getInstance();
        signUp("dana@example.com", "secret", "Dana", "Driver", "2145550123");
        addDefaultCard("4242424242424242");
        long now = System.currentTimeMillis();
        Corridor carShare = userService.getCorridors(now, Corridor.ListDto::getShareCorridors).blockingGet().get(0);
        CorridorTrip trip = userService.getCorridorTrips(carShare, now).blockingGet().getTrips().get(0);
        userService.createBooking(trip, true, false).blockingGet();
        return userService.getUpcomingBookings().blockingGet().get(0);
    }

    /** The push token as the app stored it. */
    public static PushToken storedPushToken() {
        return new SharedPersistence(CarmaRidePoolApp.getInstance().getKeyValuePersistence()).pushTokenPersistence.get();
    }

    /** The dialog shown last, or null when none is showing. */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog;
    }

    /** The message of the dialog shown last (platform or support AlertDialog), or null. */
    public static String latestDialogMessage() {
        Dialog dialog = shownDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Title and message of the dialog shown last, or null when none is showing. */
    public static String shownDialogText() {
        Dialog dialog = shownDialog();
        if (dialog == null) {
            return null;
        }
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
    }

    /** Waits for a dialog to show; returns its title and message (shownDialogText). */
    public static String waitForShownDialogText() throws Exception {
        waitUntil(() -> shownDialogText() != null);
        return shownDialogText();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE / NEGATIVE) of the dialog shown last. */
    public static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Picks the entry of the list dialog shown last whose text starts with the given one. */
    public static void pickFromListDialog(String startOfEntry) {
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(startOfEntry)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + startOfEntry);
    }

    /** Taps the item of Home's drawer; returns the intent of the screen it started, or null. */
    public static Intent tapDrawerItem(Activity home, int itemId) {
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops what was started before
        }
        ((android.support.design.widget.NavigationView) home.findViewById(R.id.left_drawer)).getMenu()
                .performIdentifierAction(itemId, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    /** A tap, then the looper runs (ButterKnife's listeners ignore a second tap in the same turn). */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    public static void tap(Activity activity, int viewId) {
        tap(activity.findViewById(viewId));
    }

    /** The text of the TextView with this id below the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the field of the ErrorHandlingTextInputLayout with this id. */
    public static void type(Activity activity, int layoutId, String text) {
        ((ErrorHandlingTextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /** The text of the field of the ErrorHandlingTextInputLayout with this id. */
    public static String fieldText(Activity activity, int layoutId) {
        return ((ErrorHandlingTextInputLayout) activity.findViewById(layoutId)).getText();
    }

    public static boolean markedInvalid(Activity activity, int layoutId) {
        return ((ErrorHandlingTextInputLayout) activity.findViewById(layoutId)).getError() != null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads talk to
     * the backend; fails after ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        waitUntil(condition, AppTestSupport::idle);
        idle();
    }

    /** Like waitUntil, but the main looper's clock moves on as well, so animations and delayed steps run. */
    public static void waitUntilAdvancingClock(Callable<Boolean> condition) throws Exception {
        waitUntil(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
    }

    private static void waitUntil(Callable<Boolean> condition, Runnable step) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            step.run();
            Thread.sleep(20);
        }
    }

    /**
     * A finger drag from right to left across the pager, then the frames of its settling scroll
     * (Robolectric draws no frames by itself).
     */
    public static void swipeToNextPage(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w - 10 - i * (w - 20) / 10f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10, y, 0));
        for (int i = 0; i < 100 && pager.getScrollX() != pager.getCurrentItem() * w; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        idle();
    }

    /** A finger dragging the view down far enough to refresh it. */
    public static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The component of the next activity the given one started, or null. */
    public static String nextStartedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** The visible views of the activity's window as indented lines of "type #id: text". */
    public static String describeScreen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                out.append(": ").append(text.toString().replace('\n', ' '));
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
