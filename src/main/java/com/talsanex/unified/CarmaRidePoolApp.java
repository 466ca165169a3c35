package com.talsanex.unified;

import android.app.Application;

import com.talsanex.unified.persistence.KeyValuePersistence;
import com.talsanex.unified.service.Environment;

import io.intercom.android.sdk.Intercom;
import net.danlew.android.joda.JodaTimeAndroid;

public class CarmaRidePoolApp extends Application {
    private static CarmaRidePoolApp instance;

    private KeyValuePersistence keyValuePersistence;

    /**
     * Set here rather than in onCreate, so the instance exists before anything else of the app
     * runs.
     */
    public CarmaRidePoolApp() {
        instance = this;
    }

    public static CarmaRidePoolApp getInstance() {
        return instance;
    }

    /**
     * One store for the whole app; built on first use, once the base context is attached.
     */
    public synchronized KeyValuePersistence getKeyValuePersistence() {
        if (keyValuePersistence == null) {
            keyValuePersistence = new KeyValuePersistence(this);
        }
        return keyValuePersistence;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
        Environment environment = Environment.getInstance();
        Intercom.initialize(this, environment.getIntercomApiKey(), environment.getIntercomAppId());
    }
}
