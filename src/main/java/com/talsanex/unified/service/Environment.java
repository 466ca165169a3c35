package com.talsanex.unified.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server addresses and keys. They come from environment.properties on the class path; a Java
 * system property with the same key overrides each value.
 */
public class Environment {
    private static final String SETTINGS_FILE = "environment.properties";

    private static Environment instance;

    private final Properties settings = new Properties();

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    private Environment() {
        InputStream in = Environment.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
        if (in == null) {
            return;
        }
        try {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Root URL of the REST server, ending in "/".
     */
    public String getDenaliUrl() {
        return get("denali.url");
    }

    /**
     * The OAuth client secret sent with login, sign-up and token refresh.
     */
    public String getDenaliSecret() {
        return get("denali.secret");
    }

    /**
     * Root URL of the card tokenization API, ending in "/".
     */
    public String getStripeUrl() {
        return get("stripe.url");
    }

    /**
     * Publishable key for card tokenization.
     */
    public String getStripeKey() {
        return get("stripe.key");
    }

    /**
     * Scheme and host of Google's Maps web services (Directions, Static Maps), without a trailing "/".
     */
    public String getGoogleMapsUrl() {
        return get("google.maps.url");
    }

    public String getIntercomApiKey() {
        return get("intercom.api.key");
    }

    public String getIntercomAppId() {
        return get("intercom.app.id");
    }

    private String get(String key) {
        String value = System.getProperty(key, settings.getProperty(key));
        if (value == null) {
            throw new IllegalStateException("Missing setting " + key + " in " + SETTINGS_FILE);
        }
        return value;
    }
}
