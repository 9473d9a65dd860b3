package app.overlay;

/**
 * A parsed offer together with the screen text it was parsed from.
 */
public final class OfferMatch {
    public final RideOffer offer;
    public final String text;

    public OfferMatch(RideOffer offer, String text) {
        this.offer = offer;
        this.text = text;
    }
}
