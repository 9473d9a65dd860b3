/*
 * Turns a zone's postal code, street, label, city and state into matching data, all in the
 * constructor, and keeps each result as a final field. The fields are the street type, a regex for
 * the street name, a regex for the city at the end of an address, the postal code digits, a state
 * code and the house number written after the street in the label. The label fills in a street,
 * city or state that the caller left blank. Every pattern is written in lowercase, unaccented
 * form, and inputs pass through OfferUtils folding or normalizing before they are matched.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import app.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AddressMatcher {

    /**
     * Matches a street-type word at the very start of the text, with an optional dot and required
     * whitespace after it. In "av. brasil" group 1 is "av"; "avbrasil" fails because of the word
     * boundary, and "rua" alone fails because whitespace must follow.
     */
    public static final Pattern streetPrefixPattern = Pattern.compile("^(rua|r|avenida|av|travessa|tv|rodovia|rod|estrada|estr|servidao|beco|alameda|praca|acesso)\\b[.]?\\s+");
    /**
     * Matches the same street-type words after a comma, semicolon, opening bracket, bar or middle
     * dot inside longer text, as in "centro; rua x". It has no word boundary, so the required
     * whitespace is what ends the word.
     */
    public static final Pattern embeddedStreetPrefixPattern = Pattern.compile("[,;(|\u00b7]\\s*(?:rua|r|avenida|av|travessa|tv|rodovia|rod|estrada|estr|servidao|beco|alameda|praca|acesso)[.]?\\s+");
    /**
     * Matches an eight-digit postal code with an optional dash after the fifth digit, not touching
     * other digits: "88000-000" and "88000000" match, but no part of a nine-digit run does.
     */
    public static final Pattern postalCodePattern = Pattern.compile("(?<![0-9])[0-9]{5}-?[0-9]{3}(?![0-9])");
    /** State codes paired with their folded names. */
    public static final String[] stateNames = new String[]{"ac:acre", "al:alagoas", "ap:amapa", "am:amazonas", "ba:bahia", "ce:ceara",
            "df:distrito federal", "es:espirito santo", "go:goias", "ma:maranhao", "mt:mato grosso",
            "ms:mato grosso do sul", "mg:minas gerais", "pa:para", "pb:paraiba", "pr:parana", "pe:pernambuco",
            "pi:piaui", "rj:rio de janeiro", "rn:rio grande do norte", "rs:rio grande do sul", "ro:rondonia",
            "rr:roraima", "sc:santa catarina", "sp:sao paulo", "se:sergipe", "to:tocantins"};

    /**
     * End of the address segment that follows a street: a list separator, a bracket, the start of
     * another street, or the end of the text.
     */
    public static final Pattern SEGMENT_END = Pattern.compile("[;|\u00b7()]|,\\s*(?:rua|r|avenida|av|travessa|tv|rodovia|rod|estrada|estr|servidao|beco|alameda|praca|acesso)[.]?\\s+|$");
    /**
     * An optional house number at the start of a segment, after a comma, dash or "numero"/"nº"
     * marker. Group 1 holds the digits and an optional letter, or is null when no number follows.
     */
    public static final Pattern HOUSE_NUMBER = Pattern.compile("^(?:[,\\s\\-\u2013\u2014]*(?:(?:numero|n[\u00ba\u00b0o.]?)\\s*[.:]?\\s*)?([0-9]{1,7}\\s?[a-z]?)(?![0-9a-z]))?");

    /**
     * Expanded form of the street-type word that starts the street, from
     * OfferUtils.expandStreetType, or "" when the street has no such prefix.
     */
    public final String streetType;
    /**
     * Regex that finds the zone's street name in an address, with group 1 holding the optional
     * street-type word before it. It is null when the name is empty, is "centro", or starts with
     * "bairro ".
     */
    public final Pattern streetPattern;
    /**
     * Regex for the city name at the end of an address. The name may be followed by a separator
     * with a word group (group 1), a postal code, the country name and a closing bracket. It is
     * null when no city key was found.
     */
    public final Pattern districtPattern;
    /**
     * Postal code with every non-digit removed, or "" when postalCode is null.
     */
    public final String numberDigits;
    /**
     * State code from resolveAlias, taken from the state argument or else from the label; "" when
     * neither resolves.
     */
    public final String stateCode;
    /** House number of the zone, read from the label right after the street, or "". */
    public final String number;
    /** HOUSE_NUMBER when the zone has a number, else null (the postal code is used instead). */
    public final Pattern numberPattern;

    public AddressMatcher(String postalCode, String street, String label, String city, String state) {
        String titleStreet;
        String folded = OfferUtils.foldText(street);

        // When the folded street is empty, the label's text before its first comma becomes the
        // street, but only if it starts with a street-type word. For example, "rua x, 120 -
        // centro" gives "rua x", while "centro, cidade" leaves the street empty.
        if (folded.length() == 0) {
            String foldedLabel = OfferUtils.foldText(label);

            Pattern prefix = streetPrefixPattern;

            // Without a street, fall back to the label's first part if it looks like one
            String first = ((String[]) new Regex(",").split(foldedLabel, 2).toArray(new String[0]))[0];

            if (prefix.matcher(first).find()) {
                titleStreet = first;
            } else {
                titleStreet = folded;
            }
        } else {
            titleStreet = folded;
        }

        Pattern prefix = streetPrefixPattern;
        Matcher m = prefix.matcher(titleStreet);
        boolean found = m.find();

        if (found) {
            // Group 1 is the bare street-type word, without the dot or the spaces after it.
            String prefixStr = m.group(1);
            streetType = OfferUtils.expandStreetType(prefixStr);
        } else {
            streetType = "";
        }

        String streetWithoutPrefix = OfferUtils.stripFirstMatch(titleStreet);

        Pattern streetPattern;
        // Empty names, "centro" and names starting with "bairro " get no street pattern. That also
        // leaves number empty below.
        if (streetWithoutPrefix.length() != 0 &&
                !streetWithoutPrefix.equals("centro") &&
                !streetWithoutPrefix.startsWith("bairro ")) {
            String escaped = OfferUtils.buildNamePattern(streetWithoutPrefix);
            StringBuilder sb = new StringBuilder();
            // The name must start the text or follow a separator, optionally with its own
            // street-type word, which is captured as group 1.
            sb.append("(?:^|[,:;(|\u00b7])\\s*(?:(rua|r|avenida|av|travessa|tv|rodovia|rod|estrada|estr|servidao|beco|alameda|praca|acesso)[.]?\\s+)?");
            sb.append(escaped);
            // The lookahead requires the name to end at a separator, a dash plus space, a number
            // marker with a digit, a digit, or the end. Because of it, "rua x" does not match
            // inside "rua xavier".
            sb.append("(?=\\s*(?:[,;()|]|[-\u2013\u2014]\\s|(?:numero|n[\u00ba\u00b0o.]?)\\s*[.:]?\\s*[0-9]|[0-9]|$))");
            streetPattern = Pattern.compile(sb.toString());
        } else {
            streetPattern = null;
        }
        this.streetPattern = streetPattern;

        // The zone's number is the one written right after its street in the label, as in
        // "Rua X, 120 - Centro".
        String zoneNumber = "";
        if (streetPattern != null) {
            Matcher streetInLabel = streetPattern.matcher(OfferUtils.normalizeText(label));
            if (streetInLabel.find()) {
                // HOUSE_NUMBER runs on the label text just after the street match. For a remainder
                // of ", 120 - centro" it skips ", ", captures "120 " (the optional space included)
                // and stops before "-". A remainder like " - centro" gives a null group 1 and
                // leaves number empty.
                Matcher numberInLabel = HOUSE_NUMBER.matcher(OfferUtils.normalizeText(label).substring(streetInLabel.end()));
                if (numberInLabel.find() && numberInLabel.group(1) != null) {
                    zoneNumber = OfferUtils.parseHouseNumber(numberInLabel.group(1));
                }
            }
        }
        this.number = zoneNumber;
        // numberPattern doubles as a flag: it is non-null only when a house number was read.
        this.numberPattern = zoneNumber.length() != 0 ? HOUSE_NUMBER : null;

        String cityKey = OfferUtils.toSearchKeyBasic(city);
        // With no usable city argument, the city is taken from the folded label after dropping the
        // postal code with everything after it, and then a trailing country name.
        if (cityKey.length() == 0) {
            String foldedLabel = OfferUtils.foldText(label);

            Pattern pcPattern = Pattern.compile("[, ]*[0-9]{5}-?[0-9]{3}.*$");
            Intrinsics.checkNotNullExpressionValue(pcPattern, "compile(...)");
            String withoutPC = pcPattern.matcher(foldedLabel).replaceFirst("");
            Intrinsics.checkNotNullExpressionValue(withoutPC, "replaceFirst(...)");
            Pattern brasilPattern = Pattern.compile("[, ]*(?:brasil|brazil)$");
            Intrinsics.checkNotNullExpressionValue(brasilPattern, "compile(...)");
            String withoutCountry = brasilPattern.matcher(withoutPC).replaceFirst("");
            Intrinsics.checkNotNullExpressionValue(withoutCountry, "replaceFirst(...)");

            // Tries ", <city> - <code>" at the end of the text. In "rua x, 120 - centro, cidade -
            // sc" the greedy prefix backtracks to the last comma that still leaves a name and a
            // two-letter code, giving "cidade" and "sc". The name is used only if resolveAlias
            // accepts the code.
            Pattern commaPattern = Pattern.compile("^.*[,\\-]\\s*([^,]+?)\\s*[,/\\-\u2013\u2014]\\s*([a-z]{2})\\s*$");
            Matcher cm = commaPattern.matcher(withoutCountry);
            boolean matched = cm.matches();

            boolean commaAndState = matched && OfferUtils.resolveAlias(cm.group(2)).length() != 0;

            String cityName;
            if (commaAndState) {
                cityName = cm.group(1);
                Intrinsics.checkNotNullExpressionValue(cityName, "group(...)");
            } else {
                // Otherwise the city is everything after the first comma, trimmed; text with no
                // comma yields an empty name.
                int idx = StringsKt.indexOf(withoutCountry, ',', 0, false);
                if (idx >= 0) {
                    String afterComma = withoutCountry.substring(idx + 1);
                    Intrinsics.checkNotNullExpressionValue(afterComma, "substring(...)");
                    // Trim whitespace from both ends of the text after the first comma
                    int len = afterComma.length();
                    int end = len - 1;
                    int i = 0;
                    int trimStart = 0;
                    while (i <= end) {
                        // Characters at or below the space code count as whitespace. i walks
                        // forward to the first other character, then end walks back from the tail,
                        // so i and end bound the trimmed name.
                        char c = afterComma.charAt(trimStart == 0 ? i : end);
                        boolean isSpaceOrNot = Intrinsics.compare(c, ' ') <= 0;

                        if (trimStart == 0) {
                            if (!isSpaceOrNot) {
                                trimStart = 1;
                            } else {
                                i++;
                            }
                        } else {
                            if (!isSpaceOrNot) {
                                break;
                            }
                            end--;
                        }
                    }
                    cityName = AppUtils.subSequenceString(end, afterComma, 1, i);
                } else {
                    cityName = "";
                }
            }
            cityKey = OfferUtils.toSearchKeyBasic(cityName);
        }
        // The key becomes a regex that must reach the end of the text. If buildNamePattern yields
        // a pattern for "cidade", it accepts "cidade - sc, 88000-000, brasil)", and the lazy group
        // 1 grows from "s" to "sc" so that the rest can reach the end.
        cityKey = cityKey.length() != 0
                ? OfferUtils.buildNamePattern(cityKey) +
                "(?![a-z0-9])\\s*(?:[,/\\-\u2013\u2014]\\s*([a-z ]+?))?\\s*(?:[,/\\-]?\\s*[0-9]{5}-?[0-9]{3})?\\s*(?:[,/\\-]?\\s*(?:brasil|brazil))?\\s*[)]?$" : null;
        Pattern districtPattern = cityKey != null ?
                Pattern.compile("(?<![a-z0-9])" + cityKey) : null;
        this.districtPattern = districtPattern;

        String postalStr;
        if (postalCode != null) {
            Pattern pattern2 = Pattern.compile("\\D");
            Intrinsics.checkNotNullExpressionValue(pattern2, "compile(...)");
            String s = postalCode;
            // For example, "88000-000" becomes "88000000".
            String it = pattern2.matcher(s).replaceAll("");
            Intrinsics.checkNotNullExpressionValue(it, "replaceAll(...)");
            postalStr = it;
        } else {
            postalStr = "";
        }
        numberDigits = postalStr;

        String aliasState = OfferUtils.resolveAlias(state);
        if (aliasState.length() == 0) {
            // The last recognised state code in the label wins
            String foldedLabel2 = OfferUtils.foldText(label);
            // A code counts only after a separator and before a comma, bracket or the end. In
            // "centro, cidade - sc, 88000-000" the only candidate is "sc"; each later code that
            // resolves replaces an earlier one.
            Pattern stateInLabel = Pattern.compile("[,/\\-\u2013\u2014]\\s*([a-z]{2})(?=\\s*(?:[,)]|$))");
            Matcher lm = stateInLabel.matcher(foldedLabel2);
            String best = aliasState;
            while (lm.find()) {
                String resolved = OfferUtils.resolveAlias(lm.group(1));
                if (resolved.length() != 0) {
                    best = resolved;
                }
            }
            aliasState = best;
        }
        stateCode = aliasState;
    }
}
