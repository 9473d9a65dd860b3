/*
 * Draws one of three vector hazard icons, chosen by kind and scaled to the view's current size.
 * Kind 1 is a warning triangle with an exclamation mark, kind 3 is a crescent moon with a small
 * dot, and any other value is a rounded square with offset brick rows. The constructor sets a
 * matching content description so accessibility services can announce the icon. A single
 * anti-aliased Paint is shared by all drawing, so each branch sets the style and a color before
 * each shape.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import br.com.zalnevel.driver.TripService;
import kotlin.jvm.internal.Intrinsics;

public final class HazardIconView extends View {
    public final int kind;
    public final Paint paint;

    public HazardIconView(TripService service, int kind) {
        super(service);
        this.kind = kind;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Kinds 1 and 3 get their own labels; any other kind shares the brick icon's label,
        // matching the fallback branch in onDraw.
        setContentDescription(kind == 1 ? "Zona de risco" : (kind == 3 ? "Vida noturna" : "Rua ruim"));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        int k = kind;

        if (k == 1) {
            // Warning triangle
            float r = (float)(Math.min(width, height) * 0.46f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-41113);
            Path triangle = new Path();
            // The apex sits r above the centre and the base 0.72r below it, 1.84r wide.
            triangle.moveTo(cx, cy - r);
            triangle.lineTo(cx + 0.92f * r, cy + 0.72f * r);
            triangle.lineTo(cx - 0.92f * r, cy + 0.72f * r);
            triangle.close();
            canvas.drawPath(triangle, paint);

            paint.setColor(Color.WHITE);
            // Stroke and dot sizes have pixel floors: with r 18.4, 0.16r is 2.94, so the stroke
            // becomes 3, and 0.08r is 1.47, so the dot radius becomes 2.5.
            paint.setStrokeWidth((float)Math.max(3.0, r * 0.16f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx, cy - 0.38f * r, cx, cy + 0.2f * r, paint);
            canvas.drawCircle(cx, cy + 0.47f * r, (float)Math.max(2.5, r * 0.08f), paint);
        } else if (k == 3) {
            // Moon / night
            float r = (float)(Math.min(width, height) * 0.46f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-4353537);
            Path moonPath = new Path();
            moonPath.addCircle(cx - 0.12f * r, cy, r * 0.88f, Path.Direction.CW);
            Path cutPath = new Path();
            cutPath.addCircle(cx + 0.26f * r, cy - 0.35f * r, r * 0.82f, Path.Direction.CW);
            // Subtracting the second circle, shifted up and to the right, from the first leaves a
            // crescent that opens toward the upper right.
            moonPath.op(cutPath, Path.Op.DIFFERENCE);
            canvas.drawPath(moonPath, paint);

            // The dot lies inside the cut-out circle and outside the moon circle, so it stands
            // apart from the crescent.
            canvas.drawCircle(cx + 0.67f * r, cy - 0.65f * r, r * 0.13f, paint);
        } else {
            // Bad road: rounded square with three rows of bricks
            float r = (float)(Math.min(width, height) * 0.46f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-24765);
            // rr is both the square's corner radius and the height of each brick; barH is the
            // smaller corner radius of the bricks.
            float rr = r * 0.30f;
            canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, rr, rr, paint);

            paint.setColor(-13097706);
            float barH = r * 0.10f;
            float startX = cx - r * 0.68f;

            // Top brick row
            canvas.drawRoundRect(startX, cy - r * 0.53f, cx - r * 0.06f, cy - r * 0.53f + rr, barH, barH, paint);
            canvas.drawRoundRect(cx + r * 0.04f, cy - r * 0.53f, cx + r * 0.67f, cy - r * 0.53f + rr, barH, barH, paint);

            // Middle brick row
            canvas.drawRoundRect(cx - r * 0.48f, cy - r * 0.10f, cx + r * 0.18f, cy - r * 0.10f + rr, barH, barH, paint);
            canvas.drawRoundRect(cx + r * 0.28f, cy - r * 0.10f, cx + r * 0.68f, cy - r * 0.10f + rr, barH, barH, paint);

            // Bottom brick row
            canvas.drawRoundRect(startX, cy + r * 0.34f, cx - r * 0.16f, cy + r * 0.34f + rr, barH, barH, paint);
            canvas.drawRoundRect(cx - r * 0.06f, cy + r * 0.34f, cx + r * 0.67f, cy + r * 0.34f + rr, barH, barH, paint);
        }
    }
}
