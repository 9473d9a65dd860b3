// Stand-in for Kotlin's Regex (kotlin.text.Regex): a pattern and its split(input, limit).
package app.text;

import java.util.List;
import kotlin.text.Regex;

public class CsvSplitter {
   public final Regex regex;

   public CsvSplitter(String pattern) {
      this.regex = new Regex(pattern);
   }

   // Kotlin Regex.split: limit 0 means no limit; trailing empty parts are kept.
   public final List split(int limit, CharSequence input) {
      return this.regex.split(input, limit);
   }
}
