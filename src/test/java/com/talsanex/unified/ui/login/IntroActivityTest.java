/*
 * Checks the intro's hidden build-information screen, which opens on the fifth logo tap on the
 * pager's second page. It also checks that once the last page is reached, later launches open on
 * it. resetSingletons before each test drops in-memory singletons, and launch then lands on the
 * intro, as the cast shows.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talsanex.unified.AppTestSupport.nextStartedClass;
import static com.talsanex.unified.AppTestSupport.swipeToNextPage;
import static com.talsanex.unified.AppTestSupport.tap;
import static com.talsanex.unified.ui.login.LoginTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    /**
     * Taps the logo the given number of times; only the count on the second page matters, with
     * five as the trigger.
     */
    private static void tapLogo(Activity intro, int times) {
        for (int i = 0; i < times; i++) {
            tap(intro, R.id.app_logo);
        }
    }

    @Test
    public void logoTappedFiveTimesOnSecondPageShowsBuildInformation() {
        IntroActivity intro = (IntroActivity) launch();
        swipeToNextPage(intro.findViewById(R.id.slider));
        tapLogo(intro, 5);

        String screen = AppTestSupport.describeScreen(open(intro));
        // The summaries come from the build's metadata. The screen description is passed as the
        // failure message so a mismatch shows the whole screen.
        assertTrue(screen, screen.contains("Build version\n")
                && screen.contains("#summary: 1.0 (1) - 1901010000")
                && screen.contains("#summary: local-build")
                && screen.contains("#summary: local\n")
                && screen.contains("#summary: master"));
    }

    @Test
    public void onlyTheFifthTapOnTheSecondPageCountsAndTheLastPageIsRemembered() {
        IntroActivity intro = (IntroActivity) launch();
        ViewPager pager = intro.findViewById(R.id.slider);
        // Five taps on the first page must start nothing.
        tapLogo(intro, 5);
        assertNull(nextStartedClass(intro));

        swipeToNextPage(pager);
        // These four taps plus the five from the first page make nine, yet nothing starts, so taps
        // made on other pages are not carried over.
        tapLogo(intro, 4);
        assertNull(nextStartedClass(intro));
        tapLogo(intro, 1);
        assertEquals(BuildInformationActivity.class.getName(), nextStartedClass(intro));

        // Reaching the sign-up page once makes later starts open on it.
        swipeToSignupPage(intro);
        assertTrue(AppTestSupport.describeScreen(intro).contains("#signup_button: Sign up"));
        IntroActivity again = (IntroActivity) launch();
        // getCount() - 1 is the index of the last page, where a fresh launch must now open.
        assertEquals(pager.getAdapter().getCount() - 1, ((ViewPager) again.findViewById(R.id.slider)).getCurrentItem());
    }
}
