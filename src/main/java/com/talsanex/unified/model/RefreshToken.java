package com.talsanex.unified.model;

/**
 * OAuth token pair. The field names are the keys of the /oauth/token response.
 */
public class RefreshToken {
    String access_token;
    String refresh_token;
    long expires_in;

    public RefreshToken() {
    }

    public RefreshToken(String accessToken, String refreshToken, long expiry) {
        this.access_token = accessToken;
        this.refresh_token = refreshToken;
        this.expires_in = expiry;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
