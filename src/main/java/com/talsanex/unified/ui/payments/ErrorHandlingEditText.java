/*
 * An edit text that turns its text and hint red when marked invalid and back to grey on the next
 * text change. Marking it also hides the keyboard of a CarmaActivity and scrolls the nearest
 * ScrollView ancestor so the field's top sits at the top of the view.
 */
package com.talsanex.unified.ui.payments;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.talsanex.unified.R;

public class ErrorHandlingEditText extends android.support.v7.widget.AppCompatEditText {

  public ErrorHandlingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    onPostCreate();
  }

  public ErrorHandlingEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    onPostCreate();
  }

  public ErrorHandlingEditText(Context context) {
    super(context);
    onPostCreate();
  }

  /**
   * Every constructor adds this watcher, so any change, typed or from setText, clears the red
   * state.
   */
  private void onPostCreate() {
    addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        unhighlightAsInvalid();
      }
    });
  }

  /**
   * Climbs through ViewGroup parents; reaching a parent that is not a ViewGroup ends the search
   * with null.
   */
  private android.widget.ScrollView getScrollView() {
    android.view.ViewGroup parent = (ViewGroup) this.getParent();
    while (parent != null) {
      if (parent instanceof android.widget.ScrollView) {
        return (android.widget.ScrollView) parent;
      }
      ViewParent parentParent = parent.getParent();
      if (parentParent instanceof android.view.ViewGroup) {
        parent = (android.view.ViewGroup) parentParent;
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Adds the field's top to the top of each ancestor below topAncestor, giving its y inside the
   * ScrollView's content: a top of 40 in a layout at 120 gives 160. Layout tops ignore scrolling,
   * so the result holds at any scroll offset.
   */
  private int getVerticalPosition(View topAncestor) {
    int result = this.getTop();
    ViewParent parent = this.getParent();
    while (parent != null && parent != topAncestor) {
      if (parent instanceof ViewGroup) {
        result += ((ViewGroup) parent).getTop();
      }
      parent = parent.getParent();
    }
    return result;
  }

  private void scrollToField() {
    android.widget.ScrollView scroll = getScrollView();
    if (scroll == null) {
      return;
    }
    scroll.scrollTo(0, getVerticalPosition(scroll));
  }

  /**
   * Only submit errors scroll the field into view; the public highlightAsInvalid passes true.
   */
  private void doHighlightAsInvalid(boolean onErrorFromSubmit) {
    int carmaRed = ContextCompat.getColor(this.getContext(), R.color.carma_red);

    this.setTextColor(carmaRed);
    this.setHintTextColor(carmaRed);

    if (this.getContext() instanceof com.talsanex.unified.ui.CarmaActivity) {
      ((com.talsanex.unified.ui.CarmaActivity) this.getContext()).hideKeyboard();
    }

    if (onErrorFromSubmit) {
      scrollToField();
    }
  }

  public void highlightAsInvalid() {
    doHighlightAsInvalid(true);
  }

  public void unhighlightAsInvalid() {
    doUnhighlightAsInvalid();
  }

  private void doUnhighlightAsInvalid() {
    this.setTextColor(ContextCompat.getColor(getContext(), R.color.carma_grey_primary));
    this.setHintTextColor(ContextCompat.getColor(getContext(), R.color.carma_grey_hints));
  }
}
