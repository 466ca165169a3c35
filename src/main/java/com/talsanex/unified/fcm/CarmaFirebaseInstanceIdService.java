/*
 * Whenever Firebase issues a new push token, this passes it first to Intercom's push client and
 * then to UserService through sendNewPushToken.
 */
package com.talsanex.unified.fcm;

import com.talsanex.unified.service.UserService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.intercom.android.sdk.push.IntercomPushClient;

public class CarmaFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        intercomPushClient.sendTokenToIntercom(getApplication(), refreshedToken);
        UserService.getInstance().sendNewPushToken(refreshedToken);
    }
}
