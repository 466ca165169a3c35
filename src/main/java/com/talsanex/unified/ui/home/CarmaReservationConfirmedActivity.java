/*
 * Shows a confirmed booking. onCreate reads the booking and corridor from the intent extras and
 * starts loading the reverse corridor in the background. It then fills the card with time,
 * addresses, price and car image, and once the OK button is measured it slides the card in and
 * grows the buttons. OK plays an exit animation and finishes. Return finishes with a result intent
 * for the reverse corridor's schedules, waiting behind a spinner if the load is still running. The
 * fetching, pending and returnCorridor fields are shared by the click handler and the load
 * callbacks, and they decide which path runs.
 */
package com.talsanex.unified.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.Position;
import com.talsanex.unified.model.Vehicle;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.schedules.SchedulesActivity;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.ui.ImageDownloaderBuilder;
import com.talsanex.unified.util.ui.ImageDownloaderInterface;
import com.talsanex.unified.util.ui.ImageLoadingResult;
import com.talsanex.unified.util.ui.UI;
import com.talsanex.unified.util.ui.ViewMetrics;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class CarmaReservationConfirmedActivity extends CarmaActivity {
    /**
     * Every duration below is multiplied by this value, so 0 makes all of them 0 and 1 gives 500,
     * 300 and 150 ms.
     */
    private final int ANIMATION_ENABLED = UI.getAnimationEnabled();
    private final int ANIMATION_MEDIUM_DURATION_MS = ANIMATION_ENABLED * 500;
    private final int ANIMATION_SHORT_DURATION_MS = ANIMATION_ENABLED * 300;
    private final int GRAY_OVERLAY_ANIMATION_DELAY = ANIMATION_ENABLED * 150;
    
    /**
     * The extra keys here must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, Booking booking, Corridor corridor) {
        Intent intent = new Intent(context, CarmaReservationConfirmedActivity.class);
        intent.putExtra("carma_booking_intent_key", booking);
        intent.putExtra("carma_corridor_intent_key", corridor);
        return intent;
    }
    
    @BindView(R.id.carma_booking_return_button_wrapper) ViewGroup returnButtonWrapper;
    @BindView(R.id.carma_booking_return_button) Button returnButton;
    @BindView(R.id.empty_view) View emptyView;
    @BindView(R.id.carma_booking_ok_button) Button okButton;
    @BindView(R.id.booking_header) TextView bookingHeader;
    @BindView(R.id.carma_booking_gray_overlay) View grayOverlay;
    @BindView(R.id.carma_booking_confirmed_title) TextView confirmTitle;
    @BindView(R.id.carma_booking_confirmation_data_box) CardView cardContainer;
    @BindView(R.id.departing_label) TextView departingTextView;
    @BindView(R.id.departure_date) TextView departureDateTextView;
    @BindView(R.id.booking_value_tripcost) TextView tripCostTextView;
    @BindView(R.id.booking_value_origin) TextView originAddressTextView;
    @BindView(R.id.booking_value_destination) TextView destinationAddressTextView;
    @BindView(R.id.car_image_view) ImageView carImageView;
    
    private final UserService userService = UserService.getInstance();
    /**
     * Set once in setupUI and read by both animations, so the Return button is only animated when
     * it is shown.
     */
    private boolean returnButtonVisible;
    private int screenWidth;

    /**
     * True only while the reverse-corridor request is in flight. openReturnCorridorPending marks a
     * Return tap made during that time, which the request's callback must complete.
     */
    private boolean fetchingReturnCorridor = false;
    private boolean openReturnCorridorPending = false;
    /**
     * Package-private, so the subclass in this package reads it directly.
     */
    Corridor corridor;
    private Corridor returnCorridor;
    private Booking booking;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_reservation_confirmed_activity);
        ButterKnife.bind(this);

        booking = (Booking) getIntent().getSerializableExtra("carma_booking_intent_key");
        corridor = (Corridor) getIntent().getSerializableExtra("carma_corridor_intent_key");

        // Started before rendering so the request runs while the intro animation plays. For a null
        // corridor it returns at once and sends nothing.
        fetchReturnTripCorridor(corridor);

        //Run the interface animation based on the okButton size
        setupUI();
        renderBookingData(booking);
        // Waits for the OK button's measured width, because that width is the size both buttons
        // grow to in the intro animation.
        ViewMetrics.getMetrics(okButton, (width, height) -> startIntroAnimation(width));
    }

    private void setupUI() {
        screenWidth = UI.getScreenWidthPX(this);
        // Parks the card just past the right edge; the intro animation slides it from here to x =
        // 0.
        cardContainer.setX(screenWidth);

        // Return is offered only when the corridor names a reverse corridor. Otherwise its wrapper
        // and the spacer view are removed from the layout.
        returnButtonVisible = corridor != null && corridor.getReverseCorridorId() != null;
        if(!returnButtonVisible) {
            returnButtonWrapper.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void renderBookingData(Booking booking) {
        // Without a booking the card keeps its layout defaults, but the intro animation still
        // runs.
        if(booking == null) {
            return;
        }
        CorridorTrip trip = booking.getTrip();
        Position origin = trip.getOrigin();
        Position destination = trip.getDestination();

        renderDepartureTime(trip);
        originAddressTextView.setText(origin.getAlias());
        destinationAddressTextView.setText(destination.getAlias());
        tripCostTextView.setText(booking.getPrice().getTotal().getFormattedAmount());

        Vehicle vehicle = trip.getVehicle();
        // With no vehicle, or an image URL that is null or empty, the car image stays as the
        // layout has it.
        if(vehicle == null) {
            return;
        }
        ImageDownloaderInterface imageDownloader = ImageDownloaderBuilder.create();
        if(!StringUtils.isNullOrEmpty(vehicle.getImageUrl())) {
            // Uses the default car image as the placeholder and again if the download fails; the
            // view is made visible in both outcomes.
            imageDownloader.load(this, vehicle.getImageUrl(), carImageView, R.drawable.default_car_image,
                     new ImageLoadingResult() {
                         @Override
                         public void onSuccess() {
                             carImageView.setVisibility(View.VISIBLE);
                         }

                         @Override
                         public void onError(Exception e) {
                             carImageView.setImageResource(R.drawable.default_car_image);
                             carImageView.setVisibility(View.VISIBLE);
                         }
                     });
        }
    }

    /**
     * Overridable hook. The base version shows only the schedule's effective date and time.
     */
    protected void renderDepartureTime(CorridorTrip trip) {
        long effectiveTime = trip.getSchedule().getEffectiveTime();
        departureDateTextView.setText(TimeFormatter.scheduleDateAndTime(this, effectiveTime));
    }

    /**
     * Starts the animation to show the Return button and Ok button on the screen
     *
     * @param okButtonWidth final width that should be set to the Ok Button and Return button
     */
    public void startIntroAnimation(int okButtonWidth) {
        // Collapses the OK button to zero width before making it visible, so it grows from nothing
        // rather than flashing at full size.
        ViewGroup.LayoutParams layoutParams = okButton.getLayoutParams();
        layoutParams.width = 0;
        okButton.setLayoutParams(layoutParams);

        //Animate Ok button and change the text color
        okButton.setVisibility(View.VISIBLE);
        UI.animateWidth(okButton, 0, okButtonWidth, ANIMATION_SHORT_DURATION_MS, (() -> {
            // The text colour changes only when the width animation ends, once the button has
            // reached full width.
            okButton.setTextColor(ContextCompat.getColor(CarmaReservationConfirmedActivity.this, R.color.carma_white));
        }), new DecelerateInterpolator());
        if(returnButtonVisible) {
            returnButton.setVisibility(View.VISIBLE);
            UI.animateWidth(returnButton, 0, okButtonWidth, ANIMATION_SHORT_DURATION_MS, (() -> {
                returnButton.setTextColor(ContextCompat.getColor(CarmaReservationConfirmedActivity.this, R.color.carma_grey_primary));
            }), new DecelerateInterpolator());
        }

        //Animate Title and card data box
        confirmTitle.postDelayed(() -> {
            UI.animateAlpha(confirmTitle, 0f, 1f, ANIMATION_MEDIUM_DURATION_MS, null);
            UI.animateX(cardContainer, (int) cardContainer.getX(), 0, ANIMATION_MEDIUM_DURATION_MS, null, new AccelerateDecelerateInterpolator());
            UI.animateAlpha(cardContainer, 0f, 1f, ANIMATION_MEDIUM_DURATION_MS, null);
        }, ANIMATION_SHORT_DURATION_MS / 2);
    }

    //X start: 0, X End: screen width
    //Alpha start: 1, Alpha end: 0
    private void startOutAnimation() {
        //Animate out Card container box
        UI.animateX(cardContainer, 0, screenWidth, ANIMATION_MEDIUM_DURATION_MS, null, new DecelerateInterpolator());
        // Runs alongside the slide. After half a medium duration (250 ms with animations on), the
        // title fades and the buttons shrink. Once the OK button has shrunk and a further short
        // delay passes, the gray overlay collapses.
        UI.animateAlpha(cardContainer, 1f, 0f, ANIMATION_MEDIUM_DURATION_MS, null);

        //Animate out Title and both buttons
        cardContainer.postDelayed(() -> {
            UI.animateAlpha(confirmTitle, 1f, 0f, ANIMATION_MEDIUM_DURATION_MS, null);

            //change text color
            okButton.setTextColor(ContextCompat.getColor(CarmaReservationConfirmedActivity.this, R.color.carma_orange));
            returnButton.setTextColor(ContextCompat.getColor(CarmaReservationConfirmedActivity.this, R.color.carma_white));

            //animate return button
            if(returnButtonVisible) {
                UI.animateWidth(returnButton, returnButton.getWidth(), 0, ANIMATION_SHORT_DURATION_MS, null, new DecelerateInterpolator());
            }

            UI.animateWidth(okButton, okButton.getWidth(), 0, ANIMATION_SHORT_DURATION_MS, (() -> {
                //Animate out gray overlay
                grayOverlay.postDelayed(() -> {
                    // finish is the end callback, so the activity closes only after the overlay
                    // has fully collapsed.
                    UI.animateHeight(grayOverlay, grayOverlay.getHeight(), 0, ANIMATION_SHORT_DURATION_MS, this::finish, new DecelerateInterpolator());
                }, GRAY_OVERLAY_ANIMATION_DELAY);
            }), new DecelerateInterpolator());
        }, ANIMATION_MEDIUM_DURATION_MS / 2);
    }

    @OnClick
    public void onReturnButtonClick(View view) {
        Analytics.trackEvent(Analytics.Selection.RESERVATION_CONFIRMED_BOOK_RETURN_CLICKED);
        // Also taken once the return corridor failed to load.
        if(corridor == null || (!fetchingReturnCorridor && returnCorridor == null)) {
            createErrorDialogBuilder(R.string.error_default).buildAndShow(this);
            return;
        }

        // If we are still waiting for the corridor to finish loading
        if(fetchingReturnCorridor) {
            // The load callback checks this flag and either continues to the schedules or restores
            // the screen and shows the error.
            openReturnCorridorPending = true;
            disableScreenAndStartSpinner();
        }
        else {
            startSchedulesActivity();
        }
    }

    private void startSchedulesActivity() {
        // The schedules intent goes back to the calling activity as result data instead of being
        // started here. It carries the reverse corridor and the booking's timestamp.
        setResult(RESULT_OK, SchedulesActivity.createIntent(this, returnCorridor, booking.getTimestamp()));
        finish();
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.RESERVATION_CONFIRMED;
    }

    /**
     * Fetch the return corridor and assign it to `this.returnCorridor`
     */
    public void fetchReturnTripCorridor(Corridor corridor) {
        if(corridor == null) {
            return;
        }
        fetchingReturnCorridor = true;
        // The current time is passed with the corridor. Results arrive on the main thread, where
        // the click handler reads the same fields.
        userService.getReverseCorridor(System.currentTimeMillis(), corridor)
                   .compose(bindToLifecycle())
                   .observeOn(AndroidSchedulers.mainThread())
                   .subscribe(reverseCorridor -> {
                       returnCorridor = reverseCorridor;
                       fetchingReturnCorridor = false;
                       // A Return tap made during the load is completed here. The screen is not
                       // re-enabled because the activity finishes.
                       if(openReturnCorridorPending) {
                           startSchedulesActivity();
                       }
                   }, error -> {
                       // On failure the loading flag is cleared and a waiting Return tap gets the
                       // screen back with the error; later taps get the error at once.
                       fetchingReturnCorridor = false;
                       if(openReturnCorridorPending) {
                           openReturnCorridorPending = false;
                           enableScreenAndStopSpinner();
                           handleError(error);
                       }
                   });
    }

    //Ok Button click
    @OnClick
    public void onOkButtonClick(View view) {
        // This path sets no result, so the caller gets the default cancelled result when the exit
        // animation finishes the activity.
        startOutAnimation();
    }
}
