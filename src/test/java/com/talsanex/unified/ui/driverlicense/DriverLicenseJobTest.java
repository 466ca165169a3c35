/*
 * Walks the driver licence flow through its screens by hand: Robolectric records started
 * activities without running them, so each test builds the next activity from the recorded intent,
 * drives the lifecycle of the one it leaves, and returns results with receiveResult. Licence data
 * reaches the entry form either by typing or from a fake barcode scanner result carrying AAMVA
 * text built by aamva. The member's licence state is read back through UserService and AppState,
 * and pushes are delivered by starting the app's Firebase messaging service with the push data as
 * intent extras. CompleteMemberTestBase supplies the app, server and signed-in member.
 */
package com.talsanex.unified.ui.driverlicense;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.fcm.CarmaFirebaseMessagingService;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.intercom.android.sdk.Intercom;

import static com.talsanex.unified.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Driver licence from the drawer, typed or scanned; PENDING on the status screen; the approval
 * push and Home's banner.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLicenseJobTest extends AppTestSupport.CompleteMemberTestBase {

    @Test
    public void typedLicenceIsPendingThenTheApprovalPushShowsHomesBanner() throws Exception {
        // launcherIntent starts Home as the launcher would; the drawer tap returns the status
        // screen's intent, and Home is paused and stopped as if that screen covered it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup();
        Intent statusIntent = tapDrawerItem(home.get(), R.id.driver_license);
        home.pause().stop();
        ActivityController<DriverLicenseActivity> status = Robolectric.buildActivity(DriverLicenseActivity.class, statusIntent).setup();
        TextView title = status.get().findViewById(R.id.title);
        // A member with no licence on file sees the add-licence title.
        assertEquals(app.getString(R.string.driver_license_choice_title_add_license), title.getText().toString());

        status.get().findViewById(R.id.license_add_button).performClick();
        // The add button opens a choice list; "Enter" starts the form, whose intent is then taken
        // from the status screen's started activities.
        pickFromListDialog("Enter");
        Intent formIntent = shadowOf(status.get()).getNextStartedActivity();
        status.pause().stop();
        EnterDriverLicenseActivity enter = Robolectric.buildActivity(EnterDriverLicenseActivity.class, formIntent).setup().get();
        // Ticked here; in the incomplete-form test, where it stays unticked, the empty middle name
        // is marked invalid.
        enter.findViewById(R.id.no_middlename_checkbox).performClick();
        // Focusing the date field opens a DatePickerDialog; after idling, the test sets 5 March
        // 1990 (month 2, since DatePicker months count from 0) and confirms it.
        enter.findViewById(R.id.date_of_birth_edit_text).requestFocus();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 2, 5);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pickFromListDialog("TX - Texas");  // the state picker opens as the date picker closes
        type(enter, R.id.license_number_layout, "31415926");
        enter.findViewById(R.id.verify_license).performClick();
        // The form finishes once the server accepts the licence; the clock is advanced while
        // waiting so delayed main-looper work can run.
        waitUntilAdvancingClock(enter::isFinishing);

        // Hands the status screen the form's result code as onActivityResult would, then resumes
        // it so it shows the pending title.
        shadowOf(status.get()).receiveResult(formIntent, shadowOf(enter).getResultCode(), null);
        status.start().resume();
        waitUntil(() -> app.getString(R.string.driver_license_choice_title_pending).equals(title.getText().toString()));
        status.pause().stop().destroy();

        // Home is back in front before the push, and the server already reports OK so whatever the
        // app loads after the push sees the approval.
        home.restart().resume();
        server.state().setDriverLicenseStatus(member.getMemberId(), "OK");
        // An approval push with a sender; Home shows its congratulations banner once the app has
        // handled it.
        push(new Intent().putExtra("from", "sender").putExtra("type", "driver_license_approved"));
        View banner = home.get().findViewById(R.id.congratulations);
        waitUntilAdvancingClock(() -> banner.getVisibility() == View.VISIBLE);
    }

    @Test
    public void scannedLicenceFillsTheFormAndBadScansShowTheirDialog() throws Exception {
        DriverLicenseActivity status = Robolectric.buildActivity(DriverLicenseActivity.class,
                new Intent(app, DriverLicenseActivity.class)).setup().get();
        // Each row is scan format, scan text and the name of the string resource the error dialog
        // must show. A QR code is refused even with valid text; an empty DBB (birth date) element
        // gives the second failure text; an expiry in 2020 is expired, while 12312035 passes.
        String[][] badScans = {
                {"QR_CODE", aamva("12312035"), "signup_driver_license_scan_failed"},
                {"PDF_417", "not a licence", "signup_driver_license_scan_failed"},
                {"PDF_417", aamva("12312035").replace("DBB03051990", "DBB"), "signup_driver_license_scan_failed2"},
                {"PDF_417", aamva("01012020"), "signup_driver_license_expired"},
        };
        for (String[] c : badScans) {
            // Feeds the result straight to the status screen; no form may start, and dismissing
            // the dialog lets the next round read its own dialog.
            shadowOf(status).receiveResult(startScan(status), Activity.RESULT_OK, scanResult(c[0], c[1]));
            idle();
            assertNull(shadowOf(status).getNextStartedActivity());
            // getIdentifier turns the resource name in c[2] into its id, so the expected text
            // comes from the app's own strings.
            assertEquals(app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())), latestDialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // An older licence with neither given-names element opens the form with them empty.
        shadowOf(status).receiveResult(startScan(status), Activity.RESULT_OK,
                scanResult("PDF_417", aamva("12312035").replace("\nDACDANA\nDADLEE", "")));
        EnterDriverLicenseActivity noNames = Robolectric.buildActivity(EnterDriverLicenseActivity.class,
                shadowOf(status).getNextStartedActivity()).setup().get();
        assertEquals("", fieldText(noNames, R.id.first_name_layout));
        // The family name element, RIVERA, appears in title case.
        assertEquals("Rivera", fieldText(noNames, R.id.last_name_layout));

        Intent scanIntent = startScan(status);
        // The scanner is asked for PDF417 codes only.
        assertEquals("PDF_417", scanIntent.getStringExtra("SCAN_FORMATS"));
        shadowOf(status).receiveResult(scanIntent, Activity.RESULT_OK, scanResult("PDF_417", aamva("12312035")));
        EnterDriverLicenseActivity enter = Robolectric.buildActivity(EnterDriverLicenseActivity.class,
                shadowOf(status).getNextStartedActivity()).setup().get();
        assertEquals("Lee", fieldText(enter, R.id.middle_name_layout));
        assertEquals("TX", fieldText(enter, R.id.state_layout));
        assertEquals("31415926", fieldText(enter, R.id.license_number_layout));
        // Only the year is compared, leaving the date's display format free.
        assertTrue(fieldText(enter, R.id.date_of_birth_layout).contains("1990"));
        enter.findViewById(R.id.verify_license).performClick();
        waitUntilAdvancingClock(enter::isFinishing);
        // Submitting the scanned form leaves the member's licence check PENDING.
        assertEquals(User.DriverLicenseStatus.PENDING, UserService.getInstance().getOwnUser().blockingGet().getDriverLicenseCheckStatus());
    }

    @Test
    public void incompleteFormMarksItsFieldsAndSendsNothing() throws Exception {
        // createIntent with null opens an empty form with no scanned data.
        EnterDriverLicenseActivity enter = Robolectric.buildActivity(EnterDriverLicenseActivity.class,
                EnterDriverLicenseActivity.createIntent(app, null)).setup().get();
        type(enter, R.id.state_layout, "Texas");
        tap(enter, R.id.verify_license);
        // Middle name (its no-middle-name box unticked), date of birth and licence number are
        // empty, so each is marked; the typed state is not.
        for (int id : new int[]{R.id.middle_name_layout, R.id.date_of_birth_layout, R.id.license_number_layout}) {
            assertTrue(markedInvalid(enter, id));
        }
        assertFalse(markedInvalid(enter, R.id.state_layout));
        // Still UNAVAILABLE, so nothing was submitted.
        assertEquals(User.DriverLicenseStatus.UNAVAILABLE, UserService.getInstance().getOwnUser().blockingGet().getDriverLicenseCheckStatus());
    }

    @Test
    public void onlyTheApprovalPushValidatesAndTheBannerShowsOnce() throws Exception {
        // Neither a push of another type nor an approval addressed to the Intercom SDK validates
        // the licence; the Intercom one becomes a pending Intercom push.
        push(new Intent().putExtra("type", "booking_reminder"));
        push(new Intent().putExtra("receiver", "intercom_sdk").putExtra("type", "driver_license_approved"));
        assertFalse(AppState.getInstance(app).getUser().isDriverLicenseVerified());
        assertEquals(1, Intercom.client().getPendingPushes().size());

        // the approval notification tapped: Android starts the launcher with the push's data
        Intent tapped = launcherIntent().putExtra("type", "driver_license_approved");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tapped).setup().get();
        // Starting Home from the tapped notification validates the licence and has Intercom
        // display one screen.
        assertTrue(AppState.getInstance(app).getUser().isDriverLicenseVerified());
        assertEquals(1, Intercom.client().getDisplayedScreens().size());
        View banner = home.findViewById(R.id.congratulations);
        waitUntilAdvancingClock(() -> banner.getVisibility() == View.VISIBLE);
        // The banner shows, then hides by itself; a later approval push must not bring it back
        // within the next 3 seconds of main-looper time.
        waitUntilAdvancingClock(() -> banner.getVisibility() == View.GONE);
        push(new Intent().putExtra("type", "driver_license_approved"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Delivers a push as Firebase does: the data as extras of the service's start intent. */
    private void push(Intent data) {
        // create() then startCommand with flags 0 and start id 1 runs the service's onCreate and
        // onStartCommand with the push data as the start intent.
        Robolectric.buildService(CarmaFirebaseMessagingService.class, data.setClass(app, CarmaFirebaseMessagingService.class))
                .create().startCommand(0, 1);
    }

    /** Add licence, then "scan" in the choice dialog; returns the scanner intent. */
    private static Intent startScan(DriverLicenseActivity status) {
        status.findViewById(R.id.license_add_button).performClick();
        pickFromListDialog("Scan");
        return shadowOf(status).getNextStartedActivity();
    }

    /** The result intent the barcode scanner app hands back. */
    private static Intent scanResult(String format, String contents) {
        // Extras under the keys the scanner app uses for the decoded text and its barcode format.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
    }

    /** An AAMVA PDF417 text of a Texas licence that expires on the given MMDDYYYY. */
    private static String aamva(String expiry) {
        // Only the DBA element varies; tests needing a broken licence edit this text with replace,
        // so the elements they replace must stay spelled exactly as here.
        return "@\n\u001E\rANSI 636015090002DL00410158DLDCAC\nDCBNONE\nDBA" + expiry + "\nDCSRIVERA\nDACDANA"
                + "\nDADLEE\nDBD01022017\nDBB03051990\nDAG100 MAIN ST\nDAIDALLAS\nDAJTX\nDAQ31415926\nDCGUSA\r";
    }
}
