// Stand-in for ML Kit's Text.TextBlock: a paragraph made of recognised lines.
package app.ocr;

import java.util.List;

public final class TextBlock {
   private final List<TextLine> lines;

   public TextBlock(List<TextLine> lines) {
      this.lines = lines;
   }

   public List<TextLine> getLines() {
      return this.lines;
   }
}
