// Stand-in for Intercom's Registration (not served for android.support); who is being identified to the support chat service.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public final class Registration {

    private String userId;
    private UserAttributes attributes;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withUserAttributes(UserAttributes attributes) {
        this.attributes = attributes;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public UserAttributes getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "Registration{userId=" + userId + ", attributes=" + attributes + "}";
    }
}
