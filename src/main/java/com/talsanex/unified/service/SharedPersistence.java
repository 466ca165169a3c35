/*
 * Groups the device-wide keys, all prefixed "shared.", over the given KeyValuePersistence: three
 * objects stored as JSON through ObjectPersistence and one int read and written directly. None of
 * these keys is in UserPersistence's USER_KEYS, so its clear() leaves them in place.
 */
package com.talsanex.unified.service;

import com.talsanex.unified.model.FeatureToggleList;
import com.talsanex.unified.model.InformationCard;
import com.talsanex.unified.model.PushToken;
import com.talsanex.unified.persistence.KeyValuePersistence;
import com.talsanex.unified.persistence.ObjectPersistence;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Device-wide data that survives logout.
 */
public class SharedPersistence {
    /**
     * These keys must stay distinct from UserPersistence's; the "shared." prefix keeps them apart,
     * for example from "user.featureToggles".
     */
    private static final String KEY_PUSH_TOKEN = "shared.pushToken";
    private static final String KEY_INFORMATION_CARDS = "shared.informationCards";
    private static final String KEY_FEATURE_TOGGLES = "shared.featureToggles";
    private static final String KEY_ACCEPTED_TOS_HASH = "shared.acceptedTosHash";

    private final KeyValuePersistence keyValuePersistence;

    public final ObjectPersistence<PushToken> pushTokenPersistence;
    public final ObjectPersistence<List<InformationCard>> cardsPersistence;
    /**
     * The toggles that need no login.
     */
    public final ObjectPersistence<FeatureToggleList> featureTogglesPersistence;

    public SharedPersistence(KeyValuePersistence keyValuePersistence) {
        this.keyValuePersistence = keyValuePersistence;
        pushTokenPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_PUSH_TOKEN, PushToken.class);
        // A TypeToken keeps the element type, which List.class would lose to erasure; without it
        // Gson would return maps instead of InformationCard objects.
        cardsPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_INFORMATION_CARDS,
                new TypeToken<List<InformationCard>>() {}.getType());
        featureTogglesPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_FEATURE_TOGGLES, FeatureToggleList.class);
    }

    /**
     * String.hashCode of the last accepted terms of service, 0 if none.
     */
    public int getAcceptedTosHash() {
        return keyValuePersistence.getInt(KEY_ACCEPTED_TOS_HASH, 0);
    }

    public void persistAcceptedTosHash(int hash) {
        // Stored with putInt to match the getInt read above; a value of another type under this
        // key would make that read throw.
        keyValuePersistence.putInt(KEY_ACCEPTED_TOS_HASH, hash);
    }
}
