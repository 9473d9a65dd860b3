package app.overlay;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Address side of a stored nightlife place, for matching route text that went through
 * OfferUtils.normalizeText: its house number, its street and its state.
 */
public final class AddressPatterns {
    /**
     * A state code after a separator ("..., sao paulo - sp"). Group 1 is the lower-case code; the
     * match starts at the separator.
     */
    public static final Pattern STATE_PATTERN = Pattern.compile("[,/\\-\u2013\u2014]\\s*(ac|al|ap|am|ba|ce|df|es|go|ma|mt|ms|mg|pa|pb|pr|pe|pi|rj|rn|rs|ro|rr|sc|sp|se|to)(?![a-z0-9])");
    /** Any house number: group 1 the digits, group 2 an optional letter. */
    public static final Pattern HOUSE_NUMBER = Pattern.compile("(?<![0-9a-z])([0-9]{1,7})\\s?([a-z])?(?![0-9a-z])");

    public final Pattern numberPattern;
    public final Pattern streetPattern;
    /** The place's number in OfferUtils.parseHouseNumber form ("12b"). */
    public final String number;
    /** The place's state code in lower case, or "". */
    public final String state;

    public AddressPatterns(JSONObject place) {
        this.number = OfferUtils.parseHouseNumber(place.optString("number"));
        this.numberPattern = this.number.length() != 0 ? HOUSE_NUMBER : null;
        String street = OfferUtils.stripStreetPrefix(place.optString("street"));
        // The street name must start the text or follow a separator, optionally after a street
        // prefix, and be followed by a separator, a number or the end.
        this.streetPattern = street.length() == 0 ? null : Pattern.compile("(?:^|[,:;(|\u00b7])\\s*(?:(?:rua|r|avenida|av|travessa|tv|rodovia|rod|estrada|estr|servidao|beco|alameda|praca|acesso)[.]?\\s+)?"
                  + OfferUtils.buildNamePattern(street) + "(?=\\s*(?:[,;()|]|[-\u2013\u2014]\\s|(?:numero|n[\u00ba\u00b0o.]?)\\s*[.:]?\\s*[0-9]|[0-9]|$))");
        this.state = OfferUtils.trimToEmpty(place.optString("state")).toLowerCase(Locale.ROOT);
    }
}
