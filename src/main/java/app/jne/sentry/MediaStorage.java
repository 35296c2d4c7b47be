/*
 * Manages where recordings are stored and how they are copied to an external archive folder. The
 * storage root is picked from the volumes that `volumes()` lists, using the id saved in the shared
 * "sentry" preferences, and `room` checks free space against a quota and a reserve before each
 * segment. After each segment, `segmentClosed` runs on a single background thread. It asks the
 * store to reclaim space, then copies READY items to the chosen document tree, checking each copy
 * with SHA-256. The volatile stream and state fields let `cancelArchive` and `status`, called from
 * other threads, stop or report a copy that is running.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaStorage {
    /**
     * A storage place: `id` is what the "storage_volume" preference stores, `label` is shown to
     * the user, and `root` is the directory that recordings go in.
     */
    public record Volume(String id, String label, File root) {}

    private final Context context;
    private final SharedPreferences prefs;

    private final SentryStore store;
    private final AtomicBoolean reclaiming = new AtomicBoolean();
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set while `archive` has streams open, so `cancelArchive` can close them from another thread
     * and make the running copy fail with an IOException.
     */
    private volatile Closeable archiveInput;
    private volatile Closeable archiveOutput;
    /**
     * Moves through "OFF", "COPYING", "READY", "PARTIAL" and "UNAVAILABLE"; it is written by the
     * io thread and read by `status`.
     */
    public volatile String archiveState = "OFF";
    /**
     * `error` holds the outcome of the last room check and `archiveError` holds the last archive
     * failure; an empty string means there is none.
     */
    public volatile String error = "", archiveError = "";

    public MediaStorage(Context context, SentryStore store) {
        this.context = context;
        this.store = store;
        prefs = context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        // Each known root is reconciled with the store at construction, before any recording uses
        // it.
        for (Volume volume : volumes()) {
            store.reconcileTrash(volume.root());
            store.reconcileMissing(volume.root());
        }
    }

    public void cancelArchive() {
        Closeable input = archiveInput;
        Closeable output = archiveOutput;
        // Closing the streams makes a blocked read or write inside `copyBounded` throw, so the
        // copy stops there and never reaches the rename that finalises it.
        if (input != null) try { input.close(); } catch (IOException ignored) {}
        if (output != null) try { output.close(); } catch (IOException ignored) {}
        archiveState = "OFF";
        archiveError = "";
    }

    public List<Volume> volumes() {
        List<Volume> result = new ArrayList<>();
        // The public default is always listed first, so the list is never empty.
        result.add(new Volume("public", "Padrão · JNE/Sentry na memória da central",
                AgentRuntime.publicRoot()));
        File custom = customFolder();
        // `customFolder()` returns null for a path that `allowedCustom` rejects, so such a folder
        // is never offered as a volume.
        if (custom != null) result.add(new Volume("custom",
                "Pasta escolhida · " + custom.getName(), custom));
        File legacy = new File(context.getFilesDir(), "JNE/Sentry/media");
        // The in-app folder is listed only if it already exists; it is never created here.
        if (legacy.isDirectory()) result.add(new Volume("private",
                "Memória privada do aplicativo", legacy));
        StorageManager manager = context.getSystemService(StorageManager.class);
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) for (File dir : dirs) {
            StorageVolume volume = dir == null || manager == null
                    ? null : manager.getStorageVolume(dir);
            // Only removable volumes found through the app's external files dirs are added. Their
            // id is the hex hash of the path, so it stays the same while the mount path does.
            if (volume != null && volume.isRemovable())
                result.add(new Volume(Integer.toHexString(dir.getAbsolutePath().hashCode()),
                        volume.getDescription(context), new File(dir, "JNE/Sentry")));
        }
        return result;
    }

    public File customFolder() {
        String value = prefs.getString("storage_custom_dir", "");
        if (value.isEmpty()) return null;
        File folder = new File(value);
        return allowedCustom(folder) ? folder : null;
    }

    public static boolean allowedCustom(File folder) {
        try {
            File external = Environment.getExternalStorageDirectory().getCanonicalFile();
            File candidate = folder.getCanonicalFile();
            // The candidate must lie strictly inside external storage and outside its "Android"
            // tree. For example, with external storage at /storage/emulated/0,
            // "/storage/emulated/0/DCIM/x" passes, while "/storage/emulated/0" itself fails
            // because of the separator suffix. Canonical paths stop ".." or symlinks from
            // escaping.
            return candidate.getPath().startsWith(external.getPath() + File.separator)
                    && !candidate.getPath().startsWith(new File(external, "Android").getPath());
        } catch (IOException error) { return false; }
    }

    public void useCustomFolder(File folder) {
        // The path is saved without calling `allowedCustom`; a disallowed path is later dropped by
        // `customFolder()`, so `root()` falls back to the public root.
        prefs.edit().putString("storage_custom_dir", folder.getAbsolutePath())
                .putString("storage_volume", "custom").apply();
        store.reconcileTrash(folder);
        store.reconcileMissing(folder);
    }

    public void useDefaultFolder() {
        prefs.edit().remove("storage_custom_dir").putString("storage_volume", "public").apply();
    }

    public String destinationLabel() {
        File root = root();
        File defaultRoot = AgentRuntime.publicRoot();
        if (root.equals(defaultRoot)) return "Padrão · JNE/Sentry";
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = root.getAbsolutePath();
        // The label is the path relative to external storage. For example, with external storage
        // at /storage/emulated/0, the root "/storage/emulated/0/DCIM/Sentry" gives "DCIM/Sentry";
        // a root outside it shows only its folder name.
        return path.startsWith(external) ? path.substring(external.length()).replaceFirst("^/", "") : root.getName();
    }

    public int segmentSeconds(CaptureSettings settings, int requested, boolean source) {
        // The quota defaults to 4096 MB, which is 4,294,967,296 bytes; the long multiplier keeps
        // this from overflowing int.
        long quota = prefs.getInt("storage_quota_mb", 4096) * 1024L * 1024L;
        // The request is clamped to 10–180 s, then lowered one second at a time until the estimate
        // fits the quota. A request of 300 starts at 180; a request of 5 returns 10 even if 10 s
        // exceeds the quota.
        int seconds = Math.max(10, Math.min(180, requested));
        while (seconds > 10 && settings.estimatedBytes(seconds, source) > quota) seconds--;
        return seconds;
    }

    public File root() {
        // `volumes()` is rebuilt on every call, so a card that is removed or a custom folder that
        // is no longer allowed simply falls back to the public root.
        String selected = prefs.getString("storage_volume", "public");
        for (Volume volume : volumes())
            if (volume.id().equals(selected) && available(volume.root())) return volume.root();
        return AgentRuntime.publicRoot();
    }

    private static boolean available(File root) {
        // Calling this can create the directory as a side effect; it reports false when the
        // directory can't be created or written.
        return (root.isDirectory() || root.mkdirs()) && root.canWrite();
    }

    public boolean room(CaptureSettings settings, int seconds, boolean source) {
        return room(root(), settings, seconds, source);
    }

    public boolean room(File storageRoot, CaptureSettings settings, int seconds, boolean source) {
        if (!available(storageRoot)) {
            error = "Armazenamento indisponível";
            return false;
        }
        long required = settings.estimatedBytes(seconds, source);
        // The reserve defaults to 256 MB, which is 268,435,456 bytes.
        long minimum = prefs.getInt("storage_min_free_mb", 256) * 1024L * 1024L;
        long quota = prefs.getInt("storage_quota_mb", 4096) * 1024L * 1024L;
        boolean enough = new app.jne.vehicle.recording.DashcamStoragePolicy(quota, minimum, 0)
                .hasRoomFor(required, store.loopBytes(), storageRoot.getUsableSpace());
        // When the first check fails, the store is asked to reclaim DVR space for `required`
        // bytes, and the same policy is checked again against the new loop size and free space.
        if (!enough) try {
            store.reclaimDvr(storageRoot, quota, minimum, required);
            enough = new app.jne.vehicle.recording.DashcamStoragePolicy(quota, minimum, 0)
                    .hasRoomFor(required, store.loopBytes(), storageRoot.getUsableSpace());
        } catch (IOException cleanupError) {
            error = "Falha ao liberar o segmento mais antigo";
            return false;
        }
        // `error` is cleared on success, so `status` reports only the latest outcome.
        error = enough ? "" : "Sem espaço disponível para o DVR. Confira o volume e o limite configurado.";
        return enough;
    }

    public void segmentClosed() {
        // Every archive job runs on the single `io` thread, so copies never overlap and run in the
        // order segments close.
        io.execute(() -> {
            // This snapshot of the archive tree lets the job stop, and suppress stale errors, if
            // the user changes or clears the folder while it runs.
            String tree = prefs.getString("storage_archive_tree", "");
            try {
                CaptureSettings current = CapturePreferences.read(prefs);
                // Reclaim is sized for one segment at the current settings, using the same clamped
                // length that `segmentSeconds` would give.
                store.reclaimDvr(root(), prefs.getInt("storage_quota_mb", 4096) * 1024L * 1024L,
                        prefs.getInt("storage_min_free_mb", 256) * 1024L * 1024L,
                        current.estimatedBytes(segmentSeconds(current,
                                SettingsPolicy.segmentSeconds(prefs.getInt("dashcam_segment_s", 60)), true), true));

                if (prefs.getString("storage_archive_tree", "").isEmpty()) return;
                JSONArray backlog = store.archiveBacklog(20);
                int errors = 0;
                for (int i = 0; i < backlog.length(); i++) {
                    // This is checked before each item, so a new or cleared tree stops the batch
                    // at once.
                    if (!tree.equals(prefs.getString("storage_archive_tree", "")))
                        return;
                    JSONObject item = backlog.getJSONObject(i);
                    // Only READY items that have no `archive_uri` are copied. A failed item is
                    // counted and the loop moves on, so one bad file doesn't block the rest.
                    if ("READY".equals(item.optString("state")) && item.isNull("archive_uri"))
                        try {
                                archive(item);
                        } catch (Exception ignored) {
                                errors++;
                                archiveError = "Não foi possível copiar " + errors + " arquivo(s); originais preservados.";
                        }
                }
                // PARTIAL is set only while a tree is still configured; a clean pass clears the
                // old error message but leaves `archiveState` as `archive` set it.
                if (errors > 0 && !prefs.getString("storage_archive_tree", "").isEmpty()) archiveState = "PARTIAL";
                else if (errors == 0) archiveError = "";
            } catch (Exception unavailable) {
                // A failure outside the item loop is reported only if the tree is unchanged and
                // not empty; otherwise it belongs to a folder that is no longer in use.
                if (tree.equals(prefs.getString("storage_archive_tree", "")) && !tree.isEmpty()) {
                    archiveState = "UNAVAILABLE";
                    archiveError = unavailable.getMessage() == null ?
                            unavailable.getClass().getSimpleName() : unavailable.getMessage();
                }
            }
        });
    }

    private void archive(JSONObject item) throws Exception {
        Uri treeUri = Uri.parse(prefs.getString("storage_archive_tree", ""));
        // Only a content URI from the document tree picker is accepted.
        if (!"content".equals(treeUri.getScheme())) throw new IOException("Pasta externa inválida");
        File file = new File(item.getString("path"));
        boolean managed = false;
        // The source must sit inside one of the managed roots and be a regular file, so an item
        // path can't point the copy at an arbitrary file.
        for (Volume volume : volumes()) managed |= SentryStore.managed(file, volume.root());

        if (!managed || !file.isFile()) throw new IOException("Origem não gerenciada");
        if (!treeUri.toString().equals(prefs.getString("storage_archive_tree", "")))
            return;

        archiveState = "COPYING";
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        // The copy is written under a ".partial" name and renamed only after it is verified, so a
        // finished name in the tree always means the copy was checked.
        Uri partial = DocumentsContract.createDocument(context.getContentResolver(), parent,
                "video/mp4", file.getName() + ".partial");
        if (partial == null) throw new IOException("Pasta externa indisponível");

        // A copy that is cancelled, short or unverified, or that can't be renamed, takes its
        // partial document with it, so retries leave no orphans in the folder.
        Uri finalUri;
        try {
            MessageDigest source = MessageDigest.getInstance("SHA-256");

            try (InputStream input = new FileInputStream(file);
                    OutputStream output = context.getContentResolver().openOutputStream(partial, "w")) {
                if (output == null) throw new IOException("Sem acesso ao destino");
                archiveInput = input;
                archiveOutput = output;
                if (!treeUri.toString().equals(prefs.getString("storage_archive_tree", "")))
                    throw new IOException("Cópia cancelada");
                // `copyBounded` fails as soon as the total passes `file.length()`, and a shorter
                // total fails this comparison, so the size must match exactly.
                if (copyBounded(input, output, source, file.length()) != file.length())
                    throw new IOException("Cópia incompleta");
            }
            MessageDigest copied = MessageDigest.getInstance("SHA-256");
            // The destination is read back and hashed separately, so a provider that changed or
            // cut the data is caught before the rename.
            try (InputStream input = context.getContentResolver().openInputStream(partial)) {
                if (input == null) throw new IOException("Sem leitura do destino");
                archiveInput = input;
                archiveOutput = null;
                if (!treeUri.toString().equals(prefs.getString("storage_archive_tree", "")))
                    throw new IOException("Cópia cancelada");
                if (copyBounded(input, null, copied, file.length()) != file.length())
                    throw new IOException("Tamanho da cópia externa não conferiu");
            }

            if (!MessageDigest.isEqual(source.digest(), copied.digest()))
                throw new IOException("Cópia externa não conferiu; original preservado");

            finalUri = DocumentsContract.renameDocument(context.getContentResolver(), partial, file.getName());
            if (finalUri == null) throw new IOException("Não foi possível finalizar a cópia externa");
        } catch (Exception failure) {
            try { DocumentsContract.deleteDocument(context.getContentResolver(), partial); } catch (Exception ignored) {}
            throw failure;
        }
        archiveInput = null;
        archiveOutput = null;

        // The store records the final document URI; later batches skip this item because
        // `archive_uri` is no longer null.
        store.archive(item.getString("id"), finalUri.toString());
        if (treeUri.toString().equals(prefs.getString("storage_archive_tree", "")))
            archiveState = "READY";
    }

    /**
     * Hashes, and optionally writes, everything `input` yields, failing once the total passes
     * `expected` or after 101 zero-length reads in a row. With `expected` = 1000, a stream of 1001
     * bytes throws on the read that crosses the limit, and that read is never hashed or written.
     */
    static long copyBounded(InputStream input, OutputStream output,
                            MessageDigest digest, long expected) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int emptyReads = 0, read;
        while ((read = input.read(buffer)) != -1) {
            if (read == 0) {
                if (++emptyReads > 100) throw new IOException("Leitura sem progresso");
                continue;
            }
            emptyReads = 0;
            total += read;
            if (total > expected) throw new IOException("Destino excedeu o tamanho esperado");
            digest.update(buffer, 0, read);
            if (output != null) output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Like `copyBounded`, but with no size limit and no limit on empty reads; the total is counted
     * after each write.
     */
    static long copy(InputStream input, OutputStream output, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read == 0) continue;
            digest.update(buffer, 0, read);
            if (output != null) output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    public JSONObject status() {
        JSONObject status = new JSONObject();
        try {
            status.put("preferredVolume", prefs.getString("storage_volume", "public"))
                    .put("fallback", volumes().stream()
                            .noneMatch(volume -> volume.id().equals(prefs.getString("storage_volume", "public")) && volume.root().equals(root())))
                    .put("freeBytes", root().getUsableSpace())
                    .put("usedBytes", store.loopBytes())
                    .put("loop", true)
                    .put("quotaMb", prefs.getInt("storage_quota_mb", 4096))
                    .put("archive", archiveState)
                    .put("archiveReason", archiveError)
                    .put("reason", error);
        } catch (JSONException ignored) {
        }
        // If `put` throws, the object holds only the fields added before the failure.
        return status;
    }
}
