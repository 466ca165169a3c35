/*
 * Exercises the profile and change-password screens against the backend from
 * CompleteMemberTestBase, whose member starts with the password secret1. Each screen is built from
 * an intent, filled with type, submitted with tap, and judged by whether it finishes, which fields
 * are marked invalid, and what UserService then fetches. A password change is confirmed, or shown
 * to have failed, by logging out and in with the expected password, since blockingAwait throws
 * when the login fails.
 */
package com.talsanex.unified.ui.editprofile;

import android.content.Intent;

import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.talsanex.unified.AppTestSupport.fieldText;
import static com.talsanex.unified.AppTestSupport.markedInvalid;
import static com.talsanex.unified.AppTestSupport.tap;
import static com.talsanex.unified.AppTestSupport.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile from the drawer: edit the details, then change the password and log in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest extends AppTestSupport.CompleteMemberTestBase {

    @Test
    public void editProfileThenChangePasswordAndLogInWithTheNewOne() throws Exception {
        Intent profileIntent = AppTestSupport.tapDrawerItem(openHome(), R.id.profile);
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, profileIntent).setup().get();
        // The form starts filled from the stored member.
        assertEquals("dana@example.com", fieldText(profile, R.id.email_layout));
        type(profile, R.id.first_name_layout, "Danielle");
        type(profile, R.id.company_layout, "Acme Freight");
        tap(profile, R.id.confirm_details_button);
        AppTestSupport.waitUntil(profile::isFinishing);
        User stored = UserService.getInstance().getOwnUser().blockingGet();
        assertEquals("Danielle", stored.getFirstName());
        assertEquals("Acme Freight", stored.getEmployerName());
        // Saving the edited details leaves the phone verification in place.
        assertTrue(stored.isPhoneVerified());

        // Reopening with the same drawer intent shows the saved first name, so the form is filled
        // from the updated member.
        profile = Robolectric.buildActivity(EditProfileActivity.class, profileIntent).setup().get();
        assertEquals("Danielle", fieldText(profile, R.id.first_name_layout));
        tap(profile, R.id.edit_profile_change_password);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        type(change, R.id.current_password_layout, "secret1");
        type(change, R.id.new_password_layout, "better22");
        type(change, R.id.new_password_repeat_layout, "better22");
        tap(change, R.id.update_button);
        // The screen finishes once the server accepts the change; the login with better22 below
        // proves the new password is active.
        AppTestSupport.waitUntil(change::isFinishing);

        UserService.getInstance().logout();
        UserService.getInstance().login("dana@example.com", "better22").blockingAwait();
    }

    @Test
    public void aMemberWithoutAStoredPhonePicksItsCountryOnSave() throws Exception {
        // Clears the private phone field of AppState's user by reflection, giving the screen a
        // member with no stored phone.
        Field phone = User.class.getDeclaredField("phone");
        phone.setAccessible(true);
        phone.set(AppState.getInstance(app).getUser(), null);
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class)).setup().get();
        assertEquals("", fieldText(profile, R.id.phone_number_layout));
        type(profile, R.id.phone_number_layout, "2145550188");
        // With no stored phone the first save asks for the number's country instead of saving;
        // after United States is picked, the second save goes through and the number comes back
        // formatted nationally as (214) 555-0188.
        tap(profile, R.id.confirm_details_button);
        AppTestSupport.pickFromListDialog("United States");
        tap(profile, R.id.confirm_details_button);
        AppTestSupport.waitUntil(profile::isFinishing);
        assertEquals("(214) 555-0188", UserService.getInstance().getOwnUser().blockingGet().getPhone().getNational());
    }

    @Test
    public void badInputIsMarkedAndAWrongCurrentPasswordIsRefused() throws Exception {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class)).setup().get();
        // An incomplete address and an empty last name are each marked, an untouched field is not,
        // and the screen stays open.
        type(profile, R.id.email_layout, "dana@");
        type(profile, R.id.last_name_layout, "");
        tap(profile, R.id.confirm_details_button);
        assertTrue(markedInvalid(profile, R.id.email_layout));
        assertTrue(markedInvalid(profile, R.id.last_name_layout));
        assertFalse(markedInvalid(profile, R.id.first_name_layout));
        assertFalse(profile.isFinishing());
        type(profile, R.id.email_layout, "dana@example.com");  // back to nothing changed: closes without a request
        type(profile, R.id.last_name_layout, "Rivera");
        tap(profile, R.id.confirm_details_button);
        assertTrue(profile.isFinishing());

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class)).setup().get();
        type(change, R.id.current_password_layout, "secret1");
        // abc fails the new-password rule and is marked; with only the new field changed to
        // better22, the repeat still says abc, so the mismatch is marked next.
        type(change, R.id.new_password_layout, "abc");
        type(change, R.id.new_password_repeat_layout, "abc");
        tap(change, R.id.update_button);
        assertTrue(markedInvalid(change, R.id.new_password_layout));
        type(change, R.id.new_password_layout, "better22");
        tap(change, R.id.update_button);
        assertTrue(markedInvalid(change, R.id.new_password_repeat_layout));
        // No dialog has opened: both attempts were stopped on the form.
        assertNull(ShadowDialog.getLatestDialog());

        type(change, R.id.current_password_layout, "wrong-one");
        type(change, R.id.new_password_repeat_layout, "better22");
        tap(change, R.id.update_button);
        // A wrong current password gets a refusal dialog and the screen stays open; logging in
        // with secret1 shows the password is unchanged.
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("The current password is not correct.", AppTestSupport.latestDialogMessage());
        assertFalse(change.isFinishing());
        UserService.getInstance().logout();
        UserService.getInstance().login("dana@example.com", "secret1").blockingAwait();
    }
}
