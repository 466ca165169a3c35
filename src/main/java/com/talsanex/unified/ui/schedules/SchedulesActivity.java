/*
 * Shows the departures for one corridor in a paged view under an image slider, and turns a tap on
 * a trip into a booking after a chain of checks. onCreate reads the corridor and an optional start
 * timestamp from the intent and fetches trips. The trips go to the pager, or an empty list flagged
 * offline if the fetch fails. onResume clears the card state and fetches credit cards again.
 * onTripClick checks the trip against existing bookings, past times and card state, and may store
 * it as deferred so the card-fetch callback can replay the tap. onTripClickFinalValidations and
 * createBooking then confirm the booking and map some server error codes to dialogs.
 */
package com.talsanex.unified.ui.schedules;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.CarmaCreditCard;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.ApiErrorInfo;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.TitleAndMessageDialog;
import com.talsanex.unified.ui.driverlicense.EnterDriverLicenseActivity;
import com.talsanex.unified.ui.payments.PaymentsActivity;
import com.talsanex.unified.ui.schedules.imagesliderlib.SliderLayout;
import com.talsanex.unified.util.ui.OkCancelDialog;
import com.talsanex.unified.util.ui.UI;
import com.yalantis.phoenix.PullToRefreshView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchedulesActivity extends CarmaActivity implements PullToRefreshView.OnRefreshListener {

    private final UserService userService = UserService.getInstance();

    @BindView(R.id.schedules_pull_to_refresh) PullToRefreshView schedulesPullToRefreshView;
    @BindView(R.id.schedule_next_corridor_imagebutton) ImageButton nextPageImageButton;
    @BindView(R.id.schedule_prev_corridor_imagebutton) ImageButton prevPageImageButton;
    @BindView(R.id.schedule_slider) SliderLayout scheduleSlider;
    @BindView(R.id.corridor_departure_pager) CorridorViewPager corridorDepartureViewPager;
    @BindView(R.id.schedule_dark_bar) View darkBar;
    private ArrayList<HashMap<Integer, Object>> schedulesList = new ArrayList<>();
    private Corridor corridor = null;
    /**
     * Stays 0 when the intent carries no timestamp extra. It is passed to both the trip fetch and
     * the pager setup.
     */
    private long corridorFromTimestamp = 0L;
    /**
     * Null means the cards are not loaded yet (onResume resets it), while an empty list means they
     * loaded and there are none; onTripClick handles the two cases differently.
     */
    private List<CarmaCreditCard> creditCards = null;
    /**
     * Holds the error from the last failed card fetch; onTripClick uses it to decide between
     * retrying and showing an error.
     */
    private Throwable paymentTokenListError = null;
    /**
     * Holds a tapped trip while the card fetch is pending. While it is non-null, the next
     * onTripClick call counts as a replay from fetchCreditCards, not a fresh tap.
     */
    private CorridorTrip deferredCorridorTrip = null;
    private boolean deferredExistBooking;
    /**
     * Holds the first fetched trip, which is passed to the information screen; it stays null if
     * the fetch fails or returns no trips.
     */
    private CorridorTrip corridorTrip;
    /**
     * Read once in onCreate. It decides whether the booking cutoff check runs and is passed on to
     * createBooking.
     */
    private boolean isDriverBookingRequired;

    public static Intent createIntent(Context context, Corridor corridor) {
        Intent intent = new Intent(context, SchedulesActivity.class);
        intent.putExtra("schedules_intent_extras_key", corridor);
        return intent;
    }

    /**
     * The title and message are packed as a two-element array that onCreate shows in a dialog.
     * CLEAR_TOP removes activities above an existing instance of this screen in the task.
     */
    public static Intent createIntent(
            Context context, Corridor corridor, String errorTitle, String errorMessage) {
        Intent intent = new Intent(context, SchedulesActivity.class);
        intent.putExtra("schedules_intent_extras_key", corridor);
        intent.putExtra("INTENT_EXTRA_START_CODE", new String[] {errorTitle, errorMessage});
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * onCreate defaults this extra to 0 when it is missing.
     */
    public static Intent createIntent(Context context, Corridor corridor, long corridorFromTimestamp) {
        Intent intent = new Intent(context, SchedulesActivity.class);
        intent.putExtra("schedules_intent_extras_key", corridor);
        intent.putExtra("schedules_intent_extras_key_timestamp", corridorFromTimestamp);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedules_activity);
        // Binding must follow setContentView so the views exist, and must come before setupSlider
        // and fetchSchedules, which use the bound fields.
        ButterKnife.bind(this);
        isDriverBookingRequired = userService.getFeatureToggles().isDriverBookingRequired();
        Intent intent = getIntent();
        corridor = (Corridor) intent.getSerializableExtra("schedules_intent_extras_key");
        setDisplayHomeAsUp();
        corridorFromTimestamp = intent.getLongExtra("schedules_intent_extras_key_timestamp", 0);
        setupSlider(corridor);
        fetchSchedules(corridor);
        String[] errText = intent.getStringArrayExtra("INTENT_EXTRA_START_CODE");
        // Index 0 is the title and index 1 is the message, in the order the four-argument
        // createIntent packs them.
        if (errText != null) {
            new OkCancelDialog(this, errText[0], errText[1]).show();
        }
        schedulesPullToRefreshView.setOnRefreshListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.schedules_activity_info_icon) {
            startInformationActivity();
            Analytics.trackEvent(Analytics.Selection.SCHEDULES_SCREEN_INFORMATION_ICON_CLICKED);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_schedules_activity, menu);
        return true;
    }

    @OnClick({R.id.schedule_prev_corridor_imagebutton, R.id.schedule_next_corridor_imagebutton})
    public void onArrowClick(View arrowImageButton) {
        if(arrowImageButton == null) return;

        UI.Bounce(arrowImageButton);

        // Any view other than the next arrow is treated as the previous arrow.
        if (arrowImageButton.getId() == R.id.schedule_next_corridor_imagebutton) {
            corridorDepartureViewPager.loadNextPage();
        } else {
            corridorDepartureViewPager.loadPreviousPage();
        }
    }

    /**
     * A long press on the previous arrow jumps straight to the first page; returning true consumes
     * the press.
     */
    @OnLongClick(R.id.schedule_prev_corridor_imagebutton)
    public boolean onPrevArrowLongClick() {
        corridorDepartureViewPager.showFirstPage();
        return true;
    }

    /**
     * A disabled arrow stays visible at half opacity but no longer takes clicks.
     */
    public void togglePreviousPageArrow(boolean enabled) {
        prevPageImageButton.setAlpha(enabled ? 1.0f : .5f);
        prevPageImageButton.setClickable(enabled);
    }

    public Corridor getCorridor() {
        return corridor;
    }

    public void setupSlider(Corridor corridor) {
        // Helper to initiate the corridor images slider
        new CorridorImagesSlider(corridor, scheduleSlider, SchedulesActivity.this);
    }

    /**
     * The spinner appears on subscribe and doFinally hides it after either success or error. The
     * subscription is composed with the base activity's bindToLifecycle.
     */
    private void fetchSchedules(Corridor corridor) {
        userService
                .getCorridorTrips(corridor, corridorFromTimestamp)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> showSpinner())
                .doFinally(this::hideSpinner)
                .subscribe(corridorTripList -> {
                    // The first trip is kept only when the list and its trips are non-null and
                    // non-empty, but the pager is started in every case, even with a null list.
                    if (!(corridorTripList == null || corridorTripList.getTrips() == null || corridorTripList.getTrips().size() <= 0))
                        corridorTrip = corridorTripList.getTrips().get(0);
                    startPaginator(corridor, corridorTripList);

                }, throwable -> {
                    // On failure the pager is still set up, with an empty list marked offline only
                    // when the error code equals NETWORK_ERROR_CODE; the error dialog is shown
                    // after that.
                    CorridorTripList dummyCorridorTripList = new CorridorTripList();
                    ApiErrorInfo.ErrorInfo errorInfo = ApiErrorInfo.getErrorInfo(throwable);
                    dummyCorridorTripList.setOffline(errorInfo.getErrorCode() == ApiErrorInfo.NETWORK_ERROR_CODE);
                    startPaginator(corridor, dummyCorridorTripList);
                    handleError(errorInfo, createErrorDialogBuilder(R.string.schedules_error_fetching_corridor_trips));
                });
    }

    /**
     * Returns true when the schedule's base effective time is at or before now; a base time
     * exactly equal to the current millis already counts as invalid.
     */
    protected boolean isFromTimeInvalid(CorridorTrip trip) {
        long tripBaseEffectiveTime = trip.getSchedule().getBaseEffectiveTime();
        long currentTime = System.currentTimeMillis();
        return tripBaseEffectiveTime <= currentTime;
    }

    public void onTripClick(CorridorTrip corridorTrip, boolean existBooking) {
        // freshTap is true for a user tap and false when fetchCreditCards replays a deferred trip.
        // The deferred trip is cleared at once, so a replay cannot defer itself again through this
        // check.
        boolean freshTap = deferredCorridorTrip == null;
        deferredCorridorTrip = null;

        // A trip that already has a booking is rejected before any time or card checks.
        if (existBooking) {
            new OkCancelDialog(this,
                    getString(R.string.schedules_booking_already_exist_title),
                    getString(R.string.schedules_booking_already_exist_message),
                    getString(R.string.ok),
                    null)
                    .show();
            return;
        }

        if (isFromTimeInvalid(corridorTrip)) {
            new OkCancelDialog(this,
                    getString(R.string.schedules_error_trip_in_past_title),
                    getString(R.string.schedules_error_trip_in_past_body),
                    getString(R.string.ok),
                    dialog -> onRefresh())
                    .show();
            return;
        }

        // After a failed card fetch, a fresh tap clears the error, defers the trip and fetches
        // again. If that second fetch also fails, its replay arrives with freshTap false and shows
        // the error dialog instead of looping.
        if (paymentTokenListError != null) {
            if (freshTap) {
                paymentTokenListError = null;
                deferredCorridorTrip = corridorTrip;
                deferredExistBooking = false;
                disableScreenAndStartSpinner();
                fetchCreditCards();
            } else {
                createErrorDialogBuilder(R.string.schedules_error_fetching_payment_tokens).buildAndShow(this);
            }
            return;
        }

        // Cards still loading (for example, onResume's fetch has not returned): the trip is
        // deferred and the screen disabled without starting a new fetch. The pending fetch's
        // callback re-enables the screen and replays the tap, which then reaches the card branches
        // below.
        if (creditCards == null) {
            deferredCorridorTrip = corridorTrip;
            deferredExistBooking = false;
            disableScreenAndStartSpinner();
        } else if (creditCards.size() == 0) {
            new OkCancelDialog(this,
                    getString(R.string.schedules_error_no_credit_card_title),
                    getString(R.string.schedules_error_no_credit_card_body),
                    getString(R.string.ok),
                    getString(R.string.cancel_button),
                    (dialog, which) -> startActivity(PaymentsActivity.createIntent(SchedulesActivity.this)),
                    (dialog, which) -> {})
                    .show();
        } else {
            // The first card flagged as default is used; if no card is flagged, a dialog offers
            // the payments screen.
            CarmaCreditCard defaultCard = null;
            for (CarmaCreditCard card : creditCards) {
                if (card.isDefaultZoomCreditCard()) {
                    defaultCard = card;
                    break;
                }
            }
            if (defaultCard == null) {
                new OkCancelDialog(this,
                        getString(R.string.schedules_error_no_default_credit_card_title),
                        getString(R.string.schedules_error_no_default_credit_card_body),
                        getString(R.string.ok),
                        getString(R.string.cancel_button),
                        (dialog, which) -> startActivity(PaymentsActivity.createIntent(this)),
                        (dialog, which) -> {})
                        .show();
            } else {
                onTripClickFinalValidations(corridorTrip, defaultCard);
            }
        }
    }

    protected void onTripClickFinalValidations(CorridorTrip corridorTrip, CarmaCreditCard defaultCard) {
        // The cutoff check applies only when driver booking is required; otherwise the trip goes
        // straight to the confirmation dialog.
        if (!isDriverBookingRequired || BookingCutoffHelper.validateBookingCutoffTime(corridor, corridorTrip, System.currentTimeMillis())) {
            String last4Digits = defaultCard.getLast4Numbers();
            BookingCutoffHelper.BookingDialogInfo dialogInfo =
                    BookingCutoffHelper.getBookingDialogInfo(
                            this, corridorTrip, corridorTrip.getFinalAmountToDisplay(), last4Digits);
            // The helper may return null, and then only a generic retry error is shown.
            if (dialogInfo == null) {
                createErrorDialogBuilder(R.string.error_generic_try_again).buildAndShow(this);
            } else {
                // Stays null when neither isBookingAllowed nor isCheckrAllowed is true; the dialog
                // is still shown with the helper's text and buttons.
                DialogInterface.OnClickListener okClickListener = null;
                if (dialogInfo.isBookingAllowed()) {
                    okClickListener = (dialog, which) -> createBooking(corridorTrip);
                } else if (dialogInfo.isCheckrAllowed()) {
                    okClickListener =
                            (dialog, which) ->
                                    startActivity(EnterDriverLicenseActivity.createIntent(SchedulesActivity.this, null));
                }
                new OkCancelDialog(
                        this,
                        dialogInfo.getDialogTitle(),
                        dialogInfo.getDialogBody(),
                        dialogInfo.getOkButton(),
                        dialogInfo.getCancelButton(),
                        okClickListener,
                        (dialog, which) -> {})
                        .show();
            }
        } else {
            String message = BookingCutoffHelper.getCutoffExceededBookingMessage(this, corridor, corridorTrip);
            TitleAndMessageDialog.Builder.create(
                    getString(R.string.booking_failed_title), message)
                    .buildAndShow(this);
        }
    }

    /**
     * Both callbacks cache their result, and they replay onTripClick only when a trip was
     * deferred; otherwise the result just waits for the next tap. No spinner is shown here, so the
     * screen stays usable during onResume's fetch.
     */
    private void fetchCreditCards() {
        userService
                .getCreditCards()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        creditCards -> {
                            this.creditCards = creditCards;
                            if (deferredCorridorTrip != null) {
                                enableScreenAndStopSpinner();
                                onTripClick(deferredCorridorTrip, deferredExistBooking);
                            }
                        },
                        throwable -> {
                            this.paymentTokenListError = throwable;
                            if (deferredCorridorTrip != null) {
                                enableScreenAndStopSpinner();
                                onTripClick(deferredCorridorTrip, deferredExistBooking);
                            }
                        });
    }

    /**
     * Shows the spinner before the request. On success the booking goes to
     * BookingPaymentStateHandler; on error the spinner is hidden here.
     */
    protected void createBooking(CorridorTrip corridorTrip) {
        showSpinner();
        userService
                .createBooking(corridorTrip, isDriverBookingRequired, false)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        booking -> new BookingPaymentStateHandler(SchedulesActivity.this, corridor, booking),
                        throwable -> {
                            hideSpinner();
                            ApiErrorInfo.ErrorInfo errorInfo = ApiErrorInfo.getErrorInfo(throwable);
                            // The dialog is posted to a Handler on the main thread (this callback
                            // runs after observeOn) and dropped if the activity has been destroyed
                            // by the time it runs.
                            new Handler()
                                    .post(
                                            () -> {
                                                if (isDestroyed()) {
                                                    return;
                                                }
                                                switch (errorInfo.getErrorCode()) {
                                                    // Code 7007 offers to book again. Accepting sets the
                                                    // trip's role to RIDER and calls createBooking
                                                    // again, so that retry goes through this same error
                                                    // handling.
                                                    case 7007:
                                                        new OkCancelDialog(
                                                                SchedulesActivity.this,
                                                                getString(R.string.driver_seat_taken),
                                                                getString(R.string.driver_seat_taken_body, corridorTrip.getTotalAmount()),
                                                                getString(R.string.button_book),
                                                                getString(R.string.cancel_button),
                                                                (dialog, which) -> {
                                                                    corridorTrip.setRole("RIDER");
                                                                    createBooking(corridorTrip);
                                                                },
                                                                null)
                                                                .show();
                                                        break;
                                                    // Code 7005 shows the same cutoff-exceeded message
                                                    // as the check in onTripClickFinalValidations.
                                                    case 7005:
                                                        String message =
                                                                BookingCutoffHelper.getCutoffExceededBookingMessage(SchedulesActivity.this, corridor, corridorTrip);
                                                        TitleAndMessageDialog.Builder.create(
                                                                getString(R.string.booking_failed_title), message)
                                                                .buildAndShow(SchedulesActivity.this);
                                                        break;
                                                    // Code 7019 puts the current user's email from
                                                    // AppState into the message.
                                                    case 7019:
                                                        final String errorBodyText =
                                                                getString(
                                                                        R.string.error_7019,
                                                                        AppState.getInstance(SchedulesActivity.this).getUser().getEmail());
                                                        TitleAndMessageDialog.Builder.create(
                                                                getString(R.string.error_7019_title), errorBodyText)
                                                                .buildAndShow(SchedulesActivity.this);
                                                        break;
                                                    // Codes not listed above fall through to the base
                                                    // class's generic handleError.
                                                    default:
                                                        handleError(errorInfo, createErrorDialogBuilder());
                                                }
                                            });
                        });
    }

    /**
     * Reloading the pages while the spinner shows also stops swiping; hideSpinner later ends the
     * pull-to-refresh animation as well.
     */
    @Override
    public void onRefresh() {
        showSpinner();
        corridorDepartureViewPager.reloadViewPager();
    }

    /**
     * The arrows and dark bar are made visible only after the pager is set up, whether with real
     * trips or the offline placeholder list.
     */
    private void startPaginator(Corridor corridor, CorridorTripList corridorTripList) {
        corridorDepartureViewPager.setup(corridor, createAdapter(), corridorTripList, this, corridorFromTimestamp);

        darkBar.setVisibility(View.VISIBLE);
        nextPageImageButton.setVisibility(View.VISIBLE);
        prevPageImageButton.setVisibility(View.VISIBLE);
    }

    /**
     * The pager receives a new adapter from this factory on each startPaginator call.
     */
    protected CorridorPaginatorAdapter createAdapter() {
        return new CorridorPaginatorAdapter(this, R.layout.schedules_corridor_page);
    }

    /**
     * The previous arrow is enabled on any page except the first; for example, item 0 disables it
     * and item 1 enables it.
     */
    public void onPageSelected() {
        if(corridorDepartureViewPager.getCurrentItem() != 0) {
            togglePreviousPageArrow(true);
        }
        else {
            togglePreviousPageArrow(false);
        }
    }

    /**
     * Swiping is blocked while the spinner shows; hideSpinner undoes this and also stops the
     * pull-to-refresh indicator.
     */
    public void showSpinner() {
        corridorDepartureViewPager.setScrollingEnabled(false);
        disableScreenAndStartSpinner();
    }

    public void hideSpinner() {
        corridorDepartureViewPager.setScrollingEnabled(true);
        schedulesPullToRefreshView.setRefreshing(false);
        enableScreenAndStopSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The card state is reset on every resume, so cards added on the payments screen (reached
        // from this screen's dialogs) are seen on return. Any tap before the new fetch finishes is
        // deferred.
        creditCards = null;
        paymentTokenListError = null;
        fetchCreditCards();
    }

    @Override
    protected void onDestroy() {
        // Stops the slider's auto cycling and drops the pager listeners before the base teardown.
        scheduleSlider.stopAutoCycle();
        corridorDepartureViewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @OnClick(R.id.schedule_slider_transparent_overlay)
    public void onSliderClick() {
        Analytics.trackEvent(Analytics.Selection.SCHEDULES_SCREEN_IMAGE_CLICKED);
        startInformationActivity();
    }

    private void startInformationActivity() {
        // corridorTrip is null here when no trips were loaded.
        startActivity(CorridorInformationActivity.createIntent(SchedulesActivity.this, corridor, corridorTrip));
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.SCHEDULES;
    }
}
