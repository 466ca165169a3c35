package com.talsanex.unified.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.talsanex.unified.R;

/**
 * Picker for a US state, in the manner of PhoneNumberViewUtil: focusing the state field opens a
 * list of the states. A pick yields the two-letter code, the form a scanned license gives too.
 */
public class USStatesViewUtil {

    /**
     * The 50 states and the District of Columbia: code, then name.
     */
    private static final String[][] US_STATES = {
            {"AL", "Alabama"}, {"AK", "Alaska"}, {"AZ", "Arizona"}, {"AR", "Arkansas"},
            {"CA", "California"}, {"CO", "Colorado"}, {"CT", "Connecticut"}, {"DE", "Delaware"},
            {"DC", "District of Columbia"}, {"FL", "Florida"}, {"GA", "Georgia"}, {"HI", "Hawaii"},
            {"ID", "Idaho"}, {"IL", "Illinois"}, {"IN", "Indiana"}, {"IA", "Iowa"},
            {"KS", "Kansas"}, {"KY", "Kentucky"}, {"LA", "Louisiana"}, {"ME", "Maine"},
            {"MD", "Maryland"}, {"MA", "Massachusetts"}, {"MI", "Michigan"}, {"MN", "Minnesota"},
            {"MS", "Mississippi"}, {"MO", "Missouri"}, {"MT", "Montana"}, {"NE", "Nebraska"},
            {"NV", "Nevada"}, {"NH", "New Hampshire"}, {"NJ", "New Jersey"}, {"NM", "New Mexico"},
            {"NY", "New York"}, {"NC", "North Carolina"}, {"ND", "North Dakota"}, {"OH", "Ohio"},
            {"OK", "Oklahoma"}, {"OR", "Oregon"}, {"PA", "Pennsylvania"}, {"RI", "Rhode Island"},
            {"SC", "South Carolina"}, {"SD", "South Dakota"}, {"TN", "Tennessee"}, {"TX", "Texas"},
            {"UT", "Utah"}, {"VT", "Vermont"}, {"VA", "Virginia"}, {"WA", "Washington"},
            {"WV", "West Virginia"}, {"WI", "Wisconsin"}, {"WY", "Wyoming"}
    };

    public interface USStatesChangedListener {
        void onUSStateSelectionChanged(String usStateCode);

        void onUSStatesDialogDismissed();
    }

    /**
     * The host activity must implement USStatesChangedListener, or the casts below throw
     * ClassCastException.
     */
    public static class USStatesListDialog extends DialogFragment {

        static USStatesListDialog create() {
            return new USStatesListDialog();
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            CharSequence[] items = new CharSequence[US_STATES.length];
            for (int i = 0; i < US_STATES.length; i++) {
                items[i] = US_STATES[i][0] + " - " + US_STATES[i][1];
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.us_states_dialog_title)
                    .setItems(items, (dialog, which) -> {
                        // The activity is read at click time. If the fragment is detached, the
                        // choice is dropped.
                        Activity activity = getActivity();
                        if (activity != null) {
                            ((USStatesChangedListener) activity).onUSStateSelectionChanged(US_STATES[which][0]);
                        }
                    })
                    .create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // The listener moves focus off the state field, so focusing it again reopens the list.
            Activity activity = getActivity();
            if (activity != null) {
                ((USStatesChangedListener) activity).onUSStatesDialogDismissed();
            }
            super.onDismiss(dialog);
        }
    }

    public static <T extends Activity & USStatesChangedListener> void accept(final T activity, final EditText stateField) {
        stateField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                USStatesListDialog.create().show(activity.getFragmentManager(), "US_STATES_DIALOG_ID");
            }
        });
    }
}
