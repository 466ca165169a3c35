/*
 * Serializable price breakdown that holds a total and a list of discounts, each carrying an amount
 * string that is already formatted.
 */
package com.talsanex.unified.model;

import java.io.Serializable;
import java.util.List;

public class Price implements Serializable {
    List<DiscountAmount> discounts;
    Total total;

    public Total getTotal() {
        return total;
    }

    public List<DiscountAmount> getDiscounts() {
        return discounts;
    }

    public static class DiscountAmount implements Serializable {
        /**
         * The value getType returns for a driver discount; compare the two with equals.
         */
        public static final String TYPE_DRIVER = "DRIVER";
        String formattedAmount;
        /**
         * A boxed Float, so getSourceFactor can return null, and unboxing that null throws
         * NullPointerException.
         */
        Float sourceFactor;
        String type;

        public String getFormattedAmount() {
            return formattedAmount;
        }

        public Float getSourceFactor() {
            return sourceFactor;
        }

        public String getType() {
            return type;
        }
    }

    public static class Total implements Serializable {
        String formattedAmount;

        public String getFormattedAmount() {
            return formattedAmount;
        }
    }
}
