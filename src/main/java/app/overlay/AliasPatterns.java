package app.overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Name side of a stored nightlife place: one pattern per valid name or alias, the city and the
 * state, for matching route text that went through OfferUtils.normalizeText.
 */
public final class AliasPatterns {
    /** The same state pattern as the address side. */
    public static final Pattern STATE_PATTERN = AddressPatterns.STATE_PATTERN;

    public final Collection<Pattern> namePatterns;
    /** The place's state code in lower case, or "". */
    public final String state;
    /** The place's city as a whole word, or null when it has none. */
    public final Pattern cityPattern;

    public AliasPatterns(JSONObject place) {
        ArrayList<Pattern> patterns = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        names.add(place.optString("name"));
        JSONArray aliases = place.optJSONArray("aliases");
        if (aliases != null) {
            for (int i = 0; i < aliases.length(); i++) {
                names.add(aliases.optString(i));
            }
        }
        for (String name : names) {
            // Generic words such as "bar" or "clube" never identify a place.
            if (OfferUtils.isValidPlaceName(name)) {
                patterns.add(wholeWords(OfferUtils.toSearchKey(name)));
            }
        }
        this.namePatterns = patterns;
        this.state = OfferUtils.trimToEmpty(place.optString("state")).toLowerCase(Locale.ROOT);
        String city = OfferUtils.toSearchKey(place.optString("city"));
        this.cityPattern = city.length() == 0 ? null : wholeWords(city);
    }

    public static Pattern wholeWords(String key) {
        return Pattern.compile("(?<![a-z0-9])" + OfferUtils.buildNamePattern(key) + "(?![a-z0-9])");
    }
}
