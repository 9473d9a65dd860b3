// Stand-in for androidx.tracing's section-label truncation (labels longer than 127 characters are cut).
package tracing;

public final class StringLookup {
   private StringLookup() {
   }

   public static String traceLabel(String label) {
      return label.length() <= 127 ? label : label.substring(0, 127);
   }
}
