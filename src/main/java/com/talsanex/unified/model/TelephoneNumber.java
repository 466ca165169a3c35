/*
 * Read-only phone number held in several forms, one of them E.164; it is Serializable so it can
 * sit inside the Serializable User.
 */
package com.talsanex.unified.model;

import java.io.Serializable;

public class TelephoneNumber implements Serializable {
    String countryCodeIso2;
    int countryDialCode;
    String national;
    String e164;

    public String getCountryCodeIso2() {
        return countryCodeIso2;
    }

    public int getCountryDialCode() {
        return countryDialCode;
    }

    public String getNational() {
        return national;
    }

    public String getE164() {
        return e164;
    }
}
