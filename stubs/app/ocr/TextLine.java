// Stand-in for ML Kit's Text.Line: one recognised line, where it sits in the image, and its confidence (0..1).
package app.ocr;

import android.graphics.Rect;

public final class TextLine {
   public final Rect boundingBox;
   private final String text;
   private final float confidence;

   public TextLine(String text, float confidence, Rect boundingBox) {
      this.text = text;
      this.confidence = confidence;
      this.boundingBox = boundingBox;
   }

   public String getText() {
      return this.text;
   }

   public float getConfidence() {
      return this.confidence;
   }
}
