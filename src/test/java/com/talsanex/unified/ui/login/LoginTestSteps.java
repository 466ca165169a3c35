package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.R;
import com.talsanex.unified.ui.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.talsanex.unified.AppTestSupport.idle;
import static com.talsanex.unified.AppTestSupport.tap;
import static com.talsanex.unified.AppTestSupport.type;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the login screens: open the app, swipe the intro, type, tap.
 */
public final class LoginTestSteps {

    private LoginTestSteps() {
    }

    /**
     * Starts the launcher activity (Home). When it hands on to the screen LoginScreenFlow picks,
     * that screen is opened and returned.
     */
    public static Activity launch() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, AppTestSupport.launcherIntent()).create();
        if (home.get().isFinishing()) {
            return open(home.get());
        }
        home.start().postCreate(null).resume().visible();
        idle();
        return home.get();
    }

    /** Opens, as Android would, the activity the given one started last. */
    public static Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    /** Swipes the intro to its last page, the one with "Sign up" and "Log in". */
    public static void swipeToSignupPage(IntroActivity intro) {
        ViewPager pager = intro.findViewById(R.id.slider);
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            AppTestSupport.swipeToNextPage(pager);
        }
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** A user who has just signed up (phone +1 214 555 0123, not verified yet). */
    public static void storeSignedUpUser(String email) {
        AppTestSupport.signUp(email, "secret1", "Ann", "Lee", "2145550123");
    }

    /** A user who has signed up and verified the phone: next come the card and licence steps. */
    public static void storeVerifiedUser(BackendServer backend, String email) {
        storeSignedUpUser(email);
        AppTestSupport.verifyPhoneWithLastTextedCode(backend);
    }

    /** Taps the link (clickable span) of the text view that starts with the given text. */
    public static void tapLink(TextView view, String startOfLink) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.length()).toString().startsWith(startOfLink)) {
                span.onClick(view);
                idle();
                return;
            }
        }
        throw new AssertionError("no link " + startOfLink + " in " + text);
    }

    /**
     * A user who signed up, verified the phone and skipped the card and licence steps, stored as
     * the app stores a login. Terms of service are left as they are.
     */
    public static void storeCompleteUser(BackendServer backend, String email) {
        storeVerifiedUser(backend, email);
        AppTestSupport.skipCardAndLicenceSteps();
    }

    /** A tap as the finger gives it: down and up on the view's middle. */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** An account that signed up and verified its phone through the app, then logged out. */
    public static void createAccount(BackendServer backend, String email) {
        storeCompleteUser(backend, email);
        AppState.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    /** Types the e-mail address and password into the login screen and taps Log in. */
    public static void logIn(Activity logIn, String email, String password) {
        type(logIn, R.id.email_layout, email);
        type(logIn, R.id.password_layout, password);
        tap(logIn, R.id.login_button);
    }
}
