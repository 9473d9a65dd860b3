/*
 * Static helpers for a ride-offer assistant: they normalise Portuguese address text into search
 * keys and regex patterns, grade offers by per-km, per-hour and passenger-rating thresholds, and
 * detect repeated readings of the same offer. They also fill offer payloads with risk, vehicle and
 * nightlife data and turn them into database rows. Most state lives in the private "driver"
 * SharedPreferences file, including doubles stored as long bits and the vehicle profile list.
 * loadVehicleProfiles always seeds that list before resolveActiveVehicleId picks an entry, and
 * buildStatusJson gathers nearly all of it into one JSON object.
 */
package app.overlay;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import app.iter.ReadOnlyIterator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import br.com.zalnevel.driver.DashcamService;
import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferUtils {
    /**
     * Shared instance used for the instance methods selectVehicle and getInstance; buildStatusJson
     * reaches selectVehicle through it, and OfferHistoryDb.dbUtils is used for getInstance.
     */
    public static final OfferUtils INSTANCE = new OfferUtils();

    /**
     * Three bands: below minimum is BAD, at or above good is GOOD, anything between is MEDIUM.
     * With minimum 1.8 and good 2.2, a value of 1.9 gives MEDIUM and 2.2 gives GOOD. If good is
     * below minimum, values under minimum are still BAD because that test runs first.
     */
    public static Rating ratingLevel(double value, double minimum, double good) {
        return value < minimum ? Rating.BAD : value >= good ? Rating.GOOD : Rating.MEDIUM;
    }

    /**
     * Uses foldText, so non-breaking spaces are kept, and removes only the first match of the
     * shared street-prefix pattern anywhere in the string. stripStreetPrefix differs because it
     * only strips a type word at the very start.
     */
    public static String stripFirstMatch(String value) {
        return toSearchKeyBasic(AddressMatcher.streetPrefixPattern.matcher(foldText(value)).replaceFirst(""));
    }

    /**
     * SharedPreferences has no double type, so values are stored as the raw IEEE bits in a long.
     * The fallback is encoded the same way, which makes a missing key decode back to exactly the
     * fallback; reading a key written as a plain float or int would throw ClassCastException.
     */
    public static final double getPrefDouble(Context c, String name, double fallback) {
        return Double.longBitsToDouble(prefs(c).getLong(name, Double.doubleToLongBits(fallback)));
    }

    /**
     * Accepts only one to seven digits with an optional single trailing letter once all whitespace
     * is removed; anything else gives "". Parsing through a long drops leading zeros: "012 a"
     * becomes "012a", digits are "012", number 12, result "12a". Zero, such as "000", is rejected.
     */
    public static String parseHouseNumber(String value) {
        String raw = normalizeText(value);
        Pattern compile = Pattern.compile("\\s+");
        String raw2 = compile.matcher(raw).replaceAll("");
        if (!Pattern.compile("[0-9]{1,7}[a-z]?").matcher(raw2).matches()) {
            return "";
        }
        String digits = Pattern.compile("[a-z]").matcher(raw2).replaceAll("");
        long number = Long.parseLong(digits);
        if (number <= 0L) {
            return "";
        }
        // digits is raw2 with the letter removed, so its length is where the suffix letter starts,
        // and the substring is either that letter or "".
        String substring = raw2.substring(digits.length());
        return number + substring;
    }

    public static final SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("driver", Context.MODE_PRIVATE);
    }

    /**
     * Decides whether an offer is a re-read of the previously stored one. It first requires less
     * than 6.5 s elapsed, the same platform and a fare within 0.021. After that any single match
     * is enough: trip size, passenger, an endpoint name, or a looser route check.
     */
    public static final boolean matchesRecentOffer(JSONObject previous, RideOffer offer, long now) {
        boolean origin;
        boolean destination;
        // A stored record without "time" counts as time 0, so it only matches when now is 6500 or
        // less.
        if (now - previous.optLong("time", 0L) > 6500L) {
            return false;
        }
        if (!Objects.equals(offer.appName, previous.optString("platform", ""))) {
            return false;
        }
        // The -999 default means a record without a fare can never match a real fare.
        if (Math.abs(offer.fare - previous.optDouble("fare", -999.0d)) > 0.021d) {
            return false;
        }
        double oldKm = previous.optDouble("km", 0.0d);
        double oldMinutes = previous.optDouble("minutes", 0.0d);
        double currentKm = offer.km;
        double currentMinutes = offer.minutes;
        // Tolerance on distance is the larger of 0.35 km or 8 % of the old distance. For old 10 km
        // that is 0.8 km, so 10.7 matches and 10.9 does not. Minutes may differ by up to 2.1, and
        // both old values must be positive.
        boolean sameTrip = oldKm > 0.0d && oldMinutes > 0.0d && Math.abs(oldKm - currentKm) <= Math.max(0.35d, oldKm * 0.08d) && Math.abs(oldMinutes - currentMinutes) <= 2.1d;
        double oldRating = previous.optDouble("passengerRating", 0.0d);
        int oldTrips = previous.optInt("passengerTrips", -1);
        // The passenger counts as the same when both ratings are positive and differ by under
        // 0.011. Trip counts only have to agree when both are known, and -1 means unknown.
        boolean samePassenger = offer.rating > 0.0d && oldRating > 0.0d && Math.abs(offer.rating - oldRating) < 0.011d && (offer.count < 0 || oldTrips < 0 || offer.count == oldTrips);
        String oldOriginStr = previous.optString("origin", "");
        String oldDestinationStr = previous.optString("destination", "");
        // Endpoint names are compared ignoring case, and an empty current address never matches,
        // even against an empty stored one.
        if (offer.pickupAddress.length() == 0 || !offer.pickupAddress.equalsIgnoreCase(oldOriginStr)) {
            origin = false;
        } else {
            origin = true;
        }
        if (offer.dropoffAddress.length() == 0 || !offer.dropoffAddress.equalsIgnoreCase(oldDestinationStr)) {
            destination = false;
        } else {
            destination = true;
        }
        boolean sameEndpointNames = origin || destination;
        // True only when the stored record has both an origin and a destination; in that case the
        // fuzzy route test below is skipped.
        boolean oldHasEndpoint = oldOriginStr.length() != 0;
        if (oldHasEndpoint) {
            oldHasEndpoint = oldDestinationStr.length() != 0;
        }
        // without both old endpoints, fall back to a looser distance/time comparison
        boolean sameRouteFuzzy = false;
        // Looser limits than sameTrip: the larger of 0.8 km or 16 % of distance, and 5.1 minutes.
        // The current offer must also carry at least one address.
        if (!oldHasEndpoint && (offer.pickupAddress.length() != 0 || offer.dropoffAddress.length() != 0) && oldKm > 0.0d && oldMinutes > 0.0d && Math.abs(oldKm - currentKm) <= Math.max(0.8d, oldKm * 0.16d) && Math.abs(oldMinutes - currentMinutes) <= 5.1d) {
            sameRouteFuzzy = true;
        }
        return sameTrip || samePassenger || sameEndpointNames || sameRouteFuzzy;
    }

    public static final void putPrefDouble(Context c, String name, double value) {
        // apply writes asynchronously, but the in-memory preferences are updated at once, so a
        // following getPrefDouble already sees the new value.
        prefs(c).edit().putLong(name, Double.doubleToLongBits(value)).apply();
    }

    /**
     * Builds the full UI status object from preferences, the offer database, vehicle profiles and
     * other stores. A JSONException in the main block stops filling, and the partly built object
     * is returned without error.
     */
    public static final JSONObject buildStatusJson(Context c) {
        String str;
        JSONObject data = new JSONObject();
        try {
            String versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            // versionName may be null, which is normalised to an empty string; any lookup failure
            // also yields "".
            data.put("appVersion", versionName == null ? "" : versionName);
        } catch (Exception error) {
            try {
                data.put("appVersion", "");
            } catch (JSONException unused) {
                return data;
            }
        }
        try {
            data.put("connected", TripService.instance != null);
            data.put("enabled", prefs(c).getBoolean("enabled", false));
            data.put("consent", prefs(c).getBoolean("consent", false));
            double km = getPrefDouble(c, "minKm", 1.8d);
            double hour = getPrefDouble(c, "minHour", 50.0d);
            // Good thresholds are raised to at least the minimum, so ratingLevel's bands stay
            // ordered. With minKm 2.5 and goodKm 2.2, goodKm is reported as 2.5.
            double goodKm = Math.max(km, getPrefDouble(c, "goodKm", 2.2d));
            double goodHour = Math.max(hour, getPrefDouble(c, "goodHour", 60.0d));
            double minimumRating = getPrefDouble(c, "minRating", 4.7d);
            double goodRating = Math.max(minimumRating, getPrefDouble(c, "goodRating", 4.9d));
            data.put("minKm", km);
            data.put("minHour", hour);
            data.put("goodKm", goodKm);
            data.put("goodHour", goodHour);
            data.put("minRating", minimumRating);
            data.put("goodRating", goodRating);
            List visiblePopupFields = BetaHelper.popupFields(c);
            // The three booleans tell the day's statistics which criteria are shown in the popup,
            // so hidden fields are not graded.
            RideStats todayStats = OfferHistoryDb.dbUtils.getInstance(c).statsForDay(System.currentTimeMillis(), km, hour, goodKm, goodHour, minimumRating, goodRating, visiblePopupFields.contains("perKm"), visiblePopupFields.contains("perHour"), visiblePopupFields.contains("rating"));
            JSONObject todaySummary = new JSONObject();
            todaySummary.put("count", todayStats.samples);
            todaySummary.put("ratedCount", todayStats.classified);
            todaySummary.put("goodCount", todayStats.good);
            todaySummary.put("validCount", todayStats.valid);
            // Averages divide the sums by the valid count and report 0 when no sample was valid,
            // which avoids a NaN from dividing by zero.
            todaySummary.put("averagePerKm", todayStats.valid == 0L ? 0.0d : todayStats.speedSum / todayStats.valid);
            todaySummary.put("averagePerHour", todayStats.valid == 0L ? 0.0d : todayStats.rateSum / todayStats.valid);
            data.put("todaySummary", todaySummary);
            // The stored popup duration is clamped to the range 3 to 12; the default is 8.
            data.put("seconds", (int) Math.max(3.0d, Math.min(12.0d, (double) prefs(c).getInt("seconds", 8))));
            data.put("popupSize", prefs(c).getInt("popupSize", 100));
            data.put("popupPosition", prefs(c).getString("popupPosition", "center"));
            data.put("popupX", prefs(c).getInt("popupX", 50));
            data.put("popupY", prefs(c).getInt("popupY", 50));
            JSONArray visibleFieldsArray = new JSONArray();
            Iterator iterator = BetaHelper.popupFields(c).iterator();
            while (iterator.hasNext()) {
                visibleFieldsArray.put((String) iterator.next());
            }
            data.put("popupFields", visibleFieldsArray);
            SharedPreferences local = prefs(c);
            String popupPreset = local.getString("popupPreset", "");
            // Only the four known preset names are kept as stored. Any other value, including the
            // empty default, is replaced by a name derived from the current field list and saved
            // back.
            if ("compact".equals(popupPreset) || "balanced".equals(popupPreset) || "complete".equals(popupPreset) || "custom".equals(popupPreset)) {
                str = popupPreset;
            } else {
                str = BetaHelper.presetName(BetaHelper.popupFields(c));
                local.edit().putString("popupPreset", str).apply();
            }
            data.put("popupPreset", str);
            VehicleSnapshot vehicleSnapshot = INSTANCE.selectVehicle(c);
            // Vehicle setup counts as done only when the active profile has a positive monthly
            // distance. Until then the selected cost per km stays 0 whatever the cost table says.
            boolean vehicleSetupDone = vehicleSnapshot.profile.optDouble("monthlyKm", 0.0d) > 0.0d;
            JSONObject operationCost = BetaHelper.vehicleCosts(vehicleSnapshot.profile);
            String selectedBasis = costBasis(c);
            data.put("vehicleSetupDone", vehicleSetupDone);
            data.put("vehicleProfile", vehicleSnapshot.profile);
            data.put("vehicleProfiles", vehicleSnapshot.profiles);
            data.put("activeVehicleId", vehicleSnapshot.id);
            data.put("operationCost", operationCost);
            data.put("costBasis", selectedBasis);
            // costBasis only returns "effective" or "variable", which picks the matching per-km
            // key from the cost object. The same number is exported under both "selectedCostPerKm"
            // and "costKm".
            double selectedCostPerKm = !vehicleSetupDone ? 0.0d : operationCost.optDouble(selectedBasis.equals("effective") ? "effectivePerKm" : "variablePerKm", 0.0d);
            data.put("selectedCostPerKm", selectedCostPerKm);
            data.put("costKm", selectedCostPerKm);
            data.put("lastPlatform", prefs(c).getString("lastPlatform", ""));
            data.put("autoScreenshot", prefs(c).getBoolean("autoScreenshot", false));
            data.put("assistantEnabled", prefs(c).getBoolean("assistantEnabled", true));
            data.put("dashcam", BetaHelper.dashcamStatus(c));
            data.put("riskZones", RiskZoneStore.loadZones(c));
            data.put("nightlifePlaces", NightlifePlaces.loadPlaces(c));
            data.put("history", historyJson(c));
            data.put("lastRead", prefs(c).getLong("lastRead", 0L));
            data.put("status", prefs(c).getString("status", "Aguardando uma oferta"));
            data.put("screenshotStatus", prefs(c).getString("screenshotStatus", ""));
            data.put("betaAuth", BetaHelper.betaStatus(c));
            data.put("appUpdate", BetaHelper.updateStatus(c));
            JSONObject batteryStatus = new JSONObject();
            // A failure while filling the battery object is ignored on its own, so the outer
            // fields are still written.
            try {
                boolean exempt = BetaHelper.isIgnoringBatteryOptimizations(c);
                batteryStatus.put("supported", true);
                batteryStatus.put("exempt", exempt);
                batteryStatus.put("required", !exempt);
            } catch (JSONException unused) {
            }
            data.put("batteryOptimization", batteryStatus);
        } catch (JSONException unused2) {
        }
        return data;
    }

    /**
     * Each stateNames entry is colon-separated, and its first two parts are compared with the
     * folded search key. A match on either part returns the first part: for an entry "a:b", an
     * input of "b" gives "a". No match gives "".
     */
    public static String resolveAlias(String name) {
        String key = toSearchKeyBasic(name);
        for (String entry : AddressMatcher.stateNames) {
            List parts = new Regex(":").split(entry, 0);
            Collection kept;
            // drops the trailing empty parts
            dropTrailingEmpty: {
                if (!parts.isEmpty()) {
                    // Walks backward from the end to find the last non-empty part and keeps
                    // everything up to it. This is the same result as String.split trimming
                    // trailing empties; if every part is empty the list becomes empty.
                    ListIterator iterator = parts.listIterator(parts.size());
                    while (iterator.hasPrevious()) {
                        if (((String) iterator.previous()).length() != 0) {
                            kept = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                            break dropTrailingEmpty;
                        }
                    }
                }
                kept = CollectionsKt.emptyList();
            }
            String[] aliases = (String[]) kept.toArray(new String[0]);
            if (key.equals(aliases[0]) || key.equals(aliases[1])) {
                return aliases[0];
            }
        }
        return "";
    }

    public static String stripStreetPrefix(String value) {
        String raw = normalizeText(value);
        // Only a street-type word at the very start is removed, together with any dots or spaces
        // after it. \b stops it from cutting into longer words, so "av. brasil" becomes "brasil"
        // while "avelino" is left whole.
        Pattern compile = Pattern.compile("^(?:rua|r|avenida|av|travessa|tv|rodovia|rod|estrada|estr|servidao|alameda|praca|beco|acesso)\\b[. ]*");
        String raw2 = compile.matcher(raw).replaceFirst("");
        return toSearchKey(raw2);
    }

    public static boolean isValidPlaceName(String str) {
        String key = toSearchKey(str);
        // Keys shorter than 3 or longer than 80 characters are rejected. Pipes around both the key
        // and the list make the check match whole entries only: "bar" is rejected, but "bar do ze"
        // passes.
        if (key.length() < 3 || key.length() > 80 || StringsKt.contains("|balada|baladas|bar|bares|club|clube|casa|casa noturna|casa adulta|nightclub|pub|local|entrada|centro|", "|" + key + "|", false)) {
            return false;
        }
        // After toSearchKey only a-z, 0-9 and spaces remain, so this requires at least one letter
        // and rejects purely numeric names.
        Pattern compile = Pattern.compile(".*[a-z].*");
        return compile.matcher(key).matches();
    }

    public static final String trimmedId(JSONObject profile) {
        // Treats a missing profile and a missing id the same way, returning "". This lets callers
        // pass optJSONObject results directly.
        return profile == null ? "" : profile.optString("id", "").trim();
    }

    /**
     * Uses the explicit name first, then brand and model joined with a space, then a numbered
     * fallback. Brand "X" with an empty model gives "X", and an empty profile at index 0 gives
     * "Veículo 1".
     */
    public static final String vehicleDisplayName(JSONObject profile, int index) {
        String profileName = profile.optString("vehicleName", "").trim();
        if (profileName.length() != 0) {
            return profileName;
        }
        String brand = profile.optString("brand", "").trim();
        String fullName = (brand + " " + profile.optString("model", "").trim()).trim();
        return fullName.length() == 0 ? "Veículo " + (index + 1) : fullName;
    }

    /**
     * Returns the profile whose trimmed id equals the resolved active id, or an empty object. The
     * id lookup may also persist a repaired active id.
     */
    public static final JSONObject activeVehicle(Context c) {
        JSONArray profiles = loadVehicleProfiles(c);
        String activeId = resolveActiveVehicleId(c, loadVehicleProfiles(c));
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (Objects.equals(activeId, trimmedId(profile))) {
                return profile == null ? new JSONObject() : profile;
            }
        }
        return new JSONObject();
    }

    /**
     * Guarantees a non-empty profile list. A stored array is returned as-is; otherwise the old
     * single "vehicleProfile" object is migrated, and failing that a default profile is created.
     * Migration and creation both persist the list and set activeVehicleId. Being static
     * synchronized, calls never overlap, so two callers cannot each create a default profile.
     */
    public static final synchronized JSONArray loadVehicleProfiles(Context c) {
        try {
            JSONArray raw = new JSONArray(prefs(c).getString("vehicleProfiles", "[]"));
            if (raw.length() > 0) {
                return raw;
            }
            JSONObject legacy = loadLegacyVehicle(c);
            if (legacy.length() > 0) {
                // Migrated profiles get a fixed id when they lack one, so resolveActiveVehicleId
                // always has something to match.
                if (trimmedId(legacy).length() == 0) {
                    legacy.put("id", "vehicle-legacy");
                }
                if (legacy.optString("vehicleName", "").trim().length() == 0) {
                    legacy.put("vehicleName", vehicleDisplayName(legacy, 0));
                }
                raw.put(legacy);
                SharedPreferences local = prefs(c);
                local.edit().putString("vehicleProfiles", raw.toString()).putString("activeVehicleId", trimmedId(legacy)).apply();
                return raw;
            }
            // The default id is built from the current time in ms, which keeps it distinct from
            // the legacy id. "vehicleProfile" and "vehicleSetupDone" are also reset so the legacy
            // path is not taken again.
            JSONObject profile = new JSONObject();
            profile.put("id", "vehicle-" + System.currentTimeMillis());
            profile.put("vehicleName", "Veículo 1");
            profile.put("ownership", "paid");
            profile.put("powertrain", "combustion");
            raw.put(profile);
            SharedPreferences local2 = prefs(c);
            local2.edit().putString("vehicleProfiles", raw.toString()).putString("activeVehicleId", trimmedId(profile)).putString("vehicleProfile", profile.toString()).putBoolean("vehicleSetupDone", false).apply();
            return raw;
        } catch (Exception unused) {
            return new JSONArray();
        }
    }

    public static final JSONObject errorResponse(String requestId, String message) {
        JSONObject response = new JSONObject();
        try {
            // put fails only on invalid names or non-finite numbers, so in practice all three
            // fields are set; a null requestId or message leaves that key out.
            response.put("ok", false).put("requestId", requestId).put("message", message);
        } catch (Exception unused) {
        }
        return response;
    }

    public static final String errorMessage(Exception error) {
        // reads the field so its class is initialised
        boolean dashcamRunning = DashcamService.running;
        // A null or blank message falls back to the fixed text. Otherwise the trimmed message is
        // returned, so "  disk full " becomes "disk full".
        String message = error.getMessage();
        if (message != null && message.trim().length() != 0) {
            return message.trim();
        }
        return "erro do sistema";
    }

    public static final long queryMax(SQLiteDatabase db, String column) {
        // reads the field so its class is initialised
        OfferUtils historyUtils = OfferHistoryDb.dbUtils;
        // COALESCE turns the NULL that MAX gives on an empty table into 0. Because column is
        // inserted into the SQL text as-is, it must be a real column name of offers.
        Cursor cursor = db.rawQuery("SELECT COALESCE(MAX(" + column + "),0) FROM offers", null);
        long max;
        try {
            max = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (Throwable th) {
            // Mirrors Kotlin's use: the cursor is closed whether or not reading fails, and a close
            // error is attached to the original throwable.
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        return max;
    }

    /**
     * Turns space-separated words into a regex where each word is quoted literally and joined by
     * one or more whitespace or punctuation characters. "sao jose" becomes
     * \Qsao\E[\s.,'’/\-]+\Qjose\E, which also matches "sao-jose" or "sao, jose". The input should
     * be single-spaced: two spaces create an empty word, so two separator runs are then required.
     */
    public static final String buildWordPattern(String prepared) {
        List parts = new Regex(" ").split(prepared, 0);
        Collection kept;
        // drops the trailing empty parts
        dropTrailingEmpty: {
            if (!parts.isEmpty()) {
                ListIterator iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (((String) iterator.previous()).length() != 0) {
                        kept = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                        break dropTrailingEmpty;
                    }
                }
            }
            kept = CollectionsKt.emptyList();
        }
        // An empty or all-space input leaves no words, so the method returns "".
        String[] words = (String[]) kept.toArray(new String[0]);
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (builder.length() > 0) {
                builder.append("[\\s.,'’/\\-]+");
            }
            builder.append(Pattern.quote(word));
        }
        return builder.toString();
    }

    /**
     * Same construction as buildWordPattern, but the separator class also allows '&' between
     * words.
     */
    public static final String buildAddressPattern(String prepared) {
        StringBuilder builder = new StringBuilder();
        List parts = new Regex(" ").split(prepared, 0);
        Collection kept;
        // drops the trailing empty parts
        dropTrailingEmpty: {
            if (!parts.isEmpty()) {
                ListIterator iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (((String) iterator.previous()).length() != 0) {
                        kept = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                        break dropTrailingEmpty;
                    }
                }
            }
            kept = CollectionsKt.emptyList();
        }
        String[] words = (String[]) kept.toArray(new String[0]);
        for (String word : words) {
            if (builder.length() > 0) {
                builder.append("[\\s.,'’/&\\-]+");
            }
            builder.append(Pattern.quote(word));
        }
        return builder.toString();
    }

    /**
     * Builds the same pattern as buildWordPattern; the separator class here has no '&'.
     */
    public static final String buildNamePattern(String prepared) {
        // reads the field so its class is initialised
        Pattern prefixPattern = AddressMatcher.streetPrefixPattern;
        StringBuilder builder = new StringBuilder();
        List parts = new Regex(" ").split(prepared, 0);
        Collection kept;
        // drops the trailing empty parts
        dropTrailingEmpty: {
            if (!parts.isEmpty()) {
                ListIterator iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (((String) iterator.previous()).length() != 0) {
                        kept = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                        break dropTrailingEmpty;
                    }
                }
            }
            kept = CollectionsKt.emptyList();
        }
        String[] words = (String[]) kept.toArray(new String[0]);
        for (String word : words) {
            if (builder.length() > 0) {
                builder.append("[\\s.,'’/\\-]+");
            }
            builder.append(Pattern.quote(word));
        }
        return builder.toString();
    }

    public static final String saveScreenshot(Context c, Bitmap bitmap) throws FileNotFoundException {
        ContentResolver resolver = c.getContentResolver();
        // The timestamp goes down to milliseconds, which keeps names distinct between screenshots
        // taken in the same second.
        String name = "EvoDriver_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".png";
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", "image/png");
        // RELATIVE_PATH only exists from Android 10, so older versions store the image in
        // MediaStore's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/Evo Driver");
        }
        // insert creates the MediaStore row before any data is written, so a failed write must
        // delete it again below.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String result = "";
        if (uri != null) {
            OutputStream value = resolver.openOutputStream(uri);
            boolean saved;
            if (value != null) {
                try {
                    // PNG is lossless, so the quality value 100 is ignored by compress.
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, value);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(value, th);
                    throw th;
                }
            } else {
                saved = false;
            }
            CloseableKt.closeFinally(value, null);
            // When there is no output stream or compression fails, the row is removed and "" is
            // returned; the caller only gets a URI for an image that was fully written. An
            // exception from opening the stream propagates.
            if (!saved) {
                resolver.delete(uri, null, null);
            } else {
                result = uri.toString();
            }
        }
        return result;
    }

    /**
     * Interpolates each RGB channel linearly from 'from' to 'to' and truncates toward zero. The
     * result is always fully opaque, whatever the alpha of the inputs. Black to white at 0.5 gives
     * 255 * 0.5 = 127.5, truncated to 127 per channel, so 0xff7f7f7f. Fractions outside 0 to 1 can
     * overflow a channel into its neighbours.
     */
    public static final int blendColor(int from, int to, float fraction) {
        int red = (from >> 16) & 255;
        int green = (from >> 8) & 255;
        int blue = from & 255;
        return (int) (((to & 255) - blue) * fraction + blue)
                | (0xff000000 | (int) ((((to >> 16) & 255) - red) * fraction + red) << 16
                | (int) ((((to >> 8) & 255) - green) * fraction + green) << 8);
    }

    /**
     * Expands the five abbreviations to full words and returns every other value, including "",
     * unchanged.
     */
    public static final String expandStreetType(String type) {
        // reads the field so its class is initialised
        Pattern prefixPattern = AddressMatcher.streetPrefixPattern;
        if (type == null) {
            return "";
        }
        switch (type) {
            case "r":
                return "rua";
            case "av":
                return "avenida";
            case "tv":
                return "travessa";
            case "rod":
                return "rodovia";
            case "estr":
                return "estrada";
            default:
                return type;
        }
    }

    /**
     * Maps a payload onto the offers table columns. A missing "id" falls back to the time, and
     * numeric fields default to 0. The whole payload is also kept as JSON text so nothing is lost.
     */
    public static final ContentValues toOfferValues(JSONObject payload) {
        // reads the field so its class is initialised
        OfferUtils historyUtils = OfferHistoryDb.dbUtils;
        ContentValues values = new ContentValues();
        long time = payload.optLong("time", 0L);
        values.put("offer_id", Long.valueOf(payload.optLong("id", time)));
        values.put("time", Long.valueOf(time));
        values.put("fare", Double.valueOf(payload.optDouble("fare", 0.0d)));
        values.put("km", Double.valueOf(payload.optDouble("km", 0.0d)));
        values.put("minutes", Double.valueOf(payload.optDouble("minutes", 0.0d)));
        values.put("rating", Double.valueOf(payload.optDouble("passengerRating", 0.0d)));
        values.put("payload", payload.toString());
        return values;
    }

    /**
     * Uses locality, then sub-admin area, then the first address line. Matching ignores case,
     * so the two-letter state also matches lowercase. "Rua X, 10 - Centro, Campinas - SP, Brasil"
     * gives "Campinas".
     */
    public static final String cityFromAddress(Address address) {
        // reads the field so its class is initialised
        boolean mainActive = MainActivity.sActive;
        String locality = address.getLocality();
        if (locality == null) {
            locality = "";
        }
        String city = locality.trim();
        if (city.length() == 0) {
            String subAdminArea = address.getSubAdminArea();
            if (subAdminArea == null) {
                subAdminArea = "";
            }
            city = subAdminArea.trim();
        }
        if (city.length() != 0) {
            return city;
        }
        String line = address.getAddressLine(0);
        if (line == null) {
            line = "";
        }
        if (line.trim().length() == 0) {
            return "";
        }
        // First form: ", City - UF" followed by a comma or the end of the line, as in the example
        // above.
        Matcher matcher = Pattern.compile(",\\s*([^,]+?)\\s*-\\s*[A-Z]{2}(?=\\s*(?:,|$))", Pattern.CASE_INSENSITIVE).matcher(line);
        if (!matcher.find()) {
            // Fallback form "- City, UF", as in "Rua X, 10 - Campinas, SP". The lookahead again
            // requires a comma or the end of the line after the two letters.
            matcher = Pattern.compile("-\\s*([^,]+?),\\s*[A-Z]{2}(?=\\s*(?:,|$))", Pattern.CASE_INSENSITIVE).matcher(line);
            if (!matcher.find()) {
                return "";
            }
        }
        String group = matcher.group(1);
        return group.trim();
    }

    /**
     * Keeps the stored active id if some profile has it. Otherwise it falls back to the first
     * profile's id and persists it, but only when that id is non-empty. With an empty array,
     * optJSONObject(0) is null and the result is "".
     */
    public static String resolveActiveVehicleId(Context context, JSONArray vehicles) {
        String selected = prefs(context).getString("activeVehicleId", "");
        int i = 0;
        while (i < vehicles.length()) {
            String id = trimmedId(vehicles.optJSONObject(i));
            i++;
            if (Objects.equals(selected, id)) {
                return selected;
            }
        }
        String firstId = trimmedId(vehicles.optJSONObject(0));
        if (firstId.length() != 0) {
            prefs(context).edit().putString("activeVehicleId", firstId).apply();
        }
        return firstId;
    }

    /**
     * Merges a parsed offer into its JSON payload. "id" is always overwritten, while "time" and
     * the vehicle fields are set only once. Offer fields that are non-empty overwrite the payload,
     * and empty ones keep any earlier value or put a default. Risk and nightlife data are always
     * refreshed.
     */
    public static final void enrichOffer(Context context, JSONObject payload, RideOffer offer, long offeredAt) throws JSONException {
        // The risk lookup is done first from the offer alone, so it does not depend on payload
        // fields filled below.
        RiskInfo risk = RiskZoneStore.findMatch(context, offer);
        payload.put("id", offeredAt);
        if (!payload.has("time")) {
            payload.put("time", offeredAt);
        }
        payload.put("offerKey", offer.toSummary());
        payload.put("fare", offer.fare);
        payload.put("km", offer.km);
        payload.put("minutes", offer.minutes);
        payload.put("radar", offer.radar);
        payload.put("timeEstimated", offer.approximate);
        // The vehicle is stamped only on the first enrichment, so a later change of active vehicle
        // does not move an offer already recorded to the new vehicle.
        if (!payload.has("vehicleId")) {
            JSONObject vehicle = activeVehicle(context);
            String vehicleId = trimmedId(vehicle);
            if (vehicleId.length() != 0) {
                payload.put("vehicleId", vehicleId);
                payload.put("vehicleName", vehicleDisplayName(vehicle, 0));
            }
        }
        if (offer.pickupAddress.length() == 0) {
            if (!payload.has("origin")) {
                payload.put("origin", "");
            }
        } else {
            payload.put("origin", offer.pickupAddress);
        }
        if (offer.dropoffAddress.length() == 0) {
            if (!payload.has("destination")) {
                payload.put("destination", "");
            }
        } else {
            payload.put("destination", offer.dropoffAddress);
        }
        if (!offer.tags.isEmpty()) {
            JSONArray stopsArray = new JSONArray();
            for (String stop : (List<String>) offer.tags) {
                stopsArray.put(stop);
            }
            payload.put("stops", stopsArray);
        } else if (!payload.has("stops")) {
            payload.put("stops", new JSONArray());
        }
        // A rating of 0 means unknown: an existing positive rating from an earlier read is kept
        // rather than cleared.
        if (offer.rating > 0.0d) {
            payload.put("passengerRating", offer.rating);
        } else if (!payload.has("passengerRating")) {
            payload.put("passengerRating", 0);
        }
        // A negative count means unknown; -1 is stored as the placeholder that matchesRecentOffer
        // treats as unknown.
        if (offer.count < 0) {
            if (!payload.has("passengerTrips")) {
                payload.put("passengerTrips", -1);
            }
        } else {
            payload.put("passengerTrips", offer.count);
        }
        if (offer.category.length() == 0) {
            if (!payload.has("category")) {
                payload.put("category", "");
            }
        } else {
            payload.put("category", offer.category);
        }
        payload.put("platform", offer.appName);
        payload.put("risk", risk.risk);
        payload.put("badRoad", risk.badRoad);
        payload.put("alertType", risk.alertType);
        payload.put("riskKind", risk.riskKind);
        payload.put("riskPlace", risk.riskPlace);
        payload.put("riskZone", risk.riskZone);
        // Stops are read back from the payload, not from offer.tags, so earlier stops are used
        // when this read had none.
        ArrayList<String> stops2 = new ArrayList<>();
        JSONArray optStops = payload.optJSONArray("stops");
        if (optStops != null) {
            int offerIndex = 0;
            int offerCount = optStops.length();
            while (offerIndex < offerCount) {
                int offerIndex2 = offerIndex + 1;
                stops2.add(optStops.optString(offerIndex));
                offerIndex = offerIndex2;
            }
        }
        // Runs after the merge, so the lookup uses the combined origin, destination and stops.
        payload.put("nightlife", NightlifePlaces.findPlaces(context, payload.optString("origin"), payload.optString("destination"), stops2));
        if (!payload.has("screenshotUri")) {
            payload.put("screenshotUri", "");
        }
    }

    /**
     * Starts NEUTRAL and merges in each criterion that is enabled and has a positive value, so the
     * worst band wins. perKm GOOD and perHour BAD give BAD. If no criterion applies the result
     * stays NEUTRAL. The rating criterion also needs both thresholds positive.
     */
    public static Rating overallRating(double perKm, double perHour, double rating, double goodKm, double goodHour, double excellentKm, double excellentHour, double minimumRating, double excellentRating, boolean enabledPerKm, boolean enabledPerHour, boolean enabledRating) {
        Rating result = Rating.NEUTRAL;
        if (enabledPerKm && perKm > 0.0d) {
            result = mergeRatingLevels(result, ratingLevel(perKm, goodKm, excellentKm));
        }
        if (enabledPerHour && perHour > 0.0d) {
            result = mergeRatingLevels(result, ratingLevel(perHour, goodHour, excellentHour));
        }
        return (enabledRating && rating > 0.0d && minimumRating > 0.0d && excellentRating > 0.0d) ? mergeRatingLevels(result, ratingLevel(rating, minimumRating, excellentRating)) : result;
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * NEUTRAL acts as the identity, BAD beats everything, and MEDIUM beats GOOD. The order of the
     * arguments does not change the result.
     */
    public static Rating mergeRatingLevels(Rating current, Rating next) {
        if (current == Rating.NEUTRAL) {
            return next;
        }
        if (next == Rating.NEUTRAL) {
            return current;
        }
        if (current == Rating.BAD || next == Rating.BAD) {
            return Rating.BAD;
        }
        return (current == Rating.MEDIUM || next == Rating.MEDIUM) ? Rating.MEDIUM : Rating.GOOD;
    }

    public static final String costBasis(Context c) {
        // Any stored value other than exactly "effective", including a missing key, reads as
        // "variable".
        return "effective".equals(prefs(c).getString("costBasis", "variable")) ? "effective" : "variable";
    }

    /**
     * Strips accents by decomposing to NFD and removing combining marks, then lowercases with the
     * root locale. It turns non-breaking and narrow no-break spaces into ordinary spaces. Road
     * codes are split with one space, so "BR-101" becomes "br 101", and whitespace runs are
     * collapsed and trimmed.
     */
    public static String normalizeText(String value) {
        String raw = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        Pattern compile = Pattern.compile("\\p{M}+");
        String raw2 = compile.matcher(raw).replaceAll("");
        String raw3 = raw2.toLowerCase(Locale.ROOT);
        Pattern compile2 = Pattern.compile("\\b(br|sc|rs|pr|sp|mg|rj)[- ]*([0-9]{3})\\b");
        // The special spaces must be replaced before the road-code and whitespace steps, because
        // Java's \s does not match them by default.
        String raw4 = compile2.matcher(StringsKt.replace(StringsKt.replace(raw3, '\u00a0', ' ', false), '\u202f', ' ', false)).replaceAll("$1 $2");
        Pattern compile3 = Pattern.compile("\\s+");
        String raw5 = compile3.matcher(raw4).replaceAll(" ");
        return raw5.trim();
    }

    /**
     * Same steps as normalizeText except that the non-breaking spaces are not replaced, so they
     * survive as characters. toSearchKeyBasic then turns them into separators.
     */
    public static String foldText(String value) {
        String raw = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        Pattern compile = Pattern.compile("\\p{M}+");
        String raw2 = compile.matcher(raw).replaceAll("");
        String raw3 = raw2.toLowerCase(Locale.ROOT);
        Pattern compile2 = Pattern.compile("\\b(br|sc|rs|pr|sp|mg|rj)[- ]*([0-9]{3})\\b");
        String raw4 = compile2.matcher(raw3).replaceAll("$1 $2");
        Pattern compile3 = Pattern.compile("\\s+");
        String raw5 = compile3.matcher(raw4).replaceAll(" ");
        return raw5.trim();
    }

    /**
     * Linear search of Platform.REGISTRY by exact, case-sensitive id. Null input or no match gives
     * null.
     */
    public static Platform findByName(CharSequence name) {
        if (name == null) {
            return null;
        }
        String value = name.toString();
        ReadOnlyIterator it = new ReadOnlyIterator(1, Platform.REGISTRY);
        while (it.hasNext()) {
            Platform platform = (Platform) it.next();
            if (platform.id.equals(value)) {
                return platform;
            }
        }
        return null;
    }

    /**
     * Camera and microphone are always required. Storage read and write permissions are checked
     * only on Android 9 and lower; newer versions skip them.
     */
    public static boolean hasCapturePermissions(ContextWrapper wrapper) {
        if (wrapper.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (wrapper.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P || (wrapper.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && wrapper.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
    }

    public static final JSONArray historyJson(Context c) {
        OfferHistoryDb instance = OfferHistoryDb.dbUtils.getInstance(c);
        JSONArray result;
        // Holds the database object's lock while reading, so it does not interleave with other
        // code that synchronises on the same instance.
        synchronized (instance) {
            result = new JSONArray();
            // Each record's stored payload is added as-is, up to the limit of 100 passed to
            // loadRecentOffers.
            for (OfferRecord record : (ArrayList<OfferRecord>) instance.loadRecentOffers(100)) {
                result.put(record.payload);
            }
        }
        return result;
    }

    /**
     * Reduces text to lowercase a-z, 0-9 and single spaces. "Av. São João, 12" becomes "av. sao
     * joao, 12" after normalizeText and then "av sao joao 12". Null gives "".
     */
    public static String toSearchKey(String value) {
        String raw = normalizeText(value);
        Pattern compile = Pattern.compile("[^a-z0-9]+");
        String raw2 = compile.matcher(raw).replaceAll(" ");
        String separators = raw2.trim();
        Pattern compile2 = Pattern.compile("\\s+");
        String raw3 = compile2.matcher(separators).replaceAll(" ");
        return raw3;
    }

    /**
     * Same as toSearchKey but built on foldText; the result is the same key because the
     * non-alphanumeric step removes any leftover special spaces.
     */
    public static String toSearchKeyBasic(String value) {
        String raw = foldText(value);
        Pattern compile = Pattern.compile("[^a-z0-9]+");
        String raw2 = compile.matcher(raw).replaceAll(" ");
        String separators = raw2.trim();
        Pattern compile2 = Pattern.compile("\\s+");
        String raw3 = compile2.matcher(separators).replaceAll(" ");
        return raw3;
    }

    /**
     * Reads the old single-profile preference; a missing key gives "{}" and a malformed value
     * gives an empty object, which loadVehicleProfiles treats as no legacy data.
     */
    public static final JSONObject loadLegacyVehicle(Context c) {
        try {
            return new JSONObject(prefs(c).getString("vehicleProfile", "{}"));
        } catch (Exception unused) {
            return new JSONObject();
        }
    }

    /**
     * Returns the profile list, the active profile and its id together from one load, so
     * buildStatusJson reports consistent values. An unmatched id comes with an empty profile.
     */
    public synchronized VehicleSnapshot selectVehicle(Context c) {
        JSONArray loadVehicleProfiles = loadVehicleProfiles(c);
        String activeId = resolveActiveVehicleId(c, loadVehicleProfiles);
        for (int index = 0; index < loadVehicleProfiles.length(); index++) {
            JSONObject profile = loadVehicleProfiles.optJSONObject(index);
            if (Objects.equals(activeId, trimmedId(profile))) {
                if (profile == null) {
                    profile = new JSONObject();
                }
                return new VehicleSnapshot(loadVehicleProfiles, profile, activeId);
            }
        }
        return new VehicleSnapshot(loadVehicleProfiles, new JSONObject(), activeId);
    }

    /**
     * Reuses the cached OfferHistoryDb only while it was built for the same application context.
     * Otherwise a new one replaces the shared OfferHistoryDb.instance, and synchronized stops two
     * threads from creating it at once.
     */
    public synchronized OfferHistoryDb getInstance(Context context) {
        OfferHistoryDb offerHistoryDb2 = OfferHistoryDb.instance;
        if (offerHistoryDb2 != null && offerHistoryDb2.appContext == context.getApplicationContext()) {
            return offerHistoryDb2;
        }
        return OfferHistoryDb.instance = new OfferHistoryDb(context);
    }
}
