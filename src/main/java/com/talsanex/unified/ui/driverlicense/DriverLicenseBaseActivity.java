package com.talsanex.unified.ui.driverlicense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talsanex.unified.R;
import com.talsanex.unified.model.DriverLicense;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.util.PDF417Parser;
import com.talsanex.unified.util.USDriverLicenseParser;
import com.talsanex.unified.util.ui.dialogs.DriverLicenseInputDialog;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collections;
import java.util.Date;

/**
 * Shared driver license entry: a choice dialog, a PDF_417 barcode scan, or a manual form. Request
 * code 102 marks the scan and 2 marks the form.
 */
public abstract class DriverLicenseBaseActivity extends CarmaActivity {

    /**
     * Callback method for clicking on the Driver License related buttons.
     * This method shows the dialog with the options to scan or enter the DL details to be selected
     * by the user and triggers the appropriate callback handlers.
     */
    protected void driverLicenseClicked() {
        DriverLicenseInputDialog dialog = new DriverLicenseInputDialog();
        dialog.setOnItemSelected((dialogInterface, which) -> {
            // Item 0 opens the manual form, item 1 the scanner. Any other index is ignored.
            switch (which) {
                case 0:
                    onTypeCardButtonClick();
                    break;
                case 1:
                    onScanCardButtonClick();
                    break;
                default:
                    break;
            }
        });
        dialog.show(getFragmentManager(), "options_dialog_tag");
    }

    public void onScanCardButtonClick() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        // Only PDF_417 is requested, matching the format check in onScanRequestResult.
        intentIntegrator.setDesiredBarcodeFormats(Collections.singletonList("PDF_417"));
        intentIntegrator.setPrompt(getString(R.string.signup_driver_license_scan_howto));
        startActivityForResult(intentIntegrator.createScanIntent(), 102);
    }


    public void onTypeCardButtonClick() {
        editDetailsManually(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, such as a cancel, is ignored for both request codes.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    onScanRequestResult(data);
                }

            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Runs only for the manual form started with request code 2.
                onDriverLicenseAdded();
            }
        }
    }

    /**
     * Callback method from the Intent for the driver license scan activation.
     * Places the user in the state where his driver license data is scanned and autofilled.
     *
     * @param data The scan result Intent
     */
    private void onScanRequestResult(Intent data) {
        Bundle bundle = data.getExtras();
        String contents = bundle.getString("SCAN_RESULT");
        String format = bundle.getString("SCAN_RESULT_FORMAT");
        if (contents != null && format != null) {
            // Needs the PDF_417 format and contents that start with this exact prefix. Anything
            // else falls through to the generic scan_failed dialog at the end.
            if (format.equals("PDF_417") && contents.startsWith("@\n\u001E\r")) {
                try {
                    DriverLicense parsedLicense = USDriverLicenseParser.parseLicense(PDF417Parser.parse(contents));

                    Date now = new Date();

                    // An expiry before now rejects the license without opening the form. An expiry
                    // equal to now is accepted.
                    if (parsedLicense.getLicenseExpiry().getTime() < now.getTime()) {
                        createErrorDialogBuilder(R.string.signup_driver_license_expired).buildAndShow(this);
                        return;
                    } else {
                        editDetailsManually(parsedLicense);
                        return;
                    }
                } catch (Throwable e) {
                    createErrorDialogBuilder(R.string.signup_driver_license_scan_failed2).buildAndShow(this);
                    return;
                }
            }
        }
        createErrorDialogBuilder(R.string.signup_driver_license_scan_failed).buildAndShow(this);
    }


    /**
     * A null license opens an empty form. Otherwise the form is prefilled with the scanned fields.
     */
    public void editDetailsManually(DriverLicense prePopulatedLicense) {
        Intent intent = EnterDriverLicenseActivity.createIntent(this, prePopulatedLicense);
        startActivityForResult(intent, 2);
    }


    /**
     * Hook for subclasses, called after a driver license was added manually.
     */
    protected void onDriverLicenseAdded() {
        //do nothing
    }
}
