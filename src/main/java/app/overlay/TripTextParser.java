/*
 * Static helpers that read R$ fares, hour-and-minute durations and decimal distances out of
 * Portuguese or English text, using patterns compiled once in the static initializer. Most text
 * methods first rejoin amounts and decimals split by spaces, through normalizeText or its
 * DISTANCE_PATTERN step, so the patterns can match. Each duration found by DURATION_PATTERN
 * becomes minutes through parseDurationMinutes and parseNumber, which reads both "1.234,56" and
 * "12.50" styles. extractFare adds OfferParser's prefix and suffix checks, and isSameLocation and
 * isConsecutivePoint compare RideOffer fare, km and minutes within 0.011.
 */
package app.overlay;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TripTextParser {
    public static final Pattern MONEY_PATTERN;
    public static final Pattern MONEY_CENTS_PATTERN;
    public static final Pattern DURATION_PATTERN;
    public static final Pattern DISTANCE_PATTERN;
    public static final Pattern MINUTES_PATTERN;
    public static final Pattern LEADING_NUMBER_PATTERN;
    public static final Pattern PRICE_PER_KM_PATTERN;
    public static final Pattern LONG_TRIP_PATTERN;

    public static final String normalizeText(String text) {
        Objects.requireNonNull(text);
        // Java's \s matches only ASCII whitespace, so no-break spaces become plain spaces and
        // zero-width characters are dropped, letting "R$" and its amount, or a number and its
        // unit, still line up.
        text = text.replace('\u00a0', ' ');
        text = text.replace('\u202f', ' ');
        text = text.replace("\u200b", "");
        text = text.replace("\u2060", "");
        // Joins money split around its decimal separator, e.g. "R$ 12 , 50"
        text = TripTextParser.MONEY_CENTS_PATTERN.matcher(text).replaceAll("$1$2$3");
        // Joins decimal numbers split around the separator before a unit
        String normalized = TripTextParser.DISTANCE_PATTERN.matcher(text).replaceAll("$1$2$3 ");
        // The decimal join also eats spaces before the unit and adds one after the number, so "3 ,
        // 5km" becomes "3,5 km".
        return normalized;
    }

    /**
     * True when the trimmed text starts with a duration that has an hour part and the rest is
     * empty or one distance: "2 h 10 min 3,4 km" passes, while "20 min" fails because
     * DURATION_PATTERN needs hours.
     */
    public static final boolean isDistanceOnly(String text) {
        // Trims characters up to and including the space from both ends
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && text.charAt(start) <= ' ') {
            start++;
        }
        while (start <= end && text.charAt(end) <= ' ') {
            end--;
        }
        String secondaryText = text.substring(start, end + 1);
        Matcher primary = DURATION_PATTERN.matcher(secondaryText);
        if (!primary.find() || primary.start() != 0) {
            return false;
        }
        String rest = secondaryText.substring(primary.end());
        int restStart = 0;
        int restEnd = rest.length() - 1;
        while (restStart <= restEnd && rest.charAt(restStart) <= ' ') {
            restStart++;
        }
        while (restStart <= restEnd && rest.charAt(restEnd) <= ' ') {
            restEnd--;
        }
        String remainder = rest.substring(restStart, restEnd + 1);
        // The whole group is optional, so an empty remainder matches; anything else after the
        // distance, such as a fare, gives false.
        return Pattern.compile("(?:\\(?[0-9]+(?:[.,][0-9]+)?\\s*(?:km|m)\\)?)?").matcher(remainder).matches();
    }

    /**
     * Only split decimals are joined here, not amounts or invisible characters; 0 when no duration
     * is found, and "1 h 30 min ou 2 h" gives max(90, 120) = 120.
     */
    public static final double maxMinutes(String text) {
        double maxValue = 0.0d;
        Matcher matcher = DURATION_PATTERN.matcher(DISTANCE_PATTERN.matcher(text).replaceAll("$1$2$3 "));
        while (matcher.find()) {
            maxValue = Math.max(maxValue, parseDurationMinutes(matcher));
        }
        return maxValue;
    }

    /**
     * After normalizeText, each duration is rewritten as its minute count printed from a double,
     * so "1 h 5 min" becomes "65.0 min", and any remaining "minute" or "minutes" word becomes
     * "min".
     */
    public static final String normalizeMinutes(String text) {
        String secondaryText = normalizeText(text);
        StringBuffer output = new StringBuffer();
        Matcher primary = DURATION_PATTERN.matcher(secondaryText);
        while (primary.find()) {
            double duration = parseDurationMinutes(primary);
            primary.appendReplacement(output, Matcher.quoteReplacement(duration + " min"));
        }
        primary.appendTail(output);
        String result = MINUTES_PATTERN.matcher(output).replaceAll("min");
        return result;
    }

    /**
     * Adds only each duration's hour figure times 60, leaving its minutes part out: "1 h 30 min e
     * 2 h" gives 60 + 120 = 180.
     */
    public static double totalMinutes(String text) {
        Matcher matcher = DURATION_PATTERN.matcher(normalizeText(text));
        double total = 0.0d;
        while (matcher.find()) {
            total += parseNumber(matcher.group(1)) * 60.0d;
        }
        return total;
    }

    /**
     * Group 1 is the hour figure and group 2 the optional minutes, so "1,5 h e 10 min" gives 1.5 ×
     * 60 + 10 = 100.
     */
    public static double parseDurationMinutes(Matcher matcher) {
        String group = matcher.group(1);
        double hours = parseNumber(group) * 60.0d;
        return hours + (matcher.group(2) == null ? 0.0d : parseNumber(matcher.group(2)));
    }

    /**
     * With a comma, "1.234,56" gives 1234.56; without one the dot is decimal, so "12.50" gives
     * 12.5 and "1.234" gives 1.234. Non-numeric input throws NumberFormatException.
     */
    public static double parseNumber(String raw) {
        if (raw.contains(",")) {
            // Comma is the decimal separator, dots group thousands
            return Double.parseDouble(raw.replace(".", "").replace(',', '.'));
        }
        return Double.parseDouble(raw);
    }

    /**
     * Builds a whitespace-free form: amounts and decimals are joined, each duration is cut to its
     * minutes ("1 h 20 min" to "20 min", "2 h" to "0 min"), then OfferParser.normalize runs and
     * "radar de viagens" and all whitespace are removed.
     */
    public static String removeRadarNoise(String text) {
        Matcher matcher;
        String joinedMoney = MONEY_CENTS_PATTERN.matcher(text).replaceAll("$1$2$3");
        String joinedDecimals = DISTANCE_PATTERN.matcher(joinedMoney).replaceAll("$1$2$3 ");
        StringBuffer stringBuffer = new StringBuffer();
        Matcher primary = DURATION_PATTERN.matcher(joinedDecimals);
        while (true) {
            // matcher and primary always hold the same Matcher; the loop ends on the failed find,
            // so appendTail copies the text after the last duration.
            matcher = primary;
            if (!matcher.find()) {
                break;
            }
            // Keeps only the minutes part of each duration
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(matcher.group(2) != null ? matcher.group(2) + " min" : "0 min"));
            primary = matcher;
        }
        String textToProcess = matcher.appendTail(stringBuffer).toString();
        String normalized = OfferParser.normalize(textToProcess);
        // Case-sensitive, so the phrase is removed only as it stands after OfferParser.normalize.
        String withoutRadar = Pattern.compile("radar de viagens").matcher(normalized).replaceAll("");
        String compact = Pattern.compile("\\s+").matcher(withoutRadar).replaceAll("");
        return compact;
    }

    /**
     * True when the text shows a fare at all, once split amounts are joined.
     */
    public static final boolean hasFare(String text) {
        return MONEY_PATTERN.matcher(normalizeText(text)).find();
    }

    /**
     * The first fare that is the trip's own price: amounts per km/hour, already-included ones,
     * extras and bonuses, tolls and tips (the same checks parseTrip makes) are skipped. 0 when
     * there is none.
     */
    public static final double extractFare(String text) {
        String normalized = normalizeText(text);
        Matcher matcher = MONEY_PATTERN.matcher(normalized);
        while (matcher.find()) {
            String after = normalized.substring(matcher.end());
            // Up to 60 characters before the amount are searched for prefixes, clamped to the
            // start of the text.
            String before = normalized.substring(Math.max(0, matcher.start() - 60), matcher.start());
            if (OfferParser.PER_UNIT_SUFFIX.matcher(after).find() || OfferParser.INCLUDED_SUFFIX.matcher(after).find()
                    || OfferParser.TOLL_TIP_SUFFIX.matcher(after).find() || OfferParser.EXTRA_PREFIX.matcher(before).find()
                    || OfferParser.TOLL_TIP_PREFIX.matcher(before).find()) {
                continue;
            }
            // Group 1 is the amount without "R$": "R$ 1.234,56" gives 1234.56 and "R$ 25" gives
            // 25.0.
            return parseNumber(matcher.group(1));
        }
        return 0.0d;
    }

    /**
     * Fare and km must each differ by under 0.011, i.e. match to the cent: 12.50 against 12.51
     * passes, 12.50 against 12.52 fails.
     */
    public static final boolean isSameLocation(RideOffer offer, RideOffer otherOffer) {
        Objects.requireNonNull(offer);
        Objects.requireNonNull(otherOffer);
        return Math.abs(offer.fare - otherOffer.fare) < 0.011d && Math.abs(offer.km - otherOffer.km) < 0.011d;
    }

    /**
     * Needs equal fare and km, more minutes than the previous offer by over 0.01, and that rise
     * matching the totalMinutes rise between the texts within 0.011: 60 to 120 minutes with "1 h"
     * then "2 h" gives 60 both ways.
     */
    public static final boolean isConsecutivePoint(RideOffer offer, String text, RideOffer previousOffer, String previousText) {
        if (!isSameLocation(offer, previousOffer) || offer.minutes <= previousOffer.minutes + 0.01d) {
            return false;
        }
        double minutesDelta = totalMinutes(text) - totalMinutes(previousText);
        return minutesDelta > 0.0d && Math.abs((offer.minutes - previousOffer.minutes) - minutesDelta) < 0.011d;
    }

    static {
        // The amount is "1.234,56", "12.50" or a bare integer
        // not followed by a separator and a digit.
        Pattern pattern = Pattern.compile("R\\$\\s*((?:[0-9]+(?:\\.[0-9]{3})*,[0-9]{2}|[0-9]+\\.[0-9]{2})(?![0-9])|[0-9]+(?![0-9]|[.,]\\s*[0-9]))", Pattern.CASE_INSENSITIVE);
        MONEY_PATTERN = pattern;
        // Group 1 keeps "R$" and any thousand groups, so "R$ 1.234 , 56" is rejoined as "R$
        // 1.234,56".
        Pattern pattern2 = Pattern.compile("(R\\$\\s*[0-9]+(?:\\.[0-9]{3})*)\\s*([,.])\\s*([0-9]{2})(?![0-9])", Pattern.CASE_INSENSITIVE);
        MONEY_CENTS_PATTERN = pattern2;
        // Hours are required and group 2 holds optional minutes after ",", ";", ":", "e" or "and";
        // the lookbehind stops a match inside a number and (?![A-Za-z]) stops a unit being a
        // word's prefix.
        Pattern pattern3 = Pattern.compile("(?<![\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(?:hours|hour|horas|hora|hrs|hr|h)\\.?(?:\\s*[,;:]?\\s*(?:e|and)?\\s*(\\d+(?:[.,]\\d+)?)\\s*(?:minutos|minuto|minutes|minute|mins|min)\\b)?(?![A-Za-z])", Pattern.CASE_INSENSITIVE);
        DURATION_PATTERN = pattern3;
        // \h allows only same-line spaces, so no join crosses a line break; the units include
        // minutes and hours as well as km and metres.
        Pattern pattern4 = Pattern.compile("(?<![\\d.,])(\\d+)\\h*([.,])\\h*(\\d+)\\h*(?=(?:km|metros|metro|m|minutos|minuto|minutes|minute|mins|min|hours|hour|horas|hora|hrs|hr|h)\\b)", Pattern.CASE_INSENSITIVE);
        DISTANCE_PATTERN = pattern4;
        Pattern pattern5 = Pattern.compile("\\bminutes?\\b", Pattern.CASE_INSENSITIVE);
        MINUTES_PATTERN = pattern5;
        // Matches text opening with an optional "e" or "and", a whole number, then "(", ")", "•"
        // or the end, e.g. " e 3 •".
        Pattern pattern6 = Pattern.compile("^\\s*(?:(?:e|and)\\s*)?[0-9]+\\s*(?:[()•]|$)", Pattern.CASE_INSENSITIVE);
        LEADING_NUMBER_PATTERN = pattern6;
        // Only two-decimal formatted amounts count, followed by "/km", "por km" or "por
        // quilometro" / "quilômetro"; group 1 is the amount.
        Pattern pattern7 = Pattern.compile("R\\$\\s*([0-9]+(?:\\.[0-9]{3})*,[0-9]{2}|[0-9]+\\.[0-9]{2})\\s*(?:/\\s*km|por\\s+km|por\\s+quil[oô]metro)\\b", Pattern.CASE_INSENSITIVE);
        PRICE_PER_KM_PATTERN = pattern7;
        // The lazy [^\n]*? keeps "viagem longa" and "mais de N min" on one line; group 1 is N.
        Pattern pattern8 = Pattern.compile("viagem\\s+longa[^\\n]*?mais\\s+de\\s+(\\d+)\\s*min", Pattern.CASE_INSENSITIVE);
        LONG_TRIP_PATTERN = pattern8;
    }
}
