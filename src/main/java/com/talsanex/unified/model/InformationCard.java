/*
 * Plain data for one information card, a type and a body, plus ListDto, which wraps a list of
 * cards.
 */
package com.talsanex.unified.model;

import java.util.List;

public class InformationCard {
    String type;
    String body;

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public static class ListDto {
        List<InformationCard> cards;

        public List<InformationCard> getCards() {
            return cards;
        }
    }
}
