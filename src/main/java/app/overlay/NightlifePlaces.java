/*
 * Keeps a list of nightlife places as one JSON array string under the preference key
 * "nightlifePlaces", and finds those places in route text. Writers validate a payload with
 * validatePlace, build a normalized record with buildPlace and commit the whole array back.
 * Duplicates are detected by comparing addressKey strings. findPlaces compiles the stored places
 * into PlaceRecord objects, caching them in the static fields while the stored string is
 * unchanged, and hands each route string to matchPlaces. A match is tried first by address and
 * then by name. saveReport routes nightlife reports here and sends risk and bad_road reports to
 * RiskZoneStore.
 */
package app.overlay;

import android.content.Context;

import br.com.zalnevel.driver.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local nightlife-places registry and route matching. Handles add/update/remove/save
 * of the stored nightlife places, validation, and matching places by name or address
 * against route text.
 */
public final class NightlifePlaces {
    /** Lock guarding the compiled-places cache. */
    public static final NightlifePlaces lock = new NightlifePlaces();
    /** Compiled places, reused while the stored JSON equals {@link #cachedPlacesJson}. */
    public static ArrayList cachedPlaces = new ArrayList();
    /**
     * Starts as null, so the first findPlaces call always compiles the places. Afterwards it holds
     * the exact string that cachedPlaces was built from.
     */
    public static String cachedPlacesJson = null;

    /** Adds a user-registered place: validates, rejects duplicates by normalized
     *  address, prepends to the stored list, and refreshes the dashboard. */
    public static final synchronized JSONObject addPlace(Context context, JSONObject payload) {
        // Returns a JSON result with "ok" and, on failure, an "error" message for the user. A
        // JSONException returns the result with no keys, which optBoolean("ok") reads as false.
        Intrinsics.checkNotNullParameter(context, "c");
        JSONObject result = new JSONObject();
        try {
            String error = validatePlace(payload);
            // validatePlace returns an empty string only when every check passes. Any other value
            // is the message to show.
            if (error.length() == 0) {
                JSONArray places = loadPlaces(context);
                String addressKey = addressKey(payload);
                int i = 0;
                // Scans every stored entry for the same addressKey, so no two stored places share
                // street, number, city and state. Entries that are not objects are skipped.
                for (int length = places.length(); i < length; i++) {
                    JSONObject place = places.optJSONObject(i);
                    if (place != null && Intrinsics.areEqual(addressKey, addressKey(place))) {
                        return result.put("ok", false).put("error", "Este endereço e número já estão cadastrados em Vida noturna.");
                    }
                }
                // The new entry gets a fresh random id and source "user".
                JSONObject newPlace = buildPlace("user", payload);
                // The new place is put first, and the old entries follow in their original order,
                // so the newest place leads the list.
                JSONArray updated = new JSONArray().put(newPlace);
                int i2 = 0;
                for (int length2 = places.length(); i2 < length2; i2++) {
                    updated.put(places.get(i2));
                }
                // The result is reported only after commit() returns true. The dashboard cache is
                // cleared only after a successful write.
                if (OfferUtils.prefs(context).edit().putString("nightlifePlaces", updated.toString()).commit()) {
                    BetaHelper.clearZoneCache(context);
                    return result.put("ok", true).put("place", newPlace);
                }
                return result.put("ok", false).put("error", "Não foi possível salvar o local.");
            }
            return result.put("ok", false).put("error", error);
        } catch (JSONException e) {
            return result;
        }
    }

    /**
     * Insert or refresh a place from the official catalog, keyed by address.
     *
     * @return 0 if unchanged, invalid or not saved,
     *         1 if added, 2 if an existing place was updated.
     */
    public static final synchronized int saveOfficialPlace(Context context, JSONObject payload) {
        // Entries are matched by addressKey, not by id. The returned 0, 1 or 2 tells callers
        // whether anything was written.
        Intrinsics.checkNotNullParameter(context, "c");
        if (validatePlace(payload).length() != 0) {
            return 0;
        }
        try {
            JSONArray stored = loadPlaces(context);
            JSONArray updated = new JSONArray();
            String addressKey = addressKey(payload);
            JSONObject official = buildPlace("official", payload);
            int i = 0;
            // Defaults to 1 (added). It becomes 2 only when an entry with the same address is
            // replaced.
            int changeResult = 1;
            boolean found = false;
            boolean refreshNeeded = false;
            for (int length = stored.length(); i < length; length = length) {
                JSONObject existing = stored.optJSONObject(i);
                if (existing != null && Intrinsics.areEqual(addressKey, addressKey(existing))) {
                    boolean distinct = false;
                    // These six fields, plus the cleaned aliases, decide whether the stored entry
                    // differs. Id and source are not compared.
                    for (String field : new String[]{"type", "name", "street", "number", "city", "state"}) {
                        if (!Intrinsics.areEqual(official.optString(field), existing.optString(field))) {
                            distinct = true;
                        }
                    }
                    // The stored aliases are cleaned the same way buildPlace cleaned the new ones,
                    // so two lists that differ only in whitespace or in duplicates compare equal.
                    if (!Intrinsics.areEqual(official.optJSONArray("aliases").toString(),
                            cleanAliases(existing.optJSONArray("aliases")).toString())) {
                        distinct = true;
                    }
                    if (!distinct) {
                        // Same data already stored: nothing to write.
                        return 0;
                    }
                    // The stored entry keeps its id and source.
                    official.put("id", existing.optString("id", official.optString("id")));
                    // A stored entry with no source is treated as "user". The source stays the one
                    // already stored, so a user-added place keeps "user" after an official
                    // refresh.
                    official.put("source", existing.optString("source", "user"));
                    // The dashboard cache is cleared only when the replaced entry's source is not
                    // "official". A newly appended official place leaves refreshNeeded false.
                    refreshNeeded = !"official".equals(official.optString("source"));
                    updated.put(official);
                    changeResult = 2;
                    found = true;
                } else if (existing != null) {
                    updated.put(existing);
                }
                i++;
            }
            if (!found) {
                // A place with a new address is appended at the end, unlike addPlace, which
                // prepends.
                updated.put(official);
            }
            if (OfferUtils.prefs(context).edit().putString("nightlifePlaces", updated.toString()).commit()) {
                if (refreshNeeded) {
                    BetaHelper.clearZoneCache(context);
                }
                return changeResult;
            }
            return 0;
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Turns a raw alias array into the stored form. Only the first five slots are read. Each value
     * is trimmed and must pass OfferUtils.isValidPlaceName. Later aliases with the same search key
     * are dropped. A null array gives an empty array.
     */
    public static JSONArray cleanAliases(JSONArray aliases) {
        JSONArray cleaned = new JSONArray();
        HashSet seenKeys = new HashSet();
        if (aliases != null) {
            // Keep at most the first five aliases, trimmed and unique by search key.
            int count = (int) Math.min(5.0d, aliases.length());
            for (int i = 0; i < count; i++) {
                String alias = aliases.optString(i);
                Intrinsics.checkNotNullExpressionValue(alias, "optString(...)");
                // This loop trims from both ends every character whose code is at or below a
                // space. It first advances start past leading blanks, then moves end back past
                // trailing blanks. For "  Bar  " the loop ends with start 2 and end 4, which gives
                // "Bar". An all-blank string ends with start past end and gives "".
                int end = alias.length() - 1;
                int start = 0;
                boolean startFound = false;
                while (start <= end) {
                    boolean blank = Intrinsics.compare(alias.charAt(!startFound ? start : end), ' ') <= 0;
                    if (!startFound) {
                        if (!blank) {
                            startFound = true;
                        } else {
                            start++;
                        }
                    } else {
                        if (!blank) {
                            break;
                        }
                        end--;
                    }
                }
                String trimmed = alias.subSequence(start, end + 1).toString();
                String searchKey = OfferUtils.toSearchKey(trimmed);
                // Both conditions are checked before the alias is put, so an alias that passes is
                // kept only the first time its search key is seen.
                if (OfferUtils.isValidPlaceName(trimmed) && seenKeys.add(searchKey)) {
                    cleaned.put(trimmed);
                }
            }
        }
        return cleaned;
    }

    /**
     * Builds the stored record from a payload, assuming validatePlace has already accepted it.
     * Name, street and city are trimmed. Number and state are upper-cased. The record gets a new
     * random id, the given source, and the cleaned aliases.
     */
    public static JSONObject buildPlace(String source, JSONObject payload) throws JSONException {
        JSONObject withType = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", payload.optString("type"));
        String name = payload.optString("name");
        Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
        // Same two-ended trim as in cleanAliases, applied to the name.
        int nameEnd = name.length() - 1;
        int nameStart = 0;
        boolean nameStartFound = false;
        while (nameStart <= nameEnd) {
            boolean blank = Intrinsics.compare(name.charAt(!nameStartFound ? nameStart : nameEnd), ' ') <= 0;
            if (!nameStartFound) {
                if (!blank) {
                    nameStartFound = true;
                } else {
                    nameStart++;
                }
            } else {
                if (!blank) {
                    break;
                }
                nameEnd--;
            }
        }
        JSONObject withName = withType.put("name", name.subSequence(nameStart, nameEnd + 1).toString());
        String street = payload.optString("street");
        Intrinsics.checkNotNullExpressionValue(street, "optString(...)");
        // The street is trimmed only. The prefix removal that validatePlace and addressKey apply
        // is not stored.
        int streetEnd = street.length() - 1;
        int streetStart = 0;
        boolean streetStartFound = false;
        while (streetStart <= streetEnd) {
            boolean blank = Intrinsics.compare(street.charAt(!streetStartFound ? streetStart : streetEnd), ' ') <= 0;
            if (!streetStartFound) {
                if (!blank) {
                    streetStartFound = true;
                } else {
                    streetStart++;
                }
            } else {
                if (!blank) {
                    break;
                }
                streetEnd--;
            }
        }
        JSONObject withAliases = withName.put("street", street.subSequence(streetStart, streetEnd + 1).toString())
                .put("aliases", cleanAliases(payload.optJSONArray("aliases")));
        // The stored number is whatever OfferUtils.parseHouseNumber returns, upper-cased with
        // Locale.ROOT so that a suffix letter such as "a" in "123a" is stored in the same case
        // regardless of device locale.
        String number = OfferUtils.parseHouseNumber(payload.optString("number")).toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(number, "toUpperCase(...)");
        JSONObject withNumber = withAliases.put("number", number);
        String city = payload.optString("city");
        Intrinsics.checkNotNullExpressionValue(city, "optString(...)");
        int cityEnd = city.length() - 1;
        int cityStart = 0;
        boolean cityStartFound = false;
        while (cityStart <= cityEnd) {
            boolean blank = Intrinsics.compare(city.charAt(!cityStartFound ? cityStart : cityEnd), ' ') <= 0;
            if (!cityStartFound) {
                if (!blank) {
                    cityStartFound = true;
                } else {
                    cityStart++;
                }
            } else {
                if (!blank) {
                    break;
                }
                cityEnd--;
            }
        }
        JSONObject withCity = withNumber.put("city", city.subSequence(cityStart, cityEnd + 1).toString());
        String rawState = payload.optString("state");
        Intrinsics.checkNotNullExpressionValue(rawState, "optString(...)");
        int stateEnd = rawState.length() - 1;
        int stateStart = 0;
        boolean stateStartFound = false;
        while (stateStart <= stateEnd) {
            boolean blank = Intrinsics.compare(rawState.charAt(!stateStartFound ? stateStart : stateEnd), ' ') <= 0;
            if (!stateStartFound) {
                if (!blank) {
                    stateStartFound = true;
                } else {
                    stateStart++;
                }
            } else {
                if (!blank) {
                    break;
                }
                stateEnd--;
            }
        }
        // The state is trimmed and then upper-cased, so " sc " is stored as "SC".
        String state = rawState.subSequence(stateStart, stateEnd + 1).toString().toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(state, "toUpperCase(...)");
        JSONObject built = withCity.put("state", state).put("source", source);
        Intrinsics.checkNotNullExpressionValue(built, "put(...)");
        return built;
    }

    /**
     * Checks run in a fixed order and the first failure returns its message. An empty string means
     * the place is valid. The checks cover type, street, number, city, state, name length and
     * aliases.
     */
    public static String validatePlace(JSONObject place) {
        String type = place.optString("type");
        Intrinsics.checkNotNullExpressionValue(type, "optString(...)");
        if (!isNightlifeType(type)) {
            return "Selecione o tipo do estabelecimento.";
        }
        // The street must still be non-empty after OfferUtils.stripStreetPrefix, and the raw value
        // may be at most 160 characters.
        if (OfferUtils.stripStreetPrefix(place.optString("street")).length() == 0 || place.optString("street").length() > 160) {
            return "Informe a rua ou avenida do estabelecimento.";
        }
        if (OfferUtils.parseHouseNumber(place.optString("number")).length() == 0) {
            return "Informe o número do local, como 123 ou 123A. Não use S/N ou intervalos.";
        }
        // The city needs a search key of at least two characters, and its raw value may be at most
        // 80 characters.
        if (OfferUtils.toSearchKey(place.optString("city")).length() < 2 || place.optString("city").length() > 80) {
            return "Informe a cidade do estabelecimento.";
        }
        String rawState = place.optString("state");
        Intrinsics.checkNotNullExpressionValue(rawState, "optString(...)");
        int end = rawState.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            boolean blank = Intrinsics.compare(rawState.charAt(!startFound ? start : end), ' ') <= 0;
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!blank) {
                    break;
                }
                end--;
            }
        }
        String state = rawState.subSequence(start, end + 1).toString().toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(state, "toUpperCase(...)");
        // The trimmed, upper-cased state must be exactly two letters and appear between bars in
        // the list, so "sc" passes as "SC". Bounding the lookup with bars stops a partial code
        // from matching across a neighbour.
        if (state.length() != 2 || !StringsKt.contains("|AC|AL|AP|AM|BA|CE|DF|ES|GO|MA|MT|MS|MG|PA|PB|PR|PE|PI|RJ|RN|RS|RO|RR|SC|SP|SE|TO|", "|" + state + "|", false)) {
            return "Informe uma UF válida, como SC.";
        } else if (place.optString("name").length() > 80) {
            return "O nome do local deve ter até 80 caracteres.";
        } else {
            JSONArray aliases = place.optJSONArray("aliases");
            // Aliases may be absent. If the key exists, it must hold an array of at most five
            // entries. A non-array value gives a null array while has() is true, so it falls
            // through to the five-alias message.
            if (!place.has("aliases") || (aliases != null && aliases.length() <= 5)) {
                if (aliases != null) {
                    int i = 0;
                    for (int length = aliases.length(); i < length; length = length) {
                        // Each alias must be a real JSON string of at most 80 characters. Numbers
                        // and nested values are rejected even though optString could read them.
                        if (!(aliases.opt(i) instanceof String) || aliases.optString(i).length() > 80) {
                            return "Confira os nomes alternativos do estabelecimento.";
                        }
                        i++;
                    }
                }
                return "";
            }
            return "Use até cinco nomes alternativos.";
        }
    }

    /**
     * Joins the stripped street, the parsed number and the search keys of city and state with "|".
     * For example, street "Rua X", number "12", city "Lages" and state "SC" give something like
     * "x|12|lages|sc", depending on those helpers. Two places with the same key are the same
     * address.
     */
    public static String addressKey(JSONObject place) {
        return OfferUtils.stripStreetPrefix(place.optString("street")) + "|" + OfferUtils.parseHouseNumber(place.optString("number")) + "|" + OfferUtils.toSearchKey(place.optString("city")) + "|" + OfferUtils.toSearchKey(place.optString("state"));
    }

    /**
     * A report with no type is treated as "risk". Nightlife reports are stored as places, official
     * or user by their source. Risk and bad_road reports go on to RiskZoneStore.importZone only if street,
     * label or query is non-blank. Any other type is rejected.
     */
    public static final boolean saveReport(MainActivity activity, JSONObject report) {
        // Missing type defaults to "risk", so an untyped report takes the risk path below.
        String type = report.optString("type", "risk");
        Intrinsics.checkNotNull(type);
        if (isNightlifeType(type)) {
            // Official nightlife reports succeed only when saveOfficialPlace adds or updates
            // something. An identical re-send returns 0 and so reports false.
            if ("official".equals(report.optString("source"))) {
                return saveOfficialPlace(activity, report) > 0;
            }
            return addPlace(activity, report).optBoolean("ok");
        } else if (!"risk".equals(type) && !"bad_road".equals(type)) {
            return false;
        } else {
            // The risk path requires some non-blank text in street, then label, then query. Each
            // one is trimmed and checked only when the previous one is blank. The report is
            // rejected only if all three are blank.
            String street = report.optString("street");
            Intrinsics.checkNotNullExpressionValue(street, "optString(...)");
            int streetEnd = street.length() - 1;
            int streetStart = 0;
            boolean streetStartFound = false;
            while (streetStart <= streetEnd) {
                boolean blank = Intrinsics.compare(street.charAt(!streetStartFound ? streetStart : streetEnd), ' ') <= 0;
                if (!streetStartFound) {
                    if (!blank) {
                        streetStartFound = true;
                    } else {
                        streetStart++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    streetEnd--;
                }
            }
            if (street.subSequence(streetStart, streetEnd + 1).toString().length() == 0) {
                String label = report.optString("label");
                Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
                int labelEnd = label.length() - 1;
                int labelStart = 0;
                boolean labelStartFound = false;
                while (labelStart <= labelEnd) {
                    boolean blank = Intrinsics.compare(label.charAt(!labelStartFound ? labelStart : labelEnd), ' ') <= 0;
                    if (!labelStartFound) {
                        if (!blank) {
                            labelStartFound = true;
                        } else {
                            labelStart++;
                        }
                    } else {
                        if (!blank) {
                            break;
                        }
                        labelEnd--;
                    }
                }
                if (label.subSequence(labelStart, labelEnd + 1).toString().length() == 0) {
                    String query = report.optString("query");
                    Intrinsics.checkNotNullExpressionValue(query, "optString(...)");
                    int queryEnd = query.length() - 1;
                    int queryStart = 0;
                    boolean queryStartFound = false;
                    while (queryStart <= queryEnd) {
                        boolean blank = Intrinsics.compare(query.charAt(!queryStartFound ? queryStart : queryEnd), ' ') <= 0;
                        if (!queryStartFound) {
                            if (!blank) {
                                queryStartFound = true;
                            } else {
                                queryStart++;
                            }
                        } else {
                            if (!blank) {
                                break;
                            }
                            queryEnd--;
                        }
                    }
                    if (query.subSequence(queryStart, queryEnd + 1).toString().length() == 0) {
                        return false;
                    }
                }
            }
            return RiskZoneStore.importZone(activity, report);
        }
    }

    public static final boolean isNightlifeType(String type) {
        // Exactly three type strings count as nightlife. Every other value, including risk and
        // bad_road, is rejected by validatePlace.
        return "nightlife_club".equals(type) || "nightlife_nightclub".equals(type) || "nightlife_adult".equals(type);
    }

    /**
     * An unreadable stored value is treated as an empty list. The next successful write then
     * replaces it.
     */
    public static final JSONArray loadPlaces(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        try {
            return new JSONArray(OfferUtils.prefs(context).getString("nightlifePlaces", "[]"));
        } catch (JSONException unused) {
            return new JSONArray();
        }
    }

    /**
     * Adds at most one match for one route string. It first tries an address match and returns on
     * the first success. Otherwise it looks for name matches and adds one only when the result is
     * unambiguous. Null or all-blank text adds nothing.
     */
    public static void matchPlaces(JSONArray matches, ArrayList places, String kind, String text) {
        if (text != null) {
            int end = text.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                boolean blank = Intrinsics.compare(text.charAt(!startFound ? start : end), ' ') <= 0;
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    end--;
                }
            }
            if (text.subSequence(start, end + 1).toString().length() == 0) {
                return;
            }
            // All patterns are run against OfferUtils.normalizeText output, not the raw text.
            String normalized = OfferUtils.normalizeText(text);
            // Address match: house number and street, with the state checked when present after the street.
            for (PlaceRecord record : (ArrayList<PlaceRecord>) places) {
                AddressPatterns address = record.address;
                Pattern numberPattern = address.numberPattern;
                if (numberPattern != null) {
                    Pattern streetPattern = address.streetPattern;
                    if (streetPattern != null && normalized.length() != 0) {
                        Matcher numberMatcher = numberPattern.matcher(normalized);
                        // Every number-shaped hit is parsed the same way stored numbers are,
                        // combining group 1 with the optional group 2, so that it can be compared
                        // with the record's stored number.
                        while (numberMatcher.find()) {
                            String number = OfferUtils.parseHouseNumber(numberMatcher.group(1)
                                    + (numberMatcher.group(2) == null ? "" : numberMatcher.group(2)));
                            if (Intrinsics.areEqual(address.number, number)) {
                                Matcher streetMatcher = streetPattern.matcher(normalized);
                                // For each place the street is checked only after the number has
                                // matched.
                                while (streetMatcher.find()) {
                                    String rest = normalized.substring(streetMatcher.end());
                                    Matcher stateMatcher = AddressPatterns.STATE_PATTERN.matcher(rest);
                                    // Only the text after the street is searched for a state. When
                                    // a state is found and the place has one, they must be equal,
                                    // otherwise the next street occurrence is tried. When no state
                                    // follows the street, the match stands.
                                    if (stateMatcher.find()) {
                                        String state = address.state;
                                        if (state.length() != 0 && !state.equals(stateMatcher.group(1))) {
                                            continue;
                                        }
                                    }
                                    addMatch(matches, record, kind, "address");
                                    // The first place that matches by address wins. No name
                                    // matching is done for this text.
                                    return;
                                }
                                // Only the first matching number is checked against the street.
                                // After that the scan moves to the next place.
                                break;
                            }
                        }
                    }
                }
            }
            // Name match: a single place whose city also appears wins over a single name-only match.
            Iterator iterator = places.iterator();
            // The counters make the name step all-or-nothing. nameMatch and cityMatch keep the
            // last place seen, and they are used only when exactly one place qualified.
            PlaceRecord cityMatch = null;
            PlaceRecord nameMatch = null;
            int cityMatches = 0;
            int nameMatches = 0;
            while (iterator.hasNext()) {
                PlaceRecord record = (PlaceRecord) iterator.next();
                AliasPatterns names = record.nameMatcher;
                if (normalized != null && normalized.length() != 0) {
                    Iterator patterns = names.namePatterns.iterator();
                    int nameEnd;
                    // Tries the place's name patterns in order. nameEnd is where the first
                    // successful pattern's match ends, or -1 when none matches.
                    while (true) {
                        if (!patterns.hasNext()) {
                            nameEnd = -1;
                            break;
                        }
                        Matcher matcher = ((Pattern) patterns.next()).matcher(normalized);
                        if (matcher.find()) {
                            nameEnd = matcher.end();
                            break;
                        }
                    }
                    if (nameEnd >= 0) {
                        Matcher stateMatcher = AliasPatterns.STATE_PATTERN.matcher(normalized);
                        if (stateMatcher.find()) {
                            String state = names.state;
                            // A state found in the text that differs from the place's non-empty
                            // state rules the place out.
                            if (state.length() != 0 && !state.equals(stateMatcher.group(1))) {
                                continue;
                            }
                            // Takes the text from the end of the name up to the state. If the
                            // state comes before the name end, the start is clamped to the state
                            // position and the slice is empty.
                            String beforeState = normalized.substring((int) Math.min((double) nameEnd, (double) stateMatcher.start()),
                                    stateMatcher.start());
                            // The text after the last separator before the state is read as the city.
                            int separator = (int) Math.max(StringsKt.lastIndexOf(beforeState, ',', StringsKt.getLastIndex(beforeState), false),
                                    Math.max(StringsKt.lastIndexOf(beforeState, '-', StringsKt.getLastIndex(beforeState), false),
                                    Math.max((double) StringsKt.lastIndexOf(beforeState, '\u2013', StringsKt.getLastIndex(beforeState), false),
                                    (double) StringsKt.lastIndexOf(beforeState, '\u2014', StringsKt.getLastIndex(beforeState), false))));
                            // With no separator in that slice, nothing is read as a city and the
                            // place is not ruled out.
                            if (separator >= 0) {
                                // For example, if the slice is " centro, joinville ", the last
                                // separator is the comma and the city read is "joinville". A city
                                // that is read must match the place's cityPattern, or the place is
                                // skipped. A blank city is ignored.
                                String afterSeparator = beforeState.substring(separator + 1);
                                int cityEnd = afterSeparator.length() - 1;
                                int cityStart = 0;
                                boolean cityStartFound = false;
                                while (cityStart <= cityEnd) {
                                    boolean blank = Intrinsics.compare(afterSeparator.charAt(!cityStartFound ? cityStart : cityEnd), ' ') <= 0;
                                    if (!cityStartFound) {
                                        if (!blank) {
                                            cityStartFound = true;
                                        } else {
                                            cityStart++;
                                        }
                                    } else {
                                        if (!blank) {
                                            break;
                                        }
                                        cityEnd--;
                                    }
                                }
                                String city = afterSeparator.subSequence(cityStart, cityEnd + 1).toString();
                                if (city.length() != 0) {
                                    Pattern cityPattern = names.cityPattern;
                                    if (cityPattern == null || !cityPattern.matcher(city).find()) {
                                        continue;
                                    }
                                }
                            }
                        }
                        nameMatches++;
                        Pattern pattern = record.nameMatcher.cityPattern;
                        // Places whose city pattern also appears anywhere in the text are counted
                        // separately. Exactly one of them wins even when several places matched by
                        // name.
                        if (pattern != null && pattern.matcher(normalized).find()) {
                            cityMatches++;
                            cityMatch = record;
                            nameMatch = cityMatch;
                            continue;
                        }
                        nameMatch = record;
                    }
                }
            }
            // With two city-confirmed candidates, the method falls back to the name count, which
            // is at least two, so nothing is added.
            if (cityMatches == 1) {
                addMatch(matches, cityMatch, kind, "name");
                return;
            }
            if (nameMatches == 1) {
                addMatch(matches, nameMatch, kind, "name");
            }
        }
    }

    /**
     * Returns matches in route order: origin first, then each stop, then the destination. Each
     * string adds at most one entry, tagged "ORIGEM", "PARADA" or "DESTINO". An empty or invalid
     * store returns an empty array.
     */
    public static final JSONArray findPlaces(Context context, String origin, String destination, List stops) {
        ArrayList compiledPlaces;
        Intrinsics.checkNotNullParameter(context, "c");
        JSONArray matches = new JSONArray();
        // The stored string is read and the cache swapped inside the same block, so two callers
        // never build from one string while publishing another.
        synchronized (lock) {
            // The places are compiled again only when the stored JSON changes.
            String stored = OfferUtils.prefs(context).getString("nightlifePlaces", "[]");
            if (Intrinsics.areEqual(stored, cachedPlacesJson)) {
                compiledPlaces = cachedPlaces;
            } else {
                compiledPlaces = new ArrayList();
                try {
                    JSONArray storedPlaces = new JSONArray(stored);
                    int i = 0;
                    for (int length = storedPlaces.length(); i < length; length = length) {
                        JSONObject place = storedPlaces.optJSONObject(i);
                        // Stored entries that now fail validation are left out of matching, but
                        // they stay in storage.
                        if (place != null && validatePlace(place).length() == 0) {
                            compiledPlaces.add(new PlaceRecord(place));
                        }
                        i++;
                    }
                } catch (JSONException unused) {
                }
                // A string that fails to parse is cached with whatever was compiled before the
                // error, so it is not parsed again until the stored value changes.
                cachedPlaces = compiledPlaces;
                cachedPlacesJson = stored;
            }
        }
        // compiledPlaces is read outside the lock. A later reload assigns a new list instead of
        // changing this one.
        if (compiledPlaces.isEmpty()) {
            return matches;
        }
        matchPlaces(matches, compiledPlaces, "ORIGEM", origin);
        if (stops != null) {
            Iterator it = stops.iterator();
            while (it.hasNext()) {
                matchPlaces(matches, compiledPlaces, "PARADA", (String) it.next());
            }
        }
        matchPlaces(matches, compiledPlaces, "DESTINO", destination);
        return matches;
    }

    /**
     * Adds a summary of the place to the matches: id, type, name, the route kind, and whether the
     * match came from "address" or "name".
     */
    public static void addMatch(JSONArray matches, PlaceRecord record, String kind, String matchedBy) {
        JSONObject match = new JSONObject();
        Intrinsics.checkNotNull(record);
        JSONObject place = record.json;
        try {
            matches.put(match.put("id", place.optString("id")).put("type", place.optString("type")).put("name", place.optString("name")).put("kind", kind).put("matchedBy", matchedBy));
        } catch (JSONException e) {
            // The match is left out.
        }
    }

    /**
     * Removes official-source places whose address is not in the given catalog, and returns how
     * many were removed. The catalog is checked in full first. Any non-object entry, an entry of
     * an unknown type, or an invalid nightlife entry makes it return 0 without touching storage.
     */
    public static final synchronized int removeOfficialPlaces(Context context, JSONArray catalog) {
        Intrinsics.checkNotNullParameter(context, "c");
        if (catalog == null) {
            return 0;
        }
        HashSet keptKeys = new HashSet();
        int i = 0;
        for (int length = catalog.length(); i < length; length = length) {
            JSONObject entry = catalog.optJSONObject(i);
            if (entry == null) {
                return 0;
            }
            String type = entry.optString("type");
            Intrinsics.checkNotNullExpressionValue(type, "optString(...)");
            if (!isNightlifeType(type)) {
                // Risk and bad_road entries are allowed in the catalog but add no address keys.
                if (!"risk".equals(entry.optString("type"))) {
                    if (!"bad_road".equals(entry.optString("type"))) {
                        return 0;
                    }
                }
            }
            String type2 = entry.optString("type");
            Intrinsics.checkNotNullExpressionValue(type2, "optString(...)");
            if (isNightlifeType(type2)) {
                if (validatePlace(entry).length() != 0) {
                    return 0;
                }
                keptKeys.add(addressKey(entry));
            }
            i++;
        }
        JSONArray stored = loadPlaces(context);
        JSONArray remaining = new JSONArray();
        int i2 = 0;
        int removed = 0;
        for (int length2 = stored.length(); i2 < length2; length2 = length2) {
            JSONObject place = stored.optJSONObject(i2);
            if (place != null) {
                // User-added places are always kept. Official ones survive only if their
                // addressKey appears among the catalog's nightlife entries.
                if (!"official".equals(place.optString("source")) || keptKeys.contains(addressKey(place))) {
                    remaining.put(place);
                } else {
                    removed++;
                }
            }
            i2++;
        }
        // Storage is written only when something was removed. A failed commit returns 0 even
        // though entries were counted.
        if (removed > 0) {
            if (OfferUtils.prefs(context).edit().putString("nightlifePlaces", remaining.toString()).commit()) {
                return removed;
            }
            return 0;
        }
        return 0;
    }

    public static final String typeLabel(String type) {
        // Only club and adult have their own labels. Every other input, including
        // nightlife_nightclub and unknown types, gets "Casa noturna".
        return "nightlife_club".equals(type) ? "Balada" : "nightlife_adult".equals(type) ? "Casa adulta" : "Casa noturna";
    }

    /**
     * Replaces the stored place with this id with a rebuilt one, keeping the id. It returns the
     * same "ok"/"error" shape as addPlace.
     */
    public static final synchronized JSONObject updatePlace(Context context, String id, JSONObject payload) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(id, "id");
        JSONObject result = new JSONObject();
        try {
            String error = validatePlace(payload);
            if (error.length() == 0) {
                JSONArray stored = loadPlaces(context);
                JSONArray updated = new JSONArray();
                String addressKey = addressKey(payload);
                int i = 0;
                int found = 0;
                for (int length = stored.length(); i < length; length = length) {
                    JSONObject place = stored.optJSONObject(i);
                    if (place != null) {
                        // The duplicate check skips the place being edited, so saving the same
                        // address back is allowed. Any other place with that address aborts before
                        // anything is written.
                        if (!id.equals(place.optString("id"))) {
                            if (Intrinsics.areEqual(addressKey, addressKey(place))) {
                                return result.put("ok", false).put("error", "Outro local já usa este endereço e número.");
                            }
                        }
                        if (id.equals(place.optString("id"))) {
                            // buildPlace makes a new random id, which is then overwritten with the
                            // original one. The source is set to "user" whatever it was before.
                            updated.put(buildPlace("user", payload).put("id", id));
                            found = 1;
                        } else {
                            updated.put(place);
                        }
                    }
                    i++;
                }
                // An id that is no longer stored gives an error instead of silently adding a new
                // place.
                if (found == 0) {
                    return result.put("ok", false).put("error", "O local não está mais cadastrado.");
                }
                if (OfferUtils.prefs(context).edit().putString("nightlifePlaces", updated.toString()).commit()) {
                    BetaHelper.clearZoneCache(context);
                    return result.put("ok", true);
                }
                return result.put("ok", false).put("error", "Não foi possível salvar o local.");
            }
            return result.put("ok", false).put("error", error);
        } catch (Exception unused) {
            return result;
        }
    }
}
