// Stand-in for Firebase's FirebaseInstanceId (not served for android.support); hands out this install's push token, generated once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The token is stored in the application's SharedPreferences once a context is known (the
 * FirebaseInstanceIdService stand-in provides it when created); before that it lives in memory.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static Context applicationContext;

    private final SecureRandom random = new SecureRandom();
    private String memoryToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    static synchronized void attach(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (applicationContext == null) {
                if (memoryToken == null) {
                    memoryToken = newToken();
                }
                return memoryToken;
            }
            SharedPreferences preferences = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = memoryToken != null ? memoryToken : newToken();
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
            memoryToken = null;
            return token;
        }
    }

    /** An instance id, a colon and a long random part, as push tokens look. */
    private String newToken() {
        return randomText(8) + ":APA91b" + randomText(100);
    }

    private String randomText(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
