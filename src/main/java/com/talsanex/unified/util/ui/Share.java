/*
 * Helpers that pass work to other apps through intents. They compose a message through an app
 * chooser, open the dialer with a number, and build a signature line from a user's name and email.
 * When no app can handle the intent, the message helper shows an error dialog built by the calling
 * activity, and the dial helper does nothing.
 */
package com.talsanex.unified.util.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talsanex.unified.R;
import com.talsanex.unified.model.User;
import com.talsanex.unified.ui.CarmaActivity;

import java.util.Locale;

public class Share {

    /**
     * Gives three newlines, then "First Last, email". For example, F, L and E become "\n\n\nF L,
     * E". Locale.ENGLISH keeps the formatting the same on every device locale.
     */
    public static String getUserSignatureForEmail(User user){
        return String.format(Locale.ENGLISH, "\n\n\n%s %s, %s",
                user.getFirstName(), user.getLastName(), user.getEmail());
    }

    public static void open(CarmaActivity context, String subject, String content) {
        // Uses a fixed recipient list and the message/rfc822 MIME type, which limits the chooser
        // to apps that declare that type.
        open(context, subject, content, new String[] { "team@mail.example" }, "message/rfc822");
    }

    public static void open(CarmaActivity context, String subject, String content, String[] receivers, String type) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType(type);
        // With null receivers, the recipient field is left for the user to fill in.
        if (receivers != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receivers);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        try {
            String choose_email_client = context.getString(R.string.send_email_title);
            // Wrapping the intent in a chooser shows the app picker on each call, titled with the
            // send_email_title string.
            context.startActivity(Intent.createChooser(emailIntent, choose_email_client));
        } catch (ActivityNotFoundException ex) {
            context.createErrorDialogBuilder(R.string.no_email_client).buildAndShow(context);
        }
    }

    public static void dial(Activity activity, String phone) {
        // Surrounding whitespace is trimmed. ACTION_DIAL only opens the dialer with the number and
        // does not place the call. With no dialer, nothing happens.
        String dialString = "tel:" + phone.trim();
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dialString)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
