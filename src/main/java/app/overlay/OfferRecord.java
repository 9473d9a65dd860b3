/*
 * Pairs a row's record_id with its parsed JSON payload, which updateOffer writes back by that id.
 */
package app.overlay;

import org.json.JSONObject;

public final class OfferRecord {
    public final long recordId;
    public final JSONObject payload;

    public OfferRecord(long recordId, JSONObject payload) {
        this.recordId = recordId;
        this.payload = payload;
    }
}
