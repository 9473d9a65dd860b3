package app.overlay;

/**
 * What the risk-zone lookup found for an offer: a risk zone and/or a bad road, the alert type,
 * which point matched (ORIGEM/PARADA/DESTINO), the matched address and the zone's label.
 */
public final class RiskInfo {
    public final boolean risk;
    public final boolean badRoad;
    public final String alertType;
    public final String riskKind;
    public final String riskPlace;
    public final String riskZone;

    public RiskInfo(boolean risk, boolean badRoad, String alertType, String riskKind, String riskPlace, String riskZone) {
        this.risk = risk;
        this.badRoad = badRoad;
        this.alertType = alertType;
        this.riskKind = riskKind;
        this.riskPlace = riskPlace;
        this.riskZone = riskZone;
    }

    /**
     * True when any alert was found.
     */
    public final boolean isFound() {
        return this.risk || this.badRoad;
    }
}
