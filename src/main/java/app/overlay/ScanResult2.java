package app.overlay;

public final class ScanResult2 {
    public final ScreenText screenText;
    public final long capturedAt;
    public final boolean confirmed;

    /**
     * index is accepted but never stored.
     */
    public ScanResult2(ScreenText screenText, long capturedAt, int index, boolean confirmed) {
        this.screenText = screenText;
        this.capturedAt = capturedAt;
        this.confirmed = confirmed;
    }
}
