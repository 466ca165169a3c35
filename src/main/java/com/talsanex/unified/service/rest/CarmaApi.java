/*
 * Declares the server's HTTP endpoints as a Retrofit interface. CarmaApiService builds two
 * instances of it: one on a plain client, and one whose client adds a bearer token and retries
 * once after a token refresh. Calls returning Single decode the response body with Gson.
 * Completable calls only signal success or failure, and non-2xx replies surface as errors. Member
 * endpoints put the member id in the path. Request bodies are the package-private classes nested
 * in CarmaApiService, so this interface and that class have to change together.
 */
package com.talsanex.unified.service.rest;

import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.CCSReportCategory;
import com.talsanex.unified.model.CarmaCreditCard;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.model.FavoriteLocation;
import com.talsanex.unified.model.FeatureToggleList;
import com.talsanex.unified.model.InformationCard;
import com.talsanex.unified.model.RefreshToken;
import com.talsanex.unified.model.User;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/* package */ interface CarmaApi {
    @GET("/api/featureToggles")
    Single<FeatureToggleList> getFeatureToggles();

    @GET("/api/informationCards")
    Single<InformationCard.ListDto> getInformationCards(@Query("clientId") String clientId);

    @GET("/api/corridors")
    Single<Corridor.ListDto> getCorridors();

    /**
     * Each map entry is sent as a query parameter named by its key; the corridor id goes only in
     * the path.
     */
    @GET("/api/corridors/{corridorId}/trips")
    Single<CorridorTripList> getCorridorTrips(@Path("corridorId") int corridorId, @QueryMap Map<String, Object> params);

    /**
     * Sent as a form-encoded body rather than JSON, with the four field names the token endpoint
     * expects. CarmaApiService calls it only on the plain client, so the token request never
     * passes through the refresh interceptor.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Single<RefreshToken> refreshToken(@Field("grant_type") String grantType, @Field("client_id") String clientId,
                                      @Field("client_secret") String clientSecret, @Field("refresh_token") String refreshToken);

    /**
     * Login and sign-up both answer with a User whose access token, refresh token and expiry
     * CarmaApiService stores before emitting it.
     */
    @POST("/api/member/emlogin")
    Single<User> login(@Body CarmaApiService.LoginBody body);

    @POST("/api/member/emsignup")
    Single<User> signUp(@Body CarmaApiService.SignUpBody body);

    /**
     * Both updateUserPhone and updateMember post here; Gson leaves the body's null fields out of
     * the JSON, so only the given fields are sent.
     */
    @POST("/api/member/{memberId}")
    Single<User> updateUser(@Path("memberId") long memberId, @Body CarmaApiService.UpdateMemberBody body);

    @POST("/api/member/{memberId}/chpassword")
    Completable changePassword(@Path("memberId") long memberId, @Body CarmaApiService.ChangePasswordBody body);

    @GET("/api/member/{memberId}")
    Single<User> getUser(@Path("memberId") long memberId);

    @POST("/api/member/{memberId}/location")
    Completable uploadLocation(@Path("memberId") long memberId, @Body CarmaApiService.LocationUpdate body);

    @POST("/api/member/{memberId}/pushToken")
    Completable sendPushToken(@Path("memberId") long memberId, @Body CarmaApiService.PushTokenBody body);

    @POST("/api/member/{memberId}/sendValidationSMS")
    Completable sendValidationSMS(@Path("memberId") long memberId);

    @POST("/api/member/{memberId}/phverify")
    Completable verifyPhone(@Path("memberId") long memberId, @Body CarmaApiService.VerifyPhoneBody body);

    @POST("/api/member/{memberId}/dmv")
    Completable addDriverLicense(@Path("memberId") long memberId, @Body CarmaApiService.DriverLicenseBody body);

    @GET("/api/member/{memberId}/cc")
    Single<List<CarmaCreditCard>> getCreditCards(@Path("memberId") long memberId);

    @POST("/api/member/{memberId}/cc")
    Single<CarmaCreditCard> addCreditCard(@Path("memberId") long memberId, @Body CarmaApiService.AddCreditCardBody body);

    @POST("/api/member/{memberId}/cc/{creditCardId}/default")
    Completable setDefaultCreditCard(@Path("memberId") long memberId, @Path("creditCardId") long creditCardId);

    @DELETE("/api/member/{memberId}/cc/{creditCardId}")
    Completable deleteCreditCard(@Path("memberId") long memberId, @Path("creditCardId") long creditCardId);

    /**
     * A POST with no body: the email travels in the query string through the map.
     */
    @POST("/api/recoverpassword/request")
    Completable recoverPassword(@QueryMap Map<String, Object> params);

    @POST("/api/recoverpassword/confirm")
    Completable confirmPassword(@Body CarmaApiService.ConfirmPasswordBody body);

    /**
     * Returns the top-level categories; CarmaApiService flattens their children into one list
     * before handing it out.
     */
    @GET("/api/vehiclereportcategories")
    Single<List<CCSReportCategory.ListDto>> getVehicleReportCategories();

    /**
     * Answers with a bare numeric id, which CarmaApiService drops when it converts the call to a
     * Completable.
     */
    @POST("/api/member/{memberId}/vehiclereport")
    Single<Long> submitVehicleReport(@Path("memberId") long memberId, @Body CarmaApiService.VehicleReportBody body);

    @GET("/api/member/{memberId}/zoombookings")
    Single<List<Booking>> getZoomBookings(@Path("memberId") long memberId);

    @GET("/api/member/{memberId}/zoombookings/{bookingId}")
    Single<Booking> getZoomBooking(@Path("memberId") long memberId, @Path("bookingId") long bookingId);

    @DELETE("/api/member/{memberId}/zoombookings/{bookingId}")
    Completable cancelZoomBooking(@Path("memberId") long memberId, @Path("bookingId") long bookingId);

    /**
     * testMode goes as a query flag next to the JSON booking body.
     */
    @POST("/api/member/{memberId}/zoombookings")
    Single<Booking> createZoomBooking(@Path("memberId") long memberId, @Body CarmaApiService.BookingData body, @Query("testMode") boolean testMode);

    @GET("/api/member/{memberId}/favorites")
    Single<List<FavoriteLocation>> getFavoriteLocations(@Path("memberId") long memberId);

    /**
     * The same POST serves insert and update; the reply is the id, which CarmaApiService writes
     * back onto the object it was given.
     */
    @POST("/api/member/{memberId}/favorite")
    Single<Long> upsertFavoriteLocation(@Path("memberId") long memberId, @Body FavoriteLocation body);

    @DELETE("/api/member/{memberId}/favorite/{favoriteId}")
    Completable deleteFavoriteLocation(@Path("memberId") long memberId, @Path("favoriteId") long favoriteId);
}
