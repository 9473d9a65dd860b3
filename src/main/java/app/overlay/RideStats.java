/*
 * Accumulates rating statistics over rides. Each addSample derives fare per km and per hour and
 * rates them through OfferUtils.overallRating with thresholds fixed at construction. It counts
 * samples, classified and good ratings, and sums both rates over fully valid samples. copy returns
 * a new object with the same thresholds and counters.
 */
package app.overlay;

public final class RideStats {
    public long classified;
    public long good;
    public final boolean ratePerKmEnabled;
    public final boolean ratePerHourEnabled;
    public final double maxRange;
    public final double minRange;
    public final boolean extraRuleEnabled;
    public final double range;
    public long samples;
    public double speedSum;
    public double rateSum;
    public final double stacker;
    public final double start;
    public final double startMs;
    public long valid;

    public RideStats(double range, double minRange, double start, double stacker, double startMs, double maxRange, boolean ratePerKmEnabled, boolean ratePerHourEnabled, boolean extraRuleEnabled) {
        this.range = range;
        this.minRange = minRange;
        this.start = start;
        this.stacker = stacker;
        this.startMs = startMs;
        this.maxRange = maxRange;
        this.ratePerKmEnabled = ratePerKmEnabled;
        this.ratePerHourEnabled = ratePerHourEnabled;
        this.extraRuleEnabled = extraRuleEnabled;
    }

    public final RideStats copy() {
        RideStats copy = new RideStats(this.range, this.minRange, this.start, this.stacker, this.startMs, this.maxRange, this.ratePerKmEnabled, this.ratePerHourEnabled, this.extraRuleEnabled);
        copy.samples = this.samples;
        copy.classified = this.classified;
        copy.good = this.good;
        copy.valid = this.valid;
        copy.speedSum = this.speedSum;
        copy.rateSum = this.rateSum;
        return copy;
    }

    public final void addSample(double fare, double distance, double minutes, double extra) {
        // samples counts every call, even one with zero or negative inputs.
        ++this.samples;
        double perKm;
        if (distance > 0.0) {
            perKm = fare / distance;
        } else {
            perKm = 0.0;
        }
        double perHour;
        if (minutes > 0.0) {
            // For example, fare 30 over 20 minutes gives 60*30/20 = 90 per hour.
            perHour = 60 * fare / minutes;
        } else {
            perHour = 0.0;
        }
        // NaN or infinite rates, for example from an infinite or NaN fare, become 0 before they
        // reach the rating or the sums.
        if (!Double.isFinite(perKm)) {
            perKm = 0.0;
        }
        if (!Double.isFinite(perHour)) {
            perHour = 0.0;
        }
        Rating rating = OfferUtils.overallRating(perKm, perHour, extra, this.range, this.minRange, this.start, this.stacker, this.startMs, this.maxRange, this.ratePerKmEnabled, this.ratePerHourEnabled, this.extraRuleEnabled);
        // Any rating other than NEUTRAL counts as classified, and GOOD also counts as good.
        if (rating != Rating.NEUTRAL) {
            ++this.classified;
        }

        if (rating == Rating.GOOD) {
            ++this.good;
        }

        // Only samples whose inputs and both rates are all positive feed the sums, so
        // speedSum/valid and rateSum/valid are averages without zero placeholders.
        if (fare > 0.0 && distance > 0.0 && minutes > 0.0 && perKm > 0.0 && perHour > 0.0) {
            ++this.valid;
            this.speedSum += perKm;
            this.rateSum += perHour;
        }

    }
}
