package com.talsanex.unified;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import com.talsanex.backend.BackendServer;
import com.talsanex.backend.BackendState;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.service.UserService;
import com.stripe.android.model.Card;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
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
