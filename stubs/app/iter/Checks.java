// Stand-in for Kotlin's Intrinsics (kotlin.jvm.internal): the null checks and comparisons the decompiled code calls.
package app.iter;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {

   private Checks() {
   }

   public static boolean areEqual(Object first, Object second) {
      return Intrinsics.areEqual(first, second);
   }

   public static void checkNotNull(Object value) {
      Intrinsics.checkNotNull(value);
   }

   public static void checkParameter(Object value, String paramName) {
      Intrinsics.checkNotNullParameter(value, paramName);
   }

   public static void checkNotNullParameter(Object value, String paramName) {
      Intrinsics.checkNotNullParameter(value, paramName);
   }

   public static void checkParameterIsNotNull(Object value, String paramName) {
      Intrinsics.checkNotNullParameter(value, paramName);
   }

   public static void check(Object value, String paramName) {
      Intrinsics.checkNotNullParameter(value, paramName);
   }

   public static void checkExpression(Object value, String expression) {
      Intrinsics.checkNotNullExpressionValue(value, expression);
   }

   public static void checkNotNullValue(Object value, String expression) {
      Intrinsics.checkNotNullExpressionValue(value, expression);
   }

   public static void checkNotNullExpressionValue(Object value, String expression) {
      Intrinsics.checkNotNullExpressionValue(value, expression);
   }

   public static void checkExpressionValueIsNotNull(Object value, String expression) {
      Intrinsics.checkNotNullExpressionValue(value, expression);
   }

   // Kotlin's Char.compareTo(' '): <= 0 means the char is a space or a control char (Kotlin's trim test).
   public static int compareToSpace(char c) {
      return Intrinsics.compare(c, ' ');
   }

   public static int compareWithSpace(char c) {
      return Intrinsics.compare(c, ' ');
   }
}
