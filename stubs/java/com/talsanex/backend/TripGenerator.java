// Stands in for the app's backend: the corridors of the seed file and the trips their schedules generate day by day.
package com.talsanex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Trips are not stored: a trip id encodes corridor, day and departure (corridorId * 10,000,000 +
 * epochDay * 100 + index), so the same id always names the same trip. Commute corridors run one
 * trip per departure on each operating day; a car-share corridor runs one trip per car per day,
 * over its schedule's active window.
 */
final class TripGenerator {

    /** Car-share cars can be booked until this long before the end of their active window. */
    static final long CARSHARE_BOOKING_GRACE_MS = 30 * 60 * 1000L;

    static final class CorridorSeed {
        final int id;
        /** The keys the app reads (Corridor). */
        final JsonObject json;
        final boolean active;
        final boolean carShare;
        final int[] departures;
        final boolean[] days;
        final int durationMinutes;
        final List<JsonObject> vehicles = new ArrayList<>();
        final int priceCents;
        final double driverDiscountFactor;

        CorridorSeed(JsonObject seed, Map<Integer, JsonObject> vehiclesById) {
            JsonObject service = seed.getAsJsonObject("service");
            json = seed.deepCopy();
            json.remove("service");
            id = json.get("id").getAsInt();
            active = !json.has("active") || json.get("active").getAsBoolean();
            carShare = json.has("corridorType") && "CARSHARE".equals(json.get("corridorType").getAsString());
            departures = ints(service.getAsJsonArray("departures"));
            JsonArray d = service.getAsJsonArray("daysOfOperation");
            days = new boolean[7];
            for (int i = 0; i < 7; i++) days[i] = d.get(i).getAsBoolean();
            durationMinutes = carShare ? minutes("activeUntilMinutes") - minutes("activeFromMinutes")
                    : service.get("durationMinutes").getAsInt();
            for (int vehicleId : ints(service.getAsJsonArray("vehicleIds"))) {
                vehicles.add(vehiclesById.get(vehicleId));
            }
            priceCents = service.get("priceCents").getAsInt();
            driverDiscountFactor = service.has("driverDiscountFactor") ? service.get("driverDiscountFactor").getAsDouble() : 0;
            JsonArray representative = new JsonArray();
            for (JsonObject v : vehicles) representative.add(publicVehicle(v));
            json.add("representativeVehicles", representative);
        }

        int minutes(String key) {
            return json.getAsJsonObject("schedule").get(key).getAsInt();
        }

        String string(String key) {
            JsonElement e = json.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        int integer(String key) {
            JsonElement e = json.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        }

        String contactPhone() {
            JsonObject phone = json.getAsJsonObject("contactPhoneNumber");
            return phone != null ? phone.get("e164").getAsString() : null;
        }

        private static int[] ints(JsonArray a) {
            if (a == null) return new int[0];
            int[] r = new int[a.size()];
            for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsInt();
            return r;
        }
    }

    static final class Trip {
        final int id;
        final CorridorSeed corridor;
        final LocalDate day;
        final int index;
        final long start;
        final long end;
        final JsonObject vehicle;
        final int capacity;

        Trip(int id, CorridorSeed corridor, LocalDate day, int index, long start, long end, JsonObject vehicle, int capacity) {
            this.id = id;
            this.corridor = corridor;
            this.day = day;
            this.index = index;
            this.start = start;
            this.end = end;
            this.vehicle = vehicle;
            this.capacity = capacity;
        }

        int vehicleId() {
            return vehicle != null && vehicle.has("id") ? vehicle.get("id").getAsInt() : 0;
        }

        /** Whether the trip belongs on a page covering [from, to): commute by departure, car share by overlap. */
        boolean visibleIn(long from, long to) {
            return corridor.carShare ? end > from && start < to : start >= from && start < to;
        }
    }

    private final Map<Integer, CorridorSeed> corridors = new LinkedHashMap<>();
    private final ZoneId zone;
    private final int tripDays;

    TripGenerator(JsonObject seed, ZoneId zone, int tripDays) {
        this.zone = zone;
        this.tripDays = tripDays;
        Map<Integer, JsonObject> vehicles = new HashMap<>();
        for (JsonElement v : seed.getAsJsonArray("vehicles")) {
            vehicles.put(v.getAsJsonObject().get("id").getAsInt(), v.getAsJsonObject());
        }
        for (JsonElement c : seed.getAsJsonArray("corridors")) {
            CorridorSeed corridor = new CorridorSeed(c.getAsJsonObject(), vehicles);
            corridors.put(corridor.id, corridor);
        }
    }

    /** The Vehicle the app reads: the seed entry without the server's seat count. */
    static JsonObject publicVehicle(JsonObject seedVehicle) {
        JsonObject v = seedVehicle.deepCopy();
        v.remove("seats");
        return v;
    }

    CorridorSeed corridor(int id) {
        return corridors.get(id);
    }

    /** Corridor.ListDto: commute corridors and car-share corridors. */
    JsonObject corridorList() {
        JsonArray commute = new JsonArray();
        JsonArray share = new JsonArray();
        for (CorridorSeed c : corridors.values()) {
            (c.carShare ? share : commute).add(c.json.deepCopy());
        }
        JsonObject list = new JsonObject();
        list.add("corridors", commute);
        list.add("shareCorridors", share);
        return list;
    }

    LocalDate today() {
        return LocalDate.now(zone);
    }

    LocalDate dayOf(long millis) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), zone).toLocalDate();
    }

    String format(long millis) {
        return DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.US).format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    long startOf(LocalDate day) {
        return day.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    long at(LocalDate day, int minutes) {
        return day.atStartOfDay(zone).plusMinutes(minutes).toInstant().toEpochMilli();
    }

    /** All trips of a corridor on a day (past days too, so that old bookings keep their trip). */
    List<Trip> tripsOn(CorridorSeed c, LocalDate day) {
        if (!c.active || !c.days[day.getDayOfWeek().getValue() % 7]) {
            return Collections.emptyList();
        }
        List<Trip> trips = new ArrayList<>();
        if (c.carShare) {
            for (int i = 0; i < c.vehicles.size(); i++) {
                trips.add(new Trip(tripId(c, day, i), c, day, i, at(day, c.minutes("activeFromMinutes")),
                        at(day, c.minutes("activeUntilMinutes")), c.vehicles.get(i), 1));
            }
        } else {
            for (int i = 0; i < c.departures.length; i++) {
                long start = at(day, c.departures[i]);
                JsonObject vehicle = c.vehicles.isEmpty() ? null : c.vehicles.get(i % c.vehicles.size());
                int seats = vehicle != null && vehicle.has("seats") ? vehicle.get("seats").getAsInt() : 1;
                trips.add(new Trip(tripId(c, day, i), c, day, i, start, start + c.durationMinutes * 60000L, vehicle, seats));
            }
        }
        return trips;
    }

    Trip find(int tripId) {
        CorridorSeed c = corridors.get(tripId / 10_000_000);
        if (c == null) return null;
        int rest = tripId % 10_000_000;
        LocalDate day = LocalDate.ofEpochDay(rest / 100);
        for (Trip t : tripsOn(c, day)) {
            if (t.id == tripId) return t;
        }
        return null;
    }

    /** Listed trips visible in [from, to), within the listing horizon (today and the next tripDays - 1 days). */
    List<Trip> between(CorridorSeed c, long from, long to) {
        List<Trip> result = new ArrayList<>();
        LocalDate first = dayOf(from).isBefore(today()) ? today() : dayOf(from);
        LocalDate last = dayOf(to - 1);
        for (LocalDate d = first; !d.isAfter(last) && d.isBefore(horizonEnd()); d = d.plusDays(1)) {
            for (Trip t : tripsOn(c, d)) {
                if (t.visibleIn(from, to)) result.add(t);
            }
        }
        return result;
    }

    /** The first day from 'day' on that has a listed trip visible after 'from', or null. */
    LocalDate firstServiceDay(CorridorSeed c, LocalDate day, long from) {
        for (LocalDate d = day.isBefore(today()) ? today() : day; d.isBefore(horizonEnd()); d = d.plusDays(1)) {
            for (Trip t : tripsOn(c, d)) {
                if (t.visibleIn(from, startOf(d.plusDays(1)))) return d;
            }
        }
        return null;
    }

    /**
     * The time after which a booking in this role is refused. Commute: the corridor's cutoff day and
     * time of day (the rider cutoff once the trip has a driver, the driver cutoff before), counted
     * like the app does; car share: 30 minutes before the car's window ends.
     */
    long cutoff(Trip trip, boolean driverCutoff) {
        CorridorSeed c = trip.corridor;
        if (c.carShare) {
            return trip.end - CARSHARE_BOOKING_GRACE_MS;
        }
        String day = c.string(driverCutoff ? "driverBookingCutoffDay" : "bookingCutoffDay");
        int minutes = c.integer(driverCutoff ? "driverBookingCutoffTimeOfDay" : "bookingCutoffTimeOfDay");
        int offset = 0;
        if ("YESTERDAY".equals(day)) {
            offset = -1;
        } else if ("PREV_WEEKDAY".equals(day)) {
            DayOfWeek dow = trip.day.getDayOfWeek();
            offset = dow == DayOfWeek.MONDAY ? -3 : dow == DayOfWeek.SUNDAY ? -2 : -1;
        }
        return at(trip.day.plusDays(offset), minutes);
    }

    private LocalDate horizonEnd() {
        return today().plusDays(tripDays);
    }

    private static int tripId(CorridorSeed c, LocalDate day, int index) {
        return c.id * 10_000_000 + (int) day.toEpochDay() * 100 + index;
    }
}
