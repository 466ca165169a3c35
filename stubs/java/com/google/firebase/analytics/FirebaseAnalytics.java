// Stand-in for Firebase's FirebaseAnalytics (not served for android.support); records the events, screen and user id it is given, to be read back.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** One recorder per application context. */
public final class FirebaseAnalytics {

    public static final class LoggedEvent {
        public final String name;
        /** A copy of the parameters, or null. */
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return params == null ? name : name + " " + params;
        }
    }

    private static FirebaseAnalytics instance;

    private final Context applicationContext;
    private final List<LoggedEvent> events = new ArrayList<>();
    private String currentScreen;
    private String currentScreenClass;
    private String userId;

    private FirebaseAnalytics(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A different application context replaces the recorder and its recorded events; Firebase
        // keeps one instance for the whole process.
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new FirebaseAnalytics(applicationContext);
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Records any name and parameters; Firebase Analytics checks event names (length,
        // characters, reserved prefixes) and drops invalid events.
        events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }

    /** A null class override records the activity's class name. */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
        currentScreenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<String> getLoggedEventNames() {
        List<String> names = new ArrayList<>(events.size());
        for (LoggedEvent event : events) {
            names.add(event.name);
        }
        return names;
    }

    public synchronized String getCurrentScreen() {
        return currentScreen;
    }

    public synchronized String getCurrentScreenClass() {
        return currentScreenClass;
    }

    public synchronized String getUserId() {
        return userId;
    }
}
