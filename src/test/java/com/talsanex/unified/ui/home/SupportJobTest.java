package com.talsanex.unified.ui.home;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.driverlicense.DriverLicenseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Date;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact support from Home's drawer: chat, call, FAQ, and e-mail from the driver licence screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private NavigationView drawer;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.signUpCompleteMember(server, "dana@example.com", "secret1");
        // a submitted licence: its status screen offers the e-mail
        UserService.getInstance().addDriverLicense("Dana", "", "Rivera", "TX", "31415926", new Date(0)).blockingAwait();
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup().get();
        drawer = home.findViewById(R.id.left_drawer);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops what Home itself started (the location permission request)
        }
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
    }

    @Test
    public void chatCallFaqAndEmailOpenTheirApps() throws Exception {
        drawer.getMenu().performIdentifierAction(R.id.chat_with_us, 0);
        assertEquals(Collections.singletonList(Intercom.SCREEN_CONVERSATIONS), Intercom.client().getDisplayedScreens());

        drawer.getMenu().performIdentifierAction(R.id.call_us, 0);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());

        drawer.getMenu().performIdentifierAction(R.id.faq, 0);
        Intent faq = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://www.commute-app.example/help-faq/", faq.getDataString());

        DriverLicenseActivity licence = openLicenceScreen();
        licence.findViewById(R.id.email_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(licence).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"team@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.about_email_title_driver_license), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\n\n\nDana Rivera, dana@example.com", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutBrowserOrMailAppFaqDoesNothingAndMailSaysSo() throws Exception {
        shadowOf(app).checkActivities(true);
        drawer.getMenu().performIdentifierAction(R.id.faq, 0);
        assertNull(shadowOf(home).getNextStartedActivity());

        DriverLicenseActivity licence = openLicenceScreen();
        licence.findViewById(R.id.email_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_email_client),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private DriverLicenseActivity openLicenceScreen() throws Exception {
        drawer.getMenu().performIdentifierAction(R.id.driver_license, 0);
        DriverLicenseActivity licence = Robolectric.buildActivity(DriverLicenseActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        View emailPanel = licence.findViewById(R.id.email_panel);
        AppTestSupport.waitUntil(() -> emailPanel.getVisibility() == View.VISIBLE);
        assertTrue(licence.findViewById(R.id.email_icon).isShown());
        return licence;
    }
}
