package com.talsanex.unified.persistence;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * One object stored as Gson JSON under a fixed key. Nothing is cached here, so instances over the
 * same key always see each other's writes.
 */
public class ObjectPersistence<T> {
    private static final Gson gson = new Gson();

    private final KeyValuePersistence keyValuePersistence;
    private final String key;
    private final Type type;

    /**
     * @param type the full type, e.g. from a TypeToken for a List
     */
    public ObjectPersistence(KeyValuePersistence keyValuePersistence, String key, Type type) {
        this.keyValuePersistence = keyValuePersistence;
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns null when nothing is stored.
     */
    public T get() {
        String json = keyValuePersistence.getString(key, null);
        return json != null ? gson.fromJson(json, type) : null;
    }

    /**
     * Persisting null removes the stored value.
     */
    public void persist(T value) {
        if (value == null) {
            keyValuePersistence.remove(key);
        } else {
            keyValuePersistence.putString(key, gson.toJson(value, type));
        }
    }
}
