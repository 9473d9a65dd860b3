package app.overlay;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Holds an accessibility node with its window id and depth.
 */
public final class NodeEntry {

    public final int windowId;

    public final AccessibilityNodeInfo node;

    public final int depth;

    public NodeEntry(int windowId, AccessibilityNodeInfo node, int depth) {

        this.windowId = windowId;
        this.node = node;
        this.depth = depth;

    }

}
