// Stand-in for emoji2's EmojiSpan (obfuscated as androidx.emoji2.text.s_2): the span type that marks an emoji in text.
package androidx.emoji2.text;

import android.text.style.ReplacementSpan;

public abstract class s_2 extends ReplacementSpan {
}
