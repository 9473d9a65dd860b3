package app.overlay;

public final class CapturedTree {
    public final ScreenText screenText;
    public final long hash;
    public final boolean complete;

    /**
     * visited is accepted but never stored.
     */
    public CapturedTree(ScreenText screenText, long hash, int visited, boolean complete) {
        this.screenText = screenText;
        this.hash = hash;
        this.complete = complete;
    }
}
