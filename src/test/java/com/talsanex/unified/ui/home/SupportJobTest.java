/*
 * Checks that each support entry in Home's drawer hands off to its outside app, and that the
 * licence screen's e-mail icon builds a prefilled message. One test reads the started intents, and
 * what the Intercom client reports as shown, directly. The other turns on Robolectric's activity
 * check so that no app resolves the intents. It then expects call and FAQ to start nothing, while
 * e-mail shows a dialog instead.
 */
package com.talsanex.unified.ui.home;

import android.content.Intent;
import android.view.View;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.ui.driverlicense.DriverLicenseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact support from Home's drawer: chat, call, FAQ, and e-mail from the driver licence screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest extends AppTestSupport.CompleteMemberTestBase {

    /**
     * Set up again before each test by setUp, after the driver licence has been added.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        addDriverLicense();  // a submitted licence: its status screen offers the e-mail
        home = openHome();
    }

    @Test
    public void chatCallFaqAndEmailOpenTheirApps() throws Exception {
        AppTestSupport.tapDrawerItem(home, R.id.chat_with_us);
        // Chat starts no intent: it goes through Intercom, so the check reads the list of screens
        // the client reports as displayed.
        assertEquals(Collections.singletonList(Intercom.SCREEN_CONVERSATIONS), Intercom.client().getDisplayedScreens());

        Intent call = AppTestSupport.tapDrawerItem(home, R.id.call_us);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());

        Intent faq = AppTestSupport.tapDrawerItem(home, R.id.faq);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://www.commute-app.example/help-faq/", faq.getDataString());

        DriverLicenseActivity licence = openLicenceScreen();
        AppTestSupport.tap(licence, R.id.email_icon);
        Intent chooser = shadowOf(licence).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the assertions below look
        // inside that wrapped intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"team@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.about_email_title_driver_license), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body opens with three newlines, leaving space above the signature of the member's
        // name and e-mail address.
        assertEquals("\n\n\nDana Rivera, dana@example.com", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutDialerBrowserOrMailAppCallAndFaqDoNothingAndMailSaysSo() throws Exception {
        // With activity checking on, starting an intent that no installed activity handles fails.
        // The drawer actions then start nothing, which tapDrawerItem reports as null.
        shadowOf(app).checkActivities(true);
        assertNull(AppTestSupport.tapDrawerItem(home, R.id.call_us));
        assertNull(AppTestSupport.tapDrawerItem(home, R.id.faq));

        DriverLicenseActivity licence = openLicenceScreen();
        AppTestSupport.tap(licence, R.id.email_icon);
        // For mail, the missing client is reported to the user in a dialog instead of being
        // silently ignored.
        assertEquals(app.getString(R.string.no_email_client), AppTestSupport.latestDialogMessage());
    }

    /**
     * Opens the licence screen from the drawer. It waits because the e-mail panel becomes visible
     * only some time after setup, and tapping the icon earlier would find it hidden.
     */
    private DriverLicenseActivity openLicenceScreen() throws Exception {
        DriverLicenseActivity licence = Robolectric.buildActivity(DriverLicenseActivity.class,
                AppTestSupport.tapDrawerItem(home, R.id.driver_license)).setup().get();
        View emailPanel = licence.findViewById(R.id.email_panel);
        AppTestSupport.waitUntil(() -> emailPanel.getVisibility() == View.VISIBLE);
        return licence;
    }
}
