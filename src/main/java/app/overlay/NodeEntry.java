package app.overlay;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Holds a window's root node with the window id and its kind (2 = Uber).
 */
public final class NodeEntry {

    public final int id;

    public final AccessibilityNodeInfo node;

    public final int kind;

    public NodeEntry(int id, AccessibilityNodeInfo node, int kind) {

        this.id = id;
        this.node = node;
        this.kind = kind;

    }

}
