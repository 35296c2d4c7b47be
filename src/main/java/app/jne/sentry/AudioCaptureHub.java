/*
 * Shares one 44.1 kHz mono 16-bit microphone AudioRecord among any number of Sink listeners. The
 * first subscribe opens and starts the recorder and a pump thread, and later subscribers join the
 * same stream. The last unsubscribe, or external(true), releases it. The pump exits once the
 * recorder field no longer holds the instance it was started with. State is guarded by this
 * object's monitor, and sinks are called outside it on a copied list.
 */
package app.jne.sentry;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AudioCaptureHub {
    interface Sink { void pcm(byte[] bytes, int read); }

    private final Context context;
    private final Set<Sink> sinks = new HashSet<>();
    private AudioRecord recorder;
    /**
     * While true, subscribe fails with microphone_busy_camera2; setting it also drops all sinks
     * and releases the recorder.
     */
    private boolean external;

    AudioCaptureHub(Context context) {
        this.context = context.getApplicationContext();
    }

    synchronized void subscribe(Sink sink) throws IOException {
        if (external) throw new IOException("microphone_busy_camera2");
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw new IOException("microphone_permission");
        if (sinks.contains(sink)) return;
        if (recorder == null) {
            AudioRecord instance = null;
            try {
                int min = AudioRecord.getMinBufferSize(
                        44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                instance = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(8192, min * 2));
                if (instance.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("microphone_unavailable");
                instance.startRecording();
                if (instance.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                    throw new IOException("microphone_busy");
                recorder = instance;
            } catch (Exception error) {
                if (instance != null) instance.release();
                throw new IOException("microphone_unavailable", error);
            }
            AudioRecord current = recorder;
            // The thread captures this exact instance, so a pump left from an earlier recorder
            // cannot serve a newer one.
            Thread thread = new Thread(() -> pump(current), "jne-shared-microphone");
            sinks.add(sink); thread.start();
            return;
        }
        sinks.add(sink);
    }

    synchronized boolean active(Sink sink) {
        return sinks.contains(sink) && recorder != null;
    }

    synchronized void unsubscribe(Sink sink) {
        sinks.remove(sink);
        if (sinks.isEmpty()) release();
    }

    synchronized void external(boolean on) {
        external = on;
        if (on) { sinks.clear(); release(); }
    }

    private synchronized void release() {
        AudioRecord instance = recorder; recorder = null;
        if (instance != null) { try { instance.stop(); } catch (Exception ignored) {} instance.release(); }
    }

    // Reads from the shared recorder until it is replaced or released, fanning each chunk out to all sinks.
    private void pump(AudioRecord instance) {
        // 1764 bytes is 882 16-bit samples, which is 20 ms at 44,100 Hz mono.
        byte[] data = new byte[1764];
        try {
            while (true) {
                // Ownership is checked before the blocking read and again after it, because
                // release can happen while read is waiting.
                synchronized (this) { if (recorder != instance) return; }
                int read = instance.read(data, 0, data.length);
                if (read <= 0) return;
                List<Sink> current;
                synchronized (this) { if (recorder != instance) return; current = new ArrayList<>(sinks); }
                // The same data array is reused for every chunk, so a sink that keeps bytes past
                // pcm must copy them.
                for (Sink sink : current) {
                    try { sink.pcm(data, read); } catch (RuntimeException ignored) {}
                }
            }
        } catch (RuntimeException ignored) {
        } finally {
            // Only a pump that still owns the current recorder tears it down, and a read error or
            // end of stream then drops every subscriber.
            synchronized (this) { if (recorder == instance) { sinks.clear(); release(); } }
        }
    }
}
