// Stand-in for androidx.core.util.Preconditions.checkState(boolean, Object): throws IllegalStateException when the state is wrong.
package app.core;

public final class DashcamAction {

   private DashcamAction() {
   }

   public static void requireState(Object message, boolean expression) {
      if (!expression) {
         throw new IllegalStateException(message == null ? null : String.valueOf(message));
      }
   }
}
