/*
 * Makes 480×270 preview frames for READY media items and keeps them in two caches. `read` tries an
 * in-memory LRU keyed by id, end time and size, then a JPEG file named by the media id in the app
 * cache dir. Only then does it pull a frame one second in through the media content URI. New
 * frames go into both caches, and `save` keeps the disk folder near 8 MiB. `prepare` warms the
 * caches ahead of display on one low-priority thread, and `jpeg` re-encodes a frame for sending,
 * with a 128 KB cap.
 */
package app.jne.sentry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Generates bounded JPEG thumbnails through the media content URI. */
public final class MediaThumbnails {
    /**
     * The size is counted in bitmap bytes, so the 8 MiB limit is pixel memory. A 480×270 bitmap at
     * 4 bytes per pixel is 518,400 bytes, so about 16 fit.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * With one thread and a queue of 2, at most three requests are pending; the AbortPolicy
     * rejects any more, and `prepare` catches that.
     */
    private static final ThreadPoolExecutor prewarm = new ThreadPoolExecutor(1, 1, 30,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), runnable -> {
                Thread thread = new Thread(runnable, "sentry-thumbnail");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    private static File disk(android.content.Context context, String id) {
        // Only 36 hex digits and hyphens are allowed, so the id can't add path separators or dots
        // to the cache file name.
        if (!id.matches("[0-9a-fA-F-]{36}")) throw new IllegalArgumentException("media_id");
        return new File(context.getCacheDir(), "sentry-thumbnails/" + id + ".jpg");
    }

    /** Queues thumbnail generation on a low-priority thread; drops the request when the queue is full. */
    public static void prepare(android.content.Context context, String id) {
        try { prewarm.execute(() -> {
            try {
                JSONObject item = ((SentryApp) context.getApplicationContext())
                        .runtime().store.media(id);
                if (item != null && "READY".equals(item.optString("state")))
                    read(context, item);
            } catch (Exception ignored) {}
        }); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Synchronized so that two saves never write or prune the cache folder at the same time.
     */
    private static synchronized void save(android.content.Context context, String id, Bitmap bitmap) {
        try {
            File file = disk(context, id), parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) return;
            long reserve = context.getSharedPreferences("sentry", android.content.Context.MODE_PRIVATE)
                    .getInt("storage_min_free_mb", 256) * 1024L * 1024L;
            // Nothing is written unless free space exceeds the storage reserve plus 1 MB, which is
            // 257 MB with the default of 256.
            if (parent.getUsableSpace() < reserve + 1024L * 1024L) return;
            File temporary = new File(parent, id + ".partial");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
            }
            // An empty file or one over 128 KB is discarded, so `read` never finds a cache file it
            // would refuse.
            if (temporary.length() < 1 || temporary.length() > 128 * 1024) {
                File discarded = new File(parent, id + ".discard");
                if (temporary.renameTo(discarded)) discarded.delete();
                return;
            }
            if (!temporary.renameTo(file)) return;
            File[] files = parent.listFiles(item -> item.getName().matches(
                    "[0-9a-fA-F-]{36}[.]jpg"));
            if (files == null) return;
            // Files are pruned oldest first by modification time until the folder is back within 8
            // MiB; symlinks and files whose real parent is elsewhere are skipped.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long total = 0;
            for (File item : files) total += item.length();
            for (File item : files) {
                if (total <= 8L * 1024 * 1024) return;
                if (Files.isSymbolicLink(item.toPath())
                        || !item.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile()))
                    continue;
                long bytes = item.length();
                File discarded = new File(parent, item.getName() + ".discard");
                // Each file is renamed before it is deleted, and the total shrinks only if the
                // rename worked.
                if (item.renameTo(discarded)) {
                    total -= bytes;
                    discarded.delete();
                }
            }
        } catch (Exception ignored) {}
    }

    public static Bitmap cached(JSONObject item) { return CACHE.get(key(item)); }

    private static String key(JSONObject item) {
        // End time and size are part of the key, so if either changes the memory cache misses and
        // a new frame is loaded.
        return item.optString("id") + ':' + item.optLong("end_ms") + ':' + item.optLong("bytes");
    }

    public static Bitmap read(android.content.Context context, JSONObject item) throws Exception {
        if (!"READY".equals(item.optString("state"))) return null;
        Bitmap cached = cached(item);
        if (cached != null) return cached;
        File cachedFile = disk(context, item.getString("id"));
        // A disk file is used only if it is a regular file of at most 128 KB and not a symlink; if
        // it fails to decode, a new frame is extracted.
        if (cachedFile.isFile() && cachedFile.length() <= 128 * 1024
                && !Files.isSymbolicLink(cachedFile.toPath())) {
            Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
            if (bitmap != null) {
                CACHE.put(key(item), bitmap);
                return bitmap;
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(
                    "content://app.jne.sentry.semantic/media/" + item.getString("id")));
            // The frame is taken at 1,000,000 µs, which is 1 s, at the nearest sync frame. On API
            // 27 and later it is scaled within 480×270 during extraction.
            Bitmap bitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    ? retriever.getScaledFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 270)
                    : retriever.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap == null) return null;
            // Older releases return the full frame; if it exceeds either bound, it is resized to
            // fit within 480×270 at its own aspect, and the original is recycled when a new bitmap
            // was made.
            if (bitmap.getWidth() > 480 || bitmap.getHeight() > 270) {
                float fit = Math.min(480f / bitmap.getWidth(), 270f / bitmap.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * fit)),
                        Math.max(1, Math.round(bitmap.getHeight() * fit)), true);
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
            CACHE.put(key(item), bitmap);
            save(context, item.getString("id"), bitmap);
            return bitmap;
        } finally { retriever.release(); }
    }

    public static byte[] jpeg(android.content.Context context, JSONObject item) throws Exception {
        Bitmap bitmap = read(context, item);
        if (bitmap == null) throw new IOException("thumbnail_unavailable");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
        // This cap matches the limit the disk cache applies, so the bytes sent never exceed 128
        // KB.
        if (output.size() > 128 * 1024) throw new IOException("thumbnail_too_large");
        return output.toByteArray();
    }

    private MediaThumbnails() {}
}
