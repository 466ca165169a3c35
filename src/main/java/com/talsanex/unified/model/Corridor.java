/*
 * Serializable description of a route between an origin and a destination, with its coordinates,
 * addresses, booking cutoff rules, schedule and images. New instances default to active and
 * COMMUTE. Booking uses the type to choose how long a booking stays valid, and
 * getTripDurationMillis turns the schedule's minute span into milliseconds. ListDto carries
 * separate lists of regular and share corridors.
 */
package com.talsanex.unified.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Corridor implements Serializable {

    /**
     * Which day a booking cutoff falls on, relative to a trip. CorridorTrip.getCutoffTimeForTrip
     * treats TODAY and RELATIVE_TO_BOOKING alike, applying no day offset.
     */
    public enum BookingCutoffDay {
        TODAY,
        YESTERDAY,
        PREV_WEEKDAY,
        RELATIVE_TO_BOOKING;
    }

    public enum Type {
        COMMUTE,
        CARSHARE
    }

    boolean active = true;

    Type corridorType = Type.COMMUTE;

    int id;
    TelephoneNumber contactPhoneNumber;
    BookingCutoffDay bookingCutoffDay;
    int bookingCutoffTimeOfDay;
    BookingCutoffDay driverBookingCutoffDay;
    int driverBookingCutoffTimeOfDay;
    double originLatitude;
    double originLongitude;
    double destinationLatitude;
    double destinationLongitude;
    String originAddress;
    String originAlias;
    String destinationAddress;
    String destinationAlias;
    /**
     * Boxed, so it may hold null.
     */
    Integer reverseCorridorId;
    CorridorSchedule schedule;
    List<Vehicle> representativeVehicles;
    List<ImageUrl> images;
    String routeDirections;

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public double getOriginLatitude() {
        return originLatitude;
    }

    public double getOriginLongitude() {
        return originLongitude;
    }

    public double getDestinationLatitude() {
        return destinationLatitude;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public String getOriginAlias() { return originAlias; }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getDestinationAlias() { return destinationAlias; }

    public Integer getReverseCorridorId() {
        return reverseCorridorId;
    }

    public void setReverseCorridorId(Integer reverseCorridorId) {
        this.reverseCorridorId = reverseCorridorId;
    }

    public CorridorSchedule getSchedule() {
        return schedule;
    }

    public TelephoneNumber getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public List<Vehicle> getRepresentativeVehicles() {
        return representativeVehicles;
    }
    public BookingCutoffDay getBookingCutoffDay() { return bookingCutoffDay; }
    public int getBookingCutoffTimeOfDay() { return bookingCutoffTimeOfDay; }
    public BookingCutoffDay getDriverBookingCutoffDay() { return driverBookingCutoffDay; }
    public int getDriverBookingCutoffTimeOfDay() { return driverBookingCutoffTimeOfDay; }
    public String getRouteDirections() {
        return routeDirections;
    }

    public Type getCorridorType() {
        return corridorType;
    }

    public void setCorridorType(Type corridorType) {
        this.corridorType = corridorType;
    }

    /**
     * Returns null, not an empty list, when there are no images. Otherwise it returns a new list
     * of the URLs in their stored order.
     */
    public List<String> getImages() {
        if (images == null || images.isEmpty()) {
            return null;
        } else {
            final List<String> urls = new ArrayList<>(images.size());
            for (ImageUrl image : images) {
                urls.add(image.imageUrl);
            }
            return urls;
        }
    }

    public static class ListDto {
        List<Corridor> corridors;

        public List<Corridor> shareCorridors;

        public List<Corridor> getCorridors() {
            return corridors;
        }

        public List<Corridor> getShareCorridors() {
            return shareCorridors;
        }
    }

    /**
     * Only its URL is read, by getImages.
     */
    private static class ImageUrl implements Serializable {
        String imageUrl;
    }

    /**
     * Requires a non-null schedule. The 60000L factor makes the product a long: a span from 420 to
     * 540 minutes gives 120 × 60000 = 7,200,000 ms. A span that ends before it starts gives a
     * negative duration.
     */
    public long getTripDurationMillis() {
        return  (schedule.getActiveUntilMinutes() - schedule.getActiveFromMinutes()) * 60000L;
    }

}
