// Stand-in for an ML Kit internal named item (obfuscated as a4): a is its text.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class a4 {
   public String a;
}
