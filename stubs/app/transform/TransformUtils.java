// Stand-in for CameraX's TransformUtils (androidx.camera.core.impl.utils): rotation and rect-to-rect matrix helpers, on android.graphics.Matrix.
package app.transform;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Size;

public final class TransformUtils {
   private static final RectF NORMALIZED_RECT = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);

   private TransformUtils() {
   }

   // is90or270(within360(degrees))
   public static boolean isSideways(int rotationDegrees) {
      int degrees = ((rotationDegrees % 360) + 360) % 360;
      return degrees == 90 || degrees == 270;
   }

   // isAspectRatioMatchingWithRoundingError(size1, isAccurate1, size2, false): size2 may be off by one pixel each way.
   public static boolean aspectRatioMatches(Size size1, boolean isAccurate1, Size size2) {
      float ratio1Upper;
      float ratio1Lower;
      if (isAccurate1) {
         ratio1Upper = (float) size1.getWidth() / size1.getHeight();
         ratio1Lower = ratio1Upper;
      } else {
         ratio1Upper = (size1.getWidth() + 1f) / (size1.getHeight() - 1f);
         ratio1Lower = (size1.getWidth() - 1f) / (size1.getHeight() + 1f);
      }
      float ratio2Upper = (size2.getWidth() + 1f) / (size2.getHeight() - 1f);
      float ratio2Lower = (size2.getWidth() - 1f) / (size2.getHeight() + 1f);
      return ratio1Upper >= ratio2Lower && ratio2Upper >= ratio1Lower;
   }

   // getRectToRect(source, target, rotationDegrees, mirroring)
   public static Matrix rectToRectMatrix(RectF source, RectF target, int rotationDegrees, boolean mirroring) {
      Matrix matrix = new Matrix();
      matrix.setRectToRect(source, NORMALIZED_RECT, Matrix.ScaleToFit.FILL);
      matrix.postRotate(rotationDegrees);
      if (mirroring) {
         matrix.postScale(-1.0f, 1.0f);
      }
      Matrix normalizedToTarget = new Matrix();
      normalizedToTarget.setRectToRect(NORMALIZED_RECT, target, Matrix.ScaleToFit.FILL);
      matrix.postConcat(normalizedToTarget);
      return matrix;
   }
}
