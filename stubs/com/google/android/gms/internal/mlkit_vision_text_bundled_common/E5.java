// Stand-in for an ML Kit internal protobuf message type (obfuscated as E5): used only as a type.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class E5 {
}
