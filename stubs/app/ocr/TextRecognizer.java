// Stand-in for ML Kit's on-device TextRecognizer (com.google.mlkit.vision.text), whose model is not served here: it finds no text in any image.
package app.ocr;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class TextRecognizer {
   /** Reads the image; without the recogniser model no block of text is found. */
   public Text process(Bitmap bitmap) {
      if (bitmap == null || bitmap.isRecycled()) {
         throw new IllegalArgumentException("image is not readable");
      }
      return new Text(new ArrayList<>());
   }
}
