/*
 * createStripeToken defers a blocking OkHttp call to the io scheduler. requestToken posts the card
 * as a form to the tokens path, with the publishable key as bearer, then parses the JSON body into
 * TokenResponse. A 2xx reply with an id yields that id; otherwise Stripe's error object becomes a
 * StripeException, and failing that a generic one with the HTTP status. An IOException from the
 * call fails the Single.
 */
package com.talsanex.unified.service.rest;

import com.talsanex.unified.service.Environment;
import com.google.gson.Gson;
import com.stripe.android.model.Card;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Turns a card into a single-use Stripe token through the tokens API, so the card number goes to
 * Stripe and only the token to our server.
 */
public class StripeApiService {
    private static final String TOKENS_PATH = "v1/tokens";

    private final Gson gson = new Gson();

    /**
     * Emits the token id ("tok_..."). A refusal by Stripe fails with a StripeException carrying
     * Stripe's message.
     */
    public Single<String> createStripeToken(Card card) {
        // Nothing is sent until subscription, and each subscription sends its own request.
        return Single.fromCallable(() -> requestToken(card))
                .subscribeOn(Schedulers.io());
    }

    private String requestToken(Card card) throws IOException {
        Environment environment = Environment.getInstance();
        FormBody.Builder form = new FormBody.Builder()
                .add("card[number]", card.getNumber());
        // Optional fields are left out when null rather than sent as empty values; the number is
        // always sent.
        if (card.getExpMonth() != null) {
            form.add("card[exp_month]", String.valueOf(card.getExpMonth()));
        }
        if (card.getExpYear() != null) {
            form.add("card[exp_year]", String.valueOf(card.getExpYear()));
        }
        if (card.getCVC() != null) {
            form.add("card[cvc]", card.getCVC());
        }
        if (card.getName() != null) {
            form.add("card[name]", card.getName());
        }
        // The path is appended directly, so the Stripe URL must end in "/".
        Request request = new Request.Builder()
                .url(environment.getStripeUrl() + TOKENS_PATH)
                .header("Authorization", "Bearer " + environment.getStripeKey())
                .post(form.build())
                .build();

        try (Response response = HttpClientProvider.defaultClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is parsed whatever the status, because Stripe's error object comes in it; a
            // body that is not JSON makes Gson throw, which also fails the Single.
            TokenResponse tokenResponse = body != null ? gson.fromJson(body.charStream(), TokenResponse.class) : null;
            if (response.isSuccessful() && tokenResponse != null && tokenResponse.id != null) {
                return tokenResponse.id;
            }
            if (tokenResponse != null && tokenResponse.error != null) {
                throw new StripeException(tokenResponse.error.message, tokenResponse.error.code);
            }
            // A 2xx reply without an id also ends here. Example: HTTP 500 with an empty body gives
            // the message "Card token request failed with HTTP 500" and a null code.
            throw new StripeException("Card token request failed with HTTP " + response.code(), null);
        }
    }

    public static class StripeException extends RuntimeException {
        private final String code;

        StripeException(String message, String code) {
            super(message);
            this.code = code;
        }

        /**
         * Stripe's error code, e.g. "incorrect_number"; may be null.
         */
        public String getCode() {
            return code;
        }
    }

    private static class TokenResponse {
        String id;
        Error error;
    }

    private static class Error {
        String message;
        String code;
    }
}
