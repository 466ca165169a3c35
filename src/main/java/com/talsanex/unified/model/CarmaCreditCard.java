/*
 * Stored card record that exposes the last four characters of its masked number and a CardType
 * looked up from its numeric type code.
 */
package com.talsanex.unified.model;

import java.io.Serializable;

public class CarmaCreditCard implements Serializable {

    public enum CardType {
        VISA("Visa"),
        MASTER("MasterCard"),
        AMEX("American Express"),
        DINER("Diners Club"),
        DISCOVER("Discover"),
        JCB("JCB");

        private final String cardName;

        CardType(String cardName) {
            this.cardName = cardName;
        }

        /**
         * Returns the display name, so string concatenation shows for example American Express
         * rather than AMEX.
         */
        @Override
        public String toString() {
            return cardName;
        }
    }

    private static final int TYPE_VISA = 4;
    private static final int TYPE_MASTERCARD = 5;
    private static final int TYPE_AMERICAN_EXPRESS = 3;
    private static final int TYPE_DISCOVER = 6;

    long id;
    String maskedNumber;
    int cardType;
    private boolean defaultZoomCreditCard;

    public long getId() { return id; }

    public boolean isDefaultZoomCreditCard() {
        return defaultZoomCreditCard;
    }

    public void setDefaultZoomCreditCard(boolean defaultZoomCreditCard) {
        this.defaultZoomCreditCard = defaultZoomCreditCard;
    }

    /**
     * Needs maskedNumber to be non-null with at least four characters. A masked number ending in
     * 1234 yields 1234.
     */
    public String getLast4Numbers() {
        final int length = maskedNumber.length();
        return maskedNumber.substring(length - 4, length);
    }

    /**
     * Codes 3, 4, 5 and 6 map to AMEX, VISA, MASTER and DISCOVER. Any other code returns null, so
     * callers must handle a missing type.
     */
    public CardType getCardType() {
        switch (this.cardType) {
            case TYPE_AMERICAN_EXPRESS:
                return CardType.AMEX;
            case TYPE_VISA:
                return CardType.VISA;
            case TYPE_MASTERCARD:
                return CardType.MASTER;
            case TYPE_DISCOVER:
                return CardType.DISCOVER;
            default:
                return null;
        }
    }
}
