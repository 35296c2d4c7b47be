/*
 * Drives a vendor surround-view camera through reflection, because its classes are present only on
 * some units and only inside a framework jar. Class lookups go through cls(), which falls back
 * once to a PathClassLoader over the first jar that resolves AVMCamera. Every vendor method is
 * invoked by name through call(), which returns a three-slot result that ok() and res() interpret.
 * The expected order is open(), then attach() for one or more surfaces, then start(), and finally
 * close(). All state-changing methods synchronize on the instance, and a capped trail of log lines
 * is exposed through probe() for diagnostics.
 */
package app.jne.sentry;

import android.content.Context;
import android.os.Build;
import android.view.Surface;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BydAvmCamera {

    static final String[] JARS = {
            "/system/framework/bmmcamera.jar",
            "/system_ext/framework/bmmcamera.jar",
            "/vendor/framework/bmmcamera.jar",
    };

    static final String[] PANO_TAGS = {"pano_h", "pano_l", "apa", "byd_apa"};

    /**
     * Tags queried in addition to those reported by the device; duplicates with PANO_TAGS or
     * reported tags are dropped when lists are merged.
     */
    static final String[] EXTRA_TAGS = {"d954_h_m", "d954_h_s", "d954_l_m", "d954_l_s", "rf", "rvs"};

    private final Context context;
    /**
     * Set at most once, and only to a loader that successfully resolved AVMCamera; stays null if
     * no jar works.
     */
    private ClassLoader loader;
    /**
     * Makes the jar scan one-shot: after one failed scan, later lookups go straight to the loader
     * == null check without touching the filesystem again.
     */
    private boolean loaderTried;

    private Object camera;
    private int openedId = -1;
    private final List<Surface> attached = new ArrayList<>();
    private boolean previewing;
    /**
     * Volatile because probe() reads it outside the lock; holds a short error code, or an empty
     * string after a successful open.
     */
    public volatile String lastError = "";

    private final List<String> trail = new ArrayList<>();

    public BydAvmCamera(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Tries the app's own loader first, so a unit that exposes the class directly never loads a
     * jar.
     */
    private synchronized Class<?> cls(String name) {
        try {
            return Class.forName(name, true, context.getClassLoader());
        } catch (Throwable ignored) {
        }
        if (!loaderTried) {
            loaderTried = true;
            // The native library search path includes the lib64 directories only when the platform
            // reports a 64-bit ABI.
            String librarySearchPath = Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0
                    ? "/system/lib64:/vendor/lib64:/system/lib:/vendor/lib"
                    : "/system/lib:/vendor/lib";
            for (String jar : JARS) {
                if (!new File(jar).isFile()) continue;
                try {
                    PathClassLoader pcl = new PathClassLoader(jar, librarySearchPath, context.getClassLoader());
                    // Loads without initializing, only to confirm this jar actually contains
                    // AVMCamera before it is kept.
                    Class.forName("android.hardware.AVMCamera", false, pcl);
                    loader = pcl;
                    log("jar " + jar + " ok");
                    break;
                } catch (Throwable t) {
                    log("jar " + jar + " falhou " + why(t));
                }
            }
        }
        if (loader == null) return null;
        try {
            return Class.forName(name, true, loader);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public boolean available() {
        return cls("android.hardware.AVMCamera") != null;
    }

    /**
     * Returns {found, returnValue, cause}. found is true when a matching method ran, whether or
     * not it threw; a thrown exception is unwrapped to its cause. If every matching overload
     * throws, the last cause is kept. {false, null, null} means no public method matched by name,
     * static-ness and arguments.
     */
    private static Object[] call(Object target, Class<?> staticCls, String name, Object... args) {
        boolean reflectWorked = false;
        Throwable cause = null;
        Class<?> c = staticCls != null ? staticCls : target.getClass();
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(name) || !fits(m.getParameterTypes(), args)) continue;
            if (staticCls != null && !Modifier.isStatic(m.getModifiers())) continue;
            try {
                Object ret = m.invoke(staticCls != null ? null : target, args);
                return new Object[]{true, ret, null};
            } catch (Throwable t) {
                reflectWorked = true;
                cause = t.getCause() != null ? t.getCause() : t;
            }
        }
        return new Object[]{reflectWorked, null, cause};
    }

    /**
     * Boxed arguments must be accepted for primitive parameters explicitly, because isInstance is
     * always false for primitive classes. For example, channel 2 passed as Integer matches an int
     * parameter. A null argument matches any reference type but no primitive.
     */
    private static boolean fits(Class<?>[] p, Object[] a) {
        if (p.length != a.length) return false;
        for (int i = 0; i < p.length; i++) {
            if (a[i] == null) {
                if (p[i].isPrimitive()) return false;
                continue;
            }
            if (p[i].isInstance(a[i])) continue;
            if (p[i] == int.class && a[i] instanceof Integer) continue;
            if (p[i] == boolean.class && a[i] instanceof Boolean) continue;
            if (p[i] == long.class && a[i] instanceof Long) continue;
            return false;
        }
        return true;
    }

    /** Chamada tratada como bem sucedida (reflexão sem erro e retorno não booleano falso). */
    private static boolean ok(Object[] r) {
        // A void method returns null, which still counts as success; only an explicit Boolean
        // false return or a thrown exception fails.
        return Boolean.TRUE.equals(r[0]) && r[2] == null && !Boolean.FALSE.equals(r[1]);
    }

    private static String res(Object[] r) {
        if (!Boolean.TRUE.equals(r[0])) return "ausente";
        return r[2] != null ? "erro-" + why((Throwable) r[2]) : "ok-" + r[1];
    }

    private static String why(Throwable t) {
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m == null || m.isEmpty() ? "" : ":" + m);
    }

    private static int num(Object o) {
        // Non-numeric or null results map to -1, which every caller treats as unknown or invalid.
        return o instanceof Number ? ((Number) o).intValue() : -1;
    }

    private synchronized void log(String s) {
        // The timestamp keeps only the last five digits of the millisecond clock, e.g.
        // 1700000123456 becomes 23456, enough to order nearby entries.
        trail.add((System.currentTimeMillis() % 100000) + " " + s);
        while (trail.size() > 60) trail.remove(0);
    }

    /**
     * Accepts an array or any object's string form. For example, {"pano_h", "RF"} becomes
     * "[pano_h, RF]", splits on brackets, commas and whitespace into "", "pano_h" and "RF", and
     * yields [pano_h, rf]; empty tokens and repeats are dropped.
     */
    private static List<String> tags(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        String s = raw instanceof Object[] ? Arrays.toString((Object[]) raw) : String.valueOf(raw);
        for (String p : s.split("[,;|\\s\\[\\]{}\"]+")) {
            String t = p.trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /**
     * Builds camera ids in priority order: PANO_TAGS first, then reported tags, then EXTRA_TAGS.
     * Each tag is resolved through getCameraId, negative ids are skipped, and each id appears
     * once.
     */
    public synchronized List<Integer> candidates() {
        List<Integer> ids = new ArrayList<>();
        Class<?> bmmCls = cls("android.hardware.BmmCameraInfo");
        if (bmmCls != null) {
            List<String> allTags = new ArrayList<>(Arrays.asList(PANO_TAGS));
            Object raw = call(null, bmmCls, "getValidCameraTag")[1];
            for (String t : tags(raw)) if (!allTags.contains(t)) allTags.add(t);
            for (String t : EXTRA_TAGS) if (!allTags.contains(t)) allTags.add(t);
            for (String tag : allTags) {
                // Tags containing these substrings are never used to pick an id to open.
                if (tag.contains("dvr") || tag.contains("cdr")
                        || tag.contains("dms") || tag.contains("face")) continue;
                int id = num(call(null, bmmCls, "getCameraId", tag)[1]);
                if (id >= 0 && !ids.contains(id)) ids.add(id);
            }
        }
        // Id 0 is always present, as the last resort when it was not already found, so open()
        // always has at least one id to try.
        if (!ids.contains(0)) ids.add(0);
        return ids;
    }

    public JSONObject probe() {
        JSONObject out = new JSONObject();
        try {
            JSONArray jars = new JSONArray();
            for (String j : JARS) jars.put(j + "=" + new File(j).isFile());
            out.put("jars", jars);
            out.put("avmCamera", cls("android.hardware.AVMCamera") != null);
            Class<?> bmm = cls("android.hardware.BmmCameraInfo");
            out.put("bmmCameraInfo", bmm != null);
            if (bmm != null) {
                out.put("count", String.valueOf(call(null, bmm, "getCameraNumbers")[1]));
                Object raw = call(null, bmm, "getValidCameraTag")[1];
                out.put("validTags", new JSONArray(tags(raw)));
                JSONObject ids = new JSONObject();
                List<String> allTags = new ArrayList<>(Arrays.asList(PANO_TAGS));
                for (String t : tags(raw)) if (!allTags.contains(t)) allTags.add(t);
                for (String t : EXTRA_TAGS) if (!allTags.contains(t)) allTags.add(t);
                for (String t : allTags) ids.put(t, num(call(null, bmm, "getCameraId", t)[1]));
                out.put("ids", ids);
                JSONObject dims = new JSONObject();
                // Preview dimensions are queried for indices 0 to 5; an index without both a
                // positive width and height is recorded as an empty string.
                for (int i = 0; i <= 5; i++) {
                    int w = num(call(null, bmm, "getDefaultPreviewWidth", i)[1]);
                    int h = num(call(null, bmm, "getDefaultPreviewHeight", i)[1]);
                    dims.put(String.valueOf(i), w > 0 && h > 0 ? w + "x" + h : "");
                }
                out.put("dims", dims);
            }
            out.put("candidates", new JSONArray(candidates()));
            out.put("openedId", openedId).put("previewing", previewing).put("lastError", lastError);
            synchronized (this) {
                out.put("trail", new JSONArray(trail));
            }
        } catch (Throwable t) {
            try {
                out.put("probeError", why(t));
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    public synchronized boolean open() {
        // Opening is idempotent; an existing handle is returned as success without reopening.
        if (camera != null) return true;
        Class<?> cls = cls("android.hardware.AVMCamera");
        if (cls == null) {
            lastError = "camera_not_installed";
            log("AVMCamera ausente");
            return false;
        }
        for (int id : candidates()) {
            Object[] r = call(null, cls, "open", id);
            log("open(" + id + ") " + res(r));
            // A call that ran without throwing but returned null is not accepted, so the next
            // candidate id is tried.
            if (Boolean.TRUE.equals(r[0]) && r[2] == null && r[1] != null) {
                camera = r[1];
                openedId = id;
                lastError = "";
                return true;
            }
        }
        lastError = "camera_unavailable_on_unit";
        return false;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Any running preview is stopped first, and previewing is cleared, so the caller must call
     * start() again after attaching.
     */
    public synchronized boolean attach(Surface surface, int channel) {
        if (camera == null || surface == null || !surface.isValid()) return false;
        if (previewing) {
            call(camera, null, "stopPreview");
            previewing = false;
        }
        Object[] r = call(camera, null, "addPreviewSurface", surface, channel);
        boolean okay = ok(r);
        String detail = "addPreviewSurface(c" + channel + ") " + res(r);
        // setPreviewSurface is tried only for the first surface, when addPreviewSurface failed and
        // nothing is attached yet.
        if (!okay && attached.isEmpty()) {
            Object[] r2 = call(camera, null, "setPreviewSurface", surface, channel);
            okay = ok(r2);
            detail += " / setPreviewSurface " + res(r2);
        }
        log(detail);
        if (okay) attached.add(surface);
        else lastError = "attach_failed";
        return okay;
    }

    public synchronized void detach(Surface surface, int channel) {
        if (camera == null || surface == null) return;
        if (previewing) {
            call(camera, null, "stopPreview");
            previewing = false;
        }
        Object[] r = call(camera, null, "rmPreviewSurface", surface, channel);
        log("rmPreviewSurface(c" + channel + ") " + res(r));
        // The surface is dropped from the attached list even if rmPreviewSurface failed or was
        // absent.
        attached.remove(surface);
    }

    public synchronized boolean start() {
        if (camera == null) return false;
        if (previewing) return true;
        // start() needs at least one attached surface; otherwise it returns false without calling
        // the camera and without setting lastError.
        if (attached.isEmpty()) return false;
        Object[] r = call(camera, null, "startPreview");
        previewing = ok(r);
        log("startPreview " + res(r));
        if (!previewing) lastError = "start_failed";
        return previewing;
    }

    public synchronized int[] previewSize() {
        if (camera == null) return null;
        int w = num(call(camera, null, "getPreviewWidth")[1]);
        int h = num(call(camera, null, "getPreviewHeight")[1]);
        return w > 0 && h > 0 ? new int[]{w, h} : null;
    }

    public synchronized boolean setPreviewSize(int width, int height) {
        if (camera == null) return false;
        Object[] r = call(camera, null, "setPreviewSize", width, height);
        log("setPreviewSize(" + width + "x" + height + ") " + res(r));
        return ok(r);
    }

    public synchronized void close() {
        // State is cleared before any vendor call, so the object reads as closed even if
        // stopPreview or close throws.
        Object cam = camera;
        camera = null;
        openedId = -1;
        attached.clear();
        if (cam == null) return;
        if (previewing) call(cam, null, "stopPreview");
        previewing = false;
        Object[] r = call(cam, null, "close");
        // release is tried only when no close method exists (found is false), not when close
        // exists but threw.
        if (!Boolean.TRUE.equals(r[0])) r = call(cam, null, "release");
        log("close " + res(r));
    }
}
