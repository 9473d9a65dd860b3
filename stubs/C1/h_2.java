// Stand-in for Kotlin's StringsKt (kotlin.text), obfuscated as C1.h_2: hands on to app.text.StringUtils.
package C1;

import app.text.StringUtils;

public final class h_2 {

   private h_2() {
   }

   // contains
   public static boolean a(CharSequence text, CharSequence other) {
      return StringUtils.contains(text, other);
   }

   // equals(other, ignoreCase = true)
   public static boolean b(String first, String second) {
      return StringUtils.equalsIgnoreCase(first, second);
   }

   // indexOf$default(text, c, startIndex, mask)
   public static int f(CharSequence text, char c, int startIndex, int mask) {
      return StringUtils.indexOf(text, c, startIndex, mask);
   }

   // lastIndexOf$default(text, c, startIndex, mask)
   public static int g(CharSequence text, char c, int startIndex, int mask) {
      return StringUtils.lastIndexOf(text, c, startIndex, mask);
   }

   // replace(oldChar, newChar)
   public static String h(String text, char oldChar, char newChar) {
      return StringUtils.replaceChar(text, oldChar, newChar);
   }

   // replace(part, "")
   public static String i(String text, String part) {
      return StringUtils.removeAll(text, part);
   }

   // startsWith
   public static boolean j(String text, String prefix) {
      return StringUtils.startsWith(text, prefix);
   }
}
