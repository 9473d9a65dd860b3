/*
 * Consumer that recycles each accessibility node handed to it; any other argument fails the cast.
 */
package app.overlay;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.Consumer;

public final class NodeRecycler implements Consumer {
    @Override
    public void accept(Object o) {
        AccessibilityNodeInfo info = (AccessibilityNodeInfo) o;
        info.recycle();
    }
}
