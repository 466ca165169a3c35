// Stand-in for Google Play services' AutocompletePrediction (not served for android.support); a place that matches a typed query.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction implements Freezable<AutocompletePrediction> {

    private final Place place;
    private final List<String> queryWords;

    AutocompletePrediction(Place place, List<String> queryWords) {
        this.place = place;
        this.queryWords = queryWords;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /**
     * The place name. With a style, the parts that match the query words carry it; with null, the
     * text is plain.
     */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        String text = place.getName().toString();
        if (matchStyle == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        String lower = text.toLowerCase(Locale.US);
        for (String word : queryWords) {
            for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + word.length())) {
                styled.setSpan(CharacterStyle.wrap(matchStyle), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return styled;
    }

    @Override
    public AutocompletePrediction freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        return "AutocompletePrediction{" + place.getId() + ", " + place.getName() + "}";
    }
}
