/*
 * Four offer ratings; Companion holds one shared OfferUtils instance.
 */
package app.overlay;

public enum Rating {

    BAD,
    MEDIUM,
    GOOD,
    NEUTRAL;

    public static final OfferUtils Companion = new OfferUtils();

}
