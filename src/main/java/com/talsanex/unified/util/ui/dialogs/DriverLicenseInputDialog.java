package com.talsanex.unified.util.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.talsanex.unified.R;

/**
 * Asks how a driver license is entered. Item 0 is typing it in, item 1 is scanning its barcode;
 * the index goes to the listener set with setOnItemSelected.
 */
public class DriverLicenseInputDialog extends DialogFragment {

    /**
     * Not kept across recreation; a dialog rebuilt by the system has no listener and picks do
     * nothing.
     */
    private DialogInterface.OnClickListener onItemSelected;

    public void setOnItemSelected(DialogInterface.OnClickListener onItemSelected) {
        this.onItemSelected = onItemSelected;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = {
                getString(R.string.license_input_enter_manually),
                getString(R.string.license_input_scan)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.license_input_title)
                .setItems(items, (dialog, which) -> {
                    if (onItemSelected != null) {
                        onItemSelected.onClick(dialog, which);
                    }
                })
                .create();
    }
}
