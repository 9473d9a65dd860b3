/*
 * Value key for OfferHistoryDb's day-stats cache: two keys match only when the day bounds, all six
 * thresholds and all three flags are equal, so changing any setting forces a fresh query. Doubles
 * are compared with Double.compare, so NaN matches NaN while 0.0 and -0.0 differ. hashCode uses
 * Double.hashCode, which makes the same distinctions, so equal keys always hash alike.
 */
package app.overlay;

public final class SummaryKey {
    public final long startTime;
    public final long endTime;
    public final double minKm, minHour, goodKm, goodHour, minRating, goodRating;
    public final boolean usePerKm, usePerHour, useRating;

    /**
     * Arguments come in statsForDay's order: the two day bounds, minimum km, minimum hour, good
     * km, good hour, minimum rating, good rating, then the per-km, per-hour and rating flags.
     */
    public SummaryKey(long start, long end, double km1, double h1,
               double km2, double h2, double r1, double r2,
               boolean kmFlag, boolean hFlag, boolean rFlag) {
        this.startTime = start;
        this.endTime = end;
        this.minKm = km1;
        this.minHour = h1;
        this.goodKm = km2;
        this.goodHour = h2;
        this.minRating = r1;
        this.goodRating = r2;
        this.usePerKm = kmFlag;
        this.usePerHour = hFlag;
        this.useRating = rFlag;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SummaryKey)) return false;
        SummaryKey other = (SummaryKey) o;

        return this.startTime == other.startTime &&
               this.endTime == other.endTime &&
               Double.compare(this.minKm, other.minKm) == 0 &&
               Double.compare(this.minHour, other.minHour) == 0 &&
               Double.compare(this.goodKm, other.goodKm) == 0 &&
               Double.compare(this.goodHour, other.goodHour) == 0 &&
               Double.compare(this.minRating, other.minRating) == 0 &&
               Double.compare(this.goodRating, other.goodRating) == 0 &&
               this.usePerKm == other.usePerKm &&
               this.usePerHour == other.usePerHour &&
               this.useRating == other.useRating;
    }

    @Override
    public final int hashCode() {
        // Folds the same eleven fields that equals compares, using a multiplier of 31.
        int result = Long.hashCode(this.startTime);
        result = result * 31 + Long.hashCode(this.endTime);

        result = result * 31 + Double.hashCode(this.minKm);
        result = result * 31 + Double.hashCode(this.minHour);
        result = result * 31 + Double.hashCode(this.goodKm);
        result = result * 31 + Double.hashCode(this.goodHour);
        result = result * 31 + Double.hashCode(this.minRating);
        result = result * 31 + Double.hashCode(this.goodRating);

        result = result * 31 + Boolean.hashCode(this.usePerKm);
        result = result * 31 + Boolean.hashCode(this.usePerHour);
        result = result * 31 + Boolean.hashCode(this.useRating);

        return result;
    }

    @Override
    public final String toString() {
        // Lists all eleven fields with their values.
        return "SummaryKey(start=" + this.startTime + ", end=" + this.endTime +
               ", minKm=" + this.minKm + ", minHour=" + this.minHour +
               ", goodKm=" + this.goodKm + ", goodHour=" + this.goodHour +
               ", minRating=" + this.minRating + ", goodRating=" + this.goodRating +
               ", usePerKm=" + this.usePerKm + ", usePerHour=" + this.usePerHour +
               ", useRating=" + this.useRating + ")";
    }
}
