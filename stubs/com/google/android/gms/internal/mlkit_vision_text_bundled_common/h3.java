// Stand-in for ML Kit's internal name-getter interface (obfuscated as h3): g(item) gives the item's text.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public interface h3 {
   String g(Object item);
}
