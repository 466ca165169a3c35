/*
 * Gathers a vehicle report screen by screen state: category and reservation lists are fetched from
 * UserService on first tap, cached in fields and shown as pick-lists, and each pick is stored in
 * selectedCategory or selectedBooking. Photos go through the picker with a request code that
 * carries the slot, come back in onActivityResult, are saved and recorded in photoPaths, and
 * updatePhotoViews then shows or hides the views from that array. onSubmitClick reads all of this
 * state at once, so nothing is sent until the user taps submit, and only with a category chosen.
 */
package com.talsanex.unified.ui.reportproblem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talsanex.unified.R;
import com.talsanex.unified.analytics.Analytics;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.CCSReportCategory;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.TitleAndMessageDialog;
import com.talsanex.unified.util.StringUtils;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.ui.BitmapUtils;
import com.talsanex.unified.util.ui.Share;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports a problem with a car: a category, the reservation it happened on, a comment and up to
 * three photos. Photos are saved as files and sent by file name.
 */
public class CCSReportProblemActivity extends CarmaActivity {

    /**
     * Request codes PHOTO_REQUEST_CODE + slot (0..2) tell which slot a picked photo fills.
     */
    private static final int PHOTO_REQUEST_CODE = 10;
    private static final int PHOTO_SLOTS = 3;
    private static final int PHOTO_MAX_SIZE_PX = 1024;

    public static Intent createIntent(Context context) {
        return new Intent(context, CCSReportProblemActivity.class);
    }

    TextView categoryTextView;
    TextView reservationTextView;
    EditText commentEditText;
    View addPhotoRippleView;
    ImageView photo1ImageView;
    ImageView photo2ImageView;
    ImageView photo3ImageView;

    /**
     * One shared UserService serves all three server calls of the screen: categories, recent
     * bookings and the submit.
     */
    private final UserService userService = UserService.getInstance();

    private List<CCSReportCategory> categories;
    private List<Booking> recentBookings;
    private CCSReportCategory selectedCategory;
    private Booking selectedBooking;
    private String comment = "";
    /**
     * Saved file of each photo slot; null where the slot is empty.
     */
    private final String[] photoPaths = new String[PHOTO_SLOTS];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ccs_report_problem_activity);
        ButterKnife.bind(this);
        setDisplayHomeAsUp();

        // At creation every slot in photoPaths is null, so all three photo views start hidden and
        // the add button starts visible.
        updatePhotoViews();
    }

    void onCommentEditTextChange() {
        // Trimmed, so a comment of only spaces is sent as an empty string.
        comment = commentEditText.getText().toString().trim();
    }

    void onCategoryRowClick(View view) {
        // Categories are cached after the first successful load, so later taps skip the request;
        // after an error the field stays null and the next tap tries again.
        if (categories != null) {
            showCategoriesDialog();
            return;
        }
        userService.getVehicleReportCategories()
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(list -> {
                       categories = list;
                       showCategoriesDialog();
                   }, this::handleError);
    }

    private void showCategoriesDialog() {
        // Dialog rows follow list order, so the index the dialog returns also indexes categories.
        CharSequence[] items = new CharSequence[categories.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = categories.get(i).getText();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.report_problem_category_title)
                .setItems(items, (dialog, which) -> onCategorySelected(categories.get(which)))
                .show();
    }

    private void onCategorySelected(CCSReportCategory category) {
        selectedCategory = category;
        categoryTextView.setText(category.getText());
        // The category's tips tell what the comment should describe.
        commentEditText.setHint(StringUtils.isNullOrEmpty(category.getFormTips())
                ? getString(R.string.report_problem_comment_hint)
                : category.getFormTips());
        // The emergency dialog comes on top of the selection; the category stays selected whether
        // the user calls or cancels.
        if (category.isEmergency()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.report_problem_emergency_title)
                    .setMessage(R.string.report_problem_emergency_message)
                    .setPositiveButton(R.string.call_button, (dialog, which) -> {
                        Share.dial(this, getString(R.string.carma_phone_number));
                    })
                    .setNegativeButton(R.string.cancel_button, null)
                    .show();
        }
    }

    void onReservationRowClick(View view) {
        // As with categories, a loaded list is reused; an empty list is cached too, so later taps
        // show the same error without asking the server again.
        if (recentBookings != null) {
            showReservationsDialog();
            return;
        }
        userService.getRecentBookings()
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(list -> {
                       recentBookings = list;
                       showReservationsDialog();
                   }, this::handleError);
    }

    private void showReservationsDialog() {
        if (recentBookings.isEmpty()) {
            createErrorDialogBuilder(R.string.report_problem_no_recent_reservations).buildAndShow(this);
            return;
        }
        CharSequence[] items = new CharSequence[recentBookings.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = getReservationText(recentBookings.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.report_problem_reservation_title)
                .setItems(items, (dialog, which) -> {
                    selectedBooking = recentBookings.get(which);
                    // Reuses the text already built for the list row, so the row and the dialog
                    // read the same.
                    reservationTextView.setText(items[which]);
                })
                .show();
    }

    /**
     * Recent bookings always have a trip schedule (Booking.isRecent), so the time is known.
     */
    private String getReservationText(Booking booking) {
        return TimeFormatter.scheduleDateAndTime(this, booking.getTimestamp());
    }

    /**
     * The add button fills the first empty slot; a tap on a photo replaces that photo.
     */
    void onAddPhotoClick(View view) {
        int slot;
        if (view == photo1ImageView) {
            slot = 0;
        } else if (view == photo2ImageView) {
            slot = 1;
        } else if (view == photo3ImageView) {
            slot = 2;
        } else {
            // Any other view is the add button; with all three slots filled this gives -1 and the
            // tap does nothing.
            slot = firstEmptyPhotoSlot();
        }
        if (slot < 0) {
            return;
        }
        // For example, slot 2 uses request code 12, and onActivityResult turns 12 back into slot
        // 2.
        BitmapUtils.startPhotoPicker(this, PHOTO_REQUEST_CODE + slot);
    }

    private int firstEmptyPhotoSlot() {
        for (int i = 0; i < PHOTO_SLOTS; i++) {
            if (photoPaths[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes outside 10 to 12 give a slot outside 0 to 2 and are ignored here; for example 9
        // gives -1 and 13 gives 3.
        int slot = requestCode - PHOTO_REQUEST_CODE;
        if (slot < 0 || slot >= PHOTO_SLOTS || resultCode != RESULT_OK) {
            return;
        }

        // A camera result carries no data; BitmapUtils then reads the camera's file.
        Bitmap bitmap = BitmapUtils.getBitmapFromPhotoIntent(this, data, PHOTO_MAX_SIZE_PX, PHOTO_MAX_SIZE_PX);
        // A failed decode and a failed save both end in the same error dialog, and the slot keeps
        // whatever it held before.
        String path = bitmap != null ? BitmapUtils.saveBitmap(bitmap) : null;
        if (path == null) {
            createErrorDialogBuilder(R.string.report_problem_photo_failed).buildAndShow(this);
            return;
        }
        photoPaths[slot] = path;
        // The decoded bitmap is shown at once, so the saved file is not read back.
        getPhotoImageView(slot).setImageBitmap(bitmap);
        // Runs after photoPaths is set, so the new photo becomes visible and the add button hides
        // if this filled the last slot.
        updatePhotoViews();
    }

    private ImageView getPhotoImageView(int slot) {
        switch (slot) {
            case 0:
                return photo1ImageView;
            case 1:
                return photo2ImageView;
            // Slot 2 and any other value map to the third view; callers only pass 0 to 2.
            default:
                return photo3ImageView;
        }
    }

    /**
     * Only filled slots are shown; the add button goes once all three are filled.
     */
    private void updatePhotoViews() {
        for (int i = 0; i < PHOTO_SLOTS; i++) {
            getPhotoImageView(i).setVisibility(photoPaths[i] != null ? View.VISIBLE : View.GONE);
        }
        // Driven by the same null checks as firstEmptyPhotoSlot, so the button shows exactly when
        // a slot is free.
        addPhotoRippleView.setVisibility(firstEmptyPhotoSlot() >= 0 ? View.VISIBLE : View.GONE);
    }

    void onSubmitClick(View view) {
        // Nothing is sent without a category; without a reservation the report goes out with 0.
        if (selectedCategory == null) {
            createErrorDialogBuilder(R.string.report_problem_no_category).buildAndShow(this);
            return;
        }

        List<String> photoObjectNames = new ArrayList<>();
        // Names keep slot order and skip empty slots; with slots 0 and 2 filled, two names are
        // sent.
        for (String path : photoPaths) {
            if (path != null) {
                // Only the file name goes to the server, not its folder.
                photoObjectNames.add(new File(path).getName());
            }
        }

        // On success the dialog closes the screen once dismissed; on error handleError runs and
        // all entered data stays, so the user can submit again.
        userService.submitVehicleReport(selectedCategory, selectedBooking, comment, photoObjectNames)
                   .compose(bindToLifecycleWithSpinner())
                   .subscribe(
                           () -> TitleAndMessageDialog.Builder
                                   .create(R.string.report_problem_sent_title, R.string.report_problem_sent_message)
                                   .closeActivityOnDismiss()
                                   .buildAndShow(this),
                           this::handleError);
    }

    @Override
    public Analytics.Screen getScreen() {
        return Analytics.Screen.REPORT_PROBLEM;
    }
}
