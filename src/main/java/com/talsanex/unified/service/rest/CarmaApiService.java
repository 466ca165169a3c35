/*
 * Wraps the server endpoints in methods that build request bodies, choose the plain or the
 * authenticated client, and run each public call on the IO scheduler when subscribed. Login and
 * sign-up go through the plain client and store the returned access and refresh tokens in the
 * shared persistence. Every request on the authenticated client then reads that store, attaches
 * the access token as a bearer header and, on a 401, gets a new token once and replays the
 * request. Token refresh is serialized, so concurrent 401s reuse a token another thread already
 * fetched. A refresh that fails for a reason other than an I/O error runs the session-expired
 * callback. Gson serializes the nested body classes field by field, so their field names are the
 * JSON keys.
 */
package com.talsanex.unified.service.rest;

import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.CCSReportCategory;
import com.talsanex.unified.model.CarmaCreditCard;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.model.FavoriteLocation;
import com.talsanex.unified.model.FeatureToggleList;
import com.talsanex.unified.model.InformationCard;
import com.talsanex.unified.model.RefreshToken;
import com.talsanex.unified.model.User;
import com.talsanex.unified.persistence.ObjectPersistence;
import com.talsanex.unified.service.Environment;
import com.google.android.gms.maps.model.LatLng;
import com.stripe.android.model.Card;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class CarmaApiService {
    /**
     * Sent unchanged in LoginBody and VehicleReportBody.
     */
    private static final String ASID = "45";
    /**
     * Used only when fetching information cards; login, token refresh and push registration send
     * CLIENT_ID_UNIFIED instead.
     */
    private static final String CLIENT_ID_BOLT = "carma-bolt";
    private static final String CLIENT_ID_UNIFIED = "carma-unified";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Produces a four-digit year, two-digit month and two-digit day joined by hyphens; Locale.US
     * keeps the output in ASCII digits whatever the device locale.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Plain client with no auth header and no retry, used for login, sign-up, token refresh,
     * information cards and the unauthenticated feature toggles.
     */
    private final CarmaApi carmaApi;

    /**
     * Its OkHttp stack includes OAuthRefreshTokenInterceptor, so every call made through it
     * carries the stored access token.
     */
    private final CarmaApi authCarmaApi;

    /**
     * Single store for the current token pair. The interceptor reads it on every request, and
     * login, sign-up and refresh write it.
     */
    private final ObjectPersistence<RefreshToken> persistence;

    /**
     * onSessionExpired is handed to the interceptor and runs on whatever thread is executing the
     * request when a refresh fails for a non-I/O reason.
     */
    public CarmaApiService(ObjectPersistence<RefreshToken> tokenPersistence, Runnable onSessionExpired) {
        persistence = tokenPersistence;
        carmaApi = createApi(HttpClientProvider.defaultClient());
        authCarmaApi = createApi(createAuthHttpClient(onSessionExpired));
    }

    /**
     * Goes without authentication; the wrapper DTO is unwrapped so the subscriber gets the bare
     * card list.
     */
    public Single<List<InformationCard>> getInformationCards() {
        return carmaApi.getInformationCards(CLIENT_ID_BOLT)
                .map(InformationCard.ListDto::getCards)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Hits the same endpoint as getFeatureToggles, but through the authenticated client, so the
     * request carries the stored bearer token and gets the 401 refresh handling.
     */
    public Single<FeatureToggleList> getAuthFeatureToggles() {
        return authCarmaApi.getFeatureToggles()
                .subscribeOn(Schedulers.io());
    }

    public Single<FeatureToggleList> getFeatureToggles() {
        return carmaApi.getFeatureToggles()
                .subscribeOn(Schedulers.io());
    }

    public Single<Corridor.ListDto> getCorridors() {
        return authCarmaApi.getCorridors()
                .subscribeOn(Schedulers.io());
    }

    private static Corridor.ListDto mockCorridors(Corridor.ListDto listDto) {
        if (listDto.getShareCorridors() == null) {
            listDto.shareCorridors = new ArrayList<>();
            Corridor corridor = listDto.getCorridors().get(0);
            corridor.setCorridorType(Corridor.Type.CARSHARE);
            corridor.setReverseCorridorId(null);
            listDto.shareCorridors.add(corridor);
        }
        return listDto;
    }

    public Single<CorridorTripList> getCorridorTrips(int corridorId, Map<String, Object> params) {
        return authCarmaApi.getCorridorTrips(corridorId, params)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Uses the plain client so the token request cannot trigger the interceptor's 401 handling and
     * recurse into itself. The new pair is persisted in doOnSuccess before the Single emits, so
     * the blockingGet caller and every later request see it. It has no subscribeOn and runs on the
     * caller's thread. It reads the refresh token from the stored pair, so it expects a pair to be
     * stored.
     */
    private Single<RefreshToken> refreshToken() {
        RefreshToken refreshToken = persistence.get();
        return carmaApi
                .refreshToken("refresh_token", CLIENT_ID_UNIFIED, Environment.getInstance().getDenaliSecret(), refreshToken.getRefresh_token())
                .doOnSuccess(persistence::persist);
    }

    public Single<User> getUser(long memberId) {
        return authCarmaApi
                .getUser(memberId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * After the server accepts the new password, logs in again with it so fresh tokens are
     * persisted through login's doOnSuccess; the returned User is discarded. If the change fails,
     * login is never subscribed. If login fails, the Completable errors even though the password
     * was already changed.
     */
    public Completable changePassword(long memberId, String email, String currentPassword, String newPassword) {
        return authCarmaApi
                .changePassword(memberId, new ChangePasswordBody(currentPassword, newPassword))
                .andThen(login(email, newPassword))
                .toCompletable()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only the phone fields are set. Gson omits null fields by default, so name, email, employer
     * and job title are left out of the JSON.
     */
    public Single<User> updateUserPhone(long memberId, String countryCode, String phone) {
        return authCarmaApi
                .updateUser(memberId, new UpdateMemberBody(countryCode, phone))
                .subscribeOn(Schedulers.io());
    }

    public Single<User> updateMember(long memberId, String firstName, String lastName, String email, String countryCode, String phone, String employerName, String jobTitle) {
        return authCarmaApi
                .updateUser(memberId, new UpdateMemberBody(firstName, lastName, email, countryCode, phone, employerName, jobTitle))
                .subscribeOn(Schedulers.io());
    }

    public Single<List<CarmaCreditCard>> getCreditCards(long memberId) {
        return authCarmaApi
                .getCreditCards(memberId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The body is built when this method is called, not on subscribe, so an exception while
     * reading card surfaces right away instead of through the Single.
     */
    public Single<CarmaCreditCard> addCreditCard(long memberId, Card card, String stripeToken, boolean setAsDefault) {
        AddCreditCardBody body = new AddCreditCardBody(card, stripeToken, setAsDefault);
        return authCarmaApi
                .addCreditCard(memberId, body)
                .subscribeOn(Schedulers.io());
    }

    public Completable setDefaultCreditCard(long memberId, long cardId) {
        return authCarmaApi
                .setDefaultCreditCard(memberId, cardId)
                .subscribeOn(Schedulers.io());
    }

    public Completable deleteCreditCard(long memberId, long cardId) {
        return authCarmaApi
                .deleteCreditCard(memberId, cardId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Unpacks the LatLng into plain latitude and longitude fields, so the request JSON holds two
     * numbers rather than a nested object.
     */
    public Completable uploadUserLocation(long memberId, LatLng latLng, long timestamp, float accuracy, String address) {
        LocationUpdate body = new LocationUpdate(latLng.latitude, latLng.longitude, timestamp, accuracy, address);
        return authCarmaApi
                .uploadLocation(memberId, body)
                .subscribeOn(Schedulers.io());
    }

    public Completable sendPushToken(long memberId, String token, String deviceId) {
        PushTokenBody body = new PushTokenBody(token, deviceId);
        return authCarmaApi
                .sendPushToken(memberId, body)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Booking>> getZoomBookings(long memberId) {
        return authCarmaApi
                .getZoomBookings(memberId)
                .subscribeOn(Schedulers.io());
    }

    public Single<Booking> getZoomBooking(long memberId, long bookingId) {
        return authCarmaApi
                .getZoomBooking(memberId, bookingId)
                .subscribeOn(Schedulers.io());
    }

    public Completable cancelZoomBooking(long memberId, long bookingId) {
        return authCarmaApi
                .cancelZoomBooking(memberId, bookingId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * With withRole false no role is sent, because the null field is omitted by Gson. Otherwise
     * the trip's own role wins. Failing that, a trip that already has a booking with a driver
     * books the member as RIDER, and any other trip books as DRIVER. The base effective time comes
     * from the trip's schedule.
     */
    public Single<Booking> createZoomBooking(long memberId, CorridorTrip trip, boolean withRole, boolean testMode) {
        String role = null;
        if (withRole) {
            if (trip.getRole() != null) {
                role = trip.getRole();
            } else if (trip.isThereABookingWithDriver()) {
                role = "RIDER";
            } else {
                role = "DRIVER";
            }
        }
        BookingData body = new BookingData(trip.getId(), role, trip.getSchedule().getBaseEffectiveTime());
        return authCarmaApi
                .createZoomBooking(memberId, body, testMode)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<FavoriteLocation>> getFavoriteLocations(long memberId) {
        return authCarmaApi
                .getFavoriteLocations(memberId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The server returns only the id. The map stores that id on the caller's own body object and
     * emits the same instance, so the passed object is changed on success.
     */
    public Single<FavoriteLocation> upsertFavoriteLocation(long memberId, FavoriteLocation body) {
        return authCarmaApi
                .upsertFavoriteLocation(memberId, body)
                .map(id -> {
                    body.setId(id);
                    return body;
                })
                .subscribeOn(Schedulers.io());
    }

    public Completable deleteFavoriteLocation(long memberId, long favoriteId) {
        return authCarmaApi
                .deleteFavoriteLocation(memberId, favoriteId)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Sends the fixed ASID and client id together with the secret from Environment. On success,
     * the tokens carried in the User are persisted before it reaches the subscriber, so
     * authenticated calls made afterwards use them.
     */
    public Single<User> login(String email, String password) {
        return carmaApi
                .login(new LoginBody(Environment.getInstance().getDenaliSecret(), email, password))
                .doOnSuccess(this::persistRefreshToken)
                .subscribeOn(Schedulers.io());
    }

    public Single<User> signUp(String email, String firstName, String lastName, String password, String phoneCountryCode, String phoneNumber) {
        return carmaApi
                .signUp(new SignUpBody(email, firstName, lastName, password, phoneCountryCode, phoneNumber))
                .doOnSuccess(this::persistRefreshToken)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Builds the stored pair from the User's three token fields, passed in the order access token,
     * refresh token, expiry.
     */
    private void persistRefreshToken(User user) {
        RefreshToken token = new RefreshToken(user.getDenaliOAuthAccessToken(), user.getDenaliOAuthRefreshToken(), user.getDenaliOAuthAccessTokenExpiry());
        persistence.persist(token);
    }

    public Completable sendValidationSMS(long memberId) {
        return authCarmaApi
                .sendValidationSMS(memberId)
                .subscribeOn(Schedulers.io());
    }

    public Completable verifyPhone(long memberId, String code) {
        return authCarmaApi
                .verifyPhone(memberId, new VerifyPhoneBody(code))
                .subscribeOn(Schedulers.io());
    }

    public Completable addDriverLicense(long memberId, String firstName, String middleName, String lastName,
                                        String region, String number, Date dateOfBirth) {
        return authCarmaApi
                .addDriverLicense(memberId, new DriverLicenseBody(firstName, middleName, lastName, region, number, dateOfBirth))
                .subscribeOn(Schedulers.io());
    }

    /**
     * A null date stays null, so Gson leaves the field out. Any other date is formatted as
     * yyyy-MM-dd in the device's default time zone.
     */
    private static String formatDateForServer(Date date) {
        return date != null ? sdf.format(date) : null;
    }

    /**
     * The email goes as a query parameter through the map. The call uses the authenticated client,
     * so a stored token is attached if present; with no token stored, the request is sent without
     * one.
     */
    public Completable recoverPassword(String email) {
        return authCarmaApi
                .recoverPassword(Collections.singletonMap("email", email))
                .subscribeOn(Schedulers.io());
    }

    public Completable confirmPassword(String token, String password, String confirm) {
        return authCarmaApi
                .confirmPassword(new ConfirmPasswordBody(token, password, confirm))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Drops the top level and returns only the children of each category, in order. For example,
     * two categories with three and two children give a list of five. blockingGet returns at once
     * here, because the Observable is built from a list already in memory.
     */
    public Single<List<CCSReportCategory>> getVehicleReportCategories() {
        return authCarmaApi
                .getVehicleReportCategories()
                .map(categories -> Observable.fromIterable(categories).flatMap(category -> Observable.fromIterable(category.getChildren())).toList().blockingGet())
                .subscribeOn(Schedulers.io());
    }

    /**
     * A null booking is sent as reservation id 0. The id the server returns is dropped by
     * toCompletable.
     */
    public Completable submitVehicleReport(long memberId, CCSReportCategory category, Booking booking, String comment, List<String> photoObjectNames) {
        VehicleReportBody body = new VehicleReportBody(category.getCategoryId(), booking != null ? booking.getBookingId() : null, comment, photoObjectNames);
        return authCarmaApi
                .submitVehicleReport(memberId, body)
                .subscribeOn(Schedulers.io())
                .toCompletable();
    }

    /**
     * Both clients share the base URL from Environment, Gson conversion and the RxJava 2 adapter;
     * only the OkHttpClient differs. The URL is read once, when the service is constructed.
     */
    private static CarmaApi createApi(OkHttpClient client) {
        return new Retrofit
                .Builder()
                .baseUrl(Environment.getInstance().getDenaliUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(CarmaApi.class);
    }

    /**
     * Takes a fresh builder rather than the shared default client, so the interceptor, inserted at
     * index 0 of the application interceptors, applies only to authCarmaApi. It is an instance
     * method because the inner interceptor needs this service's persistence and its synchronized
     * refresh.
     */
    private OkHttpClient createAuthHttpClient(Runnable onSessionExpired) {
        OkHttpClient.Builder builder = HttpClientProvider.builder();
        builder.interceptors().add(0, new OAuthRefreshTokenInterceptor(onSessionExpired));
        return builder.build();
    }

    /**
     * A non-static inner class, because it reads the enclosing service's persistence and calls its
     * getNewRefreshToken.
     */
    private class OAuthRefreshTokenInterceptor implements Interceptor {

        private Runnable onSessionExpired;

        OAuthRefreshTokenInterceptor(Runnable onSessionExpired) {
            this.onSessionExpired = onSessionExpired;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Read on every request, so a login or refresh done by another call is picked up at
            // once. With nothing stored, the request goes out with no Authorization header.
            RefreshToken refreshToken = persistence.get();
            Request request = chain.request();
            if (refreshToken != null) {
                request = addAuthHeader(request, refreshToken);
            }
            Response response = chain.proceed(request);
            // Only a 401 triggers a refresh; other status codes pass through. The retry happens at
            // most once, so a second 401 is returned to the caller as it is.
            if (response.code() == 401) {
                RefreshToken newToken;
                try {
                    // Passes the token this request was sent with, so the synchronized method can
                    // tell whether another thread has already replaced it.
                    newToken = getNewRefreshToken(refreshToken);
                } catch (Exception e) {
                    // blockingGet wraps checked exceptions, so a network failure arrives as a
                    // RuntimeException whose cause is an IOException. In that case the session is
                    // kept and the 401 is simply returned. Any other failure, such as the server
                    // rejecting the refresh token, runs the session-expired callback.
                    if (!(e.getCause() instanceof IOException)) {
                        onSessionExpired.run();
                    }
                    return response;
                }
                // Built from the original request, not the one already carrying a header, because
                // addHeader appends rather than replaces and would otherwise send two
                // Authorization values.
                request = addAuthHeader(chain.request(), newToken);
                // OkHttp sends no new request while the 401's body is still open.
                response.close();
                response = chain.proceed(request);
            }
            return response;
        }

        private Request addAuthHeader(Request request, RefreshToken refreshToken) {
            return request.newBuilder()
                    .addHeader(AUTHORIZATION_HEADER, "Bearer " + refreshToken.getAccess_token()).build();
        }
    }

    /**
     * Synchronized on the service, so concurrent 401s refresh one at a time. Example: two requests
     * sent with access token A both get a 401; the first thread refreshes and persists B, and the
     * second sees that B differs from A and returns B without a network call. A network refresh
     * happens only when the stored token is absent or still matches the one that failed, and it
     * blocks the calling thread.
     */
    private synchronized RefreshToken getNewRefreshToken(RefreshToken refreshToken) {
        RefreshToken newToken = persistence.get();
        if (refreshToken == null && newToken != null) {
            return newToken;
        }
        if (refreshToken != null && newToken != null && !newToken.getAccess_token().equals(refreshToken.getAccess_token())) {
            return newToken;
        } else {
            return refreshToken().blockingGet();
        }
    }

    /* package */ static class LoginBody {
        final String asid;
        final String clientId;
        final String clientSecret;
        final String email;
        final String password;

        /**
         * asid and clientId are fixed constants; only the secret and the credentials vary between
         * calls.
         */
        LoginBody(String clientSecret, String email, String password) {
            this.asid = ASID;
            this.clientId = CLIENT_ID_UNIFIED;
            this.clientSecret = clientSecret;
            this.email = email;
            this.password = password;
        }
    }

    /* package */ static class SignUpBody extends LoginBody {
        final String firstName;
        final String lastName;
        final String phoneCountryCode;
        final String phoneNumber;

        SignUpBody(String email, String firstName, String lastName, String password, String phoneCountryCode, String phoneNumber) {
            // Reads the secret from Environment itself. Because SignUpBody is a subclass, Gson
            // also writes the inherited login fields into the same JSON object.
            super(Environment.getInstance().getDenaliSecret(), email, password);
            this.firstName = firstName;
            this.lastName = lastName;
            this.phoneCountryCode = phoneCountryCode;
            this.phoneNumber = phoneNumber;
        }
    }

    /* package */ static class VerifyPhoneBody {
        final String code;

        VerifyPhoneBody(String verificationCode) {
            this.code = verificationCode;
        }
    }

    /* package */ static class DriverLicenseBody {
        private static final String US_COUNTRY = "US";

        final String countryIso2;
        final String firstName;
        final String middleName;
        final String lastName;
        final String region;
        final String number;
        final String dateOfBirth;

        DriverLicenseBody(String firstName, String middleName, String lastName, String region, String number, Date dateOfBirth) {
            // The country is always US; region and number are sent exactly as given.
            this.countryIso2 = US_COUNTRY;
            this.firstName = firstName;
            this.middleName = middleName;
            this.lastName = lastName;
            this.region = region;
            this.number = number;
            // The date of birth becomes a yyyy-MM-dd string, or null when none is given.
            this.dateOfBirth = formatDateForServer(dateOfBirth);
        }
    }

    /* package */ static class UpdateMemberBody {
        final String firstName;
        final String lastName;
        final String email;
        final String phoneCountryCode;
        final String phone;
        final String employerName;
        final String jobTitle;

        /**
         * The phone-only form used by updateUserPhone; the other five fields are null.
         */
        UpdateMemberBody(String phoneCountryCode, String phone) {
            this(null, null, null, phoneCountryCode, phone, null, null);
        }

        UpdateMemberBody(String firstName, String lastName, String email, String phoneCountryCode, String phone, String employerName, String jobTitle) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.phoneCountryCode = phoneCountryCode;
            this.phone = phone;
            this.employerName = employerName;
            this.jobTitle = jobTitle;
        }
    }

    /* package */ static class ChangePasswordBody {
        final String currentPassword;
        final String password;

        ChangePasswordBody(String currentPassword, String password) {
            this.currentPassword = currentPassword;
            this.password = password;
        }
    }

    /* package */ static class LocationUpdate {
        final double latitude;
        final double longitude;
        final long timestamp;
        final float accuracy;
        final String address;

        LocationUpdate(double latitude, double longitude, long timestamp, float accuracy, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
            this.accuracy = accuracy;
            this.address = address;
        }
    }

    /* package */  static class PushTokenBody {
        final String service;
        final String appKey;
        final String token;
        final String deviceId;

        PushTokenBody(String pushToken, String deviceId) {
            // Service name and app key are constants; only the token and device id vary.
            service = "FCM";
            appKey = CLIENT_ID_UNIFIED;
            token = pushToken;
            this.deviceId = deviceId;
        }
    }

    /* package */ static class AddCreditCardBody {
        final String nameOnCard;
        final String ccNumber;
        final int expiryMonth;
        final int expiryYear;
        final String ccv;
        final String stripeToken;
        final boolean setAsDefault;

        AddCreditCardBody(Card card, String stripeToken, boolean setAsDefault) {
            this.nameOnCard = card.getName();
            this.ccNumber = card.getNumber();
            // A missing month becomes 0 instead of throwing while unboxing.
            this.expiryMonth = card.getExpMonth() != null ? card.getExpMonth() : 0;
            // Adds 2000 to the card's year, so a two-digit 31 is sent as 2031.
            this.expiryYear = 2000 + card.getExpYear();
            this.ccv = card.getCVC();
            this.stripeToken = stripeToken;
            this.setAsDefault = setAsDefault;
        }
    }

    /* package */ static class BookingData {
        final int tripId;
        final String role;
        final long baseEffectiveTime;

        BookingData(int tripId, String role, long baseEffectiveTime) {
            this.tripId = tripId;
            this.role = role;
            this.baseEffectiveTime = baseEffectiveTime;
        }
    }

    /* package */ static class ConfirmPasswordBody {
        final String token;
        final String password;
        final String confirm;

        ConfirmPasswordBody(String token, String password, String confirm) {
            this.token = token;
            this.password = password;
            this.confirm = confirm;
        }
    }

    /* package */ static class VehicleReportBody {
        final String asid;
        final long reservationId;
        final int category;
        final String comments;
        String photo1ObjectName;
        String photo2ObjectName;
        String photo3ObjectName;

        VehicleReportBody(int category, Long bookingId, String comments, List<String> photoObjectNames) {
            this.asid = ASID;
            // Without a booking, the reservation id is sent as 0.
            this.reservationId = bookingId != null ? bookingId : 0;
            this.category = category;
            this.comments = comments;
            // Up to three names are copied in order. Extra names are ignored, and empty slots stay
            // null and are omitted by Gson; two names fill photo1 and photo2 only.
            if (photoObjectNames != null) {
                if (photoObjectNames.size() > 0) {
                    photo1ObjectName = photoObjectNames.get(0);
                }
                if (photoObjectNames.size() > 1) {
                    photo2ObjectName = photoObjectNames.get(1);
                }
                if (photoObjectNames.size() > 2) {
                    photo3ObjectName = photoObjectNames.get(2);
                }
            }
        }
    }
}
