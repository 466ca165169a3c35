package com.talsanex.unified.service.googlemaps.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talsanex.unified.CarmaRidePoolApp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

/**
 * Lazily created holder of the HMAC-SHA1 key read from the manifest meta-data entry
 * google_maps_enterprise_key.
 */
class UrlSigner {
    private static UrlSigner urlSigner;

    public static UrlSigner getInstance() {
        if (urlSigner == null) {
            try {
                Context context = CarmaRidePoolApp.getInstance();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                final Bundle bundle = appInfo.metaData;
                final String privateKey = bundle.getString("google_maps_enterprise_key");

                urlSigner = new UrlSigner(privateKey);
            } catch (PackageManager.NameNotFoundException e) {
                // Only a missing package is mapped here; other failures propagate unchanged.
                throw new RuntimeException("Failed getting google_maps_enterprise_key from manifest");
            }
        }
        return urlSigner;
    }

    private final SecretKeySpec key;

    private UrlSigner(String privateKey) {
        // Convert the key from 'web safe' base 64 to binary
        privateKey = privateKey.replace('-', '+');
        privateKey = privateKey.replace('_', '/');

        ByteString keyByteString = ByteString.decodeBase64(privateKey);
        // decodeBase64 returns null for input that is not valid base 64.
        if (null == keyByteString) {
            throw new IllegalArgumentException("Private key is invalid.");
        }

        // Save the key for later use
        key = new SecretKeySpec(keyByteString.toByteArray(), "HmacSHA1");
    }

    /**
     * This method signs the Google Maps API url using the private key
     *
     * @param url a Google Maps API url.
     * @return Returns the 'web safe' base 64 signature for the URL.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    String getSignature(String url)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);

        // compute the binary signature for the request
        byte[] sigBytes = mac.doFinal(url.getBytes());

        ByteString sigByteString = ByteString.of(sigBytes);

        // base 64 encode the binary signature
        String signature = sigByteString.base64();

        // Convert the signature to 'web safe' base 64
        signature = signature.replace('+', '-');
        signature = signature.replace('/', '_');
        return signature;
    }
}
