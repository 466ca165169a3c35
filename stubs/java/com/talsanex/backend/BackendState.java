// Stands in for the app's backend: members, OAuth tokens, cards, bookings, favourites, reports and the SMS/e-mail outboxes, in memory.
package com.talsanex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talsanex.unified.model.Countries;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The server's state and rules. Every public operation is synchronized on this object; errors are
 * thrown as {@link BackendServer.Failure} carrying the HTTP status and the JSON body to answer.
 */
public final class BackendState {

    /** A message the SMS or e-mail gateway would have sent. code is the SMS code or the reset token. */
    public static final class Message {
        public final String to;
        public final String subject;
        public final String text;
        public final String code;

        Message(String to, String subject, String text, String code) {
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.code = code;
        }

        @Override
        public String toString() {
            return "to " + to + (subject != null ? " [" + subject + "]" : "") + ": " + text;
        }
    }

    private static final String ROLE_DRIVER = "DRIVER";
    private static final String ROLE_RIDER = "RIDER";
    private static final String ROLE_EITHER = "RIDER_OR_DRIVER";
    private static final String ACCEPTED = "ACCEPTED";
    private static final String CANCELLED = "CANCELLED";
    private static final List<String> LICENSE_STATUSES = Arrays.asList("UNAVAILABLE", "OK", "PENDING", "FAILED", "TIMED_OUT");
    private static final List<String> FAVORITE_TYPES = Arrays.asList("WORK", "HOME", "POD", "OTHER");
    /** Reset codes are typed from the e-mail, so they are short and leave out look-alike letters. */
    private static final String RESET_CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final class Member {
        long id;
        String email;
        String passwordHash;
        String firstName;
        String lastName;
        String employerName;
        String jobTitle;
        String phoneIso2;
        int dialCode;
        String phoneNational;
        String phoneE164;
        boolean phoneVerified;
        String smsCode;
        boolean licenseAdded;
        String licenseStatus = "UNAVAILABLE";
        JsonObject license;
        final List<JsonObject> locations = new ArrayList<>();
        final Map<String, JsonObject> pushTokens = new LinkedHashMap<>();
        final List<Card> cards = new ArrayList<>();
        final Map<Long, JsonObject> favourites = new LinkedHashMap<>();
    }

    private static final class Card {
        long id;
        String stripeCardId;
        int cardType;
        String maskedNumber;
        int expiryMonth;
        int expiryYear;
        boolean isDefault;
    }

    private static final class Booking {
        int id;
        long memberId;
        int tripId;
        String role;
        String state;
        String paymentState;
        String paymentFailureCode;
        int amountCents;
        String stripeCardId;
        String chargeId;
        JsonObject unlockToken;
    }

    private static final class AccessToken {
        final long memberId;
        long expiresAt;

        AccessToken(long memberId, long expiresAt) {
            this.memberId = memberId;
            this.expiresAt = expiresAt;
        }
    }

    private final Properties settings;
    private final TripGenerator trips;
    private final StripeStandIn stripe;
    private final JsonArray reportCategories;
    private final JsonArray informationCards;
    private final ScheduledExecutorService scheduler;
    private final SecureRandom random = new SecureRandom();

    private final Map<Long, Member> members = new LinkedHashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, AccessToken> resetTokens = new HashMap<>();
    private final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<Message> smsOutbox = new ArrayList<>();
    private final List<Message> emailOutbox = new ArrayList<>();
    private long nextMemberId = 1001;
    private long nextCardId = 1;
    private int nextBookingId = 1;
    private long nextFavouriteId = 1;
    private long nextReportId = 1;

    BackendState(Properties settings, JsonObject seed, TripGenerator trips, StripeStandIn stripe, ScheduledExecutorService scheduler) {
        this.settings = settings;
        this.trips = trips;
        this.stripe = stripe;
        this.scheduler = scheduler;
        this.reportCategories = seed.getAsJsonArray("vehicleReportCategories");
        this.informationCards = seed.getAsJsonArray("informationCards");
    }

    // ---- outboxes and hooks for tests ----

    public synchronized List<Message> smsOutbox() {
        return new ArrayList<>(smsOutbox);
    }

    public synchronized List<Message> emailOutbox() {
        return new ArrayList<>(emailOutbox);
    }

    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** Ends the life of every access token issued so far (as if their lifetime had passed). */
    public synchronized void expireAccessTokens() {
        for (AccessToken t : accessTokens.values()) t.expiresAt = 0;
    }

    /** Revokes every refresh token issued so far, so the next refresh is refused. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** The locations the member's app uploaded, oldest first. */
    public synchronized List<JsonObject> locations(long memberId) {
        List<JsonObject> locations = new ArrayList<>();
        for (JsonObject location : member(memberId).locations) locations.add(location.deepCopy());
        return locations;
    }

    /** The outcome of the licence check, which an outside service delivers: UNAVAILABLE, OK, PENDING, FAILED or TIMED_OUT. */
    public synchronized void setDriverLicenseStatus(long memberId, String status) {
        if (!LICENSE_STATUSES.contains(status)) throw new IllegalArgumentException(status);
        Member m = member(memberId);
        m.licenseStatus = status;
        m.licenseAdded = !"UNAVAILABLE".equals(status);
    }

    // ---- public data ----

    synchronized JsonObject featureToggles() {
        JsonArray toggles = new JsonArray();
        List<String> names = new ArrayList<>(settings.stringPropertyNames());
        Collections.sort(names);
        for (String key : names) {
            if (key.startsWith("featureToggle.")) {
                JsonObject t = new JsonObject();
                t.addProperty("featureName", key.substring("featureToggle.".length()));
                t.addProperty("value", Long.parseLong(settings.getProperty(key).trim()));
                toggles.add(t);
            }
        }
        JsonObject list = new JsonObject();
        list.add("featureToggles", toggles);
        return list;
    }

    synchronized JsonObject informationCards(String clientId) {
        if (clientId == null || clientId.isEmpty()) throw error(400, 7003, "clientId is required.");
        JsonObject list = new JsonObject();
        list.add("cards", informationCards.deepCopy());
        return list;
    }

    synchronized JsonObject corridors() {
        return trips.corridorList();
    }

    synchronized JsonArray vehicleReportCategories() {
        return reportCategories.deepCopy();
    }

    /**
     * One page of trips. With toTimestamp the page is exactly [fromTimestamp, toTimestamp);
     * without, it is the first day from fromTimestamp (default now) that has service. The next
     * window is the next day with service, or absent.
     */
    synchronized JsonObject tripPage(int corridorId, Long fromTimestamp, Long toTimestamp) {
        TripGenerator.CorridorSeed c = trips.corridor(corridorId);
        if (c == null) throw error(404, 7013, "This corridor does not exist.");
        long from = fromTimestamp != null ? fromTimestamp : now();
        long windowFrom = from;
        long windowTo;
        List<TripGenerator.Trip> list;
        if (toTimestamp != null) {
            windowTo = toTimestamp;
            list = toTimestamp > from ? trips.between(c, from, toTimestamp) : Collections.<TripGenerator.Trip>emptyList();
        } else {
            LocalDate day = trips.firstServiceDay(c, trips.dayOf(from), from);
            if (day == null) {
                windowTo = trips.startOf(trips.dayOf(from).plusDays(1));
                list = Collections.emptyList();
            } else {
                windowFrom = Math.max(from, trips.startOf(day));
                windowTo = trips.startOf(day.plusDays(1));
                list = trips.between(c, windowFrom, windowTo);
            }
        }
        JsonArray tripsJson = new JsonArray();
        for (TripGenerator.Trip t : list) tripsJson.add(tripJson(t));
        JsonObject page = new JsonObject();
        page.add("trips", tripsJson);
        page.add("currentTimeWindow", window(windowFrom, windowTo));
        LocalDate after = trips.dayOf(Math.max(windowFrom, windowTo - 1)).plusDays(1);
        LocalDate next = trips.firstServiceDay(c, after, trips.startOf(after));
        if (next != null) {
            page.add("nextTimeWindow", window(trips.startOf(next), trips.startOf(next.plusDays(1))));
        }
        return page;
    }

    // ---- sign-up, login, tokens ----

    synchronized JsonObject signUp(JsonObject body) {
        checkClient(body);
        String email = normalizedEmail(requireString(body, "email"));
        if (findByEmail(email) != null) throw error(409, 7002, "An account with this e-mail address already exists.");
        String password = requireString(body, "password");
        checkPassword(password);
        Member m = new Member();
        m.email = email;
        m.firstName = requireString(body, "firstName");
        m.lastName = requireString(body, "lastName");
        setPhone(m, requireString(body, "phoneCountryCode"), requireString(body, "phoneNumber"));
        m.passwordHash = hash(password);
        m.id = nextMemberId++;
        members.put(m.id, m);
        sendSmsCode(m);
        JsonObject user = userJson(m);
        addTokens(user, m);
        return user;
    }

    synchronized JsonObject login(JsonObject body) {
        checkClient(body);
        Member m = findByEmail(normalizedEmail(string(body, "email")));
        String password = string(body, "password");
        if (m == null || password == null || !matches(password, m.passwordHash)) {
            throw error(401, 7001, "The e-mail address or password is not correct.");
        }
        JsonObject user = userJson(m);
        addTokens(user, m);
        return user;
    }

    /** POST /oauth/token with grant_type=refresh_token. The used refresh token is replaced. */
    synchronized JsonObject refresh(Map<String, String> form) {
        // Client credentials are read only from the form body; OAuth 2.0 servers also take them
        // through HTTP Basic authentication, which this stub ignores.
        if (!settings.getProperty("backend.clientId").equals(form.get("client_id"))
                || !settings.getProperty("backend.clientSecret").equals(form.get("client_secret"))) {
            throw new BackendServer.Failure(401, oauthError("invalid_client", "Unknown client or wrong secret."));
        }
        if (!"refresh_token".equals(form.get("grant_type"))) {
            throw new BackendServer.Failure(400, oauthError("unsupported_grant_type", "Only refresh_token is supported."));
        }
        Long memberId = form.get("refresh_token") != null ? refreshTokens.remove(form.get("refresh_token")) : null;
        if (memberId == null || !members.containsKey(memberId)) {
            throw new BackendServer.Failure(400, oauthError("invalid_grant", "The refresh token is not valid."));
        }
        String access = newToken();
        String refresh = newToken();
        long seconds = longSetting("backend.accessTokenSeconds");
        accessTokens.put(access, new AccessToken(memberId, now() + seconds * 1000));
        refreshTokens.put(refresh, memberId);
        // The token answer goes out without the Cache-Control: no-store header that OAuth 2.0
        // token responses carry.
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", seconds);
        return token;
    }

    /** The member an "Authorization: Bearer ..." header belongs to; 401 when missing, unknown or expired. */
    synchronized long authenticate(String authorization) {
        AccessToken t = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            t = accessTokens.get(authorization.substring(7).trim());
        }
        if (t == null || t.expiresAt <= now()) {
            throw error(401, 7016, "The access token is missing or has expired.");
        }
        return t.memberId;
    }

    // ---- member profile ----

    synchronized JsonObject user(long memberId) {
        return userJson(member(memberId));
    }

    /** Only the keys sent change; a new phone number must be verified again. */
    synchronized JsonObject updateUser(long memberId, JsonObject body) {
        Member m = member(memberId);
        String email = string(body, "email");
        if (email != null) {
            email = normalizedEmail(email);
            Member other = findByEmail(email);
            if (other != null && other != m) throw error(409, 7002, "An account with this e-mail address already exists.");
        }
        String firstName = string(body, "firstName");
        String lastName = string(body, "lastName");
        if ((firstName != null && firstName.trim().isEmpty()) || (lastName != null && lastName.trim().isEmpty())) {
            throw error(400, 7003, "First and last name must not be empty.");
        }
        String iso2 = string(body, "phoneCountryCode");
        String phone = string(body, "phone");
        String oldE164 = m.phoneE164;
        if (iso2 != null || phone != null) {
            setPhone(m, iso2 != null ? iso2 : m.phoneIso2, phone != null ? phone : m.phoneNational);
        }
        if (email != null) m.email = email;
        if (firstName != null) m.firstName = firstName;
        if (lastName != null) m.lastName = lastName;
        if (body.has("employerName")) m.employerName = string(body, "employerName");
        if (body.has("jobTitle")) m.jobTitle = string(body, "jobTitle");
        if (m.phoneE164 != null && !m.phoneE164.equals(oldE164)) {
            m.phoneVerified = false;
            sendSmsCode(m);
        }
        return userJson(m);
    }

    synchronized void changePassword(long memberId, JsonObject body) {
        Member m = member(memberId);
        String current = string(body, "currentPassword");
        if (current == null || !matches(current, m.passwordHash)) throw error(400, 7012, "The current password is not correct.");
        String password = requireString(body, "password");
        checkPassword(password);
        m.passwordHash = hash(password);
    }

    synchronized void uploadLocation(long memberId, JsonObject body) {
        Member m = member(memberId);
        requireNumber(body, "latitude");
        requireNumber(body, "longitude");
        m.locations.add(body.deepCopy());
    }

    synchronized void pushToken(long memberId, JsonObject body) {
        Member m = member(memberId);
        String token = requireString(body, "token");
        String deviceId = string(body, "deviceId");
        m.pushTokens.put(deviceId != null ? deviceId : token, body.deepCopy());
        System.out.println("[push] member " + memberId + " registered a " + string(body, "service") + " token for device " + deviceId);
    }

    synchronized void sendValidationSms(long memberId) {
        Member m = member(memberId);
        if (m.phoneE164 == null) throw error(400, 7003, "There is no phone number to verify.");
        sendSmsCode(m);
    }

    synchronized void verifyPhone(long memberId, JsonObject body) {
        Member m = member(memberId);
        String code = string(body, "code");
        if (m.smsCode == null || code == null || !m.smsCode.equals(code.trim())) {
            throw error(400, 7004, "The verification code is not correct.");
        }
        m.smsCode = null;
        m.phoneVerified = true;
    }

    /** The licence is stored for the outside check; until its outcome the status is PENDING. */
    synchronized void addDriverLicense(long memberId, JsonObject body) {
        Member m = member(memberId);
        requireString(body, "firstName");
        requireString(body, "lastName");
        requireString(body, "region");
        requireString(body, "number");
        String dateOfBirth = string(body, "dateOfBirth");
        if (dateOfBirth != null) {
            try {
                LocalDate.parse(dateOfBirth);
            } catch (DateTimeParseException e) {
                throw error(400, 7003, "dateOfBirth must look like 1990-03-05.");
            }
        }
        m.license = body.deepCopy();
        m.licenseAdded = true;
        m.licenseStatus = "PENDING";
        System.out.println("[licence] member " + memberId + " submitted licence " + string(body, "region") + " for checking");
    }

    // ---- credit cards ----

    synchronized JsonArray creditCards(long memberId) {
        JsonArray list = new JsonArray();
        for (Card c : member(memberId).cards) list.add(cardJson(c));
        return list;
    }

    /** The card must come with a token the Stripe stand-in issued for that very card number. */
    synchronized JsonObject addCreditCard(long memberId, JsonObject body) {
        Member m = member(memberId);
        String number = StripeStandIn.digits(string(body, "ccNumber"));
        StripeStandIn.CardRecord record = stripe.useToken(string(body, "stripeToken"), number);
        if (record == null) throw error(400, 7009, "The card could not be verified. Please enter it again.");
        Card card = new Card();
        card.id = nextCardId++;
        card.stripeCardId = record.id;
        card.cardType = cardType(record.brand);
        int stars = number.length() > 4 ? number.length() - 4 : 12;
        card.maskedNumber = new String(new char[stars]).replace('\0', '*') + record.last4;
        card.expiryMonth = record.expMonth;
        card.expiryYear = record.expYear;
        boolean setAsDefault = body.has("setAsDefault") && body.get("setAsDefault").getAsBoolean();
        if (setAsDefault || m.cards.isEmpty()) {
            for (Card c : m.cards) c.isDefault = false;
            card.isDefault = true;
        }
        m.cards.add(card);
        return cardJson(card);
    }

    synchronized void setDefaultCreditCard(long memberId, long cardId) {
        Member m = member(memberId);
        Card card = card(m, cardId);
        for (Card c : m.cards) c.isDefault = c == card;
    }

    synchronized void deleteCreditCard(long memberId, long cardId) {
        Member m = member(memberId);
        Card card = card(m, cardId);
        m.cards.remove(card);
        if (card.isDefault && !m.cards.isEmpty()) m.cards.get(0).isDefault = true;
    }

    // ---- password recovery ----

    /** Answers the same whether or not the address is known; only a known one gets the e-mail. */
    synchronized void recoverPassword(String email) {
        if (email == null || email.trim().isEmpty()) throw error(400, 7003, "email is required.");
        Member m = findByEmail(normalizedEmail(email));
        if (m == null) {
            System.out.println("[mail] no account for " + email + ", nothing sent");
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(RESET_CODE_LETTERS.charAt(random.nextInt(RESET_CODE_LETTERS.length())));
        String token = code.toString();
        resetTokens.put(token, new AccessToken(m.id, now() + longSetting("backend.resetTokenMinutes") * 60000));
        Message mail = new Message(m.email, "Reset your password",
                "Someone asked to reset the password of your account. To choose a new one, enter this code in the app: " + token, token);
        emailOutbox.add(mail);
        System.out.println("[mail] " + mail);
    }

    /** Sets the new password and ends every session of the member. */
    synchronized void confirmPassword(JsonObject body) {
        String token = string(body, "token");
        AccessToken reset = token != null ? resetTokens.get(token.trim().toUpperCase(Locale.US)) : null;
        if (reset == null || reset.expiresAt <= now() || !members.containsKey(reset.memberId)) {
            throw error(400, 7010, "This reset code is not valid or has expired. Please ask for a new one.");
        }
        String password = requireString(body, "password");
        if (!password.equals(string(body, "confirm"))) throw error(400, 7011, "The passwords do not match.");
        checkPassword(password);
        Member m = members.get(reset.memberId);
        m.passwordHash = hash(password);
        resetTokens.values().removeIf(t -> t.memberId == m.id);
        accessTokens.values().removeIf(t -> t.memberId == m.id);
        refreshTokens.values().removeIf(id -> id == m.id);
    }

    // ---- vehicle reports ----

    synchronized long submitVehicleReport(long memberId, JsonObject body) {
        member(memberId);
        int category = requireInt(body, "category");
        if (!isLeafCategory(reportCategories, category)) throw error(400, 7003, "Unknown report category " + category + ".");
        long reservationId = body.has("reservationId") ? requireLong(body, "reservationId") : 0;
        if (reservationId != 0) {
            Booking b = bookings.get((int) reservationId);
            if (b == null || b.memberId != memberId) throw error(404, 7013, "This booking does not exist.");
        }
        JsonObject report = body.deepCopy();
        report.addProperty("id", nextReportId++);
        report.addProperty("memberId", memberId);
        report.addProperty("createdAt", now());
        reports.add(report);
        System.out.println("[report] " + report);
        return report.get("id").getAsLong();
    }

    // ---- bookings ----

    synchronized JsonArray bookings(long memberId) {
        member(memberId);
        List<Booking> mine = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b.memberId == memberId && !CANCELLED.equals(b.state)) mine.add(b);
        }
        mine.sort((a, b) -> Long.compare(trips.find(a.tripId).start, trips.find(b.tripId).start));
        JsonArray list = new JsonArray();
        for (Booking b : mine) list.add(bookingJson(b));
        return list;
    }

    synchronized JsonObject booking(long memberId, long bookingId) {
        return bookingJson(ownBooking(memberId, bookingId));
    }

    /**
     * Takes a seat on the trip: checks departure and cutoff (7005), the driver seat (7007), seats
     * left, a default card; then charges the default card for the role's price.
     */
    synchronized JsonObject createBooking(long memberId, JsonObject body) {
        Member m = member(memberId);
        TripGenerator.Trip trip = trips.find(requireInt(body, "tripId"));
        if (trip == null) throw error(404, 7013, "This trip does not exist.");
        if (body.has("baseEffectiveTime") && requireLong(body, "baseEffectiveTime") != trip.start) {
            throw error(404, 7013, "This trip does not run at that time.");
        }
        String role = string(body, "role");
        if (role == null) role = trip.corridor.carShare ? ROLE_DRIVER : ROLE_RIDER;
        if (!ROLE_DRIVER.equals(role) && !ROLE_RIDER.equals(role) && !ROLE_EITHER.equals(role)) {
            throw error(400, 7003, "Unknown role " + role + ".");
        }
        boolean driving = !ROLE_RIDER.equals(role);
        long now = now();
        if (!trip.corridor.carShare && now >= trip.start) throw error(400, 7005, "This trip has already left.");
        List<Booking> onTrip = activeBookings(trip.id);
        boolean hasDriver = false;
        for (Booking b : onTrip) {
            if (b.memberId == memberId) throw error(400, 7014, "You have already booked this trip.");
            hasDriver |= !ROLE_RIDER.equals(b.role);
        }
        long cutoff = trips.cutoff(trip, driving);
        if (now > cutoff) throw error(400, 7005, "Booking for this trip closed " + trips.format(cutoff) + ".");
        if (driving && hasDriver) throw error(409, 7007, "The driver seat of this trip is already taken.");
        if (onTrip.size() >= trip.capacity) throw error(409, 7006, "There are no seats left on this trip.");
        Card card = null;
        for (Card c : m.cards) {
            if (c.isDefault) card = c;
        }
        if (card == null) throw error(400, 7008, "Please add a payment card before booking.");

        Booking b = new Booking();
        b.id = nextBookingId++;
        b.memberId = memberId;
        b.tripId = trip.id;
        b.role = role;
        b.state = ACCEPTED;
        b.amountCents = priceCents(trip, driving);
        b.stripeCardId = card.stripeCardId;
        if (driving && trip.vehicleId() > 0) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            b.unlockToken = new JsonObject();
            b.unlockToken.addProperty("vehicleId", trip.vehicleId());
            b.unlockToken.addProperty("token", Base64.getEncoder().encodeToString(key));
        }
        bookings.put(b.id, b);
        long delay = longSetting("backend.paymentDelayMillis");
        if (b.amountCents == 0) {
            b.paymentState = "FREE";
        } else if (delay > 0) {
            b.paymentState = "PENDING";
            scheduler.schedule(() -> {
                synchronized (BackendState.this) {
                    settle(b);
                }
            }, delay, TimeUnit.MILLISECONDS);
        } else {
            settle(b);
        }
        System.out.println("[booking] " + b.id + " member " + memberId + " trip " + trip.id + " as " + role + ": " + b.paymentState);
        return bookingJson(b);
    }

    /**
     * Frees the seat; a driver's commute booking (CALL_VALET) or a trip already under way is
     * refused with 7018. Cancelling before the refund cutoff refunds the charge.
     */
    synchronized void cancelBooking(long memberId, long bookingId) {
        Booking b = ownBooking(memberId, bookingId);
        if (!ACCEPTED.equals(b.state)) throw error(400, 7020, "This booking is already cancelled.");
        TripGenerator.Trip trip = trips.find(b.tripId);
        if ("CALL_VALET".equals(cancellationMethod(b, trip)) || now() >= trip.start) {
            throw error(400, 7018, "This booking cannot be cancelled in the app. Please call us.");
        }
        b.state = CANCELLED;
        if (b.chargeId != null && now() <= refundCutoff(trip)) stripe.refund(b.chargeId);
        System.out.println("[booking] " + b.id + " cancelled");
    }

    // ---- favourites ----

    synchronized JsonArray favourites(long memberId) {
        JsonArray list = new JsonArray();
        for (JsonObject f : member(memberId).favourites.values()) list.add(f.deepCopy());
        return list;
    }

    /** Updates the favourite with the given id, else the member's HOME or WORK of that type, else adds one. */
    synchronized long upsertFavourite(long memberId, JsonObject body) {
        Member m = member(memberId);
        String type = string(body, "type");
        if (type == null || !FAVORITE_TYPES.contains(type)) throw error(400, 7003, "type must be one of " + FAVORITE_TYPES + ".");
        requireNumber(body, "lat");
        requireNumber(body, "lon");
        Long id = body.has("id") && !body.get("id").isJsonNull() ? requireLong(body, "id") : null;
        if (id != null && !m.favourites.containsKey(id)) throw error(404, 7013, "This favourite does not exist.");
        if (id == null && ("HOME".equals(type) || "WORK".equals(type))) {
            for (JsonObject f : m.favourites.values()) {
                if (type.equals(string(f, "type"))) id = f.get("id").getAsLong();
            }
        }
        if (id == null) id = nextFavouriteId++;
        JsonObject stored = body.deepCopy();
        stored.addProperty("id", id);
        m.favourites.put(id, stored);
        return id;
    }

    synchronized void deleteFavourite(long memberId, long favouriteId) {
        if (member(memberId).favourites.remove(favouriteId) == null) throw error(404, 7013, "This favourite does not exist.");
    }

    // ---- JSON shapes ----

    private JsonObject userJson(Member m) {
        JsonObject u = new JsonObject();
        u.addProperty("memberId", m.id);
        u.addProperty("username", String.valueOf(m.id));
        u.addProperty("email", m.email);
        u.addProperty("firstName", m.firstName);
        u.addProperty("lastName", m.lastName);
        u.addProperty("employerName", m.employerName);
        u.addProperty("jobTitle", m.jobTitle);
        if (m.phoneE164 != null) {
            JsonObject phone = new JsonObject();
            phone.addProperty("countryCodeIso2", m.phoneIso2);
            phone.addProperty("countryDialCode", m.dialCode);
            phone.addProperty("national", m.phoneNational);
            phone.addProperty("e164", m.phoneE164);
            u.add("phone", phone);
        }
        u.addProperty("phoneVerified", m.phoneVerified);
        u.addProperty("creditCardAdded", !m.cards.isEmpty());
        u.addProperty("driverLicenseAdded", m.licenseAdded);
        u.addProperty("driverLicenseVerified", "OK".equals(m.licenseStatus));
        u.addProperty("driverLicenseCheckStatus", m.licenseStatus);
        JsonArray favourites = new JsonArray();
        for (JsonObject f : m.favourites.values()) favourites.add(f.deepCopy());
        u.add("favoriteLocations", favourites);
        u.addProperty("intercomUserId", "member-" + m.id);
        return u;
    }

    private void addTokens(JsonObject user, Member m) {
        String access = newToken();
        String refresh = newToken();
        long expiry = now() + longSetting("backend.accessTokenSeconds") * 1000;
        accessTokens.put(access, new AccessToken(m.id, expiry));
        refreshTokens.put(refresh, m.id);
        user.addProperty("denaliOAuthAccessToken", access);
        user.addProperty("denaliOAuthRefreshToken", refresh);
        user.addProperty("denaliOAuthAccessTokenExpiry", expiry);
    }

    private static JsonObject cardJson(Card c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("maskedNumber", c.maskedNumber);
        o.addProperty("cardType", c.cardType);
        o.addProperty("expiryMonth", c.expiryMonth);
        o.addProperty("expiryYear", c.expiryYear);
        o.addProperty("defaultZoomCreditCard", c.isDefault);
        return o;
    }

    private JsonObject tripJson(TripGenerator.Trip t) {
        TripGenerator.CorridorSeed c = t.corridor;
        List<Booking> onTrip = activeBookings(t.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("corridorId", c.id);
        JsonObject schedule = new JsonObject();
        schedule.addProperty("effectiveTime", t.start);
        schedule.addProperty("baseEffectiveTime", t.start);
        JsonArray days = new JsonArray();
        for (boolean d : c.days) days.add(d);
        schedule.add("daysOfOperation", days);
        o.add("schedule", schedule);
        if (t.vehicle != null) o.add("vehicle", TripGenerator.publicVehicle(t.vehicle));
        o.addProperty("availableSeats", Math.max(0, t.capacity - onTrip.size()));
        o.add("price", price(c.priceCents, 0));
        if (c.driverDiscountFactor > 0) o.add("driverPrice", price(c.priceCents, c.driverDiscountFactor));
        o.add("origin", position(c, "origin"));
        o.add("destination", position(c, "destination"));
        JsonArray others = new JsonArray();
        for (Booking b : onTrip) {
            JsonObject ob = new JsonObject();
            ob.addProperty("id", b.id);
            ob.addProperty("state", b.state);
            ob.addProperty("role", b.role);
            ob.add("user", shortUser(members.get(b.memberId)));
            others.add(ob);
        }
        o.add("bookingsV2", others);
        if (c.carShare) {
            o.addProperty("role", ROLE_DRIVER);
        } else {
            long now = now();
            o.addProperty("status", now < t.start ? "GOING" : now < t.end ? "EN_ROUTE" : "COMPLETED");
        }
        return o;
    }

    private JsonObject bookingJson(Booking b) {
        TripGenerator.Trip trip = trips.find(b.tripId);
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("phone", trip.corridor.contactPhone());
        o.add("trip", tripJson(trip));
        o.add("user", shortUser(members.get(b.memberId)));
        o.add("price", price(trip.corridor.priceCents, !ROLE_RIDER.equals(b.role) ? trip.corridor.driverDiscountFactor : 0));
        o.addProperty("state", b.state);
        o.addProperty("role", b.role);
        o.addProperty("paymentState", b.paymentState);
        o.addProperty("paymentFailureCode", b.paymentFailureCode);
        o.addProperty("cancellationMethod", cancellationMethod(b, trip));
        o.addProperty("cancellationRefundCutoffTimestamp", refundCutoff(trip));
        if (b.unlockToken != null && ACCEPTED.equals(b.state)) o.add("vehicleUnlockToken", b.unlockToken.deepCopy());
        return o;
    }

    private static JsonObject shortUser(Member m) {
        JsonObject u = new JsonObject();
        u.addProperty("memberId", m.id);
        u.addProperty("username", String.valueOf(m.id));
        u.addProperty("firstName", m.firstName);
        u.addProperty("lastName", m.lastName);
        u.addProperty("driverLicenseCheckStatus", m.licenseStatus);
        return u;
    }

    private static JsonObject position(TripGenerator.CorridorSeed c, String prefix) {
        JsonObject p = new JsonObject();
        p.addProperty("alias", c.string(prefix + "Alias"));
        p.addProperty("address", c.string(prefix + "Address"));
        p.addProperty("latitude", c.json.get(prefix + "Latitude").getAsDouble());
        p.addProperty("longitude", c.json.get(prefix + "Longitude").getAsDouble());
        return p;
    }

    /** Price with the driver discount applied when factor > 0. */
    private static JsonObject price(int cents, double driverFactor) {
        int discount = (int) Math.round(cents * driverFactor);
        JsonObject total = new JsonObject();
        total.addProperty("formattedAmount", money(cents - discount));
        JsonArray discounts = new JsonArray();
        if (discount > 0) {
            JsonObject d = new JsonObject();
            d.addProperty("formattedAmount", money(discount));
            d.addProperty("sourceFactor", driverFactor);
            d.addProperty("type", ROLE_DRIVER);
            discounts.add(d);
        }
        JsonObject price = new JsonObject();
        price.add("total", total);
        price.add("discounts", discounts);
        return price;
    }

    private static String money(int cents) {
        return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }

    private static JsonObject window(long from, long to) {
        JsonObject w = new JsonObject();
        w.addProperty("from", from);
        w.addProperty("to", to);
        return w;
    }

    static JsonObject apiErrorBody(int code, String message) {
        JsonObject exception = new JsonObject();
        exception.addProperty("errorCode", code);
        exception.addProperty("message", message);
        JsonObject entry = new JsonObject();
        entry.add("denaliErrorCodeException", exception);
        JsonArray errors = new JsonArray();
        errors.add(entry);
        JsonObject body = new JsonObject();
        body.add("validationErrors", errors);
        return body;
    }

    static BackendServer.Failure error(int status, int code, String message) {
        return new BackendServer.Failure(status, apiErrorBody(code, message));
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    // ---- rules and helpers ----

    private void settle(Booking b) {
        if (!"PENDING".equals(b.paymentState) && b.paymentState != null) return;
        StripeStandIn.Charge charge = stripe.charge(b.stripeCardId, b.amountCents, "booking " + b.id);
        if (charge.failureCode == null) {
            b.paymentState = "COMPLETED";
            b.chargeId = charge.id;
        } else {
            b.paymentState = "FAILED";
            b.paymentFailureCode = charge.failureCode;
            b.state = CANCELLED;
        }
    }

    private int priceCents(TripGenerator.Trip trip, boolean driving) {
        int cents = trip.corridor.priceCents;
        return driving ? cents - (int) Math.round(cents * trip.corridor.driverDiscountFactor) : cents;
    }

    private static String cancellationMethod(Booking b, TripGenerator.Trip trip) {
        return !trip.corridor.carShare && !ROLE_RIDER.equals(b.role) ? "CALL_VALET" : "AUTOMATIC";
    }

    private long refundCutoff(TripGenerator.Trip trip) {
        return trip.start - longSetting("backend.refundCutoffMinutes") * 60000;
    }

    private List<Booking> activeBookings(int tripId) {
        List<Booking> list = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b.tripId == tripId && ACCEPTED.equals(b.state)) list.add(b);
        }
        return list;
    }

    private Booking ownBooking(long memberId, long bookingId) {
        member(memberId);
        Booking b = bookings.get((int) bookingId);
        if (b == null || b.memberId != memberId) throw error(404, 7013, "This booking does not exist.");
        return b;
    }

    private Member member(long memberId) {
        Member m = members.get(memberId);
        if (m == null) throw error(404, 7013, "This member does not exist.");
        return m;
    }

    private static Card card(Member m, long cardId) {
        for (Card c : m.cards) {
            if (c.id == cardId) return c;
        }
        throw error(404, 7013, "This card does not exist.");
    }

    private Member findByEmail(String email) {
        for (Member m : members.values()) {
            if (m.email.equals(email)) return m;
        }
        return null;
    }

    private void checkClient(JsonObject body) {
        if (!settings.getProperty("backend.clientId").equals(string(body, "clientId"))
                || !settings.getProperty("backend.clientSecret").equals(string(body, "clientSecret"))) {
            throw error(401, 7015, "Unknown client or wrong client secret.");
        }
    }

    private void sendSmsCode(Member m) {
        m.smsCode = String.format(Locale.US, "%04d", random.nextInt(10000));
        Message sms = new Message(m.phoneE164, null, "Your verification code is " + m.smsCode, m.smsCode);
        smsOutbox.add(sms);
        System.out.println("[sms] " + sms);
    }

    private static void setPhone(Member m, String iso2, String raw) {
        String country = iso2 == null ? "" : iso2.trim().toUpperCase(Locale.US);
        Integer dial = null;
        for (Countries.Country c : Countries.getCountriesList()) {
            if (c.iso2Code.equals(country)) dial = Integer.valueOf(c.phoneCode);
        }
        if (dial == null) throw error(400, 7003, "Phone numbers from " + iso2 + " are not supported.");
        String digits = StripeStandIn.digits(raw);
        String national;
        if (dial == 1) {
            if (digits.length() == 11 && digits.startsWith("1")) digits = digits.substring(1);
            if (digits.length() != 10) throw error(400, 7003, "The phone number must have 10 digits.");
            national = "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        } else {
            if (digits.startsWith("0")) digits = digits.substring(1);
            if (digits.length() < 4 || digits.length() > 14) throw error(400, 7003, "The phone number is not valid.");
            national = digits;
        }
        m.phoneIso2 = country;
        m.dialCode = dial;
        m.phoneNational = national;
        m.phoneE164 = "+" + dial + digits;
    }

    private static int cardType(String brand) {
        switch (brand) {
            case "American Express":
                return 3;
            case "Visa":
                return 4;
            case "MasterCard":
                return 5;
            case "Discover":
                return 6;
            default:
                return 0;
        }
    }

    private static boolean isLeafCategory(JsonArray categories, int id) {
        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            boolean leaf = c.has("leaf") && c.get("leaf").getAsBoolean();
            if (leaf && c.get("categoryId").getAsInt() == id) return true;
            if (c.has("children") && isLeafCategory(c.getAsJsonArray("children"), id)) return true;
        }
        return false;
    }

    private static String normalizedEmail(String email) {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.US);
        int at = e.indexOf('@');
        if (at < 1 || e.indexOf('.', at) < 0 || e.endsWith(".")) throw error(400, 7003, "The e-mail address is not valid.");
        return e;
    }

    private static void checkPassword(String password) {
        if (password.length() < 4) throw error(400, 7003, "The password must have at least 4 characters.");
    }

    static String string(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw error(400, 7003, key + " must be a string.");
        return e.getAsString();
    }

    private static String requireString(JsonObject body, String key) {
        String s = string(body, key);
        if (s == null || s.trim().isEmpty()) throw error(400, 7003, key + " is required.");
        return s;
    }

    private static double requireNumber(JsonObject body, String key) {
        try {
            return body.get(key).getAsDouble();
        } catch (RuntimeException e) {
            throw error(400, 7003, key + " must be a number.");
        }
    }

    private static long requireLong(JsonObject body, String key) {
        try {
            return body.get(key).getAsLong();
        } catch (RuntimeException e) {
            throw error(400, 7003, key + " must be a whole number.");
        }
    }

    private static int requireInt(JsonObject body, String key) {
        try {
            return body.get(key).getAsInt();
        } catch (RuntimeException e) {
            throw error(400, 7003, key + " must be a whole number.");
        }
    }

    private long longSetting(String key) {
        return Long.parseLong(settings.getProperty(key).trim());
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String hash(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    private static boolean matches(String password, String stored) {
        String[] parts = stored.split(":");
        byte[] salt = Base64.getDecoder().decode(parts[0]);
        return MessageDigest.isEqual(pbkdf2(password, salt), Base64.getDecoder().decode(parts[1]));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
