/*
 * Builds a CaptureSettings from the dashcam keys. A rejected value, or a key stored with another
 * type, makes the whole profile fall back to defaults rather than fixing one field.
 */
package app.jne.sentry;

import android.content.SharedPreferences;

public final class CapturePreferences {
    public static CaptureSettings read(SharedPreferences p) {
        try {
            return new CaptureSettings(
                    p.getString("dashcam_codec", "AUTO"),
                    p.getString("dashcam_resolution", "HD"),
                    p.getInt("dashcam_fps", 24),
                    p.getInt("dashcam_bitrate_mbps", 4),
                    p.getString("dashcam_layout", "GRID"),
                    p.getBoolean("dashcam_overlay", true));
        } catch (IllegalArgumentException | ClassCastException e) {
            return CaptureSettings.defaults();
        }
    }

    private CapturePreferences() { }
}
