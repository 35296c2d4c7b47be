/*
 * Stand-in for AndroidX Media3 (androidx.media3), not the library.
 * A media item to export.
 */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    public final MediaItem mediaItem;

    private EditedMediaItem(MediaItem mediaItem) { this.mediaItem = mediaItem; }
    public static final class Builder {
        private final MediaItem mediaItem;

        public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }
        public Builder setEffects(Effects effects) { return this; }
        public EditedMediaItem build() { return new EditedMediaItem(mediaItem); }
    }
}
