package com.talsanex.unified.ui.home;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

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

import java.util.Collections;
import java.util.Date;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact support from Home's drawer: chat, call, FAQ, and e-mail from the driver licence screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.signUpCompleteMember(server);
        // a submitted licence: its status screen offers the e-mail
        UserService.getInstance().addDriverLicense("Dana", "", "Rivera", "TX", "31415926", new Date(0)).blockingAwait();
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.newIntent(app)).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
    }

    @Test
    public void chatCallFaqAndEmailOpenTheirApps() throws Exception {
        AppTestSupport.tapDrawerItem(home, R.id.chat_with_us);
        assertEquals(Collections.singletonList(Intercom.SCREEN_CONVERSATIONS), Intercom.client().getDisplayedScreens());

        Intent call = AppTestSupport.tapDrawerItem(home, R.id.call_us);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());

        Intent faq = AppTestSupport.tapDrawerItem(home, R.id.faq);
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
        assertNull(AppTestSupport.tapDrawerItem(home, R.id.faq));

        DriverLicenseActivity licence = openLicenceScreen();
        licence.findViewById(R.id.email_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_email_client), AppTestSupport.dialogMessage());
    }

    private DriverLicenseActivity openLicenceScreen() throws Exception {
        DriverLicenseActivity licence = Robolectric.buildActivity(DriverLicenseActivity.class,
                AppTestSupport.tapDrawerItem(home, R.id.driver_license)).setup().get();
        View emailPanel = licence.findViewById(R.id.email_panel);
        AppTestSupport.waitUntil(() -> emailPanel.getVisibility() == View.VISIBLE);
        return licence;
    }
}
