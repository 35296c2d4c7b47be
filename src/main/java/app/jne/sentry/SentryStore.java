/*
 * Keeps a SQLite record of events, recorded clips, sensor samples and event-to-clip links, and
 * moves clip files through the states WRITING, READY or CORRUPT, INTERRUPTED, TRASHED, PURGED and
 * MISSING. Recording calls mediaStart and later mediaClose or mediaFinish, and preserve links and
 * protects the clips that overlap an event's window. Space is freed in two steps: a file is
 * renamed into a per-id folder under .trash or .loop-trash with its row set to TRASHED, then
 * deleted with the row set to PURGED. Every public method is synchronized on the store, so
 * check-then-write sequences never interleave. The reconcile methods realign rows with what is
 * actually on disk.
 */
package app.jne.sentry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SentryStore extends SQLiteOpenHelper {
    /**
     * Database version 2: onCreate builds every column directly, while a version 1 database gains
     * original_path, trashed_at and archive_uri through onUpgrade.
     */
    public SentryStore(Context c){super(c,"jne-sentry.db",null,2);}
    @Override public void onCreate(SQLiteDatabase d){
        // video_status starts as REQUESTED or UNAVAILABLE in event. It becomes AVAILABLE once a
        // linked clip is READY, and EXPIRED once no linked clip is READY any more.
        d.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY, ts INTEGER NOT NULL, type TEXT NOT NULL, source TEXT NOT NULL, data TEXT NOT NULL, video_status TEXT NOT NULL)");
        // Because path is UNIQUE, two rows can never name the same file. end_ms stays null while a
        // clip is written, and original_path and trashed_at are set only while a row is TRASHED.
        d.execSQL("CREATE TABLE media(id TEXT PRIMARY KEY,path TEXT UNIQUE NOT NULL,start_ms INTEGER NOT NULL,end_ms INTEGER,bytes INTEGER,state TEXT NOT NULL,protected INTEGER NOT NULL DEFAULT 0,event_id TEXT,camera TEXT,original_path TEXT,trashed_at INTEGER,archive_uri TEXT)");
        // The samples table has no key, and sample prunes its rows by age.
        d.execSQL("CREATE TABLE samples(ts INTEGER,signal TEXT,value REAL,source TEXT,status TEXT)");
        d.execSQL("CREATE INDEX media_time ON media(start_ms)");
        // The composite key lets preserve link the same clip and event repeatedly through INSERT
        // OR IGNORE without creating duplicates.
        d.execSQL("CREATE TABLE event_media(event_id TEXT,media_id TEXT,PRIMARY KEY(event_id,media_id))");
    }
    /**
     * Only the step up from version 1 exists; it adds the three columns that the trash, restore
     * and archive code read.
     */
    @Override public void onUpgrade(SQLiteDatabase d,int v,int nv){if(v<2){d.execSQL("ALTER TABLE media ADD COLUMN original_path TEXT");d.execSQL("ALTER TABLE media ADD COLUMN trashed_at INTEGER");d.execSQL("ALTER TABLE media ADD COLUMN archive_uri TEXT");}}
    /**
     * Runs on every open, so upgraded and freshly created databases both get the dirty table and
     * its triggers. The IF NOT EXISTS clauses make repeated opens harmless.
     */
    @Override public void onOpen(SQLiteDatabase d){super.onOpen(d);syncSchema(d,"events");syncSchema(d,"media");}
    // Triggers record every inserted or updated row of the table as dirty for sync.
    static void syncSchema(SQLiteDatabase d,String table){d.execSQL("CREATE TABLE IF NOT EXISTS sentry_sync_dirty(seq INTEGER PRIMARY KEY AUTOINCREMENT,kind TEXT NOT NULL,item_id TEXT NOT NULL,UNIQUE(kind,item_id))");String kind=table.startsWith("sentry_")?table.substring(7):table;for(String op:new String[]{"INSERT","UPDATE"})d.execSQL("CREATE TRIGGER IF NOT EXISTS sync_"+table+"_"+op+" AFTER "+op+" ON "+table+" BEGIN INSERT OR REPLACE INTO sentry_sync_dirty(kind,item_id) VALUES ('"+kind+"',NEW.id); END");}
    /**
     * Works in two modes. Without reconcile it pages by rowid: a caller passes the largest
     * sync_row it received, so since=0 returns rowids 1..10 and since=10 returns 11..20. With
     * reconcile it returns up to 10 dirty entries for kind, in seq order, joined to the rows'
     * current contents, along with the sync_seq value to pass to syncAccepted. The dirty kind is
     * the table name without "sentry_", matching syncSchema. Unknown kinds throw.
     */
    public synchronized JSONArray syncRows(String kind,long since,boolean reconcile){String table=switch(kind){case "events","media"->kind;case "trips","charges"->"sentry_"+kind;default->throw new IllegalArgumentException("history kind");};String sql=(reconcile?"SELECT d.seq AS sync_seq,t.rowid AS sync_row,t.* FROM sentry_sync_dirty d JOIN "+table+" t ON t.id=d.item_id WHERE d.kind=? ORDER BY d.seq ASC LIMIT 10":"SELECT rowid AS sync_row,* FROM "+table+" WHERE rowid>? ORDER BY rowid ASC LIMIT 10");JSONArray a=new JSONArray();try(Cursor c=getReadableDatabase().rawQuery(sql,new String[]{reconcile?kind:String.valueOf(since)})){while(c.moveToNext())a.put(row(c));}return a;}
    /**
     * Drops every dirty entry of the kind up to and including seq. If a row changes again after it
     * was sent, INSERT OR REPLACE gives it a new, higher seq, so it stays pending. A seq of 0 or
     * less deletes nothing.
     */
    public synchronized void syncAccepted(String kind,long seq){if(seq>0)getWritableDatabase().delete("sentry_sync_dirty","kind=? AND seq<=?",new String[]{kind,String.valueOf(seq)});}

    /**
     * Stores the payload as JSON text with a random UUID id and the current time, and returns the
     * id. Passing video=true marks the event REQUESTED until a linked clip becomes READY.
     * insertOrThrow raises on failure.
     */
    public synchronized String event(String type, String source, JSONObject data, boolean video) {
        String id = UUID.randomUUID().toString();
        ContentValues v = new ContentValues();
        v.put("id", id); v.put("ts", System.currentTimeMillis()); v.put("type", type);
        v.put("source", source); v.put("data", data.toString());
        v.put("video_status", video ? "REQUESTED" : "UNAVAILABLE");
        getWritableDatabase().insertOrThrow("events", null, v);
        return id;
    }

    /**
     * The row starts as WRITING with no end_ms. preserve therefore treats it as open-ended, and
     * trash and retention skip it. A duplicate id or path makes insertOrThrow fail.
     */
    public synchronized void mediaStart(String id, File path, long start, String camera) {
        ContentValues v = new ContentValues(); v.put("id", id); v.put("path", path.getAbsolutePath());
        v.put("start_ms", start); v.put("state", "WRITING"); v.put("camera", camera);
        getWritableDatabase().insertOrThrow("media", null, v);
    }

    /**
     * Records the end time and size and sets READY or CORRUPT by valid. It then promotes to
     * AVAILABLE every event linked to any READY clip in the whole table, not only this one.
     */
    public synchronized void mediaClose(String id, long end, long bytes, boolean valid) {
        ContentValues v = new ContentValues(); v.put("end_ms", end); v.put("bytes", bytes);
        v.put("state", valid ? "READY" : "CORRUPT");
        getWritableDatabase().update("media", v, "id=?", new String[]{id});
        // The table-wide scan also covers events that preserve linked while their clip was still
        // WRITING, because preserve only sets AVAILABLE if a clip is already READY.
        getWritableDatabase().execSQL("UPDATE events SET video_status='AVAILABLE' WHERE video_status<>'AVAILABLE' AND id IN (SELECT em.event_id FROM event_media em JOIN media m ON em.media_id=m.id WHERE m.state='READY')");
    }

    /**
     * Same as mediaClose, but it also stores the final path, for a finished file whose path
     * differs from the one given to mediaStart.
     */
    public synchronized void mediaFinish(String id, File path, long end, long bytes, boolean valid) {
        ContentValues v = new ContentValues(); v.put("path", path.getAbsolutePath());
        v.put("end_ms", end); v.put("bytes", bytes); v.put("state", valid ? "READY" : "CORRUPT");
        getWritableDatabase().update("media", v, "id=?", new String[]{id});
        getWritableDatabase().execSQL("UPDATE events SET video_status='AVAILABLE' WHERE video_status<>'AVAILABLE' AND id IN (SELECT em.event_id FROM event_media em JOIN media m ON em.media_id=m.id WHERE m.state='READY')");
    }

    /**
     * This overload never purges, so discarded clips stay restorable in .trash.
     */
    public synchronized int discardBuffer(File root, long before) { return discardBuffer(root, before, () -> false); }
    /**
     * Trashes unprotected READY clips under root that ended before the cutoff; with before = now −
     * 60000, clips that ended over a minute ago go. The trash folder is created in root's parent,
     * so root must be a subfolder of the managed area. Whenever circular returns true after a
     * move, the file is also deleted at once. The count includes every trashed clip, purged or
     * not.
     */
    public synchronized int discardBuffer(File root, long before, java.util.function.BooleanSupplier circular) {
        int n = 0;
        // The path prefix limits the query to files inside root, and end_ms IS NOT NULL keeps out
        // clips still being written.
        try (Cursor c = getReadableDatabase().query("media", new String[]{"id"}, "protected=0 AND end_ms IS NOT NULL AND end_ms<? AND path LIKE ? AND state='READY'", new String[]{String.valueOf(before), root.getAbsolutePath()+"/%"}, null, null, null)) {
            // An IOException from the path checks only skips that clip; the loop goes on with the
            // rest.
            while (c.moveToNext()) try { if (trash(c.getString(0), root.getParentFile())) { n++; if (circular.getAsBoolean()) purgeJustQuarantined(c.getString(0), root.getParentFile()); } } catch (IOException ignored) {}
        }
        return n;
    }

    /**
     * Links every clip that overlaps [from, to], meaning it starts at or before to and ends at or
     * after from, or is still open. With from=150 and to=300, a clip spanning 100–200 matches, and
     * one starting at 310 does not. One transaction makes the links, the protection and the status
     * change all apply or none.
     */
    public synchronized void preserve(String event, long from, long to) {
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try { d.execSQL("INSERT OR IGNORE INTO event_media(event_id,media_id) SELECT ?,id FROM media WHERE start_ms<=? AND (end_ms IS NULL OR end_ms>=?)", new Object[]{event,to,from});
            // Protects every clip linked to the event, including those linked earlier. COALESCE
            // keeps the event_id of the first event that claimed the clip.
            d.execSQL("UPDATE media SET protected=1,event_id=COALESCE(event_id,?) WHERE id IN (SELECT media_id FROM event_media WHERE event_id=?)", new Object[]{event,event});
            // Only marks the event AVAILABLE if a linked clip is already READY; otherwise
            // mediaClose or mediaFinish do it later.
            d.execSQL("UPDATE events SET video_status='AVAILABLE' WHERE id=? AND EXISTS(SELECT 1 FROM event_media em JOIN media m ON em.media_id=m.id WHERE em.event_id=? AND m.state='READY')", new Object[]{event,event});
            d.setTransactionSuccessful();
        } finally {d.endTransaction();}
    }

    /**
     * A null value is stored as SQL NULL. Each call prunes samples older than 24 hours relative to
     * t, not to the clock.
     */
    public synchronized void sample(long t, String signal, Double value, String source, String status) {
        ContentValues v = new ContentValues(); v.put("ts", t); v.put("signal", signal);
        if (value == null) v.putNull("value"); else v.put("value", value);
        v.put("source", source); v.put("status", status);
        getWritableDatabase().insertOrThrow("samples", null, v);
        // Keep only the last 24 hours of samples.
        getWritableDatabase().delete("samples", "ts<?", new String[]{String.valueOf(t-86400000L)});
    }

    /**
     * Returns the newest 100 rows of events or media. Cursor.FIELD_TYPE_INTEGER and FIELD_TYPE_FLOAT
     * columns are read as long and double, and any other non-null type is read as a string.
     */
    public synchronized JSONArray rows(String table) {
        if (!table.equals("events") && !table.equals("media")) throw new IllegalArgumentException("table");
        JSONArray a = new JSONArray();
        try (Cursor c = getReadableDatabase().query(table,null,null,null,null,null,table.equals("events")?"ts DESC":"start_ms DESC","100")) {
            while (c.moveToNext()) { JSONObject o=new JSONObject(); for(int i=0;i<c.getColumnCount();i++) try{o.put(c.getColumnName(i),c.isNull(i)?JSONObject.NULL:(c.getType(i)==Cursor.FIELD_TYPE_INTEGER?c.getLong(i):c.getType(i)==Cursor.FIELD_TYPE_FLOAT?c.getDouble(i):c.getString(i)));}catch(JSONException e){throw new IllegalStateException(e);} a.put(o);}        }
        return a;
    }
    /**
     * The table name goes straight into the SQL text, which is why only the two known tables are
     * accepted.
     */
    public synchronized long count(String table){if(!table.equals("media")&&!table.equals("events")) throw new IllegalArgumentException("table");try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM "+table,null)){c.moveToFirst();return c.getLong(0);}}
    /**
     * Turns every row still WRITING into INTERRUPTED, so it must run only while no clip is being
     * written. Retention later ignores these rows because it picks only READY clips.
     */
    public synchronized void recover() {
        getWritableDatabase().execSQL("UPDATE media SET state='INTERRUPTED' WHERE state='WRITING'");
    }
    /**
     * Sums bytes over every row not TRASHED or PURGED, protected and WRITING rows included. It
     * then walks oldest first and trashes unprotected READY clips while the total exceeds
     * maxBytes, or when a clip is too old. Example: total 1200 with maxBytes 1000 and oldest clips
     * of 150 and 100 bytes gives 1050 after the first and 950 after the second. Later clips then
     * go only if they are too old. It returns the number trashed.
     */
    public synchronized void retention(File root, long maxBytes) { applyRetention(root, maxBytes, 0, false);}    public synchronized int applyRetention(File root, long maxBytes, long maxAgeMillis, boolean ageEnabled) {
        long used = 0, now = System.currentTimeMillis(); int n = 0; java.util.List<String[]> q = new java.util.ArrayList<>();
        try (Cursor c = getReadableDatabase().query("media", new String[]{"id", "bytes", "start_ms", "protected", "state"}, "state NOT IN ('TRASHED','PURGED')", null, null, null, "start_ms ASC")) {
            while (c.moveToNext()) {
                used += c.getLong(1);
                // Every live row counts toward the total, but only unprotected READY rows are
                // candidates to be trashed.
                if (c.getInt(3) == 0 && "READY".equals(c.getString(4))) q.add(new String[]{c.getString(0), String.valueOf(c.getLong(1)), String.valueOf(c.getLong(2))});
            }
        }
        for (String[] item : q) {
            // Age is measured from start_ms, and it is considered only when ageEnabled is set and
            // maxAgeMillis is positive.
            boolean old = ageEnabled && maxAgeMillis > 0 && now - Long.parseLong(item[2]) > maxAgeMillis;
            if (used <= maxBytes && !old) continue;
            // If trash refuses a clip, for example because it is linked or outside root, the total
            // stays the same and the next candidate is tried.
            try { if (trash(item[0], root)) { used -= Long.parseLong(item[1]); n++; } } catch (IOException ignored) {}
        }
        return n;
    }
    /**
     * Returns the whole row as JSON, or null when the id is unknown.
     */
    public synchronized JSONObject media(String id) { try(Cursor c=getReadableDatabase().query("media", null, "id=?", new String[]{id}, null, null, null)) { if (!c.moveToFirst()) return null; return row(c);}}
    /**
     * Shares the type mapping used by rows; it is used for single-row and paged results.
     */
    private static JSONObject row(Cursor c){JSONObject o=new JSONObject();try{for(int i=0;i<c.getColumnCount();i++)o.put(c.getColumnName(i),c.isNull(i)?JSONObject.NULL:(c.getType(i)==Cursor.FIELD_TYPE_INTEGER?c.getLong(i):c.getType(i)==Cursor.FIELD_TYPE_FLOAT?c.getDouble(i):c.getString(i)));}catch(JSONException e){throw new IllegalStateException(e);}return o;}
    /**
     * after and before of 0 disable those bounds. A negative offset becomes 0, and limit is
     * clamped to 1..100, so offset −5 with limit 500 yields "0,100". Dashcam and Sentinela filter
     * by that path segment, and other types do not filter. Setting trash=true lists only TRASHED
     * rows.
     */
    public synchronized JSONArray library(String type, long after, long before, boolean protectedOnly, boolean trash, int offset, int limit) { String w=trash?"state='TRASHED'":"state NOT IN ('TRASHED','PURGED')"; java.util.List<String>a=new java.util.ArrayList<>(); if(after>0){w+=" AND start_ms>=?";a.add(String.valueOf(after));} if(before>0){w+=" AND start_ms<?";a.add(String.valueOf(before));} if(protectedOnly)w+=" AND protected=1"; if("Dashcam".equals(type)||"Sentinela".equals(type)){w+=" AND path LIKE ?";a.add("%/"+type+"/%");} JSONArray r=new JSONArray(); try(Cursor c=getReadableDatabase().query("media",null,w,a.toArray(new String[0]),null,null,"start_ms DESC",Math.max(0,offset)+","+Math.max(1,Math.min(100,limit)))){while(c.moveToNext())r.put(row(c));}return r;}
    /**
     * Only READY clips can change. Unprotecting is refused while any event links the clip, so
     * preserved clips stay protected. Both refusals throw IOException.
     */
    public synchronized void protect(String id, boolean on) throws IOException { JSONObject m=media(id); if(m==null||!"READY".equals(m.optString("state"))) throw new IOException("Gravação indisponível"); if(!on&&linked(id)) throw new IOException("Protegida por evento; vínculo preservado"); ContentValues v=new ContentValues(); v.put("protected",on?1:0); getWritableDatabase().update("media",v,"id=?",new String[]{id}); }
    /**
     * True if at least one event links the clip.
     */
    private boolean linked(String id){try(Cursor c=getReadableDatabase().rawQuery("SELECT 1 FROM event_media WHERE media_id=? LIMIT 1",new String[]{id})){return c.moveToFirst();}}
    // True only if the file lies under root without any symbolic link or ".." on the way.
    static boolean managed(File f, File root) throws IOException { File base = root.getCanonicalFile(); String prefix = root.getAbsolutePath() + File.separator; if (!f.getAbsolutePath().startsWith(prefix) || !f.getCanonicalPath().startsWith(base.getPath() + File.separator) || java.nio.file.Files.isSymbolicLink(root.toPath()) || (root.getParentFile() != null && java.nio.file.Files.isSymbolicLink(root.getParentFile().toPath()))) return false;
        // Walks each path component from the canonical root. For root /r and file /r/Dashcam/a.mp4
        // it tests <canonical r>/Dashcam and then <canonical r>/Dashcam/a.mp4 for links.
        java.nio.file.Path relative = root.toPath().toAbsolutePath().relativize(f.toPath().toAbsolutePath()); java.nio.file.Path current = base.toPath(); for (java.nio.file.Path part : relative) { if ("..".equals(part.toString())) return false; current = current.resolve(part); if (java.nio.file.Files.isSymbolicLink(current)) return false; } return true; }
    /**
     * Normal trash: protected or event-linked clips are refused.
     */
    public synchronized boolean trash(String id, File root) throws IOException { return quarantine(id, root, false); }
    private boolean quarantine(String id, File root, boolean dvr) throws IOException {
        // WRITING, TRASHED, PURGED and MISSING rows are never moved, so READY, CORRUPT and
        // INTERRUPTED rows can be.
        JSONObject m = media(id); if (m == null) return false; if (!dvr && (m.optInt("protected") == 1 || linked(id)) || java.util.Set.of("WRITING", "TRASHED", "PURGED", "MISSING").contains(m.optString("state"))) return false;
        // The id must have the 36-character UUID shape, because it becomes a folder name in the
        // target path.
        File source = new File(m.optString("path")); if (!managed(source, root) || !source.isFile()) return false; if (!id.matches("[0-9a-fA-F-]{36}")) return false;
        // The target is checked before and after its folders are created, so a folder made by
        // mkdirs is also verified to contain no link. An existing target blocks the move rather
        // than being overwritten.
        File target = new File(root, (dvr ? ".loop-trash/" : ".trash/") + id + "/" + source.getName()); if (!managed(target, root) || target.exists() || !(target.getParentFile().isDirectory() || target.getParentFile().mkdirs()) || !managed(target, root)) return false; SQLiteDatabase db = getWritableDatabase();
        // The file is moved back if the database change is not committed.
        boolean moved = false, committed = false, prepared = false; db.beginTransaction(); try { if (!source.renameTo(target)) return false; moved = true; ContentValues v = new ContentValues(); v.put("original_path", source.getAbsolutePath()); v.put("path", target.getAbsolutePath()); v.put("trashed_at", System.currentTimeMillis()); v.put("state", "TRASHED"); db.update("media", v, "id=?", new String[]{id}); db.setTransactionSuccessful(); prepared = true; }
        finally { try { db.endTransaction(); committed = prepared; } finally { if (moved && !committed && !target.renameTo(source)) Log.e("JneStorage", "Quarantine requires reconciliation"); } }
        // True only if the row update committed. If moving the file back fails, the row still
        // shows the old path while the file sits in the trash folder, and reconcileTrash can later
        // mark it TRASHED.
        return committed;
    }
    /**
     * The trash file and its recorded original path must both lie under root, and the original
     * must not be occupied.
     */
    public synchronized boolean restore(String id, File root) throws IOException { JSONObject m = media(id); if (m == null || !"TRASHED".equals(m.optString("state"))) return false; File trash = new File(m.optString("path")), original = new File(m.optString("original_path")); if (!managed(trash, root) || !managed(original, root) || original.exists() || !trash.isFile()) return false; if (!original.getParentFile().isDirectory() && !original.getParentFile().mkdirs()) return false;
        // The state comes from CameraPipeline.validate on the restored file: READY if it passes,
        // otherwise INTERRUPTED. Event video_status is not changed here.
        if (!trash.renameTo(original)) return false; ContentValues v = new ContentValues(); v.put("path", original.getAbsolutePath()); v.putNull("original_path"); v.putNull("trashed_at"); v.put("state", CameraPipeline.validate(original) ? "READY" : "INTERRUPTED");
        // If the row update throws, the file is renamed back to the trash before rethrowing, so
        // file and row stay consistent.
        try { getWritableDatabase().update("media", v, "id=?", new String[]{id}); return true; } catch (RuntimeException e) { original.renameTo(trash); throw e; } }
    /**
     * now is a cutoff on trashed_at. It deletes files only inside root/.trash and skips protected
     * or linked rows, then marks each PURGED with bytes 0 so usedBytes drops. Files in .loop-trash
     * are left to purgeLoopFile.
     */
    public synchronized int purgeTrash(File root, long now) throws IOException { int n = 0; try(Cursor c = getReadableDatabase().query("media", new String[]{"id", "path"}, "state='TRASHED' AND protected=0 AND trashed_at<=?", new String[]{String.valueOf(now)}, null, null, null)) { while (c.moveToNext()) { File f = new File(c.getString(1)); if (!linked(c.getString(0)) && managed(f, root) && f.getAbsolutePath().startsWith(new File(root, ".trash").getAbsolutePath() + "/") && f.isFile() && f.delete()) { ContentValues v = new ContentValues(); v.put("state", "PURGED"); v.put("bytes", 0); getWritableDatabase().update("media", v, "id=?", new String[]{c.getString(0)}); n++; } } } return n; }
    /**
     * Frees room for a new loop segment by trashing and then deleting the oldest unprotected READY
     * clips. It stops once usedBytes + loopBytes ≤ maxBytes and free space ≥ reserve + loopBytes,
     * or once canContinue turns false. Example: maxBytes 10 GB, used 9.5 GB and loopBytes 1 GB
     * gives 10.5, so it removes clips until used falls to 9 GB or less.
     */
    public synchronized int reclaimForLoop(File root, long maxBytes, long reserve, long loopBytes, java.util.function.BooleanSupplier canContinue) throws IOException { if (!canContinue.getAsBoolean()) return 0; int n = 0; java.util.List<String> ids = new java.util.ArrayList<>(); try (Cursor c = getReadableDatabase().query("media", new String[]{"id"}, "state='READY' AND protected=0", null, null, null, "start_ms ASC")) { while (c.moveToNext()) ids.add(c.getString(0)); }
        // usedBytes counts TRASHED rows, so only the delete step lowers the total. A clip trashed
        // just before canContinue turns false stays in .trash for purgeTrash, and only fully
        // purged clips are counted.
        for (String id : ids) { if (!canContinue.getAsBoolean() || (usedBytes() + loopBytes <= maxBytes && root.getUsableSpace() >= reserve + loopBytes)) break; if (trash(id, root) && canContinue.getAsBoolean() && purgeJustQuarantined(id, root)) n++; } return n; }
    /**
     * Rechecks the row before deleting. The update repeats the state and protected conditions, so
     * the row is not set to PURGED if it changed meanwhile.
     */
    private boolean purgeJustQuarantined(String id, File root) throws IOException { JSONObject m = media(id); if (m == null || !"TRASHED".equals(m.optString("state")) || m.optInt("protected") != 0 || linked(id)) return false; File f = new File(m.optString("path")); if (!managed(f, root) || !f.getAbsolutePath().startsWith(new File(root, ".trash").getAbsolutePath() + "/") || !f.isFile() || !f.delete()) return false; ContentValues v = new ContentValues(); v.put("state", "PURGED"); v.put("bytes", 0); getWritableDatabase().update("media", v, "id=? AND state='TRASHED' AND protected=0", new String[]{id}); return true; }
    /**
     * Does nothing if one clip alone exceeds the budget. It first finishes any .loop-trash
     * deletions left pending, then removes clips oldest first, with id breaking ties. These
     * include CORRUPT, INTERRUPTED, protected and event-linked clips, until loopBytes + clip ≤
     * maxBytes and free space ≥ reserve + clip.
     */
    public synchronized int reclaimDvr(File root, long maxBytes, long reserve, long clip) throws IOException { if (clip > maxBytes) return 0; int n = purgePendingLoop(root); java.util.List<String> ids = new java.util.ArrayList<>(); try (Cursor c = getReadableDatabase().query("media", new String[]{"id"}, "state IN ('READY','CORRUPT','INTERRUPTED')", null, null, null, "start_ms ASC,id ASC")) { while (c.moveToNext()) ids.add(c.getString(0)); }
        // loopBytes leaves out TRASHED rows, so each quarantine lowers the total even before its
        // file is deleted.
        for (String id : ids) { if (loopBytes() + clip <= maxBytes && root.getUsableSpace() >= reserve + clip) break; if (quarantine(id, root, true) && purgeLoopFile(id, root)) n++; } return n; }
    /**
     * Sets EXPIRED only on events linked to this clip that have no READY clip left.
     */
    private void expireVideo(String id){getWritableDatabase().execSQL("UPDATE events SET video_status='EXPIRED' WHERE id IN (SELECT event_id FROM event_media WHERE media_id=?) AND NOT EXISTS(SELECT 1 FROM event_media e JOIN media m ON e.media_id=m.id WHERE e.event_id=events.id AND m.state='READY')",new Object[]{id});}
    /**
     * Unlike usedBytes, this leaves out TRASHED and MISSING rows.
     */
    public synchronized long loopBytes() { try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(bytes),0) FROM media WHERE state NOT IN ('PURGED','TRASHED','MISSING')", null)) { c.moveToFirst(); return c.getLong(0);} }
    /**
     * Tries every TRASHED row; purgeLoopFile refuses those in .trash, so only .loop-trash entries
     * are finished.
     */
    private int purgePendingLoop(File root) throws IOException { int n = 0; java.util.List<String> ids = new java.util.ArrayList<>(); try (Cursor c = getReadableDatabase().query("media", new String[]{"id"}, "state='TRASHED'", null, null, null, "start_ms ASC")) { while (c.moveToNext()) ids.add(c.getString(0)); }
        for (String id : ids) if (purgeLoopFile(id, root)) n++; return n; }
    /**
     * Only files under root/.loop-trash qualify. A file that is already gone still lets the row
     * become PURGED, which finishes an earlier interrupted delete.
     */
    private boolean purgeLoopFile(String id, File root) throws IOException { JSONObject m = media(id); if (m == null || !"TRASHED".equals(m.optString("state"))) return false; File f = new File(m.optString("path")); if (!managed(f, root) || !f.getAbsolutePath().startsWith(new File(root, ".loop-trash").getAbsolutePath() + "/")) return false;
        // The PURGED update and event expiry commit together, and the state condition skips rows
        // already changed.
        if (f.exists() && (!f.isFile() || !f.delete())) return false; SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { ContentValues v = new ContentValues(); v.put("state", "PURGED"); v.put("bytes", 0); db.update("media", v, "id=? AND state='TRASHED'", new String[]{id}); db.execSQL("UPDATE events SET video_status='EXPIRED' WHERE id IN (SELECT event_id FROM event_media WHERE media_id=?) AND NOT EXISTS(SELECT 1 FROM event_media e JOIN media m ON e.media_id=m.id WHERE e.event_id=events.id AND m.state='READY')", new Object[]{id}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } return true; }
    /**
     * A clip already in .trash is first moved into .loop-trash so purgeLoopFile accepts it. Any
     * other clip is quarantined in dvr mode, so neither protection nor event links stop the
     * deletion.
     */
    public synchronized boolean deleteRecording(String id, File root) throws IOException { JSONObject m = media(id); if (m == null) return false; if ("TRASHED".equals(m.optString("state"))) { File f = new File(m.optString("path")); if (!managed(f, root) || !f.isFile()) return false; File target = new File(root, ".loop-trash/" + id + "/" + f.getName()); if (!managed(target, root) || target.exists() || !(target.getParentFile().isDirectory() || target.getParentFile().mkdirs()) || !managed(target, root) || !f.renameTo(target)) return false;
            // The new path must be stored before purgeLoopFile reads the row, since that method
            // checks the .loop-trash prefix.
            ContentValues v = new ContentValues(); v.put("path", target.getAbsolutePath()); getWritableDatabase().update("media", v, "id=?", new String[]{id}); return purgeLoopFile(id, root); }
        return quarantine(id, root, true) && purgeLoopFile(id, root); }
    /**
     * Deletes every row except WRITING, PURGED and MISSING, and counts only the deletions that
     * succeeded.
     */
    public synchronized int clearRecordings(File root) throws IOException { java.util.List<String> ids = new java.util.ArrayList<>(); try (Cursor c = getReadableDatabase().query("media", new String[]{"id"}, "state NOT IN ('WRITING','PURGED','MISSING')", null, null, null, "start_ms ASC")) { while (c.moveToNext()) ids.add(c.getString(0)); } int n = 0; for (String id : ids) if (deleteRecording(id, root)) n++; return n; }
    /**
     * Counts every row except PURGED, so TRASHED files still occupy the budget here.
     */
    public synchronized long usedBytes(){try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(bytes),0) FROM media WHERE state!='PURGED'",null)){c.moveToFirst();return c.getLong(0);}}
    /**
     * Only READY rows get an archive_uri; for any other id the call changes nothing.
     */
    public synchronized void archive(String id,String uri){ContentValues v=new ContentValues();v.put("archive_uri",uri);getWritableDatabase().update("media",v,"id=? AND state='READY'",new String[]{id});}
    /**
     * Returns early when root is not a directory, so an absent root does not mark every row
     * MISSING. A row becomes MISSING with bytes 0 only when neither its path nor its original_path
     * exists, and its events then expire.
     */
    public synchronized void reconcileMissing(File root){if(!root.isDirectory())return;try(Cursor c=getReadableDatabase().query("media",new String[]{"id","path","original_path","state"},"state NOT IN ('WRITING','PURGED','MISSING')",null,null,null,null)){while(c.moveToNext()){File f=new File(c.getString(1));try{if(managed(f,root)&&!f.exists()&&(c.isNull(2)||!new File(c.getString(2)).exists())){ContentValues v=new ContentValues();v.put("state","MISSING");v.put("bytes",0);getWritableDatabase().update("media",v,"id=?",new String[]{c.getString(0)});expireVideo(c.getString(0));}}catch(IOException ignored){}}}}
    /**
     * Returns the oldest READY clips without an archive_uri, with limit clamped to 1..100.
     */
    public synchronized JSONArray archiveBacklog(int limit){JSONArray a=new JSONArray();try(Cursor c=getReadableDatabase().query("media",null,"state='READY' AND archive_uri IS NULL",null,null,null,"start_ms ASC",String.valueOf(Math.max(1,Math.min(100,limit))))){while(c.moveToNext())a.put(row(c));}return a;}
    // First restores trashed rows whose file is back at its original place, then marks rows whose file was moved into a trash folder as trashed.
    public synchronized void reconcileTrash(File root){if(!root.isDirectory())return;try(Cursor c=getReadableDatabase().query("media",new String[]{"id","path","original_path"},"state='TRASHED' AND original_path IS NOT NULL",null,null,null,null)){while(c.moveToNext()){File trash=new File(c.getString(1)),original=new File(c.getString(2));try{if(!trash.exists()&&managed(original,root)&&original.isFile()){ContentValues v=new ContentValues();v.put("path",original.getAbsolutePath());v.putNull("original_path");v.putNull("trashed_at");v.put("state",CameraPipeline.validate(original)?"READY":"INTERRUPTED");getWritableDatabase().update("media",v,"id=?",new String[]{c.getString(0)});expireVideo(c.getString(0));}}catch(IOException ignored){}}}try(Cursor c=getReadableDatabase().query("media",new String[]{"id","path","state"},"state NOT IN ('TRASHED','PURGED','WRITING')",null,null,null,null)){while(c.moveToNext()){File old=new File(c.getString(1));if(old.exists())continue;File at=new File(root,".trash/"+c.getString(0)+"/"+old.getName());if(!at.exists())at=new File(root,".loop-trash/"+c.getString(0)+"/"+old.getName());try{if(managed(old,root)&&managed(at,root)&&at.isFile()){ContentValues v=new ContentValues();v.put("original_path",old.getAbsolutePath());v.put("path",at.getAbsolutePath());v.put("state","TRASHED");v.put("trashed_at",System.currentTimeMillis());getWritableDatabase().update("media",v,"id=?",new String[]{c.getString(0)});expireVideo(c.getString(0));}}catch(IOException ignored){}}}}
}
