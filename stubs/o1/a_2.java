// Stand-in for ML Kit's Text.TextBlock (obfuscated as o1.a_2): text, bounding box, corner points and language of a block.
package o1;

import android.graphics.Rect;
import java.util.List;

public final class a_2 {
   public final String text;
   public final Rect boundingBox;
   public final List cornerPoints;
   public final String language;

   public a_2(String text, Rect boundingBox, List cornerPoints, String language) {
      this.text = text;
      this.boundingBox = boundingBox;
      this.cornerPoints = cornerPoints;
      this.language = language;
   }
}
