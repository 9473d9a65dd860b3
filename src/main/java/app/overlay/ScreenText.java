package app.overlay;

import java.util.ArrayList;

/**
 * One node of captured screen text: its own text and its child nodes in screen order.
 */
public final class ScreenText {
    public final String text;
    public final ArrayList<ScreenText> children = new ArrayList<>();

    public ScreenText(String text) {
        this.text = text;
    }
}
