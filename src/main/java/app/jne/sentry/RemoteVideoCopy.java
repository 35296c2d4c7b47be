/*
 * Produces a small preview copy of a video, given by URI, inside a fresh cache subdirectory, and
 * owns that directory until it is closed. create reads the clip duration first. It then runs a
 * Media3 Transformer export on its own HandlerThread, while the calling thread polls a latch once
 * per second. Listener callbacks and setup errors release the latch and record any exception in a
 * shared reference. After the wait, the output is checked for authorization, size and
 * CameraPipeline.validate before the returned instance takes ownership; on every other exit, the
 * finally block cancels the export, stops the thread and deletes the files.
 */
package app.jne.sentry;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

final class RemoteVideoCopy implements AutoCloseable {
  /**
   * The exported preview; callers read it, and close deletes it.
   */
  final File file;
  /**
   * Per-copy work directory, removed by close after the file.
   */
  private final File directory;

  private RemoteVideoCopy(File file, File directory) {
    this.file = file;
    this.directory = directory;
  }

  /**
   * Blocks the caller for up to ten minutes plus the thread join; revoking the authorized supplier
   * during or right after the export ends it with an IOException.
   */
  static RemoteVideoCopy create(Context context, Uri source, BooleanSupplier authorized)
      throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    long duration;
    try {
      retriever.setDataSource(context, source);
      // A null duration string makes parseLong throw NumberFormatException here, before any
      // directory exists.
      duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    } finally {
      // Released in finally so a failing setDataSource or parse does not leak the retriever.
      retriever.release();
    }
    // Duration is in milliseconds: 1 ms through 660,000 ms (eleven minutes) pass, so a
    // twelve-minute clip of 720,000 ms is rejected before any work starts.
    if (duration < 1L || duration > 11L * 60_000L) throw new IOException("invalid_clip_duration");
    // The random UUID gives each call its own directory, so concurrent copies never share or
    // delete each other's output.
    File workDirectory = new File(context.getCacheDir(), "sentry-web-" + UUID.randomUUID());
    if (!workDirectory.mkdir()) throw new IOException("cache_unavailable");
    File output = new File(workDirectory, "preview.mp4");
    // The Transformer is built on this thread's looper, so its callbacks and the final cancel run
    // here rather than on the blocked caller.
    HandlerThread thread = new HandlerThread("sentry-web-copy", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    // Released by whichever comes first of completion, export error or setup exception; extra
    // countDowns have no effect.
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<Exception> failure = new AtomicReference<>();
    // Lets the finally block reach the transformer so it can cancel an export still in progress.
    AtomicReference<Transformer> transformerRef = new AtomicReference<>();
    // Stays false on every failure path, and the finally block deletes the output and directory
    // while it is false.
    boolean success = false;
    try {
      handler.post(() -> {
        try {
          // Only software encoders are offered to the transformer.
          DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(context)
              .setVideoEncoderSelector(mimeType -> {
                ImmutableList.Builder<MediaCodecInfo> codecs = ImmutableList.builder();
                MediaCodecList allCodecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                for (MediaCodecInfo codec : allCodecs.getCodecInfos()) {
                  String name = codec.getName().toLowerCase(Locale.ROOT);
                  // isSoftwareOnly exists from API 29; older releases treat codecs whose
                  // lowercased names start with omx.google. or c2.android. as software.
                  boolean softwareOnly = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                      ? codec.isSoftwareOnly()
                      : name.startsWith("omx.google.") || name.startsWith("c2.android.");
                  // Decoders and hardware encoders are skipped; an encoder is added once, at its
                  // first supported type matching the requested MIME type case-insensitively.
                  if (!codec.isEncoder() || !softwareOnly) continue;
                  for (String supported : codec.getSupportedTypes()) {
                    if (supported.equalsIgnoreCase(mimeType)) {
                      codecs.add(codec);
                      break;
                    }
                  }
                }
                return codecs.build();
              })
              .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                  .setBitrate(300_000)
                  .setEncoderPerformanceParameters(-2, 1)
                  .build())
              .build();
          Transformer transformer = new Transformer.Builder(context)
              .setLooper(thread.getLooper())
              .setVideoMimeType(MimeTypes.VIDEO_H264)
              .setAudioMimeType(MimeTypes.AUDIO_AAC)
              .setEncoderFactory(encoderFactory)
              .addListener(new Transformer.Listener() {
                @Override
                public void onCompleted(Composition composition, ExportResult result) {
                  latch.countDown();
                }

                @Override
                public void onError(Composition composition, ExportResult result, ExportException error) {
                  failure.set(error);
                  latch.countDown();
                }
              })
              .build();
          transformerRef.set(transformer);
          // Video is scaled to 180 pixels tall and frames are dropped toward 10 per second.
          EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(source))
              .setEffects(new Effects(ImmutableList.of(), ImmutableList.of(
                  Presentation.createForHeight(180),
                  FrameDropEffect.createDefaultFrameDropEffect(10f))))
              .build();
          transformer.start(item, output.getAbsolutePath());
        } catch (Exception error) {
          failure.set(error);
          latch.countDown();
        }
      });
      // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the
      // ten-minute budget cannot be stretched by either.
      long deadline = SystemClock.elapsedRealtime() + 10L * 60_000L;
      // One-second waits let authorization, interruption and the deadline be rechecked while the
      // export runs.
      while (!latch.await(1, TimeUnit.SECONDS)) {
        if (!authorized.getAsBoolean()
            || Thread.currentThread().isInterrupted()
            || SystemClock.elapsedRealtime() > deadline) {
          throw new IOException("copy_cancelled_or_timeout");
        }
      }
      // Rethrows the recorded exception unchanged, which is why create declares throws Exception.
      if (failure.get() != null) throw failure.get();
      // Authorization is checked again because it may have been revoked after the last poll; an
      // empty file or one over 47,185,920 bytes (45 MiB) fails.
      if (!authorized.getAsBoolean()
          || output.length() < 1L
          || output.length() > 45L * 1_048_576L
          || !CameraPipeline.validate(output)) {
        throw new IOException("copy_size_or_authorization");
      }
      success = true;
      return new RemoteVideoCopy(output, workDirectory);
    } finally {
      // Cancel is posted to the worker thread that owns the transformer; it is queued before
      // quitSafely, so it still runs.
      handler.post(() -> {
        Transformer transformer = transformerRef.get();
        if (transformer != null) transformer.cancel();
      });
      // quitSafely lets already queued messages, including the cancel, run before the looper
      // stops; join then waits at most five seconds.
      thread.quitSafely();
      thread.join(5_000L);
      // Reuses close to remove the partial output and the directory.
      if (!success) new RemoteVideoCopy(output, workDirectory).close();
    }
  }

  @Override
  public synchronized void close() {
    if (file.isFile()) {
      // The file is renamed before deletion, so once the rename succeeds no preview.mp4 remains,
      // even if the delete then fails.
      File quarantine = new File(directory, "preview.discard");
      if (file.renameTo(quarantine)) //noinspection ResultOfMethodCallIgnored
        quarantine.delete();
    }
    //noinspection ResultOfMethodCallIgnored
    directory.delete();
  }
}
