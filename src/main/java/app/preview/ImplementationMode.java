/*
 * Two preview implementation modes, each carrying a fixed integer code.
 */
package app.preview;

public enum ImplementationMode {
    PERFORMANCE(0),
    COMPATIBLE(1);

    public final int code;

    ImplementationMode(int code) {
        this.code = code;
    }
}
