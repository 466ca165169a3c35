/*
 * Saved map location with coordinates, a type, a display name, address info and a pod code.
 * getCleanName and getPodCode both first parse a "#digits then whitespace" pattern in displayName.
 * When that pattern is missing, they fall back to the stored address name or pod code.
 */
package com.talsanex.unified.model;

import com.talsanex.unified.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavoriteLocation {
    Long id;
    CCSAddressInfo addressDisplay;
    double lat;
    double lon;
    Type type;
    String displayName;
    int podCode;

    public enum Type {
        WORK,
        HOME,
        POD,
        OTHER
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public CCSAddressInfo getAddressDisplay() {
        return addressDisplay;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public Type getType() {
        return type;
    }

    public FavoriteLocation() {
        // Starts with an empty CCSAddressInfo instead of null, so getCleanName's fallback can call
        // getName on it.
        this.addressDisplay = new CCSAddressInfo();
    }

    public FavoriteLocation(double lat, double lon, Type type, String displayName, String address) {
        // The pod code defaults to 0 here; getPodCode returns that 0 unless displayName contains a
        // #number.
        this(lat, lon, type, displayName, new CCSAddressInfo(address), 0);
    }

    public FavoriteLocation(double lat, double lon, Type type, String displayName, CCSAddressInfo addressDisplay, int podCode) {
        this.lat = lat;
        this.lon = lon;
        this.type = type;
        this.displayName = displayName;
        this.addressDisplay = addressDisplay;
        this.podCode = podCode;
    }

    /**
     * For example, "#1234 Main Street Lot" gives "Main Street Lot". Because find() searches
     * anywhere in the string, "Lot #7 North" gives "North". With no match it uses the address
     * name, and it returns an empty string, never null, when neither is available.
     */
    public String getCleanName() {
        if (!StringUtils.isNullOrEmpty(displayName)) {
            Pattern pattern = Pattern
                    .compile("#[0-9]+\\s(.*)");
            Matcher matcher = pattern.matcher(displayName);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        if (addressDisplay != null && !StringUtils.isNullOrEmpty(addressDisplay.getName())) {
            return  addressDisplay.getName();
        }
        return "";
    }

    /**
     * For example, "#1234 Main" gives 1234, which overrides the stored podCode. A digit run too
     * large for an int makes Integer.valueOf throw NumberFormatException.
     */
    public int getPodCode() {
        if (!StringUtils.isNullOrEmpty(displayName)) {
            Pattern pattern = Pattern
                    .compile("#([0-9]+)\\s");
            Matcher matcher = pattern.matcher(displayName);
            if (matcher.find()) {
                return Integer.valueOf(matcher.group(1));
            }
        }
        return podCode;
    }
}
