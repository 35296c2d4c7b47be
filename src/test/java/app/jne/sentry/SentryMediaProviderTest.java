/*
 * Registers a finished clip in the runtime's store and reads it back through the app's content
 * URI. It checks the clip's MIME type, its size and that the descriptor can seek. It also checks
 * that write mode or an unknown id is refused with FileNotFoundException.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentryMediaProviderTest {
    @Test
    public void servesAStoredClipReadOnlyBySeekableDescriptor() throws Exception {
        SentryApp app = (SentryApp) RuntimeEnvironment.getApplication();
        File clip = new File(app.getFilesDir(), "Dashcam/clip.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), "0123456789".getBytes());
        String id = UUID.randomUUID().toString();
        // The id is started with a ".part" path and then finished with the real file and its
        // length, so the provider sees a completed entry.
        app.runtime().store.mediaStart(id, new File(clip.getPath() + ".part"), 1_000, "oem-grid");
        app.runtime().store.mediaFinish(id, clip, 61_000, clip.length(), true);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://app.jne.sentry.semantic/media/" + id);
        assertEquals("video/mp4", resolver.getType(uri));
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            assertEquals(10, descriptor.getStatSize());
            // The ten bytes are the digits 0 to 9, so position 6 holds '6'. Reading it after the
            // move shows the descriptor supports seeking.
            in.getChannel().position(6);
            assertEquals('6', in.read());
        }
        // Only read mode is served; "w" is refused as if the clip were missing.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
                Uri.parse("content://app.jne.sentry.semantic/media/" + UUID.randomUUID()), "r"));
    }
}
