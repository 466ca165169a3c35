/*
 * Shows terms text the user has not yet accepted and requires them to scroll to its end before
 * accepting or declining. createMaybeIntent builds a launch intent only when UserService reports
 * unaccepted terms, and it packs in that text and whether back is allowed. onCreate reads both
 * extras, lays out the text and installs one listener for scroll and layout changes that sets
 * scrolledDown and recolours both buttons. Accepting stores the shown text through UserService and
 * returns RESULT_OK. Declining opens a dialog whose OK button only finishes the screen.
 */
package com.talsanex.unified.ui.termsofservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;

import io.reactivex.Maybe;

public class TermsOfServiceActivity extends CarmaActivity {

    private static final String INTENT_EXTRA_ALLOW_BACK = "INTENT_EXTRA_ALLOW_BACK";
    private static final String INTENT_EXTRA_CONTENT = "INTENT_EXTRA_CONTENT";

    @BindView(R.id.scroll_view)
    ScrollView scrollView;
    @BindView(R.id.content)
    TextView contentTextView;
    @BindView(R.id.decline_view)
    View declineView;
    @BindView(R.id.accept_view)
    View acceptView;
    private boolean scrolledDown;
    private boolean allowBack;
    private String tosContent;

    /**
     * The map step runs only for an emitted string, so an empty Maybe gives the caller no intent
     * and nothing to launch.
     */
    public static Maybe<Intent> createMaybeIntent(final CarmaActivity context, final boolean allowBack) {
        return UserService
                .getInstance()
                .getNonAcceptedTos()
                .map(s -> {
                    Intent intent = new Intent(context, TermsOfServiceActivity.class);
                    intent.putExtra(INTENT_EXTRA_ALLOW_BACK, allowBack);
                    intent.putExtra(INTENT_EXTRA_CONTENT, s);
                    return intent;
                })
                ;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        tosContent = intent.getStringExtra(INTENT_EXTRA_CONTENT);
        // With no content there is nothing to accept, so the screen closes before the layout is
        // set and before views are bound.
        if (tosContent == null) {
            finish();
            return;
        }

        setContentView(R.layout.terms_of_service_activity);
        ButterKnife.bind(this);

        // Defaults to false, so a launch without this extra blocks the back button.
        allowBack = intent.getBooleanExtra(INTENT_EXTRA_ALLOW_BACK, false);

        if (allowBack)
            setDisplayHomeAsUp();

        final ViewTreeObserver.OnScrollChangedListener onScrollChanged = () -> {
            // The last child of the scroll view is taken as the scrolled content whose bottom edge
            // is measured.
            final View view = scrollView.getChildAt(scrollView.getChildCount() - 1);

            // Zero means the content's bottom is exactly on screen, e.g. bottom 2400, height 800,
            // scrollY 1600. Below zero the content is shorter than the screen.
            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

            // The flag makes the recolour happen once, and scrolling back up afterwards does not
            // clear it.
            if (diff <= 0 && !scrolledDown) {
                final int color = ContextCompat.getColor(this, R.color.colorPrimary);
                declineView.setBackgroundColor(color);
                acceptView.setBackgroundColor(color);
                scrolledDown = true;
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChanged);
        // Text that fits on the screen never scrolls, so its end counts as reached once it is laid
        // out.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(onScrollChanged::onScrollChanged);

        contentTextView.setText(tosContent);
    }

    @OnClick
    void onAgreeClicked() {
        // Both buttons stay inert with a hint until the end of the text has been reached.
        if (!scrolledDown) {
            Toast.makeText(this, R.string.scroll_bottom_tos, Toast.LENGTH_LONG).show();
        } else {
            // The exact text that was shown, taken from the intent, is what gets recorded as
            // accepted.
            UserService.getInstance().setAcceptedTos(tosContent);
            // RESULT_OK lets the caller tell acceptance apart from every other way out, which
            // leaves the default cancelled result.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @OnClick
    void onDeclineClicked() {
        if (!scrolledDown) {
            Toast.makeText(this, R.string.scroll_bottom_tos, Toast.LENGTH_LONG).show();
        } else {
            // The dialog records no decline; its only effect is to close this screen.
            new DeclineTOSDialog().show(getSupportFragmentManager(), "decline_tos");
        }
    }

    public static class DeclineTOSDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.tos_decline_dialog_title)
                    .setMessage(R.string.tos_decline_dialog_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> activity.finish())
                    .create();
        }
    }

    @Override
    public void onBackPressed() {
        // When back is not allowed the press is swallowed, leaving accept or the decline dialog as
        // the only exits.
        if (allowBack) {
            super.onBackPressed();
        }
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.TOS;
    }
}
