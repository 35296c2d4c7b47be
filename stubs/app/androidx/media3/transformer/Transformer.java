/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * start copies the source's bytes to the output path on a worker thread (no transcoding, no
 * effects), then calls the listeners on the builder's looper: onCompleted, or onError when the
 * source cannot be read or the output written. cancel stops the copy and the callbacks.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}
        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }
    public static final class Builder {
        private final Context context;
        private Looper looper;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) { this.context = context; }
        public Builder setLooper(Looper looper) { this.looper = looper; return this; }
        /**
         * These three setters ignore their arguments, unlike Media3, which applies the chosen MIME
         * types and encoder factory to the export.
         */
        public Builder setVideoMimeType(String mimeType) { return this; }
        public Builder setAudioMimeType(String mimeType) { return this; }
        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) { return this; }
        public Builder addListener(Listener listener) { listeners.add(listener); return this; }
        public Transformer build() { return new Transformer(context, looper, List.copyOf(listeners)); }
    }
    private final Context context;
    private final Handler handler;
    private final List<Listener> listeners;
    private volatile boolean cancelled;

    private Transformer(Context context, Looper looper, List<Listener> listeners) {
        this.context = context; this.handler = new Handler(looper); this.listeners = listeners;
    }
    /**
     * This stub does not check the calling thread or whether an export is already running, unlike
     * Media3, whose start throws IllegalStateException in either case.
     */
    public void start(EditedMediaItem item, String path) {
        Composition composition = new Composition();
        new Thread(() -> {
            ExportException error = null;
            try (InputStream in = context.getContentResolver().openInputStream(item.mediaItem.localConfiguration.uri);
                 OutputStream out = new FileOutputStream(path)) {
                byte[] chunk = new byte[64 * 1024];
                for (int count; !cancelled && (count = in.read(chunk)) > 0; ) out.write(chunk, 0, count);
            } catch (Exception failure) {
                error = new ExportException("export_failed", failure);
            }
            ExportResult result = new ExportResult();
            ExportException failed = error;
            handler.post(() -> {
                if (cancelled) return;
                for (Listener listener : listeners) {
                    if (failed == null) listener.onCompleted(composition, result);
                    else listener.onError(composition, result, failed);
                }
            });
        }, "transformer-export").start();
    }
    public void cancel() { cancelled = true; }
}
