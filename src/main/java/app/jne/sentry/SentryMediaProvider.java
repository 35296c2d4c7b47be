/*
 * Serves recorded clips, read-only, at content://app.jne.sentry.semantic/media/<id>, the address
 * the library, thumbnails, remote viewer and playback open: the file the store's row names, as a
 * seekable descriptor of type video/mp4.
 */
package app.jne.sentry;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

/**
 * The provider only opens files: query gives no cursor, and any change throws.
 */
public final class SentryMediaProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Every URI reports video/mp4, whether or not it names a stored clip.
     */
    @Override public String getType(Uri uri) { return "video/mp4"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // Only read mode and exactly two segments, "media" then an id, are served. For example,
        // ".../media/42" gives the segments [media, 42]; any other shape throws
        // FileNotFoundException.
        if (!"r".equals(mode) || path.size() != 2 || !"media".equals(path.get(0))) throw new FileNotFoundException(uri.toString());
        // runtime() creates the agent runtime on first use without starting it, so a lookup works
        // even before the service has run.
        JSONObject media = ((SentryApp) getContext().getApplicationContext()).runtime().store.media(path.get(1));
        if (media == null) throw new FileNotFoundException(path.get(1));
        // The descriptor is opened on the path stored in the row; a row without "path" yields an
        // empty path.
        return ParcelFileDescriptor.open(new File(media.optString("path")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("read-only"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("read-only"); }
}
