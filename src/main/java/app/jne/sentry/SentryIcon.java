/*
 * The screens' line icons, drawn in code to the drawable's bounds in one colour: a plain shape per
 * kind. The intrinsic size is the size given; tint changes the colour.
 */
package app.jne.sentry;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class SentryIcon extends Drawable {
    enum Kind { HOME, CAMERA, SHIELD, SETTINGS, ACCOUNT, LIVE, FOLDER, POWER, CLOCK }

    private final Kind kind;
    private final int sizePx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SentryIcon(Kind kind, int color, int sizePx) {
        this.kind = kind;
        this.sizePx = sizePx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Compound drawables are drawn to the bounds they come with.
        setBounds(0, 0, sizePx, sizePx);
    }

    void tint(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height()), x = b.exactCenterX() - s / 2, y = b.exactCenterY() - s / 2;
        paint.setStrokeWidth(Math.max(1f, s / 12));
        Path path = new Path();
        switch (kind) {
            case HOME:
                path.moveTo(x + s * .15f, y + s * .5f); path.lineTo(x + s * .5f, y + s * .15f);
                path.lineTo(x + s * .85f, y + s * .5f); path.moveTo(x + s * .25f, y + s * .42f);
                path.lineTo(x + s * .25f, y + s * .85f); path.lineTo(x + s * .75f, y + s * .85f);
                path.lineTo(x + s * .75f, y + s * .42f);
                break;
            case CAMERA:
                path.addRoundRect(new RectF(x + s * .1f, y + s * .3f, x + s * .9f, y + s * .82f), s * .08f, s * .08f, Path.Direction.CW);
                path.addCircle(x + s * .5f, y + s * .56f, s * .15f, Path.Direction.CW);
                path.moveTo(x + s * .35f, y + s * .3f); path.lineTo(x + s * .42f, y + s * .18f);
                path.lineTo(x + s * .58f, y + s * .18f); path.lineTo(x + s * .65f, y + s * .3f);
                break;
            case SHIELD:
                path.moveTo(x + s * .5f, y + s * .1f); path.lineTo(x + s * .85f, y + s * .24f);
                path.quadTo(x + s * .85f, y + s * .72f, x + s * .5f, y + s * .9f);
                path.quadTo(x + s * .15f, y + s * .72f, x + s * .15f, y + s * .24f); path.close();
                break;
            case SETTINGS:
                path.addCircle(x + s * .5f, y + s * .5f, s * .14f, Path.Direction.CW);
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4;
                    path.moveTo(x + s * (.5f + .26f * (float) Math.cos(a)), y + s * (.5f + .26f * (float) Math.sin(a)));
                    path.lineTo(x + s * (.5f + .4f * (float) Math.cos(a)), y + s * (.5f + .4f * (float) Math.sin(a)));
                }
                break;
            case ACCOUNT:
                path.addCircle(x + s * .5f, y + s * .35f, s * .17f, Path.Direction.CW);
                path.addArc(new RectF(x + s * .18f, y + s * .6f, x + s * .82f, y + s * 1.1f), 180, 180);
                break;
            case LIVE:
                path.addCircle(x + s * .5f, y + s * .5f, s * .12f, Path.Direction.CW);
                path.addArc(new RectF(x + s * .22f, y + s * .22f, x + s * .78f, y + s * .78f), 135, 90);
                path.addArc(new RectF(x + s * .22f, y + s * .22f, x + s * .78f, y + s * .78f), -45, 90);
                path.addArc(new RectF(x + s * .06f, y + s * .06f, x + s * .94f, y + s * .94f), 135, 90);
                path.addArc(new RectF(x + s * .06f, y + s * .06f, x + s * .94f, y + s * .94f), -45, 90);
                break;
            case FOLDER:
                path.moveTo(x + s * .1f, y + s * .8f); path.lineTo(x + s * .1f, y + s * .22f);
                path.lineTo(x + s * .4f, y + s * .22f); path.lineTo(x + s * .48f, y + s * .32f);
                path.lineTo(x + s * .9f, y + s * .32f); path.lineTo(x + s * .9f, y + s * .8f); path.close();
                break;
            case POWER:
                path.addArc(new RectF(x + s * .18f, y + s * .2f, x + s * .82f, y + s * .84f), -60, 300);
                path.moveTo(x + s * .5f, y + s * .1f); path.lineTo(x + s * .5f, y + s * .48f);
                break;
            case CLOCK:
                path.addCircle(x + s * .5f, y + s * .5f, s * .38f, Path.Direction.CW);
                path.moveTo(x + s * .5f, y + s * .28f); path.lineTo(x + s * .5f, y + s * .5f);
                path.lineTo(x + s * .66f, y + s * .6f);
                break;
        }
        canvas.drawPath(path, paint);
    }

    @Override public int getIntrinsicWidth() { return sizePx; }
    @Override public int getIntrinsicHeight() { return sizePx; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
