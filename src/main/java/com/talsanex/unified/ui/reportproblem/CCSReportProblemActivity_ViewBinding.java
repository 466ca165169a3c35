/*
 * Connects a CCSReportProblemActivity to the views under a source view. The constructor looks up
 * each required view by id and stores it in the activity's fields. It also routes text changes and
 * clicks to the activity's handler methods, and unbind later reverses all of this. Private fields
 * keep their own reference to each view that got a listener, so unbind can still detach those
 * listeners after the activity's fields are nulled. unbind may run only once per binding: a second
 * call throws IllegalStateException because target is already null.
 */
package com.talsanex.unified.ui.reportproblem;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class CCSReportProblemActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value marks a binding that was already
   * cleared.
   */
  private CCSReportProblemActivity target;

  /**
   * These view references exist only so unbind can remove the listeners attached in the
   * constructor.
   */
  private View commentEditTextView;
  private TextWatcher commentEditTextWatcher;
  private View addPhotoRippleView;
  private View photo1View;
  private View photo2View;
  private View photo3View;
  private View categoryRowView;
  private View reservationRowView;
  private View submitButtonView;

  public CCSReportProblemActivity_ViewBinding(final CCSReportProblemActivity target, View source) {
    this.target = target;

    // The quoted description names the field, so a missing view or a view of the wrong type
    // reports which binding failed.
    target.categoryTextView = Utils.findRequiredViewAsType(source, R.id.ccs_report_category_textview, "field 'categoryTextView'", TextView.class);
    target.reservationTextView = Utils.findRequiredViewAsType(source, R.id.ccs_report_reservation_textview, "field 'reservationTextView'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ccs_report_comment_edittext, "field 'commentEditText' and method 'onCommentEditTextChange'");
    target.commentEditText = Utils.castView(view, R.id.ccs_report_comment_edittext, "field 'commentEditText'", EditText.class);
    commentEditTextView = view;
    // Only onTextChanged forwards to the activity, and it passes no arguments, so the activity is
    // told that the text changed but not what changed.
    commentEditTextWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
      }

      @Override public void beforeTextChanged(CharSequence charSequence, int start, int count,
          int after) {
      }

      @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        target.onCommentEditTextChange();
      }
    };
    ((TextView) view).addTextChangedListener(commentEditTextWatcher);
    view = Utils.findRequiredView(source, R.id.ccs_report_add_photo_button, "field 'addPhotoRippleView' and method 'onAddPhotoClick'");
    target.addPhotoRippleView = view;
    addPhotoRippleView = view;
    // Clicks arrive through DebouncingOnClickListener, which calls doClick and passes the clicked
    // view on as p0.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddPhotoClick(p0);
      }
    });
    // The add-photo button and all three photo views call the same onAddPhotoClick. The view
    // passed as p0 is the only thing that tells these sources apart.
    view = Utils.findRequiredView(source, R.id.ccs_report_photo_1, "field 'photo1ImageView' and method 'onAddPhotoClick'");
    target.photo1ImageView = Utils.castView(view, R.id.ccs_report_photo_1, "field 'photo1ImageView'", ImageView.class);
    photo1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddPhotoClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ccs_report_photo_2, "field 'photo2ImageView' and method 'onAddPhotoClick'");
    target.photo2ImageView = Utils.castView(view, R.id.ccs_report_photo_2, "field 'photo2ImageView'", ImageView.class);
    photo2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddPhotoClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ccs_report_photo_3, "field 'photo3ImageView' and method 'onAddPhotoClick'");
    target.photo3ImageView = Utils.castView(view, R.id.ccs_report_photo_3, "field 'photo3ImageView'", ImageView.class);
    photo3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddPhotoClick(p0);
      }
    });
    // The category row, the reservation row and the submit button bind only a click handler and no
    // activity field, so unbind has no target field of theirs to null.
    view = Utils.findRequiredView(source, R.id.ccs_report_category_row, "method 'onCategoryRowClick'");
    categoryRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCategoryRowClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ccs_report_reservation_row, "method 'onReservationRowClick'");
    reservationRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReservationRowClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ccs_report_submit_button, "method 'onSubmitClick'");
    submitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmitClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // The activity is read into a local before this.target is cleared, so the nulling below still
    // reaches it.
    CCSReportProblemActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // These are the activity fields set in the constructor; nulling them drops the activity's
    // references to the views.
    target.categoryTextView = null;
    target.reservationTextView = null;
    target.commentEditText = null;
    target.addPhotoRippleView = null;
    target.photo1ImageView = null;
    target.photo2ImageView = null;
    target.photo3ImageView = null;

    ((TextView) commentEditTextView).removeTextChangedListener(commentEditTextWatcher);
    commentEditTextWatcher = null;
    commentEditTextView = null;
    addPhotoRippleView.setOnClickListener(null);
    addPhotoRippleView = null;
    photo1View.setOnClickListener(null);
    photo1View = null;
    photo2View.setOnClickListener(null);
    photo2View = null;
    photo3View.setOnClickListener(null);
    photo3View = null;
    categoryRowView.setOnClickListener(null);
    categoryRowView = null;
    reservationRowView.setOnClickListener(null);
    reservationRowView = null;
    submitButtonView.setOnClickListener(null);
    submitButtonView = null;
  }
}
