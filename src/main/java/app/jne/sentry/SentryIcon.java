/*
 * The screens' icons, a placeholder: one solid rounded square in the given colour, drawn to the
 * drawable's bounds, whatever the kind. The intrinsic size is the size given; tint changes the colour.
 */
package app.jne.sentry;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class SentryIcon extends Drawable {
    enum Kind { HOME, CAMERA, SHIELD, SETTINGS, ACCOUNT, LIVE, FOLDER, POWER, CLOCK }

    private final int sizePx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SentryIcon(Kind kind, int color, int sizePx) {
        this.sizePx = sizePx;
        paint.setColor(color);
        // Compound drawables are drawn to the bounds they come with.
        setBounds(0, 0, sizePx, sizePx);
    }

    void tint(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height()) * .8f, x = b.exactCenterX() - s / 2, y = b.exactCenterY() - s / 2;
        canvas.drawRoundRect(new RectF(x, y, x + s, y + s), s / 4, s / 4, paint);
    }

    @Override public int getIntrinsicWidth() { return sizePx; }
    @Override public int getIntrinsicHeight() { return sizePx; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
