// Stand-in for Intercom's Intercom client (not served for android.support); keeps the user, push token and the screens asked for, so they can be observed; opens no UI.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Intercom {

    /** Names recorded by the display methods, in {@link #getDisplayedScreens()}. */
    public static final String SCREEN_CONVERSATIONS = "conversations";
    public static final String SCREEN_COMPOSER = "composer";
    public static final String SCREEN_PUSH_CONVERSATION = "push_conversation";

    private static Intercom client;

    private final Application application;
    private final String apiKey;
    private final String appId;

    private Registration registeredUser;
    private String pushToken;
    private final List<Map<String, String>> pendingPushes = new ArrayList<>();
    private final List<String> displayedScreens = new ArrayList<>();

    private Intercom(Application application, String apiKey, String appId) {
        this.application = application;
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /** Each call starts a fresh client (no user, no token). */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(application, apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    /** The client if initialised, else null (used by the push stand-in, which has no other way in). */
    public static synchronized Intercom clientOrNull() {
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        registeredUser = registration;
    }

    /** Forgets the user and any push not yet opened; the device's push token stays. */
    public synchronized void reset() {
        registeredUser = null;
        pendingPushes.clear();
    }

    public synchronized void displayConversationsList() {
        displayedScreens.add(SCREEN_CONVERSATIONS);
    }

    public synchronized void displayMessageComposer() {
        displayedScreens.add(SCREEN_COMPOSER);
    }

    /** Opens the conversation of the latest push that came in, if any, and drops the pending ones. */
    public synchronized void handlePushMessage() {
        if (!pendingPushes.isEmpty()) {
            pendingPushes.clear();
            displayedScreens.add(SCREEN_PUSH_CONVERSATION);
        }
    }

    // ---- state the push stand-in feeds and tests read

    public synchronized void setPushToken(String token) {
        pushToken = token;
    }

    public synchronized void addPendingPush(Map<String, String> data) {
        pendingPushes.add(Collections.unmodifiableMap(data));
    }

    public synchronized String getPushToken() {
        return pushToken;
    }

    public synchronized List<Map<String, String>> getPendingPushes() {
        return new ArrayList<>(pendingPushes);
    }

    public synchronized Registration getRegisteredUser() {
        return registeredUser;
    }

    public synchronized List<String> getDisplayedScreens() {
        return new ArrayList<>(displayedScreens);
    }

    public Application getApplication() {
        return application;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }
}
