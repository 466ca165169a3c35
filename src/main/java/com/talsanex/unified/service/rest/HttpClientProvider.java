/*
 * Hands out fresh OkHttp builders, plus one lazily built default client that every caller shares
 * and that is created under the class lock.
 */
package com.talsanex.unified.service.rest;

import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static OkHttpClient client;

    public static OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder();
    }

    public static synchronized OkHttpClient defaultClient() {
        if (client == null) {
            client = builder().build();
        }
        return client;
    }
}
