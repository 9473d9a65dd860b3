// Stand-in for Kotlin's Intrinsics (kotlin.jvm.internal), obfuscated as A1.b: hands on to app.iter.Checks.
package A1;

import app.iter.Checks;

public final class b {

   private b() {
   }

   // areEqual
   public static boolean a(Object first, Object second) {
      return Checks.areEqual(first, second);
   }

   // checkNotNull
   public static void b(Object value) {
      Checks.checkNotNull(value);
   }

   // checkNotNullExpressionValue
   public static void d(Object value, String expression) {
      Checks.checkNotNullExpressionValue(value, expression);
   }

   // checkNotNullParameter
   public static void e(Object value, String paramName) {
      Checks.checkNotNullParameter(value, paramName);
   }

   // compare(c, ' '): <= 0 is Kotlin's whitespace test in trim
   public static int f(char c) {
      return Checks.compareToSpace(c);
   }
}
