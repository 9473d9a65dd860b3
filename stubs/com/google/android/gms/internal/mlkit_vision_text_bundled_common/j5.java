// Stand-in for protobuf's CodedOutputStream (obfuscated as j5): H = computeUInt32SizeNoTag, the bytes a varint takes.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class j5 {

   private j5() {
   }

   public static int H(int value) {
      if ((value & -128) == 0) {
         return 1;
      }
      if ((value & -16384) == 0) {
         return 2;
      }
      if ((value & -2097152) == 0) {
         return 3;
      }
      if ((value & -268435456) == 0) {
         return 4;
      }
      return 5;
   }
}
