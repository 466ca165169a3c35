/*
 * Tests Home's update prompt. Each test sets a feature toggle, as a system property, to a build
 * number above the app's own, starts the test backend, signs up a complete member and opens Home.
 * The mandatory toggle brings the prompt back on every resume, and its positive button opens the
 * store page. The optional toggle is shown once and not again on an immediate resume. It returns
 * only after the stored last-shown time is moved back a day and a minute. tearDown clears both
 * properties and stops the backend so that one test's toggle does not reach the next.
 */
package com.talsanex.unified.ui.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.service.UserService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's update prompt from the feature toggles, against the app's build version 1901010000 (the
 * manifest's carma.build.version).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptJobTest {

    /**
     * openHome sets one of these properties before the backend starts, and tearDown clears both.
     */
    private static final String MANDATORY = "featureToggle.carmaForceUpdateTsAndroid";
    private static final String OPTIONAL = "featureToggle.carmaOptionalUpdateTsAndroid";

    /**
     * Assigned in openHome and handed to stopBackend in tearDown.
     */
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty(MANDATORY);
        System.clearProperty(OPTIONAL);
        AppTestSupport.stopBackend(server);
    }

    private ActivityController<HomeActivity> openHome(String toggle, String version) throws Exception {
        System.setProperty(toggle, version);
        server = AppTestSupport.startBackend();
        AppTestSupport.signUpCompleteMember(server);
        return Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup();
    }

    @Test
    public void mandatoryUpdateAsksOnEveryVisitAndOpensTheStore() throws Exception {
        // 1901020000 is greater than the build's 1901010000, so the toggle asks for a newer build
        // than the one running.
        ActivityController<HomeActivity> home = openHome(MANDATORY, "1901020000");
        AlertDialog prompt = waitForPrompt(null);
        assertEquals(app.getString(R.string.update_available_body), shadowOf(prompt).getMessage().toString());

        // Leaving and returning must raise a new dialog. waitForPrompt(prompt) accepts only a
        // dialog object other than the first one.
        home.pause().resume();
        waitForPrompt(prompt);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), storeOpened(home.get()));
    }

    @Test
    public void optionalUpdateAsksAtMostOnceADay() throws Exception {
        ActivityController<HomeActivity> home = openHome(OPTIONAL, "1901020000");
        AlertDialog prompt = waitForPrompt(null);
        // Declining the optional prompt must start nothing; storeOpened finds no view intent and
        // returns null.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(storeOpened(home.get()));

        home.pause().resume();
        AppTestSupport.idle();
        // After the resume has run, the latest dialog is still the first object, proving no new
        // prompt was made within the day.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // (24 × 60 + 1) minutes = 1441 minutes; × 60,000 ms = 86,460,000 ms. That places the last
        // showing one day and one minute in the past.
        long dayAndMinuteAgo = System.currentTimeMillis() - (24 * 60 + 1) * 60_000L;
        UserService.getInstance().getUserPersistence().persistOptionalUpdateLastShown(dayAndMinuteAgo);
        home.pause().resume();
        waitForPrompt(prompt);
    }

    /** The address of the store page Home opened, or null. */
    private static String storeOpened(HomeActivity home) {
        // Removes started intents one by one and returns the data of the first view intent. Any
        // other intents are skipped and lost, so a later call sees only newer starts.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i.getDataString();
            }
        }
        return null;
    }

    /** Waits for an update prompt other than the given one. */
    private AlertDialog waitForPrompt(AlertDialog previous) throws Exception {
        // Compares by identity, because the shadow keeps returning the last dialog made. Passing
        // null accepts any dialog at all.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(previous, prompt);
        assertEquals(app.getString(R.string.update_available_title), shadowOf(prompt).getTitle().toString());
        return prompt;
    }
}
