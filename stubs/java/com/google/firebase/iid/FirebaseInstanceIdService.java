// Stand-in for Firebase's FirebaseInstanceIdService (not served for android.support); a Service whose every start means "the push token was issued or rotated".
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.attach(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the token is issued or rotated; read it with FirebaseInstanceId.getToken(). */
    public void onTokenRefresh() {
    }
}
