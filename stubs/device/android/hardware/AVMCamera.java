/* Stand-in of the head unit's surround camera, for runs and tests only: while previewing it draws
 * plain frames, 15 a second, into every attached surface: channel n (1–4) a solid colour of its own
 * with a frame counter, channel 0 the 2×2 grid of the four (channels 2, 1 over 4, 3). */
package android.hardware;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AVMCamera {
    /** Colour of channels 1 to 4. */
    public static final int[] COLOURS = {0xFFC62828, 0xFF2E7D32, 0xFF1565C0, 0xFFF9A825};
    private final Map<Surface, Integer> surfaces = new LinkedHashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width = 1280, height = 720;
    private long frame;
    private Thread drawer;

    public static AVMCamera open(int id) { return id == 0 ? new AVMCamera() : null; }

    public synchronized boolean addPreviewSurface(Surface surface, int channel) {
        if (channel < 0 || channel > 4) return false;
        surfaces.put(surface, channel);
        return true;
    }

    public synchronized void rmPreviewSurface(Surface surface, int channel) { surfaces.remove(surface); }

    public synchronized void setPreviewSize(int w, int h) { width = w; height = h; }

    public synchronized int getPreviewWidth() { return width; }

    public synchronized int getPreviewHeight() { return height; }

    public synchronized void startPreview() {
        if (drawer != null) return;
        drawer = new Thread(this::draw, "avm-stand-in");
        drawer.start();
    }

    public void stopPreview() {
        Thread running;
        synchronized (this) { running = drawer; drawer = null; }
        if (running == null) return;
        running.interrupt();
        try { running.join(1_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public void close() {
        stopPreview();
        synchronized (this) { surfaces.clear(); }
    }

    private void draw() {
        while (true) {
            Map<Surface, Integer> targets;
            long count;
            synchronized (this) {
                if (drawer != Thread.currentThread()) return;
                targets = new LinkedHashMap<>(surfaces);
                count = ++frame;
            }
            for (Map.Entry<Surface, Integer> target : targets.entrySet()) {
                try {
                    Canvas canvas = target.getKey().lockHardwareCanvas();
                    int w = canvas.getWidth() > 0 ? canvas.getWidth() : width, h = canvas.getHeight() > 0 ? canvas.getHeight() : height;
                    if (target.getValue() > 0) paint(canvas, target.getValue(), count, 0, 0, w, h);
                    else for (int q = 0; q < 4; q++) paint(canvas, (q ^ 1) + 1, count, q % 2 * w / 2, q / 2 * h / 2, w / 2, h / 2);
                    target.getKey().unlockCanvasAndPost(canvas);
                } catch (RuntimeException surfaceGone) {
                    // A surface released by its owner is skipped until it is removed.
                }
            }
            try { Thread.sleep(66); } catch (InterruptedException e) { return; }
        }
    }

    private void paint(Canvas canvas, int channel, long count, int x, int y, int w, int h) {
        paint.setColor(COLOURS[channel - 1]);
        canvas.drawRect(x, y, x + w, y + h, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 4f);
        canvas.drawText(channel + " #" + count, x + w / 20f, y + h / 2f, paint);
    }
}
