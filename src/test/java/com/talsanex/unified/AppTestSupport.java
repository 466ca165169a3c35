package com.talsanex.unified;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.app.Dialog;

import com.stripe.android.model.Card;
import com.talsanex.backend.BackendServer;
import com.talsanex.backend.BackendState;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.service.UserService;
import com.stripe.android.model.Card;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the start command: resets the app's process-wide singletons between
 * tests (each test gets a fresh Application, but static fields outlive it) and prints a screen.
 */
public final class AppTestSupport {

    private AppTestSupport() {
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

    /**
     * Signs a new member up through the app, adds a card and books today's first car-share car as
     * its driver; returns that booking as the app lists it (persisted as upcoming).
     */
    public static Booking signUpAndBookCarShareCar() {
        UserService userService = UserService.getInstance();
        userService.signUp("dana@example.com", "secret", "Dana", "Driver", "US", "2145550123").blockingAwait();
        userService.addCreditCard(new Card("4242424242424242", 12, 2035, "123"), true).blockingGet();
        long now = System.currentTimeMillis();
        Corridor carShare = userService.getCorridors(now, Corridor.ListDto::getShareCorridors).blockingGet().get(0);
        CorridorTrip trip = userService.getCorridorTrips(carShare, now).blockingGet().getTrips().get(0);
        userService.createBooking(trip, true, false).blockingGet();
        return userService.getUpcomingBookings().blockingGet().get(0);
    }

    public static void stopBackend(BackendServer server) {
        System.clearProperty("denali.url");
        System.clearProperty("stripe.url");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Creates Picasso's provider as Android does at process start (Robolectric creates manifest
     * providers only on first use), so Picasso.get() has its context.
     */
    public static void installPicassoProvider() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.talsanex.unified.com.squareup.picasso");
    }

    /**
     * A member as the sign-up screens leave one: signed up through UserService, phone verified with
     * the SMS code from the stand-in's outbox, a default card added (card-token stand-in, then /cc)
     * unless cardNumber is null, terms accepted and the licence step skipped. Returns the member id.
     */
    public static long signUpMemberWithCard(BackendServer server, String email, String cardNumber) {
        UserService userService = UserService.getInstance();
        userService.signUp(email, "secret1", "Sam", "Rider", "US", "2145550123").blockingAwait();
        List<BackendState.Message> sms = server.smsOutbox();
        userService.verifyPhone(sms.get(sms.size() - 1).code).blockingAwait();
        AppState appState = AppState.getInstance(RuntimeEnvironment.getApplication());
        if (cardNumber != null) {
            userService.addCreditCard(new Card(cardNumber, 12, 30, "123"), true).blockingGet();
        } else {
            appState.skipCreditCardStep();
        }
        String terms = userService.getNonAcceptedTos().blockingGet();
        if (terms != null) {
            userService.setAcceptedTos(terms);
        }
        appState.skipDriverLicenseStep();
        return appState.getUser().getMemberId();
    }

    /** The message of the dialog shown last (platform or support AlertDialog), or null. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE / NEGATIVE) of the dialog shown last. */
    public static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accepts the terms, signs up dana@example.com (password secret1) through UserService against
     * the stand-in, verifies the phone with the SMS code from its outbox and skips the card and
     * licence steps: a complete login.
     */
    public static com.talsanex.unified.model.User signUpCompleteMember(BackendServer server) {
        UserService userService = UserService.getInstance();
        userService.setAcceptedTos(userService.getNonAcceptedTos().blockingGet());
        userService.signUp("dana@example.com", "secret1", "Dana", "Rivera", "US", "2145550147").blockingAwait();
        java.util.List<com.talsanex.backend.BackendState.Message> sms = server.smsOutbox();
        userService.verifyPhone(sms.get(sms.size() - 1).code).blockingAwait();
        AppState appState = AppState.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        appState.skipCreditCardStep();
        appState.skipDriverLicenseStep();
        return appState.getUser();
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

    /** Types into the field of the ErrorHandlingTextInputLayout with this id. */
    public static void type(Activity activity, int layoutId, String text) {
        ((com.talsanex.unified.ui.utils.ErrorHandlingTextInputLayout) activity.findViewById(layoutId))
                .getEditText().setText(text);
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads talk to
     * the backend; fails after ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title and message of the dialog shown last, or null when none is showing. */
    public static String shownDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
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
