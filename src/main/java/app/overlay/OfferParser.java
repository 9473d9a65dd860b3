/*
 * Turns text read from a ride offer screen into RideOffer values. parseTrip picks one fare, sums
 * the time/distance pairs, checks them against each other and against shown per-km rates, then
 * looks for origin, destination, stops, category, trip count and passenger rating. The address
 * helpers build on each other: looksLikeAddress and isPlainTextLine filter single lines,
 * isStrongAddress tightens looksLikeAddress, joinedAddress merges neighbouring lines, and the
 * range helpers search the windows between time/distance lines. isOfferScreen and
 * looksLikeRideOffer are separate yes/no tests on the same kind of text, and parseAllTrips cuts a
 * list screen into cards and runs parseTrip on each. No method keeps state between calls: the
 * static patterns are compiled when the class loads, and several methods compile more patterns on
 * every call.
 */
package app.overlay;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Pattern.CASE_INSENSITIVE folds only ASCII letters.
 */
public abstract class OfferParser {

    /** Price in reais, e.g. "R$ 12,50". */
    public static final Pattern MONEY = Pattern.compile("R\\$\\s*([0-9]+(?:\\.[0-9]{3})*,[0-9]{2}|[0-9]+\\.[0-9]{2}|[0-9]+)(?![0-9])", Pattern.CASE_INSENSITIVE);

    /** Text right after a price that makes it a rate (per km, per hour, per minute). */
    public static final Pattern PER_UNIT_SUFFIX = Pattern.compile("^\\s*(?:/\\s*(?:km|h|hora|min)|por\\s+(?:km|quil[oô]metro|hora|minuto))\\b", Pattern.CASE_INSENSITIVE);

    /** Text right after a price that marks it as already included. */
    public static final Pattern INCLUDED_SUFFIX = Pattern.compile("^\\s*(?:inclu[ií]d[oa]s?|j[aá]\\s+inclu[ií]d[oa]s?)\\b", Pattern.CASE_INSENSITIVE);

    /** Text right before a price that marks it as an extra or bonus. */
    public static final Pattern EXTRA_PREFIX = Pattern.compile("(?:\\+|(?:adicional|b[oô]nus|extra|valor\\s+inclu[ií]do)\\s*:?)[\\s]*$", Pattern.CASE_INSENSITIVE);

    /**
     * Matches a duration followed by a distance, e.g. "< 5 min (1,2 km)" or "1 h e 10 min • 45
     * km". Group 1 is the "<" or "menos de" marker that parseTrip turns into the approximate flag,
     * group 2 the hours, group 3 the minutes, group 4 the distance number and group 5 its unit.
     * The lookbehind stops a match from starting inside another number. The lazy filler spans only
     * separators and linking words, so a duration pairs with a distance only when nothing else
     * lies between them.
     */
    public static final Pattern TIME_THEN_DISTANCE = Pattern.compile("(?<![\\d.,])(?:(<|menos\\s+de)\\s*)?(?:(\\d+)\\s*(?:horas|hora|h)\\s*(?:e\\s*)?)?(\\d+(?:[.,]\\d+)?)\\s*(?:minutos|minuto|mins|min)\\.?\\s*(?:[•·()\\-–,]|de|a|distância|distancia|viagem|trajeto|\\s)*?(\\d+(?:[.,]\\d+)?)\\s*(km|metros|metro|m)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * The reverse order, e.g. "3,4 km • 12 min": group 1 is the distance, group 2 its unit, group
     * 3 the hours and group 4 the minutes. parseTrip reads its groups only in the per-line pass
     * for platforms other than UBER; elsewhere it only marks a line as a pair line or as a
     * non-address.
     */
    public static final Pattern DISTANCE_THEN_TIME = Pattern.compile("(?<![\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(km|metros|metro|m)\\b(?:[•·()\\-–,]|de|a|distância|distancia|viagem|trajeto|\\s)*?(?:(\\d+)\\s*(?:horas|hora|h)\\s*(?:e\\s*)?)?(\\d+(?:[.,]\\d+)?)\\s*(?:minutos|minuto|mins|min)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the hours and group 2 the minutes, and callers combine them as 60 * hours +
     * minutes, so "2 h 5 min" gives 125. It also matches the duration inside a pair, so DURATION
     * counts include paired durations.
     */
    public static final Pattern DURATION = Pattern.compile("(?<![\\d.,])(?:(\\d+)\\s*(?:horas|hora|h)\\s*(?:e\\s*)?)?(\\d+(?:[.,]\\d+)?)\\s*(?:minutos|minuto|mins|min)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the number and group 2 the unit. Callers divide by 1000 for any unit other than
     * "km", so "800 m" becomes 0.8 km. The \b after the unit keeps "12 min" from being read as 12
     * metres.
     */
    public static final Pattern DISTANCE = Pattern.compile("(?<![\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(km|metros|metro|m)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * A price followed by "/km", "por km" or "por quilômetro". Group 1 takes one or two decimals
     * with either comma or dot, so "R$ 1,8/km" gives "1,8". looksLikeRideOffer and adjustPriceByKm
     * use it, while the UBER checks in parseTrip use TripTextParser.PRICE_PER_KM_PATTERN.
     */
    public static final Pattern PRICE_PER_KM = Pattern.compile("R\\$\\s*([0-9]+(?:\\.[0-9]{3})*,[0-9]{1,2}|[0-9]+[.,][0-9]{1,2}|[0-9]+)\\s*(?:/\\s*km|por\\s+km|por\\s+quil[oô]metro)", Pattern.CASE_INSENSITIVE);

    /** Brazilian postal code (CEP). */
    public static final Pattern POSTAL_CODE = Pattern.compile("\\b\\d{5}-?\\d{3}\\b");

    /**
     * Matches counts such as "120 corridas" or "1 viagem". The six-digit cap keeps
     * Integer.parseInt in parseTrip within int range.
     */
    public static final Pattern TRIP_COUNT = Pattern.compile("\\b(\\d{1,6})\\s*(?:viagens?|corridas?)\\b", Pattern.CASE_INSENSITIVE);

    /** Rating followed by the trip count in parentheses, e.g. "4,95 (120)". */
    public static final Pattern RATING_WITH_COUNT = Pattern.compile("(?<!\\d)([1-5](?:[.,]\\d{1,2})?)\\s*\\((\\d{1,6})\\)");

    /**
     * A rating, then a bullet, bar or dash, then a trip count, e.g. "4,9 • 300 corridas" gives
     * "4,9" and "300". The leading 1-5 digit still lets "5,99" through, and parseTrip resets such
     * values to 0 after parsing.
     */
    public static final Pattern RATING_DOT_COUNT = Pattern.compile("(?<!\\d)([1-5](?:[.,]\\d{1,2})?)\\s*(?:[•·|\\-–—])\\s*(\\d{1,6})\\s*(?:corridas?|viagens?)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * A rating after a star, "nota", "nota do passageiro" or "avaliação", e.g. "Nota: 4,85" gives
     * "4,85". Nothing follows the digits, so a longer number is cut after two decimals.
     */
    public static final Pattern RATING_LABELED = Pattern.compile("(?:★|⭐|nota\\s*(?:do\\s+passageiro)?\\s*:?|avalia[cç][aã]o\\s*:?)\\s*([1-5](?:[.,]\\d{1,2})?)", Pattern.CASE_INSENSITIVE);

    /**
     * A rating followed by a star, e.g. "4.9 ★"; parseTrip tries it after every other rating
     * pattern except the standalone line.
     */
    public static final Pattern RATING_STAR_SUFFIX = Pattern.compile("(?<!\\d)([1-5](?:[.,]\\d{1,2})?)\\s*(?:★|⭐)");

    /** A line holding nothing but a rating such as "4.87". */
    public static final Pattern STANDALONE_RATING = Pattern.compile("(?m)^\\h*([1-5][.,]\\d{1,2})\\h*$");

    /**
     * isOfferScreen applies it to normalize()d text. "uber\\s*x" covers both "uberx" and "uber x",
     * and "black" matches with or without "uber" before it.
     */
    public static final Pattern UBER_CATEGORY = Pattern.compile("\\b(?:uber\\s*x|comfort|(?:uber\\s+)?black)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * These five patterns are assigned once in the static block below.
     */
    public static final Pattern TOLL_TIP_PREFIX;
    public static final Pattern TOLL_TIP_SUFFIX;
    public static final Pattern RATING_SPACE_COUNT;
    public static final Pattern MULTIPLIER;
    public static final Pattern NOISE_LINE;

    static {
        // parseTrip tests this against the up to 60 characters before an UBER price. A window
        // ending in "pedágio", "gorjetas incluídas:" and the like disqualifies the price, so
        // "Pedágio incluído: R$ 4,50" is not taken as the fare.
        TOLL_TIP_PREFIX = Pattern.compile("(?:ped[aá]gios?|gorjetas?)\\s*(?:inclu[ií]d[oa]s?|inclus[oa]s?)?\\s*:?\\s*$", Pattern.CASE_INSENSITIVE);
        // parseTrip tests this against the text right after an UBER price, so "R$ 3,00 de gorjeta"
        // is skipped. \h spans only horizontal space, so a toll word on the next line does not
        // disqualify the price.
        TOLL_TIP_SUFFIX = Pattern.compile("^\\h*(?:de\\h+)?(?:ped[aá]gios?|gorjetas?)\\b", Pattern.CASE_INSENSITIVE);
        // Like RATING_DOT_COUNT but with no separator, e.g. "4,9 300 corridas". parseTrip tries it
        // last among the rating patterns that carry a count.
        RATING_SPACE_COUNT = Pattern.compile("(?<!\\d)([1-5](?:[.,]\\d{1,2})?)\\s+(\\d{1,6})\\s*(?:corridas?|viagens?)\\b", Pattern.CASE_INSENSITIVE);
        // A surge multiplier that fills the whole line, such as "1,5x" or ", 1.2x – 1.8x",
        // optionally after one punctuation mark. It is used with matches(), so any other text on
        // the line prevents a match.
        MULTIPLIER = Pattern.compile("^\\s*[,.:;]?\\s*\\d+(?:[.,]\\d+)?\\s*x\\s*(?:[-–—]\\s*\\d+(?:[.,]\\d+)?\\s*x)?\\s*$", Pattern.CASE_INSENSITIVE);
        // It is applied to normalize()d text, which is why the phrases are written lower-case and
        // without accents. A line containing any of them as whole words is treated as neither
        // plain text nor an address.
        NOISE_LINE = Pattern.compile(".*\\b(?:dinamica|dinamico|multiplicador|nao afeta a ta|recompensas?|solicitacoes?|perfil essencial|perfil premium|cartao verif|cpf e cartao|pgto no app|pagamento no app|taxa de parada|dirigir entre areas)\\b.*", Pattern.CASE_INSENSITIVE);
    }

    /** Address after the label's colon, or on one of the two lines around the label. */
    public static String addressNearLabel(ArrayList<String> lines, int index) {
        // Expects index to be within lines and the label at that index. The text after the first
        // colon is tried first, so "Origem: Rua A, 10" returns "Rua A, 10". Otherwise the
        // neighbours are tried, and "" is returned when none of them looks like an address.
        String line = lines.get(index);
        int colon = StringsKt.indexOf(line, ':', 0, false);
        // Requiring a character after the colon keeps a bare "Destino:" from producing an empty
        // value; such a label goes on to the neighbour search.
        if (colon >= 0 && colon + 1 < line.length()) {
            String afterColon = line.substring(colon + 1);
            int end = afterColon.length() - 1;
            int start = 0;
            boolean startFound = false;
            // Trims characters up to ' ' from both ends. start moves forward to the first
            // non-blank character, then end moves back; if every character is blank, start passes
            // end and the value is "".
            while (true) {
                if (start > end) {
                    break;
                }
                boolean blank = Intrinsics.compare(afterColon.charAt(!startFound ? start : end), ' ') <= 0;
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else if (!blank) {
                    break;
                } else {
                    end--;
                }
            }
            String value = afterColon.subSequence(start, end + 1).toString();
            if (looksLikeAddress(value)) {
                return value;
            }
        }
        // The neighbours are checked nearest first and above before below: index-1, index+1,
        // index-2, index+2. For ["Rua A, 10", "Origem", "Av. B, 20"] with index 1, the line above
        // wins.
        for (int offset = 1; offset < 3; offset++) {
            int before = index - offset;
            if (before >= 0 && looksLikeAddress(lines.get(before))) {
                return lines.get(before);
            }
            int after = index + offset;
            if (after < lines.size() && looksLikeAddress(lines.get(after))) {
                return lines.get(after);
            }
        }
        return "";
    }

    /**
     * The range is clamped to the list, and the first position that yields anything wins. At each
     * position a join of the following lines is preferred over the bare line. An empty or reversed
     * range returns "".
     */
    public static String firstAddressInRange(ArrayList<String> lines, int start, int end) {
        int from = (int) Math.max(0.0d, start);
        int to = (int) Math.min(lines.size(), end);
        while (from < to) {
            String joined = joinedAddress(lines, from, to);
            if (joined.length() != 0) {
                return joined;
            }
            // The bare-line test catches strong lines that joinedAddress skips because
            // isPlainTextLine rejects them, such as lines of 121 to 160 characters.
            if (isStrongAddress(lines.get(from))) {
                return lines.get(from);
            }
            from++;
        }
        return "";
    }

    /**
     * Looser than firstAddressInRange: the first plain text line that passes looksLikeAddress is
     * returned, even without a street word, digit or comma.
     */
    public static String fallbackAddressInRange(ArrayList<String> lines, int start, int end) {
        int from = Math.max(0, start);
        int to = Math.min(end, lines.size());
        while (from < to) {
            String line = lines.get(from);
            String normalized = normalize(line);
            if (isPlainTextLine(line)) {
                if (looksLikeAddress(line)) {
                    return line;
                }
                // short place names are accepted unless they are app labels or buttons
                if (line.length() <= 7) {
                    // These are compared with matches(), so only a line that is exactly one of the
                    // app words is refused. "Aceitar" is skipped, while "Lagoa" (5 characters with
                    // no street word, so looksLikeAddress rejects it) is returned.
                    Pattern letters = Pattern.compile(".*[A-Za-zÀ-ÿ].*");
                    if (letters.matcher(line).matches()) {
                        Pattern appWords = Pattern.compile("(?:uber|uberx|uber x|comfort|black|flash|moto|green|99pop|99plus|plus|pop|aceitar|online|offline|perfil|parada|nota|menu|voltar)");
                        if (!appWords.matcher(normalized).matches()) {
                            return line;
                        }
                    }
                }
            }
            from++;
        }
        return "";
    }

    /** Lower-cases, strips accents and trims. */
    public static final String normalize(String input) {
        // null becomes "". NFD splits each accented letter into a base letter and a combining
        // mark, and \p{M}+ removes the marks, so "Solicitação" becomes "solicitacao". Locale.ROOT
        // makes lower-casing independent of the device language. The trim loop works as in
        // addressNearLabel.
        String decomposed = Normalizer.normalize(input == null ? "" : input, Normalizer.Form.NFD);
        Pattern marks = Pattern.compile("\\p{M}+");
        String stripped = marks.matcher(decomposed).replaceAll("");
        String lower = stripped.toLowerCase(Locale.ROOT);
        int end = lower.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            boolean blank = Intrinsics.compare(lower.charAt(!startFound ? start : end), ' ') <= 0;
            if (startFound) {
                if (!blank) {
                    break;
                }
                end--;
            } else if (blank) {
                start++;
            } else {
                startFound = true;
            }
        }
        return lower.subSequence(start, end + 1).toString();
    }

    /**
     * Expects a normalize()d line. It matches "destino" or "chegada" alone or followed directly by
     * a colon, so "Destino: Rua A" counts but "Destino Rua A" does not.
     */
    public static boolean isDestinationLabel(String label) {
        boolean result = true;
        if (!Intrinsics.areEqual(label, "destino") && !StringsKt.startsWith(label, "destino:", false) && !label.equals("chegada") && !label.startsWith("chegada:")) {
            result = false;
        }
        return result;
    }

    /**
     * Each platform has its own test. Any platform other than UBER and NINETYNINE, null included,
     * needs just one generic offer word. NINETYNINE needs one of its own words or "corrida". UBER
     * is described at the action-word check below.
     */
    public static final boolean isOfferScreen(String raw, Platform platform) {
        String lowerCase = raw.toLowerCase(Locale.ROOT);
        Platform uber = Platform.UBER;
        boolean result = true;
        if (platform != uber) {
            if (platform != Platform.NINETYNINE) {
                if (!StringsKt.contains(lowerCase, "aceitar", false) && !StringsKt.contains(lowerCase, "corrida", false) && !StringsKt.contains(lowerCase, "solicitação", false) && !StringsKt.contains(lowerCase, "solicitacao", false) && !StringsKt.contains(lowerCase, "pedido", false) && !StringsKt.contains(lowerCase, "oferta", false) && !StringsKt.contains(lowerCase, "chamada", false) && !StringsKt.contains(lowerCase, "passageiro", false)) {
                    result = false;
                }
                return result;
            }
            if (!StringsKt.contains(lowerCase, "escolher", false) && !StringsKt.contains(lowerCase, "pgto. no app", false) && !StringsKt.contains(lowerCase, "pgto no app", false) && !StringsKt.contains(lowerCase, "pagamento no app", false) && !StringsKt.contains(lowerCase, "pop nova", false) && !StringsKt.contains(lowerCase, "negocia nova", false) && !StringsKt.contains(lowerCase, "solicitações", false) && !StringsKt.contains(lowerCase, "solicitacoes", false) && !StringsKt.contains(lowerCase, "aceitar", false)) {
                if (!StringsKt.contains(lowerCase, "corrida", false)) {
                    result = false;
                }
                return result;
            }
            return true;
        }
        // For UBER, an action word alone proves an offer. Without one, the text must not be a
        // history or earnings screen and must show a category, a passenger rating, a price and
        // exactly two durations and two distances.
        if (!StringsKt.contains(lowerCase, "aceitar", false) && !StringsKt.contains(lowerCase, "selecionar", false) && !StringsKt.contains(lowerCase, "corresponder", false) && !StringsKt.contains(lowerCase, "exclusivo", false) && !StringsKt.contains(lowerCase, "radar de viagens", false)) {
            String normalized = normalize(raw);
            // These words are checked on normalize()d text, so "Histórico" and "Concluída" match
            // in their accentless form.
            if (StringsKt.contains(normalized, "historico", false) || StringsKt.contains(normalized, "ganhos", false) || StringsKt.contains(normalized, "saldo", false) || StringsKt.contains(normalized, "concluida", false) || StringsKt.contains(normalized, "finalizada", false) || StringsKt.contains(normalized, "resumo da viagem", false)) {
                return false;
            }
            boolean hasCategory;
            if (StringsKt.contains(normalized, "uberx", false) || StringsKt.contains(normalized, "comfort", false) || StringsKt.contains(normalized, "uber black", false) || UBER_CATEGORY.matcher(normalized).find()) {
                hasCategory = true;
            } else {
                hasCategory = false;
            }
            if (hasCategory) {
                // Any of the three rating patterns, or a standalone rating line found by
                // extractStandaloneRating, counts as a passenger rating. With none, result becomes
                // false and the method returns false.
                if (!RATING_WITH_COUNT.matcher(raw).find() && !RATING_LABELED.matcher(raw).find() && !RATING_STAR_SUFFIX.matcher(raw).find()) {
                    double standaloneRating = extractStandaloneRating(raw);
                    if (!(standaloneRating > 0.0d)) {
                        result = false;
                    }
                }
                if (hasCategory && result) {
                    if (!MONEY.matcher(raw).find()) {
                        return false;
                    }
                    // The counting runs on the text as rewritten by
                    // TripTextParser.normalizeMinutes, the same step parseTrip applies to UBER
                    // text before its own counts. A third duration or distance anywhere makes the
                    // screen fail.
                    String minutesText = TripTextParser.normalizeMinutes(raw);
                    Matcher durationMatcher = DURATION.matcher(minutesText);
                    Matcher distanceMatcher = DISTANCE.matcher(minutesText);
                    int durationCount = 0;
                    while (durationMatcher.find()) {
                        durationCount++;
                    }
                    int distanceCount = 0;
                    while (distanceMatcher.find()) {
                        distanceCount++;
                    }
                    // one pair for the pickup and one for the trip itself
                    return durationCount == 2 && distanceCount == 2;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Same form as isDestinationLabel, for "origem", "embarque" and "partida", alone or followed
     * directly by a colon.
     */
    public static boolean isOriginLabel(String label) {
        boolean result = true;
        if (!Intrinsics.areEqual(label, "origem") && !StringsKt.startsWith(label, "origem:", false) && !label.equals("embarque") && !label.startsWith("embarque:") && !label.equals("partida") && !label.startsWith("partida:")) {
            result = false;
        }
        return result;
    }

    /**
     * "exclusivo" or "aceitar" rules out radar even when "radar" also appears. "radar" or a
     * selection verb marks a radar offer. Otherwise fallback decides: parseTrip passes its
     * radarFallback argument here, and parseAllTrips passes false. All tests are substring checks,
     * so "radares" also counts.
     */
    public static final boolean isRadarOffer(String text, boolean fallback) {
        String lowerCase = text.toLowerCase(Locale.ROOT);
        if (StringsKt.contains(lowerCase, "exclusivo", false) || StringsKt.contains(lowerCase, "aceitar", false)) {
            return false;
        }
        if (!StringsKt.contains(lowerCase, "radar", false)) {
            if (!StringsKt.contains(lowerCase, "selecionar", false) && !StringsKt.contains(lowerCase, "corresponder", false) && !StringsKt.contains(lowerCase, "escolher", false)) {
                return fallback;
            }
            return true;
        }
        return true;
    }

    /**
     * Expects a normalize()d line and matches it whole: "parada", "parada 2", "parada 2: Rua A",
     * "paradas" and "paradas: ..." pass, while "2 paradas" does not.
     */
    public static boolean isStopLabel(String label) {
        Pattern stopPattern = Pattern.compile("parada(?: \\d+)?(?::.*)?");
        if (!stopPattern.matcher(label).matches()) {
            Pattern stopsPattern = Pattern.compile("paradas?(?::.*)?");
            if (!stopsPattern.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    /** Joins up to three consecutive text lines and keeps the longest join that reads as an address. */
    public static String joinedAddress(ArrayList<String> lines, int start, int end) {
        // The caller must pass indexes already clamped to the list, and at most three lines from
        // start are joined. Whitespace runs are collapsed and the join is trimmed before each
        // test. The start parameter itself is advanced as the loop goes.
        StringBuilder sb = new StringBuilder();
        int limit = (int) Math.min(end, start + 3);
        String best = "";
        while (start < limit) {
            String line = lines.get(start);
            // A line that fails isPlainTextLine, such as one holding a price or a time/distance
            // pair, ends the join, so lines are never merged across it.
            if (!isPlainTextLine(line)) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(line);
            String joined = sb.toString();
            Pattern spaces = Pattern.compile("\\s+");
            String collapsed = spaces.matcher(joined).replaceAll(" ");
            int last = collapsed.length() - 1;
            int first = 0;
            boolean firstFound = false;
            while (true) {
                if (first > last) {
                    break;
                }
                boolean blank = Intrinsics.compare(collapsed.charAt(!firstFound ? first : last), ' ') <= 0;
                if (!firstFound) {
                    if (!blank) {
                        firstFound = true;
                    } else {
                        first++;
                    }
                } else if (!blank) {
                    break;
                } else {
                    last--;
                }
            }
            String candidate = collapsed.subSequence(first, last + 1).toString();
            // Each longer join that is still strong replaces best, so ["Rua das Flores, 120",
            // "Centro", "Lagoa"] returns all three joined. If a join grew past the 160 characters
            // looksLikeAddress allows, the shorter strong join would be kept.
            if (isStrongAddress(candidate)) {
                best = candidate;
            }
            start++;
        }
        return best;
    }

    /**
     * Every start position in the clamped range is tried, and the longest result wins. Because the
     * comparison is strict, the earlier candidate stays on a tie. For ["Av. Beira-Mar, 1000",
     * "Centro"], the join from index 0 (26 characters) beats "Centro" (6).
     */
    public static String longestAddressInRange(ArrayList<String> lines, int start, int end) {
        int from = (int) Math.max(0.0d, start);
        int to = (int) Math.min(lines.size(), end);
        String longest = "";
        while (from < to) {
            String candidate = joinedAddress(lines, from, to);
            if (candidate.length() == 0) {
                if (isStrongAddress(lines.get(from))) {
                    candidate = lines.get(from);
                } else {
                    candidate = "";
                }
            }
            if (candidate.length() != 0 && (longest.length() == 0 || candidate.length() > longest.length())) {
                longest = candidate;
            }
            from++;
        }
        return longest;
    }

    /**
     * Passes when the text shows at least two time/distance pairs and either passenger details or
     * a per-km price together with another price. Screens with history, earnings, balance or
     * finished-ride words fail at once.
     */
    public static final boolean looksLikeRideOffer(String raw) {
        // The two character codes replaced here become ordinary spaces. Without
        // UNICODE_CHARACTER_CLASS, \s in these patterns matches only ASCII whitespace, so the
        // codes would otherwise break the pair and price matches.
        String text = StringsKt.replace(StringsKt.replace(raw, (char) 160, ' ', false), (char) 8239, ' ', false);
        String normalized = normalize(text);
        boolean hasHistory = StringsKt.contains(normalized, "historico", false);
        boolean result = false;
        if (!hasHistory && !StringsKt.contains(normalized, "ganhos", false) && !StringsKt.contains(normalized, "saldo", false) && !StringsKt.contains(normalized, "corrida finalizada", false) && !StringsKt.contains(normalized, "corrida concluida", false)) {
            // Passenger details mean either a "rating • N corridas" run, or the word "corridas"
            // together with a profile or verification word.
            boolean hasPassengerInfo = RATING_DOT_COUNT.matcher(text).find()
                    || StringsKt.contains(normalized, "corridas", false) && (StringsKt.contains(normalized, "perfil", false) || StringsKt.contains(normalized, "cartao verif", false) || StringsKt.contains(normalized, "verificado", false));
            Matcher pairMatcher = TIME_THEN_DISTANCE.matcher(text);
            int pairCount;
            // The count stops at 3 because only "at least two" matters. find() runs before the cap
            // is checked, but pairCount never exceeds 3.
            for (pairCount = 0; pairMatcher.find() && pairCount < 3; pairCount++) {
                // counted in the loop header
            }
            // Fewer than two joined pairs falls back to separate counts. "8 min" and "20 min" with
            // "2 km" and "9 km" on other lines give min(2, 2) = 2.
            if (pairCount < 2) {
                Matcher durationMatcher = DURATION.matcher(text);
                int durationCount;
                for (durationCount = 0; durationMatcher.find() && durationCount < 3; durationCount++) {
                    // counted in the loop header
                }
                Matcher distanceMatcher = DISTANCE.matcher(text);
                int distanceCount;
                for (distanceCount = 0; distanceMatcher.find() && distanceCount < 3; distanceCount++) {
                    // counted in the loop header
                }
                pairCount = Math.min(durationCount, distanceCount);
            }
            // A rate such as "R$ 1,85/km" is itself a MONEY match. So when a rate is present,
            // priceCount >= 2 means at least one price besides it.
            boolean hasPricePerKm = PRICE_PER_KM.matcher(text).find();
            Matcher priceMatcher = MONEY.matcher(text);
            int priceCount;
            for (priceCount = 0; priceMatcher.find() && priceCount < 4; priceCount++) {
                // counted in the loop header
            }
            if (pairCount >= 2 && (hasPassengerInfo || hasPricePerKm && priceCount >= 2)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The label checks use the normalize()d line, while the length limits use the line as given.
     * After the rejections, a postal code or street word accepts the line; otherwise it needs a
     * letter and at least 8 characters.
     */
    public static boolean looksLikeAddress(String line) {
        String normalized = normalize(line);
        int length = line.length();
        boolean result = false;
        if (length >= 4 && line.length() <= 160 && !isOriginLabel(normalized) && !isDestinationLabel(normalized) && !isStopLabel(normalized)) {
            if (!TIME_THEN_DISTANCE.matcher(line).find() && !DISTANCE_THEN_TIME.matcher(line).find() && !MONEY.matcher(line).find() && !MULTIPLIER.matcher(line).matches() && !NOISE_LINE.matcher(normalized).matches() && !RATING_WITH_COUNT.matcher(line).find()) {
                if (!RATING_DOT_COUNT.matcher(line).find() && !RATING_SPACE_COUNT.matcher(line).find() && !TRIP_COUNT.matcher(line).find()) {
                    // These word lists are matched on normalize()d text, so they are written
                    // without accents, and each must appear as whole words.
                    Pattern passengerWords = Pattern.compile(".*\\b(corridas?|viagens?|perfil essencial|perfil premium|cartao verif|cpf e cartao|verificado|nota do passageiro|avaliacao)\\b.*");
                    if (passengerWords.matcher(normalized).matches()) {
                        return false;
                    }
                    Pattern buttonWords = Pattern.compile(".*\\b(aceitar|selecionar|corresponder|exclusivo|radar de viagens|aprox|incluido|incluida|pgto no app|pagamento no app)\\b.*");
                    if (buttonWords.matcher(normalized).matches()) {
                        return false;
                    }
                    Pattern categoryNames = Pattern.compile("^(uberx|comfort|black|uber black|flash|moto|prioridade|uber bag|green|99pop|99plus|plus|pop)$");
                    if (categoryNames.matcher(normalized).matches()) {
                        return false;
                    }
                    // A line made only of digits and punctuation, such as "12 (3)", is rejected
                    // even though it passed the number-based patterns above.
                    Pattern numbersOnly = Pattern.compile("^[0-9., ()+*\\-–—•·]+$");
                    if (numbersOnly.matcher(normalized).matches()) {
                        return false;
                    }
                    if (POSTAL_CODE.matcher(line).find() || Pattern.compile(".*\\b(rua|r\\.|avenida|av\\.|rodovia|estrada|travessa|servidao|beco|alameda|praca|acesso|bairro|centro|br-|sc-|sp-|rs-|pr-)\\b.*").matcher(normalized).matches()) {
                        return true;
                    }
                    Pattern letters = Pattern.compile(".*[A-Za-zÀ-ÿ].*");
                    // Generic names need 8 characters: "Hospital Central" passes and "Lagoa" does
                    // not. fallbackAddressInRange accepts such short names separately.
                    if (letters.matcher(line).matches() && line.length() >= 8) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * null returns false. The trimmed line must have 3 to 120 characters and at least one letter
     * from A-Z, a-z or À-ÿ, and must match none of the price, pair, multiplier, noise, rating,
     * trip-count or label patterns. Unlike looksLikeAddress it allows passenger words, button
     * words and category names, so "Comfort" counts as plain text.
     */
    public static boolean isPlainTextLine(String line) {
        boolean result = false;
        if (line == null) {
            return false;
        }
        int end = line.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            boolean blank = Intrinsics.compare(line.charAt(!startFound ? start : end), ' ') <= 0;
            if (startFound) {
                if (!blank) {
                    break;
                }
                end--;
            } else if (blank) {
                start++;
            } else {
                startFound = true;
            }
        }
        String trimmed = line.subSequence(start, end + 1).toString();
        String normalized = normalize(trimmed);
        if (trimmed.length() >= 3 && trimmed.length() <= 120) {
            Pattern letters = Pattern.compile(".*[A-Za-zÀ-ÿ].*");
            if (letters.matcher(trimmed).matches() && !TIME_THEN_DISTANCE.matcher(trimmed).find() && !DISTANCE_THEN_TIME.matcher(trimmed).find() && !MONEY.matcher(trimmed).find() && !MULTIPLIER.matcher(trimmed).matches() && !NOISE_LINE.matcher(normalized).matches() && !RATING_WITH_COUNT.matcher(trimmed).find() && !RATING_DOT_COUNT.matcher(trimmed).find() && !RATING_SPACE_COUNT.matcher(trimmed).find() && !TRIP_COUNT.matcher(trimmed).find() && !isOriginLabel(normalized) && !isDestinationLabel(normalized) && !isStopLabel(normalized)) {
                result = true;
            }
        }
        return result;
    }

    /** An address candidate with a postal code, a street word, several commas or number and separator. */
    public static boolean isStrongAddress(String line) {
        // Strong means it passes looksLikeAddress and also has a postal code or street word, two
        // commas, or a digit with a comma or " - ". "Rua A" is strong through "rua", "Lagoa,
        // Norte, SC" through its two commas, and "Bloco 2 - Hospital Central" through a digit and
        // " - ". "Hospital Central" alone is not strong.
        if (!looksLikeAddress(line)) {
            return false;
        }
        String normalized = normalize(line);
        if (!POSTAL_CODE.matcher(line).find()) {
            Pattern streetWords = Pattern.compile(".*\\b(rua|r\\.|avenida|av\\.|rodovia|estrada|travessa|servidao|beco|alameda|praca|acesso|bairro|centro|br-|sc-|sp-|rs-|pr-)\\b.*");
            if (!streetWords.matcher(normalized).matches()) {
                Pattern letters = Pattern.compile(".*[A-Za-zÀ-ÿ].*");
                if (letters.matcher(line).matches()) {
                    int length = line.length();
                    int commaCount = 0;
                    for (int index = 0; index < length; index++) {
                        if (line.charAt(index) == ',') {
                            commaCount++;
                        }
                    }
                    if (commaCount >= 2) {
                        return true;
                    }
                }
                Pattern digits = Pattern.compile(".*\\d.*");
                if (digits.matcher(line).matches()) {
                    Pattern lettersAgain = Pattern.compile(".*[A-Za-zÀ-ÿ].*");
                    if (lettersAgain.matcher(line).matches()) {
                        // A digit and a letter still need a comma or a spaced dash: "Hospital
                        // Central, 200" passes and "Hospital Central 200" does not.
                        if (!StringsKt.contains(line, ",", false)) {
                            return StringsKt.contains(line, " - ", false);
                        }
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /** Parses a number that may use Brazilian thousands dots and decimal comma. */
    public static double parseBrDecimal(String value) {
        // With a comma present, every dot is a thousands separator and the comma is the decimal
        // point, so "1.234,56" becomes 1234.56. Without a comma the string goes to
        // Double.parseDouble unchanged, so "12.50" gives 12.5 and "1.234" gives 1.234.
        // Double.parseDouble throws NumberFormatException on non-numeric text; every call in this
        // class passes a captured numeric group.
        return Double.parseDouble(StringsKt.contains(value, ",", false) ? StringsKt.replace(StringsKt.replace(value, ".", "", false), ',', '.', false) : value);
    }

    /**
     * Returns null as soon as any check fails, so a non-null offer always has exactly one accepted
     * fare and passes the price, distance and minute ranges. platform selects the fare pattern,
     * how pairs are counted, the extra UBER checks and the NINETYNINE distance adjustment.
     */
    public static final RideOffer parseTrip(String raw, boolean radarFallback, Platform platform) {
        // The two codes replaced with spaces become plain spaces for the \s-based patterns, and
        // the code mapped to '-' becomes an ASCII hyphen so the dash separators match.
        String text = StringsKt.replace(StringsKt.replace(StringsKt.replace(raw, (char) 160, ' ', false), (char) 8239, ' ', false), (char) 8722, '-', false);
        Platform uber = Platform.UBER;
        // UBER text is first rewritten by TripTextParser.normalizeMinutes and priced with
        // TripTextParser.MONEY_PATTERN. Every later match on text sees the rewritten form, while
        // some UBER checks below read raw.
        if (platform == uber) {
            text = TripTextParser.normalizeMinutes(text);
        }
        Pattern moneyPattern = platform == uber ? TripTextParser.MONEY_PATTERN : MONEY;
        Matcher matcher = moneyPattern.matcher(text);
        String priceToken = "";
        double price = 0.0d;
        int priceCount = 0;
        // For each price match, before holds at most the 60 characters ending at the price, after
        // holds the whole rest of the text, and line is the full line containing the price,
        // bounded by the nearest line breaks.
        while (matcher.find()) {
            String after = text.substring(matcher.end());
            String before = text.substring((int) Math.max(0.0d, matcher.start() - 60), matcher.start());
            int start = matcher.start();
            int end = matcher.end();
            // The backward search starts at start - 1, so a price that begins its line finds the
            // break just before it. A price at index 0 finds none, and lineStart becomes 0.
            int lineStart = StringsKt.lastIndexOf(text, '\n', Math.max(0, start - 1), false);
            int lineEnd = StringsKt.indexOf(text, '\n', Math.max(end, 0), false);
            if (lineStart < 0) {
                lineStart = 0;
            } else {
                lineStart++;
            }
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String line = text.substring(lineStart, lineEnd);
            // rates, included extras, tolls and tips are not the fare
            if (!PER_UNIT_SUFFIX.matcher(after).find() && !INCLUDED_SUFFIX.matcher(after).find() && !EXTRA_PREFIX.matcher(before).find() && (platform != uber || (!TOLL_TIP_PREFIX.matcher(before).find() && !TOLL_TIP_SUFFIX.matcher(after).find()))) {
                // NINETYNINE also skips a price whose whole line mentions a fee, bonus, toll,
                // incentive or included value.
                if (platform == Platform.NINETYNINE) {
                    String normalizedLine = normalize(line);
                    if (StringsKt.contains(normalizedLine, "por dirigir entre areas", false) || StringsKt.contains(normalizedLine, "taxa de parada", false) || StringsKt.contains(normalizedLine, "taxa incluida", false) || StringsKt.contains(normalizedLine, "taxa inclusa", false) || StringsKt.contains(normalizedLine, "bonus", false) || StringsKt.contains(normalizedLine, "adicional", false) || StringsKt.contains(normalizedLine, "pedagio", false) || StringsKt.contains(normalizedLine, "valor incluido", false) || StringsKt.contains(normalizedLine, "valor inclus", false) || StringsKt.contains(normalizedLine, "para embarque", false) || StringsKt.contains(normalizedLine, "incentivo", false) || StringsKt.contains(normalizedLine, "tarifa base dinamica", false)) {
                        continue;
                    }
                }
                price = parseBrDecimal(matcher.group(1));
                priceToken = matcher.group(1);
                priceCount++;
                // Other platforms keep scanning so that a second accepted price is caught, while
                // NINETYNINE stops at its first one. "R$ 18,90" followed by "R$ 21,00" gives null
                // for UBER but 18.90 for NINETYNINE.
                if (platform != Platform.NINETYNINE) {
                    // more than one fare makes the screen ambiguous
                    if (priceCount > 1) {
                        return null;
                    }
                    continue;
                }
                break;
            }
        }
        // When no price was accepted, the method returns null here.
        if (priceCount != 1) {
            return null;
        }
        boolean approximate;
        double minutes;
        double distanceKm;
        // UBER sums every time-then-distance pair in the whole text, which covers both the pickup
        // and the trip. "6 min (1,8 km)" and "22 min (11,2 km)" give minutes 28 and distanceKm
        // 13.0.
        if (platform == uber) {
            Matcher pairMatcher = TIME_THEN_DISTANCE.matcher(text);
            int pairCount = 0;
            approximate = false;
            minutes = 0.0d;
            distanceKm = 0.0d;
            while (pairMatcher.find()) {
                pairCount++;
                // Any pair starting with "<" or "menos de" marks the offer as approximate, and
                // nothing later in the method clears the flag.
                approximate |= pairMatcher.group(1) != null;
                // Hours count 60 minutes each, so "1 h e 5 min" adds 60 * 1 + 5 = 65.
                double hourMinutes = pairMatcher.group(2) == null ? 0.0d : 60 * parseBrDecimal(pairMatcher.group(2));
                minutes = parseBrDecimal(pairMatcher.group(3)) + hourMinutes + minutes;
                double distance = parseBrDecimal(pairMatcher.group(4));
                if (!StringsKt.equals(pairMatcher.group(5), "km", true)) {
                    distance /= 1000;
                }
                distanceKm += distance;
            }
            // When there are not exactly two pairs but isOfferScreen accepts the text, separate
            // DURATION and DISTANCE sums take over. They are used only if each count is exactly
            // two, and the approximate flag from the pair pass is kept.
            if (pairCount != 2 && isOfferScreen(text, platform)) {
                Matcher durationMatcher = DURATION.matcher(text);
                Matcher distanceMatcher = DISTANCE.matcher(text);
                int durationCount = 0;
                double durationSum = 0.0d;
                while (durationMatcher.find()) {
                    durationCount++;
                    double hourMinutes = durationMatcher.group(1) == null ? 0.0d : 60 * parseBrDecimal(durationMatcher.group(1));
                    durationSum += parseBrDecimal(durationMatcher.group(2)) + hourMinutes;
                }
                int distanceCount = 0;
                double distanceSum = 0.0d;
                while (distanceMatcher.find()) {
                    double distance = parseBrDecimal(distanceMatcher.group(1));
                    distanceCount++;
                    if (!StringsKt.equals(distanceMatcher.group(2), "km", true)) {
                        distance /= 1000;
                    }
                    distanceSum += distance;
                }
                if (durationCount == 2 && distanceCount == 2) {
                    distanceKm = distanceSum;
                    pairCount = 2;
                    minutes = durationSum;
                }
            }
            // Exactly two pairs pass. A single pair passes only when the text contains "total",
            // and any other count returns null.
            if (pairCount != 2) {
                if (pairCount != 1) {
                    return null;
                }
                String lowerCase = text.toLowerCase(Locale.ROOT);
                if (!StringsKt.contains(lowerCase, "total", false)) {
                    return null;
                }
            }
        } else {
            // Splits on line breaks and drops trailing empty lines: the iterator walks back to the
            // last non-empty line and take keeps everything up to it. If every line is empty, the
            // list stays empty. The same step appears twice more below.
            Regex lineRegex = new Regex("\r?\n");
            List splitLines = lineRegex.split(text, 0);
            Collection lines = CollectionsKt.emptyList();
            if (!splitLines.isEmpty()) {
                ListIterator listIterator = splitLines.listIterator(splitLines.size());
                while (listIterator.hasPrevious()) {
                    if (((String) listIterator.previous()).length() != 0) {
                        lines = CollectionsKt.take(splitLines, listIterator.nextIndex() + 1);
                        break;
                    }
                }
            }
            String[] lineArray = (String[]) lines.toArray(new String[0]);
            int pairCount = 0;
            approximate = false;
            distanceKm = 0.0d;
            minutes = 0.0d;
            // Each line contributes at most one pair, with time-first tried before distance-first,
            // so two pairs written on one line count as one.
            for (String line : lineArray) {
                Matcher timeFirst = TIME_THEN_DISTANCE.matcher(line);
                if (timeFirst.find()) {
                    pairCount++;
                    approximate |= timeFirst.group(1) != null;
                    double hourMinutes = timeFirst.group(2) == null ? 0.0d : 60 * parseBrDecimal(timeFirst.group(2));
                    minutes = parseBrDecimal(timeFirst.group(3)) + hourMinutes + minutes;
                    double distance = parseBrDecimal(timeFirst.group(4));
                    if (!StringsKt.equals(timeFirst.group(5), "km", true)) {
                        distance /= 1000;
                    }
                    distanceKm += distance;
                } else {
                    Matcher distanceFirst = DISTANCE_THEN_TIME.matcher(line);
                    if (distanceFirst.find()) {
                        double distance = parseBrDecimal(distanceFirst.group(1));
                        pairCount++;
                        if (!StringsKt.equals(distanceFirst.group(2), "km", true)) {
                            distance /= 1000;
                        }
                        distanceKm += distance;
                        double hourMinutes = distanceFirst.group(3) == null ? 0.0d : parseBrDecimal(distanceFirst.group(3)) * 60;
                        minutes = parseBrDecimal(distanceFirst.group(4)) + hourMinutes + minutes;
                    }
                }
            }
            // With no pair on any line, up to three DURATION and three DISTANCE matches over the
            // whole text are summed, and the pair count becomes the smaller count. If either side
            // has no match, pairCount stays 0 and the method returns null.
            if (pairCount == 0) {
                Matcher durationMatcher = DURATION.matcher(text);
                int durationCount;
                for (durationCount = 0; durationMatcher.find() && durationCount < 3; durationCount++) {
                    double hourMinutes = durationMatcher.group(1) == null ? 0.0d : 60 * parseBrDecimal(durationMatcher.group(1));
                    minutes = parseBrDecimal(durationMatcher.group(2)) + hourMinutes + minutes;
                }
                Matcher distanceMatcher = DISTANCE.matcher(text);
                int distanceCount;
                for (distanceCount = 0; distanceMatcher.find() && distanceCount < 3; distanceCount++) {
                    double distance = parseBrDecimal(distanceMatcher.group(1));
                    if (!StringsKt.equals(distanceMatcher.group(2), "km", true)) {
                        distance /= 1000;
                    }
                    distanceKm += distance;
                }
                if (durationCount > 0 && distanceCount > 0) {
                    pairCount = Math.min(durationCount, distanceCount);
                }
            }
            if (pairCount < 1) {
                return null;
            }
        }
        // For NINETYNINE the distance may be replaced by the fare divided by the shown per-km
        // price; adjustPriceByKm decides.
        if (platform == Platform.NINETYNINE) {
            distanceKm = adjustPriceByKm(price, distanceKm, text);
        }
        if (platform == uber) {
            // Rejects zero totals, and also rejects when the summed minutes fall more than 0.01
            // short of the value TripTextParser.maxMinutes gives for raw.
            if (minutes <= 0.0d || distanceKm <= 0.0d || minutes + 0.01d < TripTextParser.maxMinutes(raw)) {
                return null;
            }
            // Each TripTextParser.DURATION_PATTERN match in raw whose group 2 did not take part is
            // checked with LEADING_NUMBER_PATTERN against the rest of raw; a hit rejects the whole
            // text.
            Matcher durationMatcher = TripTextParser.DURATION_PATTERN.matcher(raw);
            while (durationMatcher.find()) {
                if (durationMatcher.group(2) == null) {
                    String rest = raw.substring(durationMatcher.end());
                    if (TripTextParser.LEADING_NUMBER_PATTERN.matcher(rest).find()) {
                        return null;
                    }
                }
            }
            // When TripTextParser.LONG_TRIP_PATTERN matches raw, the summed minutes plus one
            // minute of slack must reach its group 1 value.
            Matcher longTripMatcher = TripTextParser.LONG_TRIP_PATTERN.matcher(raw);
            if (longTripMatcher.find() && minutes + 1 < Double.parseDouble(longTripMatcher.group(1))) {
                return null;
            }
            // implausible average speed
            if (distanceKm >= 10.0d && 60 * distanceKm / minutes > 180.0d) {
                // For example, 30 km in 8 minutes gives 60 * 30 / 8 = 225 km/h and is rejected.
                // Trips under 10 km skip this test.
                return null;
            }
            // Collects the shown per-km rates. Two positive rates more than 0.011 apart count as
            // conflicting and disable the rate test; otherwise the last positive rate is used.
            Matcher ratePerKmMatcher = TripTextParser.PRICE_PER_KM_PATTERN.matcher(text);
            boolean conflictingRates = false;
            double ratePerKm = 0.0d;
            while (ratePerKmMatcher.find()) {
                double value = TripTextParser.parseNumber(ratePerKmMatcher.group(1));
                if (!(value <= 0.0d)) {
                    if (ratePerKm > 0.0d && Math.abs(ratePerKm - value) > 0.011d) {
                        conflictingRates = true;
                    }
                    ratePerKm = value;
                }
            }
            boolean wholeNumberToken = StringsKt.indexOf(priceToken, ',', 0, false) < 0 && StringsKt.indexOf(priceToken, '.', 0, false) < 0;
            // checks the fare against the shown price per km; a whole-number token may be in cents
            priceCheck:
            {
                // Example: a fare of 25,90 over 14 km gives 1.85 per km. A shown 1,85/km lies
                // within max(0.011, 1.5% of 1.85 = 0.02775), so the price stands.
                if (!conflictingRates && ratePerKm > 0.0d) {
                    double farePerKm = price / distanceKm;
                    double difference = Math.abs(farePerKm - ratePerKm);
                    double tolerance = ratePerKm * 0.015d;
                    if (difference <= Math.max(0.011d, tolerance)) {
                        break priceCheck;
                    }
                    // A token like "2590" is parsed as 2590 and gives 185 per km. Divided by 100
                    // it gives 25.90 and 1.85 per km, which matches the rate, so the price becomes
                    // 25.90.
                    if (wholeNumberToken && priceToken.length() >= 3) {
                        double cents = price / 100;
                        if (Math.abs(cents / distanceKm - ratePerKm) <= Math.max(0.011d, tolerance)) {
                            price = cents;
                            break priceCheck;
                        }
                    }
                    // A fare at 20 or more times, or at most 0.05 times, the shown rate cannot be
                    // reconciled. NaN marks it so the check after the block returns null. Ratios
                    // in between keep the price and fall through to the whole-number test.
                    double ratio = farePerKm / ratePerKm;
                    if (ratio >= 20.0d || ratio <= 0.05d) {
                        price = Double.NaN;
                        break priceCheck;
                    }
                }
                // This runs when there is no usable single rate, or when the rate test fell
                // through. A whole-number token of three or more digits that gives 20 or more per
                // km, such as "2590" over 14 km, is rejected.
                if (wholeNumberToken && priceToken.length() >= 3 && price / distanceKm >= 20.0d) {
                    price = Double.NaN;
                }
            }
            if (Double.isNaN(price)) {
                return null;
            }
        }
        // These ranges apply to every platform; for example, a 2000-minute trip or a fare above
        // 10000 is refused.
        if (price <= 0.0d || price > 10000.0d || distanceKm <= 0.0d || distanceKm > 1500.0d || minutes <= 0.0d || minutes > 1440.0d) {
            return null;
        }
        ArrayList<String> stops = new ArrayList<>();
        Regex addressRegex = new Regex("\\r?\\n");
        List addressSplit = addressRegex.split(text, 0);
        Collection addressLines = CollectionsKt.emptyList();
        if (!addressSplit.isEmpty()) {
            ListIterator listIterator = addressSplit.listIterator(addressSplit.size());
            while (listIterator.hasPrevious()) {
                if (((String) listIterator.previous()).length() != 0) {
                    addressLines = CollectionsKt.take(addressSplit, listIterator.nextIndex() + 1);
                    break;
                }
            }
        }
        String[] addressArray = (String[]) addressLines.toArray(new String[0]);
        // Cleaned lines are trimmed, have inner whitespace runs collapsed to one space, and drop
        // empty lines. Every address helper below indexes into this list.
        ArrayList<String> cleanLines = new ArrayList<>();
        for (String textLine : addressArray) {
            int end = textLine.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                boolean blank = Intrinsics.compare(textLine.charAt(!startFound ? start : end), ' ') <= 0;
                if (startFound) {
                    if (!blank) {
                        break;
                    }
                    end--;
                } else if (blank) {
                    start++;
                } else {
                    startFound = true;
                }
            }
            String trimmed = textLine.subSequence(start, end + 1).toString();
            Pattern spaces = Pattern.compile("\\s+");
            String collapsed = spaces.matcher(trimmed).replaceAll(" ");
            if (collapsed.length() != 0) {
                cleanLines.add(collapsed);
            }
        }
        String destination = "";
        String origin = "";
        int size = cleanLines.size();
        int index = 0;
        // A line that is an origin, destination or stop label takes its address from
        // addressNearLabel. A later label of the same kind overwrites the earlier value, even with
        // "". Stops are kept once each, in order.
        while (index < size) {
            String label = normalize(cleanLines.get(index));
            if (isOriginLabel(label)) {
                origin = addressNearLabel(cleanLines, index);
            } else if (isDestinationLabel(label)) {
                destination = addressNearLabel(cleanLines, index);
            } else if (isStopLabel(label)) {
                String stop = addressNearLabel(cleanLines, index);
                if (stop.length() != 0 && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
            index++;
        }
        // Collects the indexes of lines holding a time/distance pair in either order.
        ArrayList<Integer> pairLines = new ArrayList<>();
        int lineCount = cleanLines.size();
        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            String cleanLine = cleanLines.get(lineIndex);
            if (TIME_THEN_DISTANCE.matcher(cleanLine).find() || DISTANCE_THEN_TIME.matcher(cleanLine).find()) {
                pairLines.add(Integer.valueOf(lineIndex));
            }
        }
        if (pairLines.size() >= 2) {
            int firstPair = pairLines.get(0).intValue();
            int secondPair = pairLines.get(1).intValue();
            int lastPair = pairLines.get(pairLines.size() - 1).intValue();
            String originCandidate = firstAddressInRange(cleanLines, firstPair + 1, secondPair);
            String destinationCandidate = longestAddressInRange(cleanLines, lastPair + 1, cleanLines.size());
            if (originCandidate.length() == 0) {
                originCandidate = longestAddressInRange(cleanLines, (int) Math.max(0.0d, firstPair - 3), firstPair);
            }
            if (originCandidate.length() == 0) {
                originCandidate = fallbackAddressInRange(cleanLines, firstPair + 1, secondPair);
            }
            if (destinationCandidate.length() == 0) {
                destinationCandidate = fallbackAddressInRange(cleanLines, lastPair + 1, cleanLines.size());
            }
            if (originCandidate.length() != 0) {
                origin = originCandidate;
            }
            if (destinationCandidate.length() != 0) {
                destination = destinationCandidate;
            }
            // addresses between inner time/distance pairs are intermediate stops
            for (int pair = 1; pair < pairLines.size() - 1; pair++) {
                String stop = firstAddressInRange(cleanLines, pairLines.get(pair).intValue() + 1, pairLines.get(pair + 1).intValue());
                // A stop equal to the origin or destination (ignoring case), or already listed, is
                // skipped.
                if (stop.length() != 0 && !stop.equalsIgnoreCase(origin) && !stop.equalsIgnoreCase(destination) && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        // If origin or destination is still missing, the distinct strong address lines are
        // collected in order. With fewer than two pair lines, the first fills the origin, and the
        // last fills the destination only when there are two or more. With two or more pair lines,
        // either end is filled only when there are at least two strong lines.
        if (origin.length() == 0 || destination.length() == 0) {
            ArrayList<String> strongAddresses = new ArrayList<>();
            for (String cleanLine : cleanLines) {
                if (isStrongAddress(cleanLine) && !strongAddresses.contains(cleanLine)) {
                    strongAddresses.add(cleanLine);
                }
            }
            if (pairLines.size() < 2) {
                if (origin.length() == 0 && strongAddresses.size() >= 1) {
                    origin = strongAddresses.get(0);
                }
                if (destination.length() == 0 && strongAddresses.size() >= 2) {
                    destination = strongAddresses.get(strongAddresses.size() - 1);
                }
            } else if (strongAddresses.size() >= 2) {
                if (origin.length() == 0) {
                    origin = strongAddresses.get(0);
                }
                if (destination.length() == 0) {
                    destination = strongAddresses.get(strongAddresses.size() - 1);
                }
            }
        }
        // The first line, top to bottom, that matches any rule wins, and within a line the rules
        // are tried in the order written. Each line is compared after normalize() and space
        // collapsing, either whole or by its leading word, and a line of just "plus" maps to
        // 99Plus.
        Regex categoryRegex = new Regex("\\r?\\n");
        List categorySplit = categoryRegex.split(text, 0);
        Collection categoryLines = CollectionsKt.emptyList();
        if (!categorySplit.isEmpty()) {
            ListIterator listIterator = categorySplit.listIterator(categorySplit.size());
            while (listIterator.hasPrevious()) {
                if (((String) listIterator.previous()).length() != 0) {
                    categoryLines = CollectionsKt.take(categorySplit, listIterator.nextIndex() + 1);
                    break;
                }
            }
        }
        String[] categoryArray = (String[]) categoryLines.toArray(new String[0]);
        int categoryCount = categoryArray.length;
        String category = "";
        int categoryIndex = 0;
        while (categoryIndex < categoryCount) {
            String normalizedLine = normalize(categoryArray[categoryIndex]);
            Pattern spaces = Pattern.compile("\\s+");
            String collapsed = spaces.matcher(normalizedLine).replaceAll(" ");
            if (collapsed.equals("comfort") || collapsed.startsWith("comfort ")) {
                category = "Comfort";
                break;
            }
            if (collapsed.equals("black") || collapsed.equals("uber black") || collapsed.startsWith("black ") || collapsed.startsWith("uber black ")) {
                category = "Black";
                break;
            }
            // A bare "x" line means X on any platform, while "uber x" with a space counts only for
            // Platform.UBER.
            if (collapsed.equals("x") || collapsed.equals("uberx") || collapsed.startsWith("uberx ") || platform == Platform.UBER && (collapsed.equals("uber x") || collapsed.startsWith("uber x "))) {
                category = "X";
                break;
            }
            if (collapsed.equals("99pop") || collapsed.startsWith("99pop ") || StringsKt.contains(collapsed, "pop nova", false)) {
                category = "99Pop";
                break;
            }
            if (collapsed.equals("99plus") || collapsed.startsWith("99plus ") || collapsed.equals("plus") || collapsed.startsWith("plus ")) {
                category = "99Plus";
                break;
            }
            if (StringsKt.contains(collapsed, "99electric", false) || StringsKt.contains(collapsed, "electric-pro", false)) {
                category = "99electric-Pro";
                break;
            }
            if (StringsKt.contains(collapsed, "negocia nova", false)) {
                category = "99Negocia";
                break;
            }
            categoryIndex++;
        }
        // The first TRIP_COUNT match wins. If parsing fails, the catch leaves tripCount at -1.
        Matcher tripCountMatcher = TRIP_COUNT.matcher(text);
        int tripCount = -1;
        if (tripCountMatcher.find()) {
            try {
                String countText = tripCountMatcher.group(1);
                tripCount = Integer.parseInt(countText);
            } catch (Exception e) {
                tripCount = -1;
            }
        }
        // The rating-with-count patterns are tried in order: parenthesised, bullet-separated, then
        // space-separated. The first pattern that finds anything is used, even if a later one
        // would give a valid value.
        Matcher ratingMatcher = RATING_WITH_COUNT.matcher(text);
        boolean found = ratingMatcher.find();
        if (!found) {
            ratingMatcher = RATING_DOT_COUNT.matcher(text);
            found = ratingMatcher.find();
        }
        if (!found) {
            ratingMatcher = RATING_SPACE_COUNT.matcher(text);
            found = ratingMatcher.find();
        }
        double rating;
        if (found) {
            rating = parseBrDecimal(ratingMatcher.group(1));
            // Values above 5 can pass the pattern, e.g. "5,99". They are reset to 0 so the
            // labelled and star patterns still get a chance.
            if (rating < 1.0d || rating > 5.0d) {
                rating = 0.0d;
            }
            // The count in group 2 fills tripCount only when TRIP_COUNT found none.
            if (tripCount < 0) {
                try {
                    String countText = ratingMatcher.group(2);
                    tripCount = Integer.parseInt(countText);
                } catch (Exception e) {
                    tripCount = -1;
                }
            }
        } else {
            rating = 0.0d;
        }
        // Labelled ratings, then star-suffixed ones, are tried only while no valid rating exists.
        // An out-of-range value leaves the rating at 0.
        if (rating <= 0.0d) {
            Matcher labeledMatcher = RATING_LABELED.matcher(text);
            if (labeledMatcher.find()) {
                double labeledRating = parseBrDecimal(labeledMatcher.group(1));
                if (labeledRating >= 1.0d && labeledRating <= 5.0d) {
                    rating = labeledRating;
                }
            }
        }
        if (rating <= 0.0d) {
            Matcher starMatcher = RATING_STAR_SUFFIX.matcher(text);
            if (starMatcher.find()) {
                double starRating = parseBrDecimal(starMatcher.group(1));
                if (starRating >= 1.0d && starRating <= 5.0d) {
                    rating = starRating;
                }
            }
        }
        // The standalone-line rating is tried only for UBER, and only when every other pattern
        // gave nothing usable.
        double finalRating = platform == uber && rating <= 0.0d ? extractStandaloneRating(text) : rating;
        // The stored text is the untouched raw input for UBER and the space-cleaned text
        // otherwise. A null platform gets the display name "App de transporte".
        return new RideOffer(price, distanceKm, minutes, isRadarOffer(text, radarFallback), approximate, origin, destination, stops, platform == uber ? raw : text, finalRating, tripCount, category, platform == null ? "App de transporte" : platform.displayName);
    }

    /**
     * Each block is parsed as a NINETYNINE offer with radarFallback false, and blocks that fail
     * parsing are left out of the result.
     */
    public static final ArrayList<RideOffer> parseAllTrips(String raw) {
        LinkedHashMap<Object, RideOffer> tripsByKey = new LinkedHashMap<>();
        String text = StringsKt.replace(StringsKt.replace(raw, (char) 160, ' ', false), (char) 8239, ' ', false);
        Regex lineRegex = new Regex("\\r?\\n");
        List splitLines = lineRegex.split(text, 0);
        Collection lines = CollectionsKt.emptyList();
        if (!splitLines.isEmpty()) {
            ListIterator listIterator = splitLines.listIterator(splitLines.size());
            while (listIterator.hasPrevious()) {
                if (((String) listIterator.previous()).length() != 0) {
                    lines = CollectionsKt.take(splitLines, listIterator.nextIndex() + 1);
                    break;
                }
            }
        }
        String[] lineArray = (String[]) lines.toArray(new String[0]);
        ArrayList<String> blocks = new ArrayList<>();
        StringBuilder sb = null;
        // Lines before the first marker line belong to no block, because sb is still null, and are
        // dropped. Each kept line is stored with a trailing '\n' so parseTrip can split it again.
        for (String line : lineArray) {
            String normalized = normalize(line);
            Pattern spaces = Pattern.compile("\\s+");
            String collapsed = spaces.matcher(normalized).replaceAll(" ");
            // a payment or category line starts a new offer card
            if (StringsKt.contains(collapsed, "pgto. no app", false) || collapsed.equals("pgto no app") || StringsKt.contains(collapsed, "pagamento no app", false) || collapsed.startsWith("pop nova") || collapsed.startsWith("negocia nova") || collapsed.startsWith("99pop") || collapsed.startsWith("99plus") || collapsed.equals("plus") || collapsed.startsWith("plus ") || collapsed.equals("pop") || collapsed.startsWith("pop ")) {
                if (sb != null && sb.length() > 0) {
                    blocks.add(sb.toString());
                }
                sb = new StringBuilder();
            }
            if (sb != null) {
                sb.append(line);
                sb.append('\n');
            }
        }
        if (sb != null && sb.length() > 0) {
            blocks.add(sb.toString());
        }
        // With no marker line at all, the whole text is parsed as a single offer.
        if (blocks.isEmpty()) {
            blocks.add(text);
        }
        for (String block : blocks) {
            RideOffer route = parseTrip(block, false, Platform.NINETYNINE);
            if (route != null) {
                // Offers are keyed by RideOffer.key(). A later offer with an equal key replaces
                // the earlier value but keeps the earlier position in the result.
                tripsByKey.put(route.key(), route);
            }
        }
        return new ArrayList<>(tripsByKey.values());
    }

    /** Replaces the distance by fare / shown price per km when the two differ by 8% or more. */
    public static final double adjustPriceByKm(double fare, double km, String raw) {
        // Returns a distance, not a price. A non-positive fare or km, or a null raw, returns km
        // unchanged.
        if (fare <= 0.0d || km <= 0.0d || raw == null) {
            return km;
        }
        Matcher matcher = PRICE_PER_KM.matcher(raw);
        // Rates outside (0.05, 100], and rates whose derived distance falls outside (0.05, 1500],
        // are skipped. The first usable rate decides, and later rates are ignored.
        while (matcher.find()) {
            double ratePerKm = parseBrDecimal(matcher.group(1));
            if (!(ratePerKm <= 0.05d) && !(ratePerKm > 100.0d)) {
                double derivedKm = fare / ratePerKm;
                if (!(derivedKm <= 0.05d) && !(derivedKm > 1500.0d)) {
                    // Example: a fare of 30 at a rate of 2,00 gives 15 km. A parsed 12 km is 20%
                    // off and becomes 15, while 14.5 km is 3.3% off and is kept.
                    return Math.abs(km - derivedKm) / derivedKm >= 0.08d ? derivedKm : km;
                }
            }
        }
        return km;
    }

    /**
     * Rescans the whole text on every call. position is inside when start <= position < end for
     * any match, so the index just past a match is outside.
     */
    public static boolean isInsideMatch(String text, int position, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (position >= matcher.start() && position < matcher.end()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first standalone rating line whose number lies in 1 to 5 and is not part of a
     * price, duration or distance; returns 0 when there is none.
     */
    public static double extractStandaloneRating(String raw) {
        Matcher matcher = STANDALONE_RATING.matcher(raw);
        while (matcher.find()) {
            int start = matcher.start(1);
            // \s in MONEY and DURATION also spans line breaks. So "R$" on one line and "4.87" on
            // the next form one price, and "4.87" followed by a "min" line forms a duration; both
            // are skipped.
            if (!isInsideMatch(raw, start, MONEY) && !isInsideMatch(raw, start, DURATION) && !isInsideMatch(raw, start, DISTANCE)) {
                double rating = parseBrDecimal(matcher.group(1));
                // The leading 1-5 digit still allows values like "5.50". Such a value is skipped,
                // and the search moves on to the next matching line.
                if (rating >= 1.0d && rating <= 5.0d) {
                    return rating;
                }
            }
        }
        return 0.0d;
    }
}
