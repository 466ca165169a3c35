/*
 * Connects AddCreditCardActivity's fields and handlers to the views of the inflated layout,
 * looking each one up by id in source. Month and year text reach their handlers from
 * afterTextChanged. The card number uses beforeTextChanged and onTextChanged, so the edit start is
 * stored before the number is reformatted. The add button calls createCard through a debouncing
 * listener. Each view that gets a listener is kept in its own field, so unbind can detach exactly
 * what the constructor attached and null the activity's fields.
 */
package com.talsanex.unified.ui.payments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talsanex.unified.R;

public class AddCreditCardActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null here means unbind has already run.
   */
  private AddCreditCardActivity target;

  private View dateMonthView;

  private TextWatcher dateMonthTextWatcher;

  private View dateYearView;

  private TextWatcher dateYearTextWatcher;

  private View cardNumberView;

  private TextWatcher cardNumberTextWatcher;

  private View addCardButtonView;

  /**
   * Each required lookup throws when the id is missing or the view has a different type, naming
   * the field in the message.
   */
  public AddCreditCardActivity_ViewBinding(final AddCreditCardActivity target, View source) {
    this.target = target;

    View view;
    target.cardLogoImageView = Utils.findRequiredViewAsType(source, R.id.image_card_logo, "field 'cardLogoImageView'", ImageView.class);
    target.dateSeparatorTextView = Utils.findRequiredViewAsType(source, R.id.text_date_separator, "field 'dateSeparatorTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edit_date_month, "field 'dateMonthEditText' and method 'onMonthDateChangeEvent'");
    target.dateMonthEditText = Utils.castView(view, R.id.edit_date_month, "field 'dateMonthEditText'", ErrorHandlingEditText.class);
    dateMonthView = view;
    // Uses afterTextChanged, so onMonthDateChangeEvent sees the finished text and its focus jump
    // happens once the edit is complete.
    dateMonthTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.onMonthDateChangeEvent(Utils.castParam(editable, "afterTextChanged", 0, "onMonthDateChangeEvent", 0, CharSequence.class));
      }
    };
    ((TextView) view).addTextChangedListener(dateMonthTextWatcher);
    view = Utils.findRequiredView(source, R.id.edit_date_year, "field 'dateYearEditText' and method 'onYearDateChangeEvent'");
    target.dateYearEditText = Utils.castView(view, R.id.edit_date_year, "field 'dateYearEditText'", ErrorHandlingEditText.class);
    dateYearView = view;
    // Same pattern as the month watcher; only afterTextChanged forwards to the activity.
    dateYearTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.onYearDateChangeEvent(Utils.castParam(editable, "afterTextChanged", 0, "onYearDateChangeEvent", 0, CharSequence.class));
      }
    };
    ((TextView) view).addTextChangedListener(dateYearTextWatcher);
    view = Utils.findRequiredView(source, R.id.edit_card_number, "field 'cardNumberEditText', method 'beforeCardNumberChange', and method 'onCardNumberChangeEvent'");
    target.cardNumberEditText = Utils.castView(view, R.id.edit_card_number, "field 'cardNumberEditText'", ErrorHandlingEditText.class);
    cardNumberView = view;
    // beforeCardNumberChange is called from beforeTextChanged and onCardNumberChangeEvent from
    // onTextChanged, so the edit start is recorded first. The rewrite done in
    // onCardNumberChangeEvent calls back into this same watcher.
    cardNumberTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        target.onCardNumberChangeEvent(sequence);
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        target.beforeCardNumberChange(sequence, start, count, after);
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(cardNumberTextWatcher);
    // Name and CVV have no handlers, so no view reference is kept for them.
    target.cardNameEditText = Utils.findRequiredViewAsType(source, R.id.edit_card_name, "field 'cardNameEditText'", ErrorHandlingEditText.class);
    target.cvvEditText = Utils.findRequiredViewAsType(source, R.id.edit_cvv, "field 'cvvEditText'", ErrorHandlingEditText.class);
    view = Utils.findRequiredView(source, R.id.add_card_button, "field 'addCardButton' and method 'createCard'");
    target.addCardButton = Utils.castView(view, R.id.add_card_button, "field 'addCardButton'", Button.class);
    addCardButtonView = view;
    // A debouncing listener ignores further clicks until the current one has been handled, so one
    // press does not start createCard twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.createCard();
      }
    });
  }

  @Override
  public void unbind() {
    AddCreditCardActivity target = this.target;
    // A second call fails at once instead of working on references that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cardLogoImageView = null;
    target.dateSeparatorTextView = null;
    target.dateMonthEditText = null;
    target.dateYearEditText = null;
    target.cardNumberEditText = null;
    target.cardNameEditText = null;
    target.cvvEditText = null;
    target.addCardButton = null;

    ((TextView) dateMonthView).removeTextChangedListener(dateMonthTextWatcher);
    // Watchers are removed before their references are dropped; a view that outlives unbind would
    // otherwise keep calling into the activity.
    dateMonthTextWatcher = null;
    dateMonthView = null;
    ((TextView) dateYearView).removeTextChangedListener(dateYearTextWatcher);
    dateYearTextWatcher = null;
    dateYearView = null;
    ((TextView) cardNumberView).removeTextChangedListener(cardNumberTextWatcher);
    cardNumberTextWatcher = null;
    cardNumberView = null;

    // The click listener is cleared so the button no longer holds the activity.
    addCardButtonView.setOnClickListener(null);
    addCardButtonView = null;
  }
}
