// Stand-in for ML Kit's Text (com.google.mlkit.vision.text.Text): the recognised blocks.
package app.ocr;

import java.util.List;

public final class Text {
   private final List<TextBlock> blocks;

   public Text(List<TextBlock> blocks) {
      this.blocks = blocks;
   }

   public List<TextBlock> getTextBlocks() {
      return this.blocks;
   }
}
