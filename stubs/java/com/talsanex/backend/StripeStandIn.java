// Stands in for the app's backend's billing service (Stripe): the card token endpoint and the charges made with those cards.
package com.talsanex.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Tokenizes cards (POST /v1/tokens) and charges the cards behind the tokens. It keeps a hash and
 * the last four digits of each number, never the number itself or the CVC.
 */
final class StripeStandIn {

    static final class CardRecord {
        final String id;
        final String fingerprint;
        final String last4;
        final String brand;
        final int expMonth;
        final int expYear;
        /** Decline code every charge on this card ends with, or null. */
        final String failureCode;

        CardRecord(String id, String fingerprint, String last4, String brand, int expMonth, int expYear, String failureCode) {
            this.id = id;
            this.fingerprint = fingerprint;
            this.last4 = last4;
            this.brand = brand;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.failureCode = failureCode;
        }
    }

    static final class Charge {
        final String id;
        final String cardId;
        final int amountCents;
        final String description;
        final String failureCode;
        boolean refunded;

        Charge(String id, String cardId, int amountCents, String description, String failureCode) {
            this.id = id;
            this.cardId = cardId;
            this.amountCents = amountCents;
            this.description = description;
            this.failureCode = failureCode;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String keyPrefix;
    private final ZoneId zone;
    private final Set<String> decliningFingerprints = new HashSet<>();
    private final Set<String> expiredFingerprints = new HashSet<>();
    private final Map<String, CardRecord> tokens = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();
    private final Map<String, CardRecord> cards = new HashMap<>();
    private final Map<String, Charge> charges = new HashMap<>();

    StripeStandIn(Properties settings, ZoneId zone) {
        this.keyPrefix = settings.getProperty("stripe.keyPrefix", "pk_");
        this.zone = zone;
        for (String n : settings.getProperty("stripe.decliningCards", "").split(",")) {
            if (!n.trim().isEmpty()) decliningFingerprints.add(fingerprint(n.trim()));
        }
        for (String n : settings.getProperty("stripe.expiredCards", "").split(",")) {
            if (!n.trim().isEmpty()) expiredFingerprints.add(fingerprint(n.trim()));
        }
    }

    /**
     * POST /v1/tokens. params are the card fields, either Stripe's form keys (card[number],
     * card[exp_month], card[exp_year], card[cvc], card[name]) or the same names without "card[...]".
     */
    synchronized JsonObject createToken(String apiKey, Map<String, String> params) {
        // Only the key's prefix is checked in this stub, whereas Stripe rejects any key it does
        // not recognize, whatever its prefix.
        if (apiKey == null || !apiKey.startsWith(keyPrefix)) {
            throw new BackendServer.Failure(401, error("invalid_request_error", null, null,
                    "Invalid API Key provided: a publishable key is required."));
        }
        String number = digits(param(params, "number"));
        if (number.isEmpty()) {
            throw new BackendServer.Failure(400, error("invalid_request_error", null, "card[number]",
                    "Missing required param: card[number]."));
        }
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) {
            throw new BackendServer.Failure(402, error("card_error", "incorrect_number", "number",
                    "Your card number is incorrect."));
        }
        int month = parseInt(param(params, "exp_month"));
        int year = parseInt(param(params, "exp_year"));
        if (year < 100) year += 2000;
        if (month < 1 || month > 12) {
            throw new BackendServer.Failure(402, error("card_error", "invalid_expiry_month", "exp_month",
                    "Your card's expiration month is invalid."));
        }
        if (YearMonth.of(year, month).isBefore(YearMonth.now(zone))) {
            throw new BackendServer.Failure(402, error("card_error", "expired_card", "exp_year",
                    "Your card has expired."));
        }
        String cvc = digits(param(params, "cvc"));
        if (cvc.length() < 3 || cvc.length() > 4) {
            throw new BackendServer.Failure(402, error("card_error", "invalid_cvc", "cvc",
                    "Your card's security code is invalid."));
        }
        String fingerprint = fingerprint(number);
        String failure = decliningFingerprints.contains(fingerprint) ? "card_declined"
                : expiredFingerprints.contains(fingerprint) ? "expired_card" : null;
        CardRecord card = new CardRecord("card_" + randomId(), fingerprint, number.substring(number.length() - 4),
                brand(number), month, year, failure);
        String tokenId = "tok_" + randomId();
        tokens.put(tokenId, card);
        cards.put(card.id, card);

        JsonObject cardJson = new JsonObject();
        cardJson.addProperty("id", card.id);
        cardJson.addProperty("object", "card");
        cardJson.addProperty("brand", card.brand);
        // The country is always US in this stub, whereas Stripe reports the country that issued
        // the card.
        cardJson.addProperty("country", "US");
        cardJson.addProperty("exp_month", month);
        cardJson.addProperty("exp_year", year);
        // Funding is always credit here, while Stripe reports credit, debit, prepaid or unknown
        // according to the card.
        cardJson.addProperty("funding", "credit");
        cardJson.addProperty("last4", card.last4);
        cardJson.addProperty("name", params.containsKey("card[name]") ? params.get("card[name]") : params.get("name"));
        JsonObject token = new JsonObject();
        token.addProperty("id", tokenId);
        token.addProperty("object", "token");
        token.add("card", cardJson);
        token.addProperty("created", System.currentTimeMillis() / 1000);
        // livemode is always false in this stub, even for keys that Stripe would treat as live.
        token.addProperty("livemode", false);
        token.addProperty("type", "card");
        token.addProperty("used", false);
        return token;
    }

    /**
     * Uses a token once. ccNumber, when given, must be the number the token was made for.
     * Returns the card behind the token, or null if the token is unknown, used or for another card.
     */
    synchronized CardRecord useToken(String tokenId, String ccNumber) {
        CardRecord card = tokenId != null ? tokens.get(tokenId) : null;
        if (card == null || usedTokens.contains(tokenId)) {
            return null;
        }
        if (ccNumber != null && !digits(ccNumber).isEmpty() && !fingerprint(digits(ccNumber)).equals(card.fingerprint)) {
            return null;
        }
        usedTokens.add(tokenId);
        return card;
    }

    synchronized Charge charge(String cardId, int amountCents, String description) {
        CardRecord card = cards.get(cardId);
        String failure;
        // An unknown card id yields a declined charge in this stub, where Stripe answers with an
        // error and creates no charge.
        if (card == null) {
            failure = "card_declined";
        } else if (card.failureCode != null) {
            failure = card.failureCode;
        } else if (YearMonth.of(card.expYear, card.expMonth).isBefore(YearMonth.now(zone))) {
            failure = "expired_card";
        } else {
            failure = null;
        }
        Charge charge = new Charge("ch_" + randomId(), cardId, amountCents, description, failure);
        charges.put(charge.id, charge);
        System.out.println("[stripe] charge " + charge.id + " " + amountCents + " cents on " + cardId + " (" + description + "): "
                + (failure == null ? "succeeded" : "failed, " + failure));
        return charge;
    }

    synchronized void refund(String chargeId) {
        Charge charge = charges.get(chargeId);
        // Refunding an unknown, failed or already refunded charge silently does nothing here,
        // while Stripe answers each of these with an error.
        if (charge != null && charge.failureCode == null && !charge.refunded) {
            charge.refunded = true;
            System.out.println("[stripe] refund of " + charge.id + " (" + charge.amountCents + " cents)");
        }
    }

    synchronized List<Charge> charges() {
        return new ArrayList<>(charges.values());
    }

    private static JsonObject error(String type, String code, String param, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("code", code);
        error.addProperty("param", param);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static String param(Map<String, String> params, String name) {
        String value = params.get("card[" + name + "]");
        return value != null ? value : params.get(name);
    }

    private static int parseInt(String s) {
        try {
            return s != null ? Integer.parseInt(s.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static boolean luhn(String number) {
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    static String brand(String number) {
        if (number.startsWith("34") || number.startsWith("37")) return "American Express";
        if (number.startsWith("4")) return "Visa";
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MasterCard";
        if (number.startsWith("6011") || number.startsWith("65") || (four >= 6440 && four <= 6499)) return "Discover";
        return "Unknown";
    }

    private static String fingerprint(String number) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder();
            for (byte b : Arrays.copyOf(hash, 16)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomId() {
        StringBuilder sb = new StringBuilder();
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < 24; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }
}
