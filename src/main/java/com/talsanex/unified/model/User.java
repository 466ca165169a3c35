/*
 * Profile of the logged-in user, read and written as a whole; UserPersistence keeps it as Gson
 * JSON under one key. The verification flags have setters that only raise them to true, and two of
 * those setters also move the licence check status. The getters for the status and the favourites
 * repair null values that a deserialized object can carry, so callers never see null there.
 */
package com.talsanex.unified.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class User implements Serializable {

    /**
     * The names match the server's values. Any other value from the server reads as null, which
     * getDriverLicenseCheckStatus turns into UNAVAILABLE.
     */
    public enum DriverLicenseStatus {
        UNAVAILABLE,
        OK,
        PENDING,
        FAILED,
        TIMED_OUT
    }

    long memberId;
    /**
     * Holds the member id as text.
     */
    String username;
    String email;
    String firstName;
    String lastName;
    String employerName;
    String jobTitle;
    TelephoneNumber phone;
    boolean phoneVerified;
    boolean creditCardAdded;
    boolean driverLicenseAdded;
    boolean driverLicenseVerified;
    /**
     * Starts as UNAVAILABLE for a new object; a JSON null overwrites it, and the getter covers
     * that case.
     */
    DriverLicenseStatus driverLicenseCheckStatus = DriverLicenseStatus.UNAVAILABLE;
    List<FavoriteLocation> favoriteLocations = new ArrayList<>();
    String intercomUserId;
    String denaliOAuthAccessToken;
    String denaliOAuthRefreshToken;
    long denaliOAuthAccessTokenExpiry;

    public User() {
    }

    public long getMemberId() {
        return memberId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmployerName() {
        return employerName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    /**
     * May be null.
     */
    public TelephoneNumber getPhone() {
        return phone;
    }

    public String getIntercomUserId() {
        return intercomUserId;
    }

    public String getDenaliOAuthAccessToken() {
        return denaliOAuthAccessToken;
    }

    public String getDenaliOAuthRefreshToken() {
        return denaliOAuthRefreshToken;
    }

    public long getDenaliOAuthAccessTokenExpiry() {
        return denaliOAuthAccessTokenExpiry;
    }

    /**
     * Never null: callers switch on it.
     */
    public DriverLicenseStatus getDriverLicenseCheckStatus() {
        return driverLicenseCheckStatus != null ? driverLicenseCheckStatus : DriverLicenseStatus.UNAVAILABLE;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified() {
        // Nothing in this class sets it back to false.
        phoneVerified = true;
    }

    public boolean isCreditCardAdded() {
        return creditCardAdded;
    }

    public void setValidCreditCardAdded() {
        creditCardAdded = true;
    }

    public boolean isDriverLicenseAdded() {
        return driverLicenseAdded;
    }

    /**
     * A licence just sent is under review.
     */
    public void setDriverLicenseAdded() {
        driverLicenseAdded = true;
        driverLicenseCheckStatus = DriverLicenseStatus.PENDING;
    }

    public boolean isDriverLicenseVerified() {
        return driverLicenseVerified;
    }

    public void setDriverLicenseVerified() {
        // Example: setDriverLicenseAdded leaves the status PENDING; this call makes it OK, while
        // driverLicenseAdded stays true.
        driverLicenseVerified = true;
        driverLicenseCheckStatus = DriverLicenseStatus.OK;
    }

    /**
     * Never null and mutable: callers add, replace and remove entries in place.
     */
    public List<FavoriteLocation> getFavoriteLocations() {
        // A JSON null for this field leaves it null even though the declaration initialises it.
        // The list is therefore rebuilt here, and the new list is the one callers then change.
        if (favoriteLocations == null) {
            favoriteLocations = new ArrayList<>();
        }
        return favoriteLocations;
    }

    public void setFavoriteLocations(List<FavoriteLocation> favoriteLocations) {
        // Copies the given list, so later changes to the caller's list do not reach this user;
        // null becomes an empty list, which keeps the getter's rule.
        this.favoriteLocations = favoriteLocations != null ? new ArrayList<>(favoriteLocations) : new ArrayList<>();
    }
}
