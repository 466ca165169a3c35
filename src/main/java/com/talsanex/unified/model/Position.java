/*
 * Read-only place record with alias, address and coordinates; no constructor or setter fills the
 * fields, so values arrive only through deserialization or same-package code.
 */
package com.talsanex.unified.model;

import java.io.Serializable;

public class Position implements Serializable {
    String alias;
    String address;
    double latitude;
    double longitude;

    public String getAlias() {
        return alias;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
