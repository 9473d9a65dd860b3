/*
 * Keeps risk and bad-road zones as one JSON array string under the "riskZones" preference and
 * matches ride addresses against them. addZone, upsertZone and importZone write to the array, with
 * zoneKey deciding which zones count as duplicates. loadZones reads the array and fills in missing
 * cities. findMatch turns the array into RiskZone objects, caches them against the exact stored
 * string, and checks an offer's pickup, stops and dropoff. Writers synchronize on the class, while
 * findMatch guards its cache with INSTANCE.
 */
package app.overlay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RiskZoneStore {
    /**
     * Used as the lock that guards the two cache fields in findMatch.
     */
    public static final RiskZoneStore INSTANCE = new RiskZoneStore();
    /**
     * The exact preference string that cachedZones was built from; a different string triggers a
     * rebuild.
     */
    public static String cachedJson = null;
    public static ArrayList<RiskZone> cachedZones = new ArrayList<>();

    /**
     * Returns false for a duplicate key or a JSON error. It fills in default id, type and source
     * on the caller's own object, and it checks for duplicates before those defaults are added.
     */
    public static final synchronized boolean addZone(Context c, JSONObject newZone) {
        try {
            JSONArray old = loadZones(c);
            JSONArray arr = new JSONArray();
            // A zone with no usable key is never treated as a duplicate, so such zones are always
            // stored.
            if (containsZone(old, newZone)) {
                return false;
            }
            CharSequence id = newZone.optString("id", "");
            if (id.length() == 0) {
                newZone.put("id", String.valueOf(System.currentTimeMillis()));
            }
            CharSequence type = newZone.optString("type", "");
            if (type.length() == 0) {
                newZone.put("type", "risk");
            }
            CharSequence source = newZone.optString("source", "");
            if (source.length() == 0) {
                newZone.put("source", "user");
            }
            // Newest zone first, keeping at most 200 entries
            arr.put(newZone);
            // With 250 stored zones, the new zone plus the first 199 old ones are kept, dropping
            // the 50 oldest at the end.
            for (int i = 0; i < Math.min(old.length(), 199); i++) {
                arr.put(old.get(i));
            }
            OfferUtils.prefs(c).edit().putString("riskZones", arr.toString()).apply();
            // Official zones leave the BetaHelper zone cache as it is.
            if (!"official".equals(newZone.optString("source", "user"))) {
                BetaHelper.clearZoneCache(c);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Stores an official zone. Returns 2 when an existing non-risk zone with the same key was
     * replaced by a risk zone, 1 when the zone was added, 0 otherwise.
     */
    public static final synchronized int upsertZone(Context c, JSONObject zone) {
        try {
            // The source is forced to official before matching; a replacement may set it back to
            // user further down.
            zone.put("source", "official");
            JSONArray old = loadZones(c);
            String key = zoneKey(zone);
            // Unlike addZone, a zone without a key is not stored at all.
            if (key.length() == 0) {
                return 0;
            }
            int length = old.length();
            for (int i = 0; i < length; i++) {
                JSONObject existing = old.optJSONObject(i);
                if (existing != null && key.equals(zoneKey(existing))) {
                    String newType = zone.optString("type", "risk");
                    String oldType = existing.optString("type", "risk");
                    // Only a risk zone replacing a non-risk zone counts. An existing bad_road with
                    // a new risk returns 2; an existing risk with a new bad_road returns 0 and
                    // changes nothing.
                    if ("risk".equals(newType) && !"risk".equals(oldType)) {
                        CharSequence id = zone.optString("id", "");
                        if (id.length() == 0) {
                            zone.put("id", String.valueOf(System.currentTimeMillis()));
                        }
                        if (!"official".equals(existing.optString("source", "user"))) {
                            zone.put("source", "user");
                        }
                        JSONArray arr = new JSONArray();
                        int n = old.length();
                        for (int j = 0; j < n; j++) {
                            // Replaces the entry at the same index, so order and count stay the
                            // same and the 200 cap is not involved.
                            arr.put(j == i ? zone : old.get(j));
                        }
                        OfferUtils.prefs(c).edit().putString("riskZones", arr.toString()).apply();
                        return 2;
                    }
                    return 0;
                }
            }
            // No zone shares the key, so the zone is prepended as a new entry.
            return addZone(c, zone) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Imports one risk or bad_road entry from a file: official entries go through upsertZone,
     * others through addZone. False means a duplicate or an unusable entry.
     */
    public static final boolean importZone(Context c, JSONObject zone) {
        // optString without a default yields an empty string when source is absent, so such
        // entries take the addZone path.
        if ("official".equals(zone.optString("source"))) {
            return upsertZone(c, zone) > 0;
        }
        return addZone(c, zone);
    }

    /** Takes the city out of labels shaped like "street, City - ST" or "street - City, ST". */
    public static String extractCity(String label) {
        char charAt;
        if (label == null) {
            return "";
        }
        // Trims characters up to and including the space, only to detect a blank label; the
        // patterns below still run on the untrimmed label.
        int startIndex = 0;
        int endIndex = label.length() - 1;
        boolean startFound = false;
        while (startIndex <= endIndex) {
            if (startFound) {
                charAt = label.charAt(endIndex);
            } else {
                charAt = label.charAt(startIndex);
            }
            boolean match = Character.compare(charAt, ' ') <= 0;
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    startIndex++;
                }
            } else if (!match) {
                break;
            } else {
                endIndex--;
            }
        }
        CharSequence trimmed = label.subSequence(startIndex, endIndex + 1).toString();
        if (trimmed.length() == 0) {
            return "";
        }
        // The state letters may be lower case. "Av X, 10, Campinas
        // - SP" gives "Campinas", and "Rua Y - Santos, SP" gives "Santos". The first pattern wins
        // when both would match.
        Pattern[] patterns = {Pattern.compile(",\\s*([^,]+?)\\s*-\\s*[A-Z]{2}(?=\\s*(?:,|$))", Pattern.CASE_INSENSITIVE), Pattern.compile("-\\s*([^,]+?),\\s*[A-Z]{2}(?=\\s*(?:,|$))", Pattern.CASE_INSENSITIVE)};
        // The patterns are tried in order, and the first find wins.
        for (int i = 0; i < 2; i++) {
            Pattern p = patterns[i];
            // The lookahead also accepts a comma after the state, so "Rua A, Campinas - SP,
            // Brasil" gives "Campinas".
            Matcher m = p.matcher(label);
            if (m.find()) {
                String raw = m.group(1);
                int startIndex2 = 0;
                int endIndex2 = raw.length() - 1;
                boolean startFound2 = false;
                while (startIndex2 <= endIndex2) {
                    char charAt2 = raw.charAt(startFound2 ? endIndex2 : startIndex2);
                    boolean lead = Character.compare(charAt2, ' ') <= 0;
                    if (!startFound2) {
                        if (!lead) {
                            startFound2 = true;
                        } else {
                            startIndex2++;
                        }
                    } else if (!lead) {
                        break;
                    } else {
                        endIndex2--;
                    }
                }
                // The captured city is trimmed with the same rule as the label.
                return raw.subSequence(startIndex2, endIndex2 + 1).toString();
            }
        }
        return "";
    }

    /**
     * Linear scan by zoneKey; array elements that are not objects are skipped, and an empty key
     * never counts as a duplicate.
     */
    public static boolean containsZone(JSONArray old, JSONObject zone) {
        String key = zoneKey(zone);
        if (key.length() == 0) {
            return false;
        }
        int length = old.length();
        for (int i = 0; i < length; i++) {
            JSONObject zi = old.optJSONObject(i);
            if (zi != null) {
                if (key.equals(zoneKey(zi))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads the stored zones, filling in a missing city from the label and saving if anything changed. */
    public static final synchronized JSONArray loadZones(Context c) {
        try {
            // A missing preference reads as an empty array.
            JSONArray arr = new JSONArray(OfferUtils.prefs(c).getString("riskZones", "[]"));
            boolean backfilled = false;
            int n = arr.length();
            for (int i = 0; i < n; i++) {
                JSONObject z = arr.optJSONObject(i);
                if (z != null) {
                    CharSequence cityText = z.optString("city", "");
                    int endIndex = cityText.length() - 1;
                    int startIndex = 0;
                    boolean startFound = false;
                    while (startIndex <= endIndex) {
                        boolean match = Character.compare(cityText.charAt(!startFound ? startIndex : endIndex), ' ') <= 0;
                        if (startFound) {
                            if (!match) {
                                break;
                            }
                            endIndex--;
                        } else if (match) {
                            startIndex++;
                        } else {
                            startFound = true;
                        }
                    }
                    CharSequence trimmedCity = cityText.subSequence(startIndex, endIndex + 1).toString();
                    // Only a blank city is filled from the label; a present city, or a label with
                    // no extractable city, leaves the entry untouched.
                    if (trimmedCity.length() == 0) {
                        String extracted = extractCity(z.optString("label", ""));
                        if (extracted.length() == 0) {
                            continue;
                        } else {
                            z.put("city", extracted);
                            backfilled = true;
                        }
                    } else {
                        continue;
                    }
                }
            }
            // Writing only when something was backfilled avoids rewriting the preference on every
            // read.
            if (backfilled) {
                OfferUtils.prefs(c).edit().putString("riskZones", arr.toString()).apply();
            }
            return arr;
        } catch (Exception e) {
            // Stored text that cannot be parsed yields an empty array.
            return new JSONArray();
        }
    }

    public static final RiskInfo findMatch(Context c, RideOffer offer) {
        ArrayList<RiskZone> zones;
        synchronized (INSTANCE) {
            // Rebuild the parsed zones only when the stored JSON changed
            String currentJson = OfferUtils.prefs(c).getString("riskZones", "[]");
            if (Objects.equals(currentJson, cachedJson)) {
                zones = cachedZones;
            } else {
                JSONArray arr = loadZones(c);
                ArrayList<RiskZone> built = new ArrayList<>();
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    JSONObject zoneJson = arr.optJSONObject(i);
                    if (zoneJson != null) {
                        built.add(new RiskZone(zoneJson));
                    }
                }
                // The string is read again after loadZones so the cache key matches any backfilled
                // string; otherwise the next call would see a mismatch and rebuild.
                cachedJson = OfferUtils.prefs(c).getString("riskZones", "[]");
                cachedZones = built;
                zones = built;
            }
        }
        // With no zones at all, the result is not-found and the address checks are skipped.
        if (zones.isEmpty()) {
            return new RiskInfo(false, false, "", "", "", "");
        }
        // Risk takes precedence over every location: a risk zone at the dropoff beats a bad road
        // at the pickup.
        RiskInfo riskMatch = matchRoute(zones, "risk", offer);
        if (riskMatch.isFound()) {
            return riskMatch;
        }
        return matchRoute(zones, "bad_road", offer);
    }

    /**
     * Checks pickup, then each tag as a stop in list order, then dropoff, and returns the first
     * hit with the label of where it was found.
     */
    public static RiskInfo matchRoute(ArrayList<RiskZone> zones, String type, RideOffer offer) {
        RiskInfo pickupMatch = matchAddress(type, "ORIGEM", offer.pickupAddress, zones);
        if (pickupMatch.isFound()) {
            return pickupMatch;
        }
        for (String stop : (List<String>) offer.tags) {
            RiskInfo stopMatch = matchAddress(type, "PARADA", stop, zones);
            if (stopMatch.isFound()) {
                return stopMatch;
            }
        }
        RiskInfo dropoffMatch = matchAddress(type, "DESTINO", offer.dropoffAddress, zones);
        if (dropoffMatch.isFound()) {
            return dropoffMatch;
        }
        return new RiskInfo(false, false, "", "", "", "");
    }

    /**
     * Checks the address against every zone of the given type: the street must match, then the
     * number (when the zone has a number pattern) or else the 8-digit postal code.
     */
    public static RiskInfo matchAddress(String type, String label, String address, ArrayList<RiskZone> zones) {
        char charAt;
        if (address == null) {
            return new RiskInfo(false, false, "", "", "", "");
        }
        int startIndex = 0;
        int endIndex = address.length() - 1;
        boolean startFound = false;
        while (startIndex <= endIndex) {
            if (startFound) {
                charAt = address.charAt(endIndex);
            } else {
                charAt = address.charAt(startIndex);
            }
            boolean match = Character.compare(charAt, ' ') <= 0;
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    startIndex++;
                }
            } else if (!match) {
                break;
            } else {
                endIndex--;
            }
        }
        // A null or blank address never matches.
        if (address.subSequence(startIndex, endIndex + 1).toString().length() == 0) {
            return new RiskInfo(false, false, "", "", "", "");
        }
        // Matching runs on the normalized text, while the RiskInfo keeps the original address.
        String text = OfferUtils.normalizeText(address);
        for (RiskZone z : zones) {
            if (type.equals(z.type)) {
                AddressMatcher zoneAddress = z.address;
                Pattern streetPattern = zoneAddress.streetPattern;
                // A zone without a street pattern can never match.
                if (streetPattern != null && text.length() != 0) {
                    Matcher matcher = streetPattern.matcher(text);
                    // Each occurrence of the street in the text is tried in turn; "continue
                    // candidates" inside the postal code loop moves on to the next occurrence.
                    candidates:
                    while (matcher.find()) {
                        String foundType = OfferUtils.expandStreetType(matcher.group(1));
                        String streetType = zoneAddress.streetType;
                        // An empty street type on either side accepts the occurrence, for example
                        // when the zone has no type.
                        if (streetType.length() == 0 || foundType.length() == 0 || streetType.equals(foundType)) {
                            String rest = text.substring(matcher.end());
                            Matcher endMatcher = AddressMatcher.SEGMENT_END.matcher(rest);
                            // When a segment end is found, only the trimmed text before it is
                            // searched for a number; otherwise the whole remainder is used
                            // untrimmed.
                            if (endMatcher.find()) {
                                String segment = rest.substring(0, endMatcher.start());
                                int segStart = 0;
                                int segEnd = segment.length() - 1;
                                boolean segStartFound = false;
                                while (segStart <= segEnd) {
                                    boolean blank = Character.compare(segment.charAt(segStartFound ? segEnd : segStart), ' ') <= 0;
                                    if (!segStartFound) {
                                        if (!blank) {
                                            segStartFound = true;
                                        } else {
                                            segStart++;
                                        }
                                    } else if (!blank) {
                                        break;
                                    } else {
                                        segEnd--;
                                    }
                                }
                                rest = segment.subSequence(segStart, segEnd + 1).toString();
                            }
                            Pattern numberPattern = zoneAddress.numberPattern;
                            if (numberPattern != null) {
                                Matcher numberMatcher = numberPattern.matcher(rest);
                                if (!numberMatcher.find()) {
                                    continue;
                                }
                                String foundNumber = OfferUtils.parseHouseNumber(numberMatcher.group(1));
                                // A captured number that cannot be parsed rejects the occurrence,
                                // while an absent group still passes.
                                if (numberMatcher.group(1) != null && foundNumber.length() == 0) {
                                    continue;
                                }
                                String number = zoneAddress.number;
                                // Numbers are compared only when both sides have one: zone "120"
                                // with found "121" is rejected, and a zone with no number accepts
                                // any.
                                if (number.length() != 0 && foundNumber.length() != 0 && !number.equals(foundNumber)) {
                                    continue;
                                }
                            } else {
                                String postalCode = zoneAddress.numberDigits;
                                // The postal code check needs exactly 8 digits in the zone;
                                // shorter or longer values skip the occurrence.
                                if (postalCode.length() != 8) {
                                    continue;
                                }
                                Matcher codeMatcher = AddressMatcher.postalCodePattern.matcher(rest);
                                String digits;
                                do {
                                    if (!codeMatcher.find()) {
                                        continue candidates;
                                    }
                                    String found = codeMatcher.group();
                                    digits = "";
                                    if (found != null) {
                                        // Non-digits are stripped before comparing, so "13010-111"
                                        // becomes "13010111".
                                        digits = Pattern.compile("\\D").matcher(found).replaceAll("");
                                    }
                                } while (!postalCode.equals(digits));
                            }
                            boolean isRisk = "risk".equals(type);
                            boolean isBadRoad = "bad_road".equals(type);
                            // Returns the flags, the zone type, the position label, the original
                            // address and the zone's label.
                            return new RiskInfo(isRisk, isBadRoad, type, label, address, z.label);
                        }
                    }
                }
            }
        }
        return new RiskInfo(false, false, "", "", "", "");
    }

    /** Key used to detect duplicate zones: street (or label, or query), city and state. */
    public static String zoneKey(JSONObject zone) {
        // The first of street, label and query that is non-empty after stripFirstMatch becomes the
        // key's first part.
        String street = OfferUtils.stripFirstMatch(zone.optString("street"));
        if (street.length() == 0) {
            street = OfferUtils.stripFirstMatch(zone.optString("label"));
        }
        if (street.length() == 0) {
            street = OfferUtils.stripFirstMatch(zone.optString("query"));
        }
        // An empty key marks a zone that neither dedupes nor upserts.
        if (street.length() == 0) {
            return "";
        }
        // Produces "street|city|state"; a missing city or state leaves an empty part, so "A||" and
        // "A|X|" are different keys.
        return street + "|" + OfferUtils.stripFirstMatch(zone.optString("city")) + "|" + OfferUtils.stripFirstMatch(zone.optString("state"));
    }
}
