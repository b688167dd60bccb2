// Stands in for nekocode Badge's BadgeDrawable: a drawable that draws a number on a red rounded badge.
package e.a.a;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class a extends Drawable {

    /** BadgeDrawable.TYPE_NUMBER */
    private static final int TYPE_NUMBER = 1;

    private final b config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private int alpha = 255;

    public a(b config) {
        this.config = config;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The form that the generated accessor of BadgeDrawable(Config) takes; the second argument is unused. */
    public a(b config, Void unused) {
        this(config);
    }

    private String text() {
        return config.a_5 == TYPE_NUMBER ? String.valueOf(config.b) : "";
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF shape = new RectF(bounds);
        float radius = shape.height() / 2;
        paint.setColor(0xffcc3333);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(shape, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = shape.centerY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text(), shape.centerX(), baseline, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(18 * density);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.max(getIntrinsicHeight(), Math.round(paint.measureText(text()) + 10 * density));
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** BadgeDrawable.Config: a_5 is the badge type (1 = number), b the number. */
    public static class b {

        public int a_5;
        public int b;

        public b() {
        }

        /** The form that the generated accessor of Config() takes; the argument is unused. */
        public b(Void unused) {
        }
    }
}
