/*
 * Computes matrices that place a camera buffer inside a view of a given size, plus the inverse
 * that maps view points back. Callers must first set the crop rect, surface size, rotation, scale
 * type and facing flags, and isReady gates each computation on those fields. getSourceToViewMatrix
 * is the core: it picks the view area the rotated crop should occupy, and the other methods build
 * on it or on the surface size.
 */
package app.preview;

import util.AppLog;
import androidx.core.util.Preconditions;
import app.core.Rotations;
import app.transform.TransformUtils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;
import android.view.View;

public final class PreviewTransform {
    public Matrix sensorToBufferMatrix;
    public boolean mirroringEnabled;
    public boolean frontFacing;
    public Rect cropRect;
    public PreviewScaleType scaleType;
    public int rotationDegrees;
    public Size surfaceSize;
    public int targetRotation;

    public final Matrix invertPreviewTransform(Size size, int layoutDirection, Rect rect) {
        // Returns null until the required fields are set.
        if (isReady()) {
            float width = rect.width();
            float height = rect.height();
            Matrix matrix = null;
            if (isReady()) {
                matrix = new Matrix(this.sensorToBufferMatrix);
                matrix.postConcat(getSourceToViewMatrix(size, layoutDirection));
            }
            // The inverse maps a view point back into sensor coordinates, and the next matrix then
            // divides by the rect size, so with a 4000x3000 rect the point (2000,1500) becomes
            // (0.5,0.5).
            Matrix matrix2 = new Matrix();
            matrix.invert(matrix2);
            Matrix matrix3 = new Matrix();
            matrix3.setRectToRect(new RectF(0.0f, 0.0f, width, height), new RectF(0.0f, 0.0f, 1.0f, 1.0f), Matrix.ScaleToFit.FILL);
            matrix2.postConcat(matrix3);
            return matrix2;
        }
        return null;
    }

    public final Size getRotatedCropSize() {
        // Swaps width and height for quarter turns: a 640x480 crop at 90 degrees gives 480x640.
        return TransformUtils.isSideways(this.rotationDegrees) ? new Size(this.cropRect.height(), this.cropRect.width()) : new Size(this.cropRect.width(), this.cropRect.height());
    }

    public final Matrix getSourceToViewMatrix(Size size, int layoutDirection) {
        Preconditions.checkState(isReady());
        RectF rectF;
        // When the aspect ratios already match, the rotated crop simply fills the whole view.
        if (TransformUtils.aspectRatioMatches(size, true, getRotatedCropSize())) {
            rectF = new RectF(0.0f, 0.0f, size.getWidth(), size.getHeight());
        } else {
            RectF viewRect = new RectF(0.0f, 0.0f, size.getWidth(), size.getHeight());
            Size rotatedCropSize = getRotatedCropSize();
            rectF = new RectF(0.0f, 0.0f, rotatedCropSize.getWidth(), rotatedCropSize.getHeight());
            Matrix matrix = new Matrix();
            PreviewScaleType previewScaleType = this.scaleType;
            // Map the scale type's ordinal to the matching ScaleToFit alignment
            Matrix.ScaleToFit previewViewScaleType;
            switch (previewScaleType.ordinal()) {
                case 0:
                case 3:
                    previewViewScaleType = Matrix.ScaleToFit.START;
                    break;
                case 1:
                case 4:
                    previewViewScaleType = Matrix.ScaleToFit.CENTER;
                    break;
                case 2:
                case 5:
                    previewViewScaleType = Matrix.ScaleToFit.END;
                    break;
                default:
                    AppLog.warn("PreviewTransform", "Unexpected crop rect: " + previewScaleType);
                    previewViewScaleType = Matrix.ScaleToFit.FILL;
                    break;
            }
            // Fit types scale the crop to lie inside the view; the other types map the view into
            // the crop and then invert, so the crop grows to cover the view.
            if (previewScaleType == PreviewScaleType.FIT_CENTER || previewScaleType == PreviewScaleType.FIT_START || previewScaleType == PreviewScaleType.FIT_END) {
                matrix.setRectToRect(rectF, viewRect, previewViewScaleType);
            } else {
                matrix.setRectToRect(viewRect, rectF, previewViewScaleType);
                matrix.invert(matrix);
            }
            matrix.mapRect(rectF);
            // For right-to-left layouts the rect is mirrored across the view: with width 1000, a
            // rect spanning 0..400 becomes 600..1000.
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                float width = size.getWidth() / 2.0f;
                float f = width + width;
                rectF = new RectF(f - rectF.right, rectF.top, f - rectF.left, rectF.bottom);
            }
        }
        // Rotates and scales the crop rect onto the chosen view rect.
        Matrix transform = TransformUtils.rectToRectMatrix(new RectF(this.cropRect), rectF, this.rotationDegrees, false);
        if (this.mirroringEnabled && this.frontFacing) {
            // A quarter-turn rotation is applied afterwards and swaps the axes, so flipping y
            // first appears as a horizontal mirror in the view.
            if (TransformUtils.isSideways(this.rotationDegrees)) {
                transform.preScale(1.0f, -1.0f, this.cropRect.centerX(), this.cropRect.centerY());
            } else {
                transform.preScale(-1.0f, 1.0f, this.cropRect.centerX(), this.cropRect.centerY());
            }
        }
        return transform;
    }

    public final Matrix getSurfaceTransform() {
        Preconditions.checkState(isReady());
        RectF rectF = new RectF(0.0f, 0.0f, this.surfaceSize.getWidth(), this.surfaceSize.getHeight());
        int i = this.rotationDegrees;
        // Front-facing cameras rotate by the negated target rotation in degrees instead of by
        // rotationDegrees.
        if (this.frontFacing) {
            i = -Rotations.toDegrees(this.targetRotation);
        }
        return TransformUtils.rectToRectMatrix(rectF, rectF, i, false);
    }

    public final RectF mapSourceRect(Size size, int layoutDirection) {
        Preconditions.checkState(isReady());
        Matrix sourceToViewMatrix = getSourceToViewMatrix(size, layoutDirection);
        // Maps the whole surface rather than just the crop, so the result shows where the full
        // buffer lands in view coordinates.
        RectF rectF = new RectF(0.0f, 0.0f, this.surfaceSize.getWidth(), this.surfaceSize.getHeight());
        sourceToViewMatrix.mapRect(rectF);
        return rectF;
    }

    public final boolean isReady() {
        boolean ready = true;
        // Rotation only matters for front-facing cameras, where a target rotation of -1 counts as
        // not ready.
        boolean rotationKnown = !this.frontFacing || this.targetRotation != -1;
        if (this.cropRect == null || this.surfaceSize == null || !rotationKnown) {
            ready = false;
        }
        return ready;
    }
}
