/*
 * Handles incoming push data. Intercom pushes go to Intercom's handler, while a message of type
 * driver_license_approved marks the license validated in AppState and then tells the registered
 * listener. Other messages are ignored.
 */
package com.talsanex.unified.fcm;

import com.talsanex.unified.model.AppState;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

public class CarmaFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static slot for one listener; when it is null the state still changes but no one is
     * notified.
     */
    public static FcmListener fcmListener;

    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(getApplication(), data);
        } else if ("driver_license_approved".equals(data.get("type"))) {
            AppState.getInstance(this).driverLicenseValidated();
            if (fcmListener != null) {
                fcmListener.onFcmDriverLicenseReceived();
            }
        }
    }

    public interface FcmListener {
        void onFcmDriverLicenseReceived();
    }
}
