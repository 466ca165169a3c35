/*
 * Checks the terms-of-service screen, reached from the intro's sign-up button and from Home,
 * against the backend of BackendTestBase. Accept works only once the text has been scrolled to the
 * end, so scrollToEnd sends real touch drags. The tests cover accepting once, the toast when
 * accept is tapped too early, and the decline dialog. They also cover the Home path for a user
 * already stored on the server, and short terms that need no scrolling.
 */
package com.talsanex.unified.ui.termsofservice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.ui.login.IntroActivity;
import com.talsanex.unified.ui.login.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.talsanex.unified.AppTestSupport.*;
import static com.talsanex.unified.ui.login.LoginTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceActivityTest extends AppTestSupport.BackendTestBase {

    /** Slow finger drags from the bottom of the view to its top until it scrolls no further. */
    private static void scrollToEnd(ScrollView view) {
        float x = view.getWidth() / 2f;
        int h = view.getHeight();
        int before;
        // Drags repeat until one full pass leaves scrollY unchanged, which marks the bottom
        // whatever the content length.
        do {
            before = view.getScrollY();
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h - 5, 0));
            for (int i = 1; i <= 20; i++) {
                // Twenty moves 100 ms apart climb from h − 5 to 5 in steps of (h − 10)/20. With h
                // = 800, each step is 39.5 px and the last lands at 795 − 790 = 5.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, h - 5 - i * (h - 10) / 20f, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, x, 5, 0));
            // What the next drawn frame does after a scroll; Robolectric draws no frames.
            ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
            idle();
        } while (view.getScrollY() != before);
    }

    private static Activity tapSignUp(IntroActivity intro) throws Exception {
        tap(intro, R.id.signup_button);
        // The terms screen is started after the tap, not at once, so the test waits for it before
        // opening it.
        waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        return open(intro);
    }

    @Test
    public void termsAreAcceptedOnceBeforeSignUp() throws Exception {
        IntroActivity intro = (IntroActivity) launch();
        swipeToSignupPage(intro);
        Activity tos = tapSignUp(intro);
        // The loaded terms text includes this section heading.
        assertTrue(AppTestSupport.describeScreen(tos).contains("3. Cancelling"));

        scrollToEnd(tos.findViewById(R.id.scroll_view));
        tap(tos, R.id.accept_view);
        // The terms screen's result is handed back to the intro by hand; after accepting, the
        // intro then starts sign-up.
        returnResult(intro, tos);
        assertEquals(SignUpActivity.class.getName(), nextStartedClass(intro));

        // Accepted terms are not asked for again.
        assertTrue(tapSignUp(intro) instanceof SignUpActivity);
    }

    @Test
    public void termsNeedScrollingAndDeclineCloses() throws Exception {
        IntroActivity intro = (IntroActivity) launch();
        swipeToSignupPage(intro);
        Activity tos = tapSignUp(intro);
        tap(tos, R.id.accept_view);
        // Accept before scrolling shows this toast and leaves the screen open.
        assertEquals(tos.getString(R.string.scroll_bottom_tos), ShadowToast.getTextOfLatestToast());
        assertFalse(tos.isFinishing());

        scrollToEnd(tos.findViewById(R.id.scroll_view));
        tap(tos, R.id.decline_view);
        assertEquals("Terms of service: You need to accept the terms of service to use the app.", shownDialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(intro, tos);
        // After a decline, the intro starts nothing and stays open.
        assertEquals(null, nextStartedClass(intro));
        assertFalse(intro.isFinishing());

        // Someone who logged in on another install sees the terms on Home; Back does not leave
        // them, and declining closes the app.
        storeCompleteUser(server, "ann@example.com");
        // The user stored on the server with reset singletons makes the next launch act as a
        // signed-in user on a fresh install, so Home opens the terms.
        AppTestSupport.resetSingletons();
        Activity home = launch();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity homeTos = open(home);
        homeTos.onBackPressed();
        // Back is ignored here, so the terms cannot be skipped from Home.
        assertFalse(homeTos.isFinishing());
        scrollToEnd(homeTos.findViewById(R.id.scroll_view));
        tap(homeTos, R.id.decline_view);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(home, homeTos);
        // Declining on the Home path closes Home, which is the app leaving.
        assertTrue(home.isFinishing());
    }

    @Test
    public void termsThatFitOnTheScreenAreAcceptedWithoutScrolling() {
        // The content extra replaces the full terms with one short line that fits without
        // scrolling.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsOfServiceActivity.class)
                .putExtra("INTENT_EXTRA_CONTENT", "1. Be on time.");
        Activity tos = Robolectric.buildActivity(TermsOfServiceActivity.class, intent).setup().get();
        tap(tos, R.id.accept_view);
        // With nothing to scroll, accept finishes the screen at once.
        assertTrue(tos.isFinishing());
    }
}
