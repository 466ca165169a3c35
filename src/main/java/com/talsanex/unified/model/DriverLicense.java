/*
 * Serializable holder for a driver's licence: first, middle and last name, region, licence number,
 * birth date and expiry date, all read through getters.
 */
package com.talsanex.unified.model;

import java.io.Serializable;
import java.util.Date;

public class DriverLicense implements Serializable {
    String firstName;
    String middleName;
    String lastName;
    String region;
    String number;
    Date dateOfBirthAsDate;
    Date licenseExpiry;

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRegion() {
        return region;
    }

    public String getNumber() {
        return number;
    }

    public Date getDateOfBirthAsDate() {
        return dateOfBirthAsDate;
    }

    public Date getLicenseExpiry() {
        return licenseExpiry;
    }

    /**
     * Leaves every field null, so each getter returns null.
     */
    public DriverLicense() {
    }

    /**
     * Stores the given Date objects as they are, not as copies, so if a caller later changes one
     * of those Date objects, the getters return the changed value.
     */
    public DriverLicense(String firstName, String middleName, String lastName, String region, String number, Date dateOfBirthAsDate, Date licenseExpiry) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.region = region;
        this.number = number;
        this.dateOfBirthAsDate = dateOfBirthAsDate;
        this.licenseExpiry = licenseExpiry;
    }
}
