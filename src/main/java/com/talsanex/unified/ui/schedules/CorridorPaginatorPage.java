/*
 * Builds one page of the schedules pager for a CorridorTripList. The page has a header with the
 * corridor's origin and destination, the first trip's total amount and the departure date,
 * followed by a vertical list of trip rows. setup binds the views, takes the hosting
 * SchedulesActivity from the context, resets existBooking, fills the header and then renders the
 * rows, in that order. Each trip row shows the departure time, the seat availability or the user's
 * own booking, and a driver line. Tapping an available seat count reports back to the activity
 * through onTripClick. An empty list shows an offline or empty-state row instead, and a non-empty
 * list ends with a filler row that carries a chat button.
 */
package com.talsanex.unified.ui.schedules;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.model.Price;
import com.talsanex.unified.model.TripSchedule;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.util.dates.DayOfTheWeek;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.ui.UI;

import io.intercom.android.sdk.Intercom;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CorridorPaginatorPage extends RelativeLayout {

    @BindView(R.id.schedule_date_textview)
    TextView dateTextView;
    @BindView(R.id.schedule_corridor_info)
    TextView corridorInfoTextView;
    @BindView(R.id.price)
    TextView corridorInfoPrice;
    @BindView(R.id.schedules_list_container)
    protected LinearLayout schedulesListLinearLayout;

    /**
     * Set to true while rows are built when any trip holds an ACCEPTED or CHECKED_IN booking of
     * the signed-in user. Click listeners read it at tap time, so they see the value left after
     * every row of the page was created.
     */
    protected boolean existBooking = false;
    /**
     * Assigned in setup by casting the view's context, so the page must be inflated with a
     * SchedulesActivity context. Until setup runs it is null and isActivityDestroyed reports true.
     */
    protected SchedulesActivity activity;

    public CorridorPaginatorPage(Context context) {
        super(context);
    }

    public CorridorPaginatorPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorridorPaginatorPage setup(CorridorTripList corridorTripList) {
        ButterKnife.bind(this);
        activity = (SchedulesActivity) getContext();
        // Reset so that a page reused for another list does not carry the booking flag from the
        // previous one.
        existBooking = false;
        // The header is filled before renderSchedules sorts the trips, so the price and date come
        // from the first trip in the order the list arrived.
        populateCorridorInfo(corridorTripList);
        renderSchedules(corridorTripList);
        return this;
    }

    private void populateCorridorInfo(CorridorTripList corridorTripList) {
        if (isActivityDestroyed()) {
            return;
        }
        final Corridor corridor = activity.getCorridor();
        corridorInfoTextView.setText(getCorridorInfoText(corridor));

        // The price label is left unchanged when the list is null or has no trips.
        if (corridorTripList != null &&
                corridorTripList.getTrips() != null &&
                !corridorTripList.getTrips().isEmpty()) {

            CorridorTrip corridorTrip = corridorTripList.getTrips().get(0);
            corridorInfoPrice.setText("(" + corridorTrip.getTotalAmount() + ")");
        }

        // createDepartureDate yields an empty string when no timestamp can be derived, and
        // capitalize returns that unchanged.
        dateTextView.setText(capitalize(createDepartureDate(activity, corridorTripList)));
    }

    /**
     * Header label built from the corridor's origin and destination aliases; protected so a
     * subclass can word it differently.
     */
    protected String getCorridorInfoText(Corridor corridor) {
        return activity.getString(R.string.departure_origin_to_destination,
                corridor.getOriginAlias(), corridor.getDestinationAlias());
    }

    private void renderSchedules(CorridorTripList corridorTripList) {
        schedulesListLinearLayout.removeAllViews();

        // fillContainer records whether the list had trips, so the filler row follows a non-empty
        // list even when every trip is skipped by the weekday filter, and never follows the
        // empty-state row.
        boolean fillContainer;
        if (corridorTripList.getTrips() == null || corridorTripList.getTrips().size() == 0) {
            fillContainer = false;
            schedulesListLinearLayout.addView(createEmptySchedulesRow(corridorTripList.isOffline()));
        } else {
            fillContainer = true;
            List<CorridorTrip> corridorTrips = corridorTripList.getTrips();
            int numberTrips = corridorTrips.size();

            // We order the schedules from earliest to latest, so that it renders them in the same order.
            Collections.sort(corridorTrips,
                    (corridorTrip1, corridorTrip2) -> corridorTrip1.getSchedule().getEffectiveTime()
                            .compareTo(corridorTrip2.getSchedule().getEffectiveTime()));

            // Because the sort has already run, this is the effective time of the earliest trip,
            // so the weekday filter uses the day of the first departure.
            long effectiveTimestamp = getEffectiveTimestamp(corridorTripList);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(effectiveTimestamp);
            // Calendar.DAY_OF_WEEK uses 1 for Sunday, 2 for Monday, etc. We need it to be 0 for
            // Sunday, 1 for Monday, etc.
            int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            for (int j = 0; j < numberTrips; j++) {
                CorridorTrip corridorTrip = corridorTrips.get(j);

                TripSchedule tripSchedule = corridorTrip.getSchedule();
                // A trip without a schedule gets no row.
                if (tripSchedule == null) {
                    continue;
                }

                boolean[] availableDays = tripSchedule.getDaysOfOperation();
                // A trip with no days array, or one not operating on that weekday, is skipped; for
                // a Wednesday DAY_OF_WEEK is 4, so index 3 of daysOfOperation must be true.
                if (availableDays == null || !availableDays[dayOfTheWeek]) {
                    continue;
                }

                schedulesListLinearLayout.addView(createSchedulesRow(corridorTrip));
            }
        }

        if (fillContainer) {
            schedulesListLinearLayout.addView(createFillSpaceRow());
        }
    }

    /**
     * Offline lists get the offline layout; otherwise the empty layout is used, with the empty
     * title, the message and a working chat button. Returns null once the activity is destroyed.
     */
    private View createEmptySchedulesRow(boolean offlineMode) {
        if (isActivityDestroyed()) {
            return null;
        }
        RelativeLayout emptyRow;

        if (offlineMode) {
            emptyRow = (RelativeLayout) activity.getLayoutInflater().inflate(
                    R.layout.schedule_offline, schedulesListLinearLayout, false);
        } else {
            emptyRow = (RelativeLayout) activity.getLayoutInflater().inflate(
                    R.layout.schedule_empty, schedulesListLinearLayout, false);
            TextView emptyTitle = emptyRow.findViewById(R.id.schedules_empty_message_title);
            emptyTitle.setText(R.string.schedules_empty_title);
            TextView emptyMessage = emptyRow.findViewById(R.id.schedules_empty_message_body);
            emptyMessage.setText(R.string.schedules_empty_message);

            attachChatWithUsClickListener(emptyRow.findViewById(R.id.chat_with_us_image_view));
        }

        return emptyRow;
    }

    /**
     * Inflates the same empty layout, but only swaps the chat icon background through
     * getChatIconResource and wires the chat button; the title and message are left as the layout
     * defines them.
     */
    private View createFillSpaceRow() {
        if (isActivityDestroyed()) {
            return null;
        }
        View emptyRow = activity.getLayoutInflater().inflate(
                R.layout.schedule_empty, schedulesListLinearLayout, false);
        ImageView chatWithUs = emptyRow.findViewById(R.id.chat_with_us_image_view);
        chatWithUs.setBackgroundResource(getChatIconResource());

        attachChatWithUsClickListener(chatWithUs);
        return emptyRow;
    }

    /**
     * A tap first runs UI.Bounce, then waits UI.getStartActivityDelayMS before acting. The
     * activity is checked again after the delay because it may have been destroyed meanwhile. The
     * message composer opens only when an Intercom client is available; otherwise only the
     * analytics event is sent.
     */
    protected void attachChatWithUsClickListener(View chatWithUs) {
        chatWithUs.setOnClickListener(v -> {
            UI.Bounce(v);
            v.postDelayed(() -> {
                if (isActivityDestroyed()) {
                    return;
                }

                Analytics.trackEvent(Analytics.Selection.SCHEDULES_SCREEN_CHAT_CLICKED);
                final Intercom intercom = Intercom.client();
                if (intercom != null) {
                    intercom.displayMessageComposer();
                }
            }, UI.getStartActivityDelayMS());
        });
    }

    /**
     * Builds one trip row. Returns null when the activity is destroyed.
     */
    protected View createSchedulesRow(CorridorTrip corridorTrip) {
        if (isActivityDestroyed()) {
            return null;
        }
        View view = activity.getLayoutInflater().inflate(R.layout.schedule_row, schedulesListLinearLayout, false);
        TextView timeTextView = view.findViewById(R.id.schedule_title_textview);
        final TextView driverRequiredTextView = view.findViewById(R.id.schedule_subtitle_textview);

        timeTextView.setText(createDepartureTime(corridorTrip.getSchedule()));
        // Seat availability button
        TextView seatCounterButton = view.findViewById(R.id.available_seats_button);
        // A departed trip shows the departed label and hides the seat button and the subtitle, and
        // it never gets a click listener.
        if (corridorTrip.isDeparted()) {
            seatCounterButton.setVisibility(INVISIBLE);
            seatCounterButton.setText("\n\n");
            // Show departed icon
            view.findViewById(R.id.departed_textview).setVisibility(View.VISIBLE);

            hideSubtitle(driverRequiredTextView, timeTextView);
        } else {
            int availableSeats = corridorTrip.getAvailableSeats();
            // Seats at or below zero, or an inactive trip, display as zero with the no-seats
            // background and no click listener; only active trips with seats left become tappable.
            if (availableSeats <= 0 || !corridorTrip.isActive()) {
                availableSeats = 0;
                seatCounterButton.setBackgroundResource(R.drawable.layout_no_available_seats_button);
            } else {
                addClickListener(seatCounterButton, corridorTrip);
            }
            seatCounterButton.setText(getAvailableSeatsString(availableSeats));

            // The driver subtitle stays visible only when the driver-booking toggle is on.
            if (!UserService.getInstance().getFeatureToggles().isDriverBookingRequired()) {
                hideSubtitle(driverRequiredTextView, timeTextView);
            }
        }

        List<Booking> bookings = corridorTrip.getBookingsV2();
        // Bookings are checked after the seat setup so they override it. A booking by the current
        // user in ACCEPTED or CHECKED_IN state replaces the button's background and text with the
        // one-seat-booked look, while any click listener added above stays attached.
        if (bookings != null && bookings.size() > 0) {
            for (Booking booking : bookings) {
                String state = booking.getState();
                boolean isSeatBlocked = "ACCEPTED".equals(state) || "CHECKED_IN".equals(state);

                final AppState appState = AppState.getInstance(activity);
                // The match compares the booking user's member id, turned into a string, with the
                // signed-in user's username.
                if (isSeatBlocked && appState.userExists() && booking.getUser() != null
                        && (String.valueOf(booking.getUser().getMemberId())
                        .equals(appState.getUser().getUsername()))) {
                    seatCounterButton.setBackgroundResource(R.drawable.layout_booked_seats_button);
                    seatCounterButton.setText(R.string.schedules_one_seat_booked);
                    existBooking = true;
                }
            }

            // When some booking has a driver, the subtitle reads driver confirmed in the accent
            // colour; otherwise, as with no bookings at all, it shows the driver-required text.
            if (corridorTrip.isThereABookingWithDriver()) {
                driverRequiredTextView.setText(R.string.schedules_driver_confirmed);
                driverRequiredTextView.setTextColor(ContextCompat.getColor(activity, R.color.carma_blue));
            } else {
                renderDriverRequiredText(corridorTrip, driverRequiredTextView);
            }
        }else {
            renderDriverRequiredText(corridorTrip, driverRequiredTextView);
        }

        return view;
    }

    /**
     * Starts from the plain driver-required text, and each DRIVER discount in the driver price
     * rewrites it, so the last such discount wins. A source factor is shown as a whole percentage,
     * e.g. 0.25 becomes 25 and then "25%"; without a factor the formatted amount is used.
     */
    private void renderDriverRequiredText(final CorridorTrip corridorTrip, final TextView driverRequiredTextView) {
        String requiredText = activity.getString(R.string.schedules_driver_required);

        Price price = corridorTrip.getDriverPrice();
        if (price != null) {
            List<Price.DiscountAmount> discountAmounts = price.getDiscounts();
            for (Price.DiscountAmount discountAmount : discountAmounts) {
                if (discountAmount.getType().equals("DRIVER")) {
                    String discountString;
                    if (discountAmount.getSourceFactor() != null) {
                        int percentage = (int) (discountAmount.getSourceFactor() * 100);
                        discountString = percentage + "%";
                    } else {
                        discountString = discountAmount.getFormattedAmount();
                    }
                    requiredText = activity.getString(R.string.schedules_driver_required_discount, discountString);
                }
            }
        }

        driverRequiredTextView.setText(requiredText);
    }

    /**
     * Exactly 1 picks the singular string; 0 and every other count use the plural string, with the
     * count filled in by String.format.
     */
    public String getAvailableSeatsString(int availableSeats) {
        int stringId;
        if (availableSeats == 1) {
            stringId = R.string.schedules_singular_seats_available;
        } else {
            stringId = R.string.schedules_plural_seats_available;
        }
        return String.format(getResources().getString(stringId), availableSeats);
    }

    /**
     * existBooking is read when the button is tapped, not when the listener is attached.
     */
    protected void addClickListener(View seatCounterButton, CorridorTrip corridorTrip) {
        seatCounterButton.setOnClickListener(v -> {
            if (isActivityDestroyed()) {
                return;
            }
            Analytics.trackEvent(Analytics.Selection.SCHEDULES_SCREEN_BOOK_CLICKED);

            activity.onTripClick(corridorTrip, existBooking);
        });
    }

    /**
     * The null check covers a page whose setup has not run yet.
     */
    protected boolean isActivityDestroyed() {
        return activity == null || activity.isDestroyed();
    }

    /**
     * Returns an empty string when getEffectiveTimestamp gives -1; otherwise returns the day text
     * DayOfTheWeek builds for that timestamp.
     */
    public static String createDepartureDate(Context context, CorridorTripList corridorTripList) {
        long effectiveTimestamp = getEffectiveTimestamp(corridorTripList);
        if (effectiveTimestamp == -1) {
            return "";
        }
        return DayOfTheWeek.scheduleDate(context, effectiveTimestamp);
    }

    /**
     * -1 marks a missing list or a missing current time window. With trips present the first
     * trip's schedule time is used; otherwise the window's start is used.
     */
    private static long getEffectiveTimestamp(CorridorTripList corridorTripList) {
        if (corridorTripList == null || corridorTripList.getCurrentTimeWindow() == null) {
            return -1;
        }
        return corridorTripList.getTrips() == null || corridorTripList.getTrips().size() == 0 ?
                corridorTripList.getCurrentTimeWindow().getFrom() :
                corridorTripList.getTrips().get(0).getSchedule().getEffectiveTime();
    }

    /**
     * Upper-cases only the first character, e.g. "abc" becomes "Abc"; an empty string is returned
     * as is.
     */
    private static String capitalize(String str) {
        if (str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String createDepartureTime(TripSchedule tripSchedule) {
        return TimeFormatter.toHourAndMinute(tripSchedule.getEffectiveTime());
    }

    /**
     * With the subtitle gone, the time label is centred vertically and its top alignment rule is
     * removed, so it is no longer pinned to the top of the row.
     */
    protected void hideSubtitle(TextView driverRequiredTextView, TextView timeTextView) {
        driverRequiredTextView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) timeTextView.getLayoutParams();
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rlp.removeRule(RelativeLayout.ALIGN_TOP);
        timeTextView.setLayoutParams(rlp);
    }

    /**
     * Background of the chat button in the filler row; a subclass can override it.
     */
    protected int getChatIconResource() {
        return R.drawable.schedule_empty_chat_with_us;
    }

}
