/*
 * Shows the user's driver license status as a card and offers to add a license or send a message
 * about it. onResume first draws the card from the user cached in AppState, then asks UserService
 * for the user and redraws when it arrives; failures are ignored, so the cached view stays. The
 * add button hands off to the scan-or-type flow inherited from DriverLicenseBaseActivity, and the
 * email icon opens a share with the user's signature.
 */
package com.talsanex.unified.ui.driverlicense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.util.ui.Share;
import com.talsanex.unified.util.ui.UI;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class DriverLicenseActivity extends DriverLicenseBaseActivity {

    private final UserService userService = UserService.getInstance();

    public static Intent createIntent(Activity origin) {
        return new Intent(origin, DriverLicenseActivity.class);
    }

    @BindView(R.id.title)
    TextView cardTitle;

    @BindView(R.id.subtitle)
    TextView cardSubtitle;

    @BindView(R.id.logo)
    ImageView cardLogo;

    @BindView(R.id.license_add_button)
    Button addLicenseButton;

    @BindView(R.id.email_panel)
    LinearLayout emailPanel;

    @BindView(R.id.email_caption)
    TextView emailCaption;

    private AppState appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.driver_license_activity);
        ButterKnife.bind(this);
        // Fetched once here, then read by onResume and the email click for the cached user.
        appState = AppState.getInstance(this);
        setDisplayHomeAsUp();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drawing the cached user first keeps the card filled while the request below is pending.
        updateUI(appState.getUser());

        userService.getOwnUser()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> updateUI(user), e -> {
                    //Ignore the error
        });
    }

    /**
     * Each branch sets all six views, so moving between states leaves nothing from the previous
     * one. Only UNAVAILABLE shows the add button and hides the email panel, and any status other
     * than UNAVAILABLE, OK and PENDING falls to the rider-only card.
     */
    private void updateUI(User user) {
        User.DriverLicenseStatus status = user.getDriverLicenseCheckStatus();
        switch (status) {
            case UNAVAILABLE:
                cardTitle.setText(R.string.driver_license_choice_title_add_license);
                cardLogo.setImageResource(R.drawable.license_addcard);
                cardSubtitle.setText(R.string.driver_license_choice_subtitle_add_license);
                addLicenseButton.setVisibility(View.VISIBLE);
                emailPanel.setVisibility(View.GONE);
                emailCaption.setText(R.string.driver_license_choice_email_status_add_license);

                break;
            case OK:
                cardTitle.setText(R.string.driver_license_choice_title_verified);
                cardLogo.setImageResource(R.drawable.license_verified);
                cardSubtitle.setText(R.string.driver_license_choice_subtitle_verified);
                addLicenseButton.setVisibility(View.GONE);
                emailPanel.setVisibility(View.VISIBLE);
                emailCaption.setText(R.string.driver_license_choice_email_status_changed);
                break;
            case PENDING:
                cardTitle.setText(R.string.driver_license_choice_title_pending);
                cardLogo.setImageResource(R.drawable.license_pending);
                cardSubtitle.setText(R.string.driver_license_choice_subtitle_pending);
                addLicenseButton.setVisibility(View.GONE);
                emailPanel.setVisibility(View.VISIBLE);
                emailCaption.setText(R.string.contact_us);
                break;
            default:
                cardTitle.setText(R.string.driver_license_choice_title_rideronly);
                cardLogo.setImageResource(R.drawable.license_rideronly);
                cardSubtitle.setText(R.string.driver_license_choice_subtitle_rideronly);
                addLicenseButton.setVisibility(View.GONE);
                emailPanel.setVisibility(View.VISIBLE);
                emailCaption.setText(R.string.contact_us);
        }
    }

    /**
     * The binding class wires this to license_add_button through a debouncing listener.
     */
    @OnClick
    void onAddDriverLicenseClicked() {
        Analytics.trackEvent(Analytics.Selection.DRIVER_LICENSE_SCREEN_ADD_CLICKED);
        super.driverLicenseClicked();
    }

    @OnClick
    public void onEmailCarmaClick(View emailButton) {
        UI.Bounce(emailButton);
        // The signature is built from the user held in AppState.
        Share.open(this, getString(R.string.about_email_title_driver_license), Share.getUserSignatureForEmail(appState.getUser()));
        Analytics.trackEvent(Analytics.Selection.DRIVER_LICENSE_SCREEN_EMAIL_CLICKED);
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.DRIVER_LICENSE;
    }
}
