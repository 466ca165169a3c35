/*
 * Walks AppState through its sign-up steps with plain User objects and no backend, asking
 * LoginScreenFlow after each change which screen comes next. The order is: no user opens the
 * intro, login opens phone verification, a verified phone opens payments, a skipped card opens the
 * licence, and an added licence opens Home. Further tests check that stored state outlives
 * resetSingletons, that logout ends only a complete login, and that a less complete user moves the
 * state back.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.User;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * AppState's order of sign-up steps and its transitions, each state opened by LoginScreenFlow.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenFlowTest {

    private AppState appState;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        appState = AppState.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A bare activity stands as the caller. openNextActivity must finish it and start one screen,
     * whose class name is returned.
     */
    private String nextScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        LoginScreenFlow.openNextActivity(caller);
        assertTrue(caller.isFinishing());
        return AppTestSupport.nextStartedClass(caller);
    }

    @Test
    public void signUpStepsComeInOrderAndEachOpensItsScreen() {
        assertEquals(IntroActivity.class.getName(), nextScreen());

        appState.login(new User());
        assertEquals(VerifyPhoneNumberActivity.class.getName(), nextScreen());

        appState.skipCreditCardStep();  // not this state's step: ignored
        assertEquals(VerifyPhoneNumberActivity.class.getName(), nextScreen());

        appState.phoneVerified();
        assertEquals(SignupPaymentsActivity.class.getName(), nextScreen());

        appState.skipCreditCardStep();
        assertEquals(SignupDriverLicenseActivity.class.getName(), nextScreen());

        appState.driverLicenseAdded();
        assertEquals(HomeActivity.class.getName(), nextScreen());
        assertTrue(appState.isCompleteLoggedIn());
        // Adding the licence through AppState also sets the flag on the stored user.
        assertTrue(appState.getUser().isDriverLicenseAdded());
    }

    @Test
    public void storedUserAndSkipFlagsSurviveARestart() throws Exception {
        User user = new User();
        user.setPhoneVerified();
        user.setValidCreditCardAdded();
        appState.login(user);
        assertEquals(SignupDriverLicenseActivity.class.getName(), nextScreen());
        // With phone and card already set on the user, skipping the licence completes sign-up,
        // which must still hold after the restart below.
        appState.skipDriverLicenseStep();

        // Dropping the singletons forces getInstance to rebuild AppState from what was stored, as
        // a new process would.
        AppTestSupport.resetSingletons();
        appState = AppState.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(appState.isCompleteLoggedIn());
        assertEquals(HomeActivity.class.getName(), nextScreen());
    }

    @Test
    public void logoutOnlyEndsACompleteLogin() {
        User user = new User();
        appState.login(user);
        appState.logout();
        // While sign-up is incomplete, logout leaves the user in place.
        assertTrue(appState.userExists());

        user.setPhoneVerified();
        user.setValidCreditCardAdded();
        user.setDriverLicenseAdded();
        // With all three flags set, the updated user makes the login complete, so the next logout
        // removes it and the flow returns to the intro.
        appState.updateUser(user);
        appState.logout();
        assertFalse(appState.userExists());
        assertEquals(IntroActivity.class.getName(), nextScreen());
    }

    @Test
    public void aNewerUserCanMoveTheStateBack() {
        User user = new User();
        user.setPhoneVerified();
        user.setValidCreditCardAdded();
        user.setDriverLicenseAdded();
        appState.login(user);
        assertTrue(appState.isCompleteLoggedIn());

        // A fresh user with no flags sends a complete login back to phone verification.
        appState.updateUser(new User());
        assertEquals(VerifyPhoneNumberActivity.class.getName(), nextScreen());
    }
}
