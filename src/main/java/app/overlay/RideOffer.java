/*
 * Holds one parsed ride offer for the overlay and gives it a text identity. toSummary and key
 * build the same pipe-separated string from the app name, fare, km, minutes and the radar and
 * approximate flags.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable ride offer whose constructor normalizes raw values: out-of-range numbers get
 * fallbacks, text goes through BetaHelper.collapseWhitespace, and category aliases map to one
 * spelling.
 */
public final class RideOffer {
    public final String appName;
    public final boolean radar;
    public final double minutes;
    public final double km;
    public final double fare;
    public final int count;
    public final double rating;
    public final List tags;
    public final String pickupAddress;
    public final String note;
    public final boolean approximate;
    public final String dropoffAddress;
    public final String category;

    /**
     * fare, km, minutes and both flags are stored exactly as given; only the text fields, rating,
     * trip count, stops and category are adjusted.
     */
    public RideOffer(double fare, double km, double minutes, boolean radar, boolean approximate, String origin, String destination, List stops, String text, double rating, int passengerTrips, String category, String platformName) {
        String str6;
        this.fare = fare;
        this.km = km;
        this.minutes = minutes;
        this.radar = radar;
        this.approximate = approximate;
        this.pickupAddress = BetaHelper.collapseWhitespace(origin);
        this.dropoffAddress = BetaHelper.collapseWhitespace(destination);
        // Null stops become an empty list, and the entries are copied into an unmodifiable list,
        // so later changes to the caller's list do not reach the offer.
        List listUnmodifiableList = Collections.unmodifiableList(new ArrayList(stops != null ? stops : CollectionsKt.emptyList()));
        Intrinsics.checkNotNullExpressionValue(listUnmodifiableList, "unmodifiableList(...)");
        this.tags = listUnmodifiableList;
        String appName = "App de transporte";
        this.note = text == null ? "" : text;
        // Ratings outside 1 to 5 become 0, and so does NaN because both comparisons are false;
        // 4.87 is kept and 5.3 becomes 0.
        this.rating = (rating >= 1.0d && rating <= 5.0d) ? rating : 0.0d;
        // Any negative trip count becomes -1.
        this.count = passengerTrips >= 0 ? passengerTrips : -1;
        String strCollapseSpaces = BetaHelper.collapseWhitespace(category);
        // Matching ignores case and runs after collapsing, so a lowercase alias gives the same
        // stored spelling; an unmatched category keeps its collapsed text.
        if (strCollapseSpaces.equalsIgnoreCase("UberX") || strCollapseSpaces.equalsIgnoreCase("X")) {
            str6 = "X";
        } else if (strCollapseSpaces.equalsIgnoreCase("Comfort")) {
            str6 = "Comfort";
        } else if (strCollapseSpaces.equalsIgnoreCase("Black") || strCollapseSpaces.equalsIgnoreCase("Uber Black")) {
            str6 = "Black";
        } else if (strCollapseSpaces.equalsIgnoreCase("99Pop")) {
            str6 = "99Pop";
        } else if (strCollapseSpaces.equalsIgnoreCase("99Plus")) {
            str6 = "99Plus";
        } else if (strCollapseSpaces.equalsIgnoreCase("99electric-Pro") || strCollapseSpaces.equalsIgnoreCase("99electric Pro")) {
            str6 = "99electric-Pro";
        } else {
            str6 = strCollapseSpaces;
        }
        this.category = str6;
        // A platform name that collapses to empty text keeps the default appName.
        if (BetaHelper.collapseWhitespace(platformName).length() != 0) {
            appName = BetaHelper.collapseWhitespace(platformName);
        }
        this.appName = appName;
    }

    public final String toSummary() {
        Locale locale = Locale.US;
        // Locale.US fixes the decimal point, so the text does not change with the device locale:
        // fare 12.5, km 3.2 and minutes 9 give "12.50", "3.200" and "9.00". Addresses, rating,
        // category, stops and note are left out, so offers that differ only in those fields share
        // a summary.
        return String.format(locale, "%s|%.2f|%.3f|%.2f|%s|%s", Arrays.copyOf(new Object[]{this.appName, Double.valueOf(this.fare), Double.valueOf(this.km), Double.valueOf(this.minutes), Boolean.valueOf(this.radar), Boolean.valueOf(this.approximate)}, 6));
    }

    /**
     * The key offers are merged and deduplicated by; the same text as toSummary().
     */
    public final String key() {
        return this.toSummary();
    }
}
