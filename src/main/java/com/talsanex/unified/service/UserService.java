/*
 * Gives the screens one shared place for account, payment, booking, corridor, terms-of-service,
 * feature-toggle, favourite-location and push-token work, as RxJava types around CarmaApiService
 * and StripeApiService calls. Calls that need a member id read it from the logged-in user in
 * AppState. Results are copied into AppState or into the user or shared key-value persistence, so
 * later reads work offline or without waiting. Time-based caches decide when a network call is
 * skipped: ten minutes for the terms-of-service and corridor memory caches, five minutes for
 * upcoming bookings and fifteen minutes for authenticated feature toggles. Push tokens carry a
 * synced flag, so a token is re-sent until the server has accepted the current one.
 */
package com.talsanex.unified.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.talsanex.unified.CarmaRidePoolApp;
import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.BookingsUtil;
import com.talsanex.unified.model.CCSReportCategory;
import com.talsanex.unified.model.CarmaCreditCard;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.model.FavoriteLocation;
import com.talsanex.unified.model.InformationCard;
import com.talsanex.unified.model.LastKnownLocation;
import com.talsanex.unified.model.NextBookingCarUnlockState;
import com.talsanex.unified.model.PushToken;
import com.talsanex.unified.model.User;
import com.talsanex.unified.persistence.KeyValuePersistence;
import com.talsanex.unified.persistence.ObjectPersistence;
import com.talsanex.unified.service.rest.CarmaApiService;
import com.talsanex.unified.service.rest.StripeApiService;
import com.talsanex.unified.ui.CarmaActivity;
import com.talsanex.unified.ui.login.IntroActivity;
import com.talsanex.unified.util.AppUtils;
import com.talsanex.unified.util.DeviceUuidFactory;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.ui.OkCancelDialog;
import com.google.android.gms.maps.model.LatLng;
import com.stripe.android.model.Card;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserService {
    /**
     * Fallback position for getLastKnowLocation when nothing has been stored yet, paired there
     * with a fixed address label.
     */
    private static final LatLng CITYCARSHARE_LATLNG = new LatLng(32.7812594, -96.7952415);

    /**
     * The instance keeps only the Application, never an Activity, so holding it in a static field
     * outlives no screen.
     */
    @SuppressLint("StaticFieldLeak")
    private static UserService sInstance;

    private final UserPersistence userPersistence;
    private final SharedPersistence sharedPersistence;
    private final CarmaApiService carmaApiService;
    private final StripeApiService stripeApiService;
    private final AppState appState;
    private final FeatureToggles featureToggles;

    private MemoryCache<String> tosCache = new MemoryCache<>();
    private MemoryCache<Corridor.ListDto> cachedCorridorList = new MemoryCache<>();
    private Application application;

    /**
     * Built on the first call from the app singleton; every later call returns that same object.
     */
    public static UserService getInstance() {
        if (sInstance == null)
            sInstance = new UserService(CarmaRidePoolApp.getInstance());

        return sInstance;
    }

    public UserPersistence getUserPersistence() {
        return userPersistence;
    }

    public FeatureToggles getFeatureToggles() {
        return featureToggles;
    }

    /**
     * Order matters: the user persistence must exist before the API client, which takes its
     * refresh-token store, and FeatureToggles comes last because it reads both persistences.
     */
    private UserService(CarmaRidePoolApp app) {
        application = app;
        appState = AppState.getInstance(app);
        KeyValuePersistence keyValuePersistence = app.getKeyValuePersistence();
        sharedPersistence = new SharedPersistence(keyValuePersistence);

        userPersistence = new UserPersistence(keyValuePersistence);
        // This callback logs out and opens the intro screen in its session-expired mode, unlike
        // logout(), which opens the plain login page.
        carmaApiService = new CarmaApiService(userPersistence.refreshTokenPersistence, () -> {
            appState.logout();
            app.startActivity(IntroActivity.createIntentForSessionExpired(app));
        });
        stripeApiService = new StripeApiService();

        featureToggles = new FeatureToggles(sharedPersistence, userPersistence);
    }

    public void logout() {
        appState.logout();
        application.startActivity(IntroActivity.createIntentForLoginPage(application));
    }

    /**
     * On success the fresh user replaces AppState's copy, so anything reading AppState afterwards
     * sees server values.
     */
    public Single<User> getOwnUser() {
        return carmaApiService.getUser(appState.getUser().getMemberId())
                .doOnSuccess(appState::updateUser);
    }

    public Completable updateUserPhone(String countryCode, String phoneNumber) {
        return carmaApiService.updateUserPhone(appState.getUser().getMemberId(), countryCode, phoneNumber)
                .doOnSuccess(appState::updateUser)
                .toCompletable();
    }

    public Completable updateMember(String firstName, String lastName, String email, String countryCode,
                                    String phone, String employerName, String jobTitle) {
        return carmaApiService.updateMember(appState.getUser().getMemberId(),
                firstName, lastName, email, countryCode, phone, employerName, jobTitle)
                .doOnSuccess(appState::updateUser)
                .toCompletable();
    }

    /**
     * AppState records the added licence only after the server call completes; a failed call
     * leaves it unchanged.
     */
    public Completable addDriverLicense(String firstName, String middleName,
                                        String lastName, String region,
                                        String number, Date dateOfBirth) {
        return carmaApiService.addDriverLicense(appState.getUser().getMemberId(),
                firstName, middleName, lastName, region,
                number, dateOfBirth)
                .doOnComplete(appState::driverLicenseAdded);
    }

    public Completable changePassword(String currentPassword, String newPassword) {
        return carmaApiService.changePassword(appState.getUser().getMemberId(),
                appState.getUser().getEmail(), currentPassword, newPassword);
    }

    /**
     * On the first call nothing is stored, so the fallback is persisted, and later calls read that
     * same object back from storage.
     */
    public LastKnownLocation getLastKnowLocation() {
        ObjectPersistence<LastKnownLocation> persistence = userPersistence.lastKnownLocationPersistence;
        LastKnownLocation loc = persistence.get();
        if (loc == null) {
            loc = new LastKnownLocation(CITYCARSHARE_LATLNG, "Main St, Dallas");
            persistence.persist(loc);
        }
        return loc;
    }

    /**
     * Chain: reverse-geocode, take the first address line, store it locally, then upload. Any
     * geocoder error or null line becomes "", so the upload still runs without an address. No
     * scheduler is set here, so the lookup runs on the thread that calls this method. The chain is
     * dropped when the activity is destroyed, and upload errors are ignored.
     */
    public void uploadUserLocation(CarmaActivity activity, LatLng location, long locationTimestamp, float accuracy) {
        getAddressFromLocation(activity, location.latitude, location.longitude)
                .map(address -> {
                    String addressLine = address.getAddressLine(0);
                    return addressLine == null ? "" : addressLine;
                })
                .onErrorReturnItem("")
                .doOnSuccess(address -> {
                    LastKnownLocation lastKnownLocation = new LastKnownLocation(location, address);
                    userPersistence.lastKnownLocationPersistence.persist(lastKnownLocation);
                })
                .flatMapCompletable(address -> carmaApiService.uploadUserLocation(appState.getUser().getMemberId(),
                        location, locationTimestamp, accuracy, address))
                .compose(activity.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(() -> {}, throwable -> {});
    }

    /**
     * One result is enough, because only the first address is used.
     */
    private final static int MAX_RESULTS = 1;

    /**
     * An exception thrown by the geocoder inside create reaches the subscriber as onError, just as
     * a null or empty result list does.
     */
    private static Single<Address> getAddressFromLocation(final Context context, double latitude, double longitude) {
        return Single.create(emitter -> {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, MAX_RESULTS);
            if (addresses != null && addresses.size() > 0) {
                emitter.onSuccess(addresses.get(0));
            } else {
                emitter.onError(new RuntimeException("geocode not found"));
            }
        });
    }

    public Single<List<CarmaCreditCard>> getCreditCards() {
        return carmaApiService.getCreditCards(appState.getUser().getMemberId());
    }

    /**
     * Stripe tokenises the card first, so a tokenisation error never reaches the server. AppState
     * marks a valid card only after the server has stored it.
     */
    public Single<CarmaCreditCard> addCreditCard(Card card, boolean isDefault) {
        return stripeApiService.createStripeToken(card)
                .flatMap(token -> carmaApiService.addCreditCard(appState.getUser().getMemberId(), card, token, isDefault))
                .doOnSuccess(cc -> appState.validCreditCardAdded());
    }

    /**
     * After the delete the own user is reloaded, so AppState mirrors whatever the server now holds
     * about cards; the Completable ends only after both calls succeed.
     */
    public Completable deleteCreditCard(CarmaCreditCard carmaCreditCard) {
        return carmaApiService.deleteCreditCard(appState.getUser().getMemberId(), carmaCreditCard.getId())
                .andThen(getOwnUser().toCompletable());
    }

    public Completable setDefaultCreditCard(CarmaCreditCard carmaCreditCard) {
        return carmaApiService.setDefaultCreditCard(appState.getUser().getMemberId(), carmaCreditCard.getId());
    }

    /**
     * Only the upcoming subset is written to storage, yet the full list is emitted, so the
     * recent-bookings path can still filter every booking.
     */
    private Single<List<Booking>> getZoomBookings() {
        return carmaApiService.getZoomBookings(appState.getUser().getMemberId())
                .doOnSuccess(bookings -> userPersistence.zoomBookingsPersistence.persist(BookingsUtil.filterUpcoming(bookings)))
                ;
    }

    private Single<List<Booking>> getZoomUpcomingBookings() {
        return getZoomBookings()
                .map(BookingsUtil::filterUpcoming)
                ;
    }

    /**
     * now is read when this method is called, not on subscription, so a Single subscribed later
     * compares bookings against that earlier time. blockingGet returns at once because the source
     * is an in-memory list.
     */
    private Single<List<Booking>> getZoomRecentBookings() {
        long now = System.currentTimeMillis();
        return getZoomBookings()
                .map(bookings -> Observable.fromIterable(bookings)
                        .filter(booking -> booking.isRecent(now))
                        .toList()
                        .blockingGet())
                ;
    }

    /**
     * Reads the stored upcoming list with no network call; a missing list becomes an empty list.
     */
    public List<Booking> getUpcomingPersistedBookings() {
        return sortBookings(userPersistence.zoomBookingsPersistence.get());
    }

    /**
     * Starts at 0, so the first getUpcomingPersistedBookingsIfRecentUpdate always goes to the
     * network. Resetting it to 0 forces the same after a booking is created or cancelled.
     */
    private long lastUpdate;
    private void clearUpcomingBookingsLastUpdate() {
        lastUpdate = 0;
    }

    /**
     * 1000*60*5 is 300,000 ms. If lastUpdate is T, a call at T+120,000 returns stored data, and
     * one at T+300,000 fetches again.
     */
    public Single<List<Booking>> getUpcomingPersistedBookingsIfRecentUpdate() {
        return System.currentTimeMillis() - lastUpdate < 1000*60*5
                ? Single.just(getUpcomingPersistedBookings())
                : getUpcomingBookings();
    }

    /**
     * lastUpdate moves only on success, so a failed fetch keeps the old window.
     */
    public Single<List<Booking>> getUpcomingBookings() {
        return getZoomUpcomingBookings()
                .map(UserService::sortBookings)
                .doOnSuccess(bookings -> lastUpdate = System.currentTimeMillis());
    }

    public Single<List<Booking>> getRecentBookings() {
        return getZoomRecentBookings()
                .map(UserService::sortBookings)
                ;
    }

    /**
     * Orders the given list in place and returns that same list; null gives an empty list.
     */
    private static List<Booking> sortBookings(List<Booking> bookings) {
        TimeFormatter.toHourAndMinute(0);

        if (bookings != null) {
            BookingsUtil.orderByTimestamp(bookings);
            return bookings;
        }

        return Collections.emptyList();
    }

    /**
     * Entries in the stored list with the same id are replaced by the fetched booking; the loop
     * does not stop at the first match, and a booking absent from the list is not added. The list
     * is written back only when one was stored.
     */
    public Single<Booking> getZoomBooking(Booking booking) {
        return carmaApiService.getZoomBooking(appState.getUser().getMemberId(), booking.getId())
                .doOnSuccess(update -> {
                    List<Booking> bookings = userPersistence.zoomBookingsPersistence.get();
                    // With no list stored yet there is nothing to update.
                    if (bookings == null) {
                        return;
                    }
                    for (int i = 0; i < bookings.size(); i++) {
                        if (bookings.get(i).getId() == update.getId())
                            bookings.set(i, update);
                    }
                    userPersistence.zoomBookingsPersistence.persist(bookings);
                })
                ;
    }

    /**
     * Clearing the timestamp makes the next upcoming-bookings request load from the server, so it
     * includes the new booking.
     */
    public Single<Booking> createBooking(CorridorTrip corridorTrip, boolean withRole, boolean testMode) {
        return carmaApiService.createZoomBooking(appState.getUser().getMemberId(), corridorTrip, withRole, testMode)
                .doOnSuccess(booking -> clearUpcomingBookingsLastUpdate());
    }

    public Completable cancelZoomBooking(Booking booking) {
        return carmaApiService.cancelZoomBooking(appState.getUser().getMemberId(), booking.getId())
                .doOnComplete(this::clearUpcomingBookingsLastUpdate);
    }

    /**
     * Only one unlock state is stored, so this is true only if that record belongs to this booking
     * and is unlocked; any other booking reads false.
     */
    public boolean getBookingUnlockState(long bookingId) {
        NextBookingCarUnlockState nextBookingCarUnlockState = userPersistence.nextBookingCarUnlockStatePersistence.get();
        return nextBookingCarUnlockState != null &&
                nextBookingCarUnlockState.getBookingId() == bookingId &&
                nextBookingCarUnlockState.isUnlocked();
    }

    /**
     * Overwrites the single stored record, so the previous booking's state is lost.
     */
    public void persistUnlockState(long bookingId, boolean unlocked) {
        NextBookingCarUnlockState persistentState = new NextBookingCarUnlockState(bookingId, unlocked);
        userPersistence.nextBookingCarUnlockStatePersistence.persist(persistentState);
    }


    /**
     * A terms body cached less than ten minutes ago is used without a network call; otherwise the
     * terms are fetched. Either way the Maybe is empty when that body is the accepted one, and
     * carries the body when it still needs accepting.
     */
    public Maybe<String> getNonAcceptedTos() {
        long now = System.currentTimeMillis();
        String termsOfServiceBody = tosCache.getCachedInfoIfUpdated(now);
        if (termsOfServiceBody != null) {
            return nonAcceptedTos(termsOfServiceBody);
        }

        return getTermsOfService(now)
                .flatMapMaybe(this::nonAcceptedTos)
                ;
    }

    /**
     * Acceptance is compared by String.hashCode, so any edit that changes the hash makes the text
     * count as not accepted.
     */
    private Maybe<String> nonAcceptedTos(String termsOfServiceBody) {
        int acceptedBodyHash = sharedPersistence.getAcceptedTosHash();
        return termsOfServiceBody.hashCode() == acceptedBodyHash
                ? Maybe.empty()
                : Maybe.just(termsOfServiceBody);
    }

    /**
     * Only the hash is stored, not the text itself.
     */
    public void setAcceptedTos(String tos) {
        sharedPersistence.persistAcceptedTosHash(tos.hashCode());
    }

    /**
     * Fire-and-forget warm-up: it refreshes the stored cards and the memory cache, and errors are
     * ignored.
     */
    public void fetchTermsOfService() {
        getTermsOfService(System.currentTimeMillis()).subscribe(tos -> {}, t -> {});
    }

    /**
     * All cards are stored before filtering, and the memory cache is updated only after a server
     * success. If the server list has no TOS card, the null from filterTos fails the map, so the
     * fallback runs, reads the cards just stored and finds no terms either. The fallback re-raises
     * the original error when the stored cards have no terms.
     */
    private Single<String> getTermsOfService(long now) {
        ObjectPersistence<List<InformationCard>> informationCardPersistence = sharedPersistence.cardsPersistence;
        return carmaApiService.getInformationCards()
                // get and persist information cards
                .doOnSuccess(informationCardPersistence::persist)
                // filter type == TOS
                .map(UserService::filterTos)
                // cache terms of service body
                .doOnSuccess(tos -> tosCache.update(tos, now))
                // if not available from server, get from disk
                .onErrorResumeNext(throwable -> {
                    String tos = filterTos(informationCardPersistence.get());
                    return tos != null ? Single.just(tos) : Single.error(throwable);
                })
                ;
    }

    /**
     * Body of the first card typed "TOS"; null for a null list or no match.
     */
    private static String filterTos(List<InformationCard> cards) {
        if (cards == null) return null;

        for (InformationCard card : cards) {
            if ("TOS".equals(card.getType())) {
                return card.getBody();
            }
        }
        return null;
    }

    /**
     * AppState holds the user before Intercom registration. updateAuthFeatureToggles() is called
     * when login() is called, so its fifteen-minute check runs then, while its download waits
     * until login succeeds. Toggle errors are turned into completion, so they never fail the
     * login.
     */
    public Completable login(String email, String password) {
        return carmaApiService.login(email, password)
                .doOnSuccess(user -> {
                    appState.login(user);
                    registerUserWithIntercom(user);
                })
                .toCompletable()
                .andThen(updateAuthFeatureToggles());
    }

    /**
     * Unlike login, sign-up does not fetch the authenticated feature toggles.
     */
    public Completable signUp(String email, String password, String firstName, String lastName, String phoneCountryCode, String phoneNumber) {
        return carmaApiService.signUp(email, firstName, lastName, password, phoneCountryCode, phoneNumber)
                .doOnSuccess(user -> {
                    appState.login(user);
                    registerUserWithIntercom(user);
                })
                .toCompletable()
                ;
    }

    public Completable sendValidationSMS() {
        return carmaApiService.sendValidationSMS(appState.getUser().getMemberId());
    }

    /**
     * AppState marks the phone as verified only after the server accepts the code.
     */
    public Completable verifyPhone(String validationCode) {
        return carmaApiService.verifyPhone(appState.getUser().getMemberId(), validationCode)
                .doOnComplete(appState::phoneVerified);
    }

    /**
     * Registers the user with Intercom under the user's Intercom id, plus one fixed custom
     * attribute.
     */
    private void registerUserWithIntercom(User user) {
        Registration registration = new Registration()
                .withUserId(user.getIntercomUserId());
        registration.withUserAttributes(new UserAttributes.Builder()
                .withCustomAttribute("APPLICATION_ID", "com.talsanex.unified")
                .build());
        Intercom.client().registerIdentifiedUser(registration);
    }

    public Completable recoverPassword(String email) {
        return carmaApiService.recoverPassword(email);
    }

    public Completable confirmPassword(String confirmationCode, String newPassword, String repeatNewPassword) {
        return carmaApiService.confirmPassword(confirmationCode, newPassword, repeatNewPassword);
    }

    /**
     * Trips loaded through getCorridorTrips carry their corridor, so the stored list is consulted
     * only for other trips.
     */
    public Corridor getCorridor(CorridorTrip trip) {
        if (trip.corridor != null) {
            return trip.corridor;
        }
        return getCachedCorridor(trip.getCorridorId());
    }

    /**
     * Main corridors are searched first, then share corridors. A corridor list must already be
     * stored from an earlier successful getCorridors, or this fails on the null list.
     */
    private Corridor getCachedCorridor(int corridorId) {
        Corridor.ListDto corridorListDto = userPersistence.corridorsPersistence.get();
        Corridor corridor = findCorridor(corridorListDto.getCorridors(), corridorId);
        if (corridor == null) {
            corridor = findCorridor(corridorListDto.shareCorridors, corridorId);
        }
        return corridor;
    }

    /**
     * Returns null unless the memory cache was updated less than ten minutes ago; the caller is
     * expected to fall back to getCorridors.
     */
    public List<Corridor> getCachedCorridorListIfUpdated(long now, Function<Corridor.ListDto, List<Corridor>> adapt) {
        Corridor.ListDto listDto = cachedCorridorList.getCachedInfoIfUpdated(now);
        return listDto != null ? adapt.apply(listDto) : null;
    }

    /**
     * A success refreshes both the memory cache and storage. On error the memory copy is used
     * whatever its age, then the stored copy, and the original error only when neither exists.
     * adapt runs on whichever list is emitted.
     */
    public Single<List<Corridor>> getCorridors(long now, Function<Corridor.ListDto, List<Corridor>> adapt) {
        return carmaApiService.getCorridors()
                .doOnSuccess(list -> {
                    cachedCorridorList.update(list, now);
                    userPersistence.corridorsPersistence.persist(list);
                })
                .onErrorResumeNext(throwable -> {
                    if (cachedCorridorList.hasInfo()) {
                        return Single.just(cachedCorridorList.getInfo());
                    }
                    Corridor.ListDto listDto = userPersistence.corridorsPersistence.get();
                    return listDto != null ? Single.just(listDto) : Single.error(throwable);
                })
                .map(adapt::apply)
                ;
    }

    /**
     * With no reverse id it fails at once. A fresh memory cache is tried first, then a network
     * load with its fallbacks. Only the main corridor list is searched, not share corridors.
     */
    public Single<Corridor> getReverseCorridor(long now, Corridor corridor) {
        Integer reverseId = corridor.getReverseCorridorId();
        if (reverseId == null) {
            return Single.error(new RuntimeException("not found"));
        }

        List<Corridor> corridors = getCachedCorridorListIfUpdated(now, Corridor.ListDto::getCorridors);
        if (corridors != null) {
            Corridor reverseCorridor = findCorridor(corridors, reverseId);
            if (reverseCorridor != null) {
                return Single.just(reverseCorridor);
            }
        }

        return getCorridors(now, Corridor.ListDto::getCorridors)
                .map(list -> {
                    Corridor reverseCorridor = findCorridor(list, reverseId);
                    if (reverseCorridor == null) {
                        throw new RuntimeException("not found");
                    }
                    return reverseCorridor;
                })
                ;
    }

    /**
     * Returns the first match or null.
     */
    private static Corridor findCorridor(List<Corridor> corridors, int corridorId) {
        // The list must be non-null; an empty list gives null.
        for (Corridor corridor : corridors) {
            if (corridor.getId() == corridorId) {
                return corridor;
            }
        }
        return null;
    }

    /**
     * Each returned trip gets this corridor object, which lets getCorridor skip the stored-list
     * lookup.
     */
    private Single<CorridorTripList> getCorridorTripsInternal(Corridor corridor, Map<String, Object> params) {
        return carmaApiService.getCorridorTrips(corridor.getId(), params)
                .doOnSuccess(tripList -> {
                    for (CorridorTrip trip : tripList.getTrips()) {
                        trip.corridor = corridor;
                    }
                })
                ;
    }

    public Single<CorridorTripList> getCorridorTrips(Corridor corridor, long fromTimestamp) {
        // fromTimestamp == 0 means no lower bound on trip time.
        Map<String, Object> params = fromTimestamp != 0 ? Collections.singletonMap("fromTimestamp", fromTimestamp) : Collections.emptyMap();
        return getCorridorTripsInternal(corridor, params);
    }

    /**
     * Both bounds are always sent, even when either is 0.
     */
    public Single<CorridorTripList> getCorridorTrips(Corridor corridor, long from, long to) {
        Map<String, Object> params = new HashMap<>();
        params.put("fromTimestamp", from);
        params.put("toTimestamp", to);
        return getCorridorTripsInternal(corridor, params);
    }

    public Single<List<CCSReportCategory>> getVehicleReportCategories() {
        return carmaApiService.getVehicleReportCategories();
    }

    public Completable submitVehicleReport(CCSReportCategory selectedCategory, Booking currentBooking, String inputMessageText, List<String> photoObjectNames) {
        return carmaApiService.submitVehicleReport(appState.getUser().getMemberId(),
                selectedCategory, currentBooking, inputMessageText, photoObjectNames);
    }

    /**
     * Fire-and-forget; the unauthenticated toggles go to shared persistence, while
     * updateAuthFeatureToggles writes to user persistence, and errors are ignored.
     */
    public void fetchFeatureToggles() {
        carmaApiService.getFeatureToggles()
                .subscribe(sharedPersistence.featureTogglesPersistence::persist, t-> {});
    }

    /**
     * Starts at 0, so the first call always downloads.
     */
    private long lastFeatureToggleDownloadSuccessMS;

    /**
     * 1000*60*15 is 900,000 ms. A success at T skips calls until T+900,000. A failure completes
     * quietly and leaves the timestamp unchanged, so the next call tries again.
     */
    public Completable updateAuthFeatureToggles() {
        long now = System.currentTimeMillis();
        if (now < lastFeatureToggleDownloadSuccessMS + 1000*60*15) {
            return Completable.complete();
        }
        return carmaApiService.getAuthFeatureToggles()
                .doOnSuccess(authFeatureToggleList -> {
                    userPersistence.featureTogglesPersistence.persist(authFeatureToggleList);
                    lastFeatureToggleDownloadSuccessMS = System.currentTimeMillis();
                })
                .toCompletable()
                .onErrorComplete()
                ;
    }

    /**
     * The fetched list replaces the favourites held on AppState's user.
     */
    public Single<List<FavoriteLocation>> getFavoriteLocations() {
        return carmaApiService.getFavoriteLocations(appState.getUser().getMemberId())
                .doOnSuccess(this::persistFavoriteLocations)
                ;
    }
    /**
     * The object the server returns, not the argument, goes into the cached list, so fields the
     * server fills in are kept.
     */
    public Completable upsertFavoriteLocation(FavoriteLocation favoriteLocation) {
        return carmaApiService.upsertFavoriteLocation(appState.getUser().getMemberId(), favoriteLocation)
                .doOnSuccess(this::upsertCachedFavoriteLocation)
                .toCompletable();
    }

    public Completable deleteFavoriteLocation(FavoriteLocation favoriteLocation) {
        return carmaApiService.deleteFavoriteLocation(appState.getUser().getMemberId(), favoriteLocation.getId())
                .doOnComplete(() -> deleteCachedFavoriteLocation(favoriteLocation))
                ;
    }

    /**
     * Changes AppState's user object, then hands it back through updateUser so the change is
     * stored.
     */
    private void persistFavoriteLocations(List<FavoriteLocation> favoriteLocations) {
        User user = appState.getUser();
        user.setFavoriteLocations(favoriteLocations);
        appState.updateUser(user);
    }

    /**
     * Removes only the first entry with a matching id; the user's favourites list must be non-null
     * and allow removal.
     */
    private void deleteCachedFavoriteLocation(FavoriteLocation favoriteLocation) {
        User user = appState.getUser();
        for(Iterator<FavoriteLocation> i = user.getFavoriteLocations().iterator(); i.hasNext(); ) {
            if(i.next().getId().equals(favoriteLocation.getId())) {
                i.remove();
                break;
            }
        }
        appState.updateUser(user);
    }

    /**
     * Replaces the entry with the same id in place, keeping its position, or appends when none
     * matches. Each stored entry needs a non-null id, because equals is called on it.
     */
    private void upsertCachedFavoriteLocation(FavoriteLocation favoriteLocation) {
        User user = appState.getUser();

        List<FavoriteLocation> favoriteLocations = user.getFavoriteLocations();

        boolean existed = false;
        for(int i = 0; i < favoriteLocations.size(); ++i) {
            FavoriteLocation fl = favoriteLocations.get(i);
            if (fl.getId().equals(favoriteLocation.getId())) {
                favoriteLocations.set(i, favoriteLocation);
                existed = true;
                break;
            }
        }

        if(!existed)
            favoriteLocations.add(favoriteLocation);

        appState.updateUser(user);
    }

    /**
     * Stores the token first, so it survives a failed send, then tries to send it at once.
     */
    public synchronized void sendNewPushToken(String newToken) {
        sharedPersistence.pushTokenPersistence.persist(new PushToken(newToken));
        flush();
    }

    /**
     * Sends only when a user exists and the stored token is not marked synced. The send runs
     * asynchronously; its success is handled by onTokenSent, and failures leave the token unsynced
     * for the next flush.
     */
    public synchronized void flush() {
        if (appState.userExists()) {
            PushToken pushToken = sharedPersistence.pushTokenPersistence.get();
            if (pushToken != null && !pushToken.isSyncedWithServer()) {
                carmaApiService.sendPushToken(appState.getUser().getMemberId(),
                        pushToken.getToken(),
                        DeviceUuidFactory.getDeviceUUID(application))
                        .subscribe(() -> onTokenSent(pushToken),t->{});
            }
        }
    }

    /**
     * If the stored token changed while the send was in flight, the newer token is sent through
     * flush; if it is the same, it is marked synced and stored. A cleared token stops the process.
     */
    private synchronized void onTokenSent(PushToken pushToken) {
        ObjectPersistence<PushToken> pushTokenPersistence = sharedPersistence.pushTokenPersistence;
        PushToken persistedToken = pushTokenPersistence.get();
        if (persistedToken == null) {
            return;
        }
        if (persistedToken.getToken().equals(pushToken.getToken())) {
            pushToken.setSyncedWithServer(true);
            pushTokenPersistence.persist(pushToken);
        } else {
            flush();
        }
    }

    /**
     * The build timestamp stands in for the version number; -1 means it cannot be read, and
     * nothing is shown. The mandatory-update dialog is shown on every call, while the optional one
     * is limited to once a day.
     */
    public void checkNewVersionAvailable(Activity activity) {
        long versionCode = AppUtils.getBuildTimestamp(application);
        if (versionCode == -1) {
            return;
        }

        if (featureToggles.getLastMandatoryVersion() > versionCode) {
            new OkCancelDialog(activity,
                    activity.getString(R.string.update_available_title),
                    activity.getString(R.string.update_available_body),
                    activity.getString(R.string.get_update_button),
                    dialog -> {
                        AppUtils.openPlayStore(activity);
                    })
                    .show();
        } else if (featureToggles.getLastOptionalVersion() > versionCode){
            if (!shouldDisplayUpdatePopup()) {
                return;
            }
            // The time is stored before the dialog appears, so the daily limit counts from the
            // display, whatever the user chooses.
            userPersistence.persistOptionalUpdateLastShown(System.currentTimeMillis());
            new OkCancelDialog(activity,
                    activity.getString(R.string.update_available_title),
                    activity.getString(R.string.update_available_body),
                    activity.getString(R.string.get_update_button),
                    activity.getString(R.string.not_now_button),
                    (dialog, buttonIndex) -> AppUtils.openPlayStore(activity),
                    null)
                    .show();

        }
    }

    private static final long MILLISECONDS_PER_DAY = 1000L * 60 * 60 * 24;
    /**
     * 1000L*60*60*24 is 86,400,000 ms. A popup shown at T blocks another until a check after
     * T+86,400,000.
     */
    private boolean shouldDisplayUpdatePopup() {
        long lastShown = userPersistence.getOptionalUpdateLastShown();
        return lastShown < System.currentTimeMillis() - MILLISECONDS_PER_DAY;
    }

    /**
     * Holds one value with a ten-minute freshness window (600,000 ms). getCachedInfoIfUpdated
     * applies the window, while hasInfo and getInfo ignore it so callers can use a stale copy
     * after an error. Before any update cachedInfo is null, so freshness checks yield null.
     */
    private static class MemoryCache<T> {
        private T cachedInfo;
        private long latestUpdateTimestamp = -1;
        private final static long MEMORY_CACHE_TIME = 1000*60*10;

        boolean hasInfo() {
            return cachedInfo != null;
        }

        T getInfo() {
            return cachedInfo;
        }

        T getCachedInfoIfUpdated(long now) {
            return now < latestUpdateTimestamp + MEMORY_CACHE_TIME
                    ? cachedInfo
                    : null
                    ;
        }

        void update(T cachedInfo, long timestamp) {
            this.cachedInfo = cachedInfo;
            this.latestUpdateTimestamp = timestamp;
        }
    }

    /**
     * Single-method adapter used to turn a Corridor.ListDto into a corridor list; method
     * references such as Corridor.ListDto::getCorridors fit it.
     */
    public interface Function<T, R> {
        R apply(T t);
    }
}
