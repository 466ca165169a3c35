package com.talsanex.unified.util.location;

import com.talsanex.unified.R;
import com.talsanex.unified.ui.CarmaActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServices {
    /**
     * Check if the device supports all the Google Play Services features.
     *
     * @param activity Activity to use to showed the not supported dialog and close
     *                 if there is a problem with any of the Google Play Services
     *                 features.
     * @return If all features are supported.
     */
    public static boolean isPlayServicesEnabled(CarmaActivity activity) {
        // Both failure paths return false. The app dialog also closes the activity when dismissed.
        GoogleApiAvailability playServicesInstance = GoogleApiAvailability.getInstance();
        int result = playServicesInstance.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            // Returns true when Play Services showed its own resolution dialog, so the app dialog
            // is skipped. Request code 0.
            if (playServicesInstance.showErrorDialogFragment(activity, result, 0)) {
                return false;
            }
            activity.createErrorDialogBuilder(R.string.device_not_supported)
                    .closeActivityOnDismiss()
                    .buildAndShow(activity);
            return false;
        }
        return true;
    }
}
