/*
 * Sets up phone number entry in an activity that implements PhoneNumberContainer. accept formats
 * the number as it is typed and opens a country list dialog whenever the country field gains
 * focus. Picking a country writes its "+code" into that field and passes the country to the
 * container. Dismissing the dialog then moves focus to the number layout.
 */
package com.talsanex.unified.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.widget.EditText;

import com.talsanex.unified.R;
import com.talsanex.unified.model.Countries;

import java.util.Locale;

public class PhoneNumberViewUtil<T extends Activity & PhoneNumberViewUtil.PhoneNumberContainer> {

    /**
     * The host activity must implement PhoneNumberContainer, because the click and dismiss
     * handlers cast it.
     */
    public static class CountriesListDialog<T extends Activity & PhoneNumberContainer> extends DialogFragment {

        static CountriesListDialog create() {
            return new CountriesListDialog();
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Activity activity = getActivity();

            // The index of the tapped item is used to look up getCountriesList, so both lists must
            // hold the countries in the same order.
            CharSequence[] items = Countries.getAsListToDisplay();

            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.country_title)
                    .setItems(items, (dialog, which) -> {
                        final Countries.Country country = Countries.getCountriesList().get(which);
                        // The activity is read again at click time and the selection is skipped if
                        // the fragment is no longer attached.
                        final Activity currentActivity = this.getActivity();
                        if (currentActivity != null) {
                            selectPhoneCountry((Activity & PhoneNumberViewUtil.PhoneNumberContainer) currentActivity, country);
                        }
                    })
                    .create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            Activity activity = getActivity();
            if (activity != null) {
                // Moving focus away from the country field means a later tap on it is a fresh
                // focus gain, which opens the dialog again.
                PhoneNumberContainer phoneNumberContainer = (PhoneNumberContainer) activity;
                phoneNumberContainer
                        .getPhoneNumberLayout()
                        .requestFocus();
            }
            super.onDismiss(dialog);
        }
    }

    public static <T extends Activity & PhoneNumberViewUtil.PhoneNumberContainer> void accept(final T container) {
        // The number layout must contain an EditText, since the formatting watcher is attached to
        // it directly.
        container
                .getPhoneNumberLayout()
                .getEditText()
                .addTextChangedListener(new PhoneNumberFormattingTextWatcher())
        ;
        container
                .getPhoneCountryEditText()
                .setOnFocusChangeListener((v, hasFocus) -> {
                            if (hasFocus) {
                                // The framework fragment manager is used because this dialog
                                // extends android.app.DialogFragment.
                                CountriesListDialog.create().show(container.getFragmentManager(), "COUNTRIES_DIALOG_ID");
                            }
                        }
                );
    }

    public static <T extends Activity & PhoneNumberContainer> void selectPhoneCountry(final T container,
                                                                                      final Countries.Country country) {
        container
                .getPhoneCountryEditText()
                .setText(String.format(Locale.ENGLISH, "+%s", country.phoneCode));

        container
                .setSelectedPhoneCountry(country);
    }

    public interface PhoneNumberContainer {
        EditText getPhoneCountryEditText();

        ErrorHandlingTextInputLayout getPhoneNumberLayout();

        void setSelectedPhoneCountry(Countries.Country country);
    }
}
