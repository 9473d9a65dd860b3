// Stand-in for Kotlin's StringsKt (kotlin.text): the string helpers the decompiled code calls, with Kotlin's `$default` mask shapes.
package app.text;

import kotlin.text.StringsKt;

public final class StringUtils {

   private StringUtils() {
   }

   public static boolean contains(CharSequence text, CharSequence other) {
      return StringsKt.contains(text, other, false);
   }

   /**
    * Kotlin indexOf$default: mask bit 2 (value 2) set means startIndex was not given (default 0), bit 4 means
    * ignoreCase was not given (default false). So (s, c, 0, 6) is s.indexOf(c).
    */
   public static int indexOf(CharSequence text, char c, int startIndex, int mask) {
      int from = (mask & 2) != 0 ? 0 : startIndex;
      return StringsKt.indexOf(text, c, from, false);
   }

   /**
    * Kotlin lastIndexOf$default: mask bit 2 set means startIndex was not given (default: the last index), so
    * (s, c, 0, 6) is s.lastIndexOf(c); (s, c, i, 4) searches backwards from i.
    */
   public static int lastIndexOf(CharSequence text, char c, int startIndex, int mask) {
      int from = (mask & 2) != 0 ? StringsKt.getLastIndex(text) : startIndex;
      return StringsKt.lastIndexOf(text, c, from, false);
   }

   public static String replaceChar(String text, char oldChar, char newChar) {
      return StringsKt.replace(text, oldChar, newChar, false);
   }

   // Removes every occurrence of part.
   public static String removeAll(String text, String part) {
      return StringsKt.replace(text, part, "", false);
   }

   public static boolean equalsIgnoreCase(String first, String second) {
      return StringsKt.equals(first, second, true);
   }

   public static boolean startsWith(String text, String prefix) {
      return StringsKt.startsWith(text, prefix, false);
   }
}
