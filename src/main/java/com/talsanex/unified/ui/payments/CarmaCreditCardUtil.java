/*
 * Finds the card brand from the leading digits of a number and maps it to a small or big logo
 * drawable. It also groups the digits in fours for display. Inputs are first reduced to digits
 * only. A number with no digits left gives a transparent drawable, and an unknown prefix gives the
 * placeholder logo. The two static maps are filled once when the class loads and are only read
 * afterwards.
 */
package com.talsanex.unified.ui.payments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.talsanex.unified.R;
import com.talsanex.unified.model.CarmaCreditCard;

import java.util.HashMap;

class CarmaCreditCardUtil {

    /**
     * Maps each brand to its small logo, used when big is false; drawableResourcesBig holds the
     * big variants for the same six brands.
     */
    private static HashMap<CarmaCreditCard.CardType, Integer> drawableResources;
    private static HashMap<CarmaCreditCard.CardType, Integer> drawableResourcesBig;

    static {
        drawableResources = new HashMap<>();
        drawableResources.put(CarmaCreditCard.CardType.VISA, R.drawable.visa_logo);
        drawableResources.put(CarmaCreditCard.CardType.MASTER, R.drawable.mastercard_logo);
        drawableResources.put(CarmaCreditCard.CardType.AMEX, R.drawable.american_express_logo);
        drawableResources.put(CarmaCreditCard.CardType.DINER, R.drawable.diners_club_logo);
        drawableResources.put(CarmaCreditCard.CardType.DISCOVER, R.drawable.discover_logo);
        drawableResources.put(CarmaCreditCard.CardType.JCB, R.drawable.jcb_logo);

        drawableResourcesBig = new HashMap<>();
        drawableResourcesBig.put(CarmaCreditCard.CardType.VISA, R.drawable.visa_logo_big);
        drawableResourcesBig.put(CarmaCreditCard.CardType.MASTER, R.drawable.mastercard_logo_big);
        drawableResourcesBig.put(CarmaCreditCard.CardType.AMEX, R.drawable.american_express_logo_big);
        drawableResourcesBig.put(CarmaCreditCard.CardType.DINER, R.drawable.diners_club_logo_big);
        drawableResourcesBig.put(CarmaCreditCard.CardType.DISCOVER, R.drawable.discover_logo_big);
        drawableResourcesBig.put(CarmaCreditCard.CardType.JCB, R.drawable.jcb_logo_big);
    }

    static Drawable getLogoDrawableFromNumber(Context context, String cardNumber, boolean big) {
        String normalizedCardNumber = normalizeCardNumberText(cardNumber);

        // Parsing fails only when no digits are left, since normalization removed everything else;
        // "abc" therefore yields the transparent drawable.
        try {
            Double.parseDouble(normalizedCardNumber);
        } catch (NumberFormatException e) {
            return ContextCompat.getDrawable(context, android.R.color.transparent);
        }

        CarmaCreditCard.CardType cardType = getCardTypeByNumber(normalizedCardNumber);
        return getLogoDrawable(context, cardType, big);
    }

    static Drawable getLogoDrawable(Context context, CarmaCreditCard.CardType cardType, boolean big) {
        if (cardType == null) {
            return ContextCompat.getDrawable(context, R.drawable.credit_card_placeholder);
        }

        HashMap<CarmaCreditCard.CardType, Integer> usedMap = big
                ? drawableResourcesBig
                : drawableResources;
        return ContextCompat.getDrawable(context, usedMap.get(cardType));
    }

    /**
     * Inserts a space after every four digits, stepping by five to pass the space just added:
     * "123456789" gives "1234 5678 9". No trailing space follows a full last group.
     */
    static String getFormattedCardNumber(String cardNumber) {
        String normalized = normalizeCardNumberText(cardNumber);
        StringBuilder builder = new StringBuilder(normalized);

        for (int i = 4; i < builder.length(); i+=5) {
            builder.insert(i, " ");
        }

        return builder.toString();
    }

    /**
     * The rules are tried top to bottom on the leading digits. "4" gives VISA, "51" to "55"
     * MASTER, "34" or "37" AMEX, and "300" to "305", "36" or "38" DINER. "6011" or "65" gives
     * DISCOVER, and "2131", "1800" or "35" gives JCB. Anything else, including a lone "3", returns
     * null.
     */
    private static CarmaCreditCard.CardType getCardTypeByNumber(String cardNumber) {
        try {
            cardNumber = cardNumber.replaceAll("\\D", "");
            if (cardNumber.matches("^4.*")) {
                return CarmaCreditCard.CardType.VISA;
            } else if (cardNumber.matches("^5[1-5].*")) {
                return CarmaCreditCard.CardType.MASTER;
            } else if (cardNumber.matches("^3[47].*")) {
                return CarmaCreditCard.CardType.AMEX;
            } else if (cardNumber.matches("^3(?:0[0-5]|[68]).*")) {
                return CarmaCreditCard.CardType.DINER;
            } else if (cardNumber.matches("^6(?:011|5).*")) {
                return CarmaCreditCard.CardType.DISCOVER;
            } else if (cardNumber.matches("^(?:2131|1800|35).*")) {
                return CarmaCreditCard.CardType.JCB;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String normalizeCardNumberText(String cardNumber) {
        return cardNumber.replaceAll("[^0-9]", "");
    }
}
