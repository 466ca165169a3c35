package com.talsanex.unified;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.service.UserService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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

    public static void stopBackend(BackendServer server) {
        System.clearProperty("denali.url");
        System.clearProperty("stripe.url");
        if (server != null) {
            server.stop();
        }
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
