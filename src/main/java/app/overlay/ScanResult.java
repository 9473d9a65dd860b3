/*
 * Result of parsing one offer tree: the offers found and a changed flag.
 */
package app.overlay;

import java.util.ArrayList;

public final class ScanResult {
    public boolean changed;
    public final ArrayList items = new ArrayList();
}
