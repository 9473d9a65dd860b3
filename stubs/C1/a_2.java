// Stand-in for Kotlin's Regex (kotlin.text.Regex), obfuscated as C1.a_2: app.text.CsvSplitter under its old name.
package C1;

import app.text.CsvSplitter;
import java.util.List;

public final class a_2 extends CsvSplitter {

   public a_2(String pattern) {
      super(pattern);
   }

   // split(input, limit)
   public final List a(int limit, CharSequence input) {
      return this.split(limit, input);
   }
}
