/*
 * Bundles an accessibility node with its TextGroup and an int index, in final fields set once by
 * the constructor.
 */
package app.overlay;

import android.view.accessibility.AccessibilityNodeInfo;

public final class NodeHolder {
    public final AccessibilityNodeInfo node;
    public final int index;
    public final TextGroup texts;

    public NodeHolder(AccessibilityNodeInfo node, TextGroup texts, int index) {
        this.node = node;
        this.texts = texts;
        this.index = index;
    }
}
