// Stand-in for Intercom's IntercomPushClient (not served for android.support); passes the push token and the chat service's own pushes to the Intercom stand-in.
package io.intercom.android.sdk.push;

import android.app.Application;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

/** Does nothing while Intercom is not initialised. */
public class IntercomPushClient {

    /** The chat service marks its pushes with receiver = intercom_sdk. */
    public boolean isIntercomPush(Map<String, String> data) {
        return data != null && "intercom_sdk".equals(data.get("receiver"));
    }

    public void sendTokenToIntercom(Application application, String token) {
        Intercom client = Intercom.clientOrNull();
        if (client != null) {
            client.setPushToken(token);
        }
    }

    /** The push waits until Intercom.client().handlePushMessage() opens its conversation. */
    public void handlePush(Application application, Map<String, String> data) {
        Intercom client = Intercom.clientOrNull();
        if (client != null && isIntercomPush(data)) {
            client.addPendingPush(new HashMap<>(data));
        }
    }
}
