/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * A media item given by its URI.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) { this.uri = uri; }
    }
    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) { localConfiguration = new LocalConfiguration(uri); }
    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }
}
