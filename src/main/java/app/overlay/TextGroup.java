/*
 * Mutable container: a raw items list plus a label starting empty, not null.
 */
package app.overlay;

import java.util.ArrayList;

public final class TextGroup {
    public final ArrayList items = new ArrayList<>();
    public String label = "";
}
