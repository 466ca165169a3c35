/*
 * Shows the launching-soon screen for a Corridor passed in the intent. createIntent stores the
 * corridor under the same key that onCreate reads back; without it the activity finishes at once.
 * The title and body text use the origin address. A CorridorImagesSlider fills the slider view and
 * is released in onDestroy. The email action opens a share whose subject names the origin alias
 * and which includes the user's signature.
 */
package com.talsanex.unified.ui.schedules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderLayout;
import com.talsanex.unified.util.ui.Share;
import com.talsanex.unified.util.ui.UI;

public class LaunchingSoonHubActivity extends CarmaActivity {

    public static Intent createIntent(Context context, Corridor corridor) {
        Intent intent = new Intent(context, LaunchingSoonHubActivity.class);
        // The corridor travels as a Serializable extra, under the key onCreate reads.
        intent.putExtra("hub_intent_corridor_key", corridor);
        return intent;
    }

    private Corridor corridor;
    private CorridorImagesSlider corridorImagesSlider;

    @BindView(R.id.launching_soon_body)
    TextView launchingSoonTextView;
    @BindView(R.id.launching_soon_slider)
    SliderLayout launchingSoonSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedules_launching_soon_hub_activity);
        ButterKnife.bind(this);

        setDisplayHomeAsUp();
        corridor = (Corridor) getIntent().getSerializableExtra("hub_intent_corridor_key");

        // Finishing here also skips the slider, so onDestroy finds no slider to release.
        if (corridor == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(corridor.getOriginAddress());

        setupSlider(corridor);
        populateView(corridor);
    }

    private void populateView(Corridor corridor) {
        launchingSoonTextView.setText(generateBodyText(corridor.getOriginAddress()));
    }

    public String generateBodyText(String origin) {
        // The format string receives the origin address as its single argument.
        return String.format(getString(R.string.launching_soon_body_text), origin);
    }

    public void setupSlider(Corridor corridor) {
        corridorImagesSlider = new CorridorImagesSlider(corridor, launchingSoonSlider, this);
    }

    @Override
    protected void onDestroy() {
        // The slider is null when onCreate finished early.
        if (corridorImagesSlider != null) {
            corridorImagesSlider.onDestroy();
        }
        corridorImagesSlider = null;

        super.onDestroy();
    }

    @OnClick
    public void onEmailUsClick(View view) {
        UI.Bounce(view);

        // Ignores taps that arrive without a corridor.
        if (corridor == null) {
            return;
        }

        Share.open(this,
                getString(R.string.about_email_title_hub,
                        corridor.getOriginAlias()),
                Share.getUserSignatureForEmail(
                        AppState.getInstance(this).getUser()));
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.LAUNCHING_SOON_HUB;
    }
}
