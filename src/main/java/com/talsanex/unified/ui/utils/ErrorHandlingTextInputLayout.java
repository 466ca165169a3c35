/*
 * Wraps TextInputLayout so that its error state serves as a red "invalid" highlight with no
 * message. Errors are enabled after inflation, and any edit to the inner text clears the
 * highlight. The getText and setText helpers go through the inner EditText and do nothing, or give
 * an empty string, when there is none.
 */
package com.talsanex.unified.ui.utils;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class ErrorHandlingTextInputLayout extends TextInputLayout {
    public ErrorHandlingTextInputLayout(final Context context) {
        super(context);
    }

    public ErrorHandlingTextInputLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorHandlingTextInputLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Error display is switched on once the child views exist, which is only after inflation.
        setErrorEnabled(true);
        EditText editText = getEditText();

        // getEditText is null when the layout has no EditText child; the highlight then never
        // clears itself.
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Every change clears the highlight, including text set through setText.
                    unhighlightAsInvalid();
                }
            });
        }
    }

    public boolean highlightAsInvalidIfNot(final boolean isValid) {
        if (!isValid) {
            // A single space turns on the error styling while showing no readable message.
            setError(" ");
        }
        // The argument is returned unchanged, so one call both highlights and answers whether the
        // input was valid.
        return isValid;
    }

    public void unhighlightAsInvalid() {
        setError(null);
    }

    public String getText() {
        // Returns an empty string rather than null when there is no inner EditText.
        return getEditText() != null ? getEditText().getText().toString() : "";
    }

    public void setText(final CharSequence text) {
        if (getEditText() != null) {
            getEditText().setText(text);
        }
    }
}
