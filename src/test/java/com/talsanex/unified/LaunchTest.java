/*
 * Checks a cold start with no stored user: the launcher intent resolves to Home, Home finishes and
 * starts Intro, and Intro then goes through setup.
 */
package com.talsanex.unified;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.login.IntroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Clears the AppState and UserService instances left by earlier tests, since static fields
        // outlive the fresh Application each test gets.
        AppTestSupport.resetSingletons();
    }

    @Test
    public void launcherWithNoUserStoredEndsOnIntro() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CarmaRidePoolApp);
        Intent launch = AppTestSupport.launcherIntent();
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        // Only create() runs, so the redirect to Intro and the finish are both done while Home is
        // being created.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).create();
        assertTrue(home.get().isFinishing());
        Intent next = org.robolectric.Shadows.shadowOf(home.get()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        Activity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        // The first line of describeScreen is the activity's simple class name, so this holds
        // whenever setup() returned without throwing.
        assertTrue(AppTestSupport.describeScreen(intro).contains("IntroActivity"));
    }
}
