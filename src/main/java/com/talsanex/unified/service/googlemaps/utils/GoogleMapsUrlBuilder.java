/*
 * Builds a Maps API path and query in a StringBuilder that subclasses may also append to.
 * signAndBuild adds the client parameter, signs the path and query with UrlSigner, then appends
 * the signature and prefixes the environment's base URL. Values are appended as given, so callers
 * pass them already URL-encoded.
 */
package com.talsanex.unified.service.googlemaps.utils;

import com.talsanex.unified.service.Environment;
import com.talsanex.unified.util.DebugLog;

public class GoogleMapsUrlBuilder {
    protected final StringBuilder stringBuilder;

    public GoogleMapsUrlBuilder(String initialValue) {
        stringBuilder = new StringBuilder(initialValue);
    }

    public GoogleMapsUrlBuilder keyValue(String key, String value) {
        appendAmpersand();
        stringBuilder.append(key).append('=').append(value);
        return this;
    }

    public String signAndBuild() {
        try {
            keyValue("client", "gme-YOUR_CLIENT_ID");
            // The signature covers the path and query including client but excluding the base URL.
            String signature = UrlSigner.getInstance().getSignature(stringBuilder.toString());
            keyValue("signature", signature);

            return Environment.getInstance().getGoogleMapsUrl() + stringBuilder.toString();
        } catch (Exception e) {
            DebugLog.e("GoogleMapsUrlBuilder", "signAndBuild error: " + e.getMessage());
            return "";
        }
    }

    protected void appendAmpersand() {
        int len = stringBuilder.length();
        // No '&' right after the '?': with "/maps/api/directions/json?", origin follows directly
        // and destination gets "&".
        if (len > 0 && stringBuilder.charAt(len - 1) != '?') {
            stringBuilder.append("&");
        }
    }
}
