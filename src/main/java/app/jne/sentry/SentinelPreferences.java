/*
 * The Sentinela guard's policy: schedule windows in which the automatic sentinel may run and safe
 * zones in which it pauses. Each list is stored in the "sentry" preferences as a JSON array of the
 * flow engine's SCHEDULE or GEOFENCE conditions (inside true), so the same records check them.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public record SentinelPreferences(List<AutomationProgram.Schedule> schedules,
                                  List<AutomationProgram.Geofence> safeZones) {
    static final String SCHEDULES = "sentinel_schedules", SAFE_ZONES = "sentinel_safe_zones";
    /** At most this many windows and zones each. */
    static final int MAX_ITEMS = 16;

    public SentinelPreferences {
        schedules = List.copyOf(schedules);
        safeZones = List.copyOf(safeZones);
        if (schedules.size() > MAX_ITEMS || safeZones.size() > MAX_ITEMS)
            throw new IllegalArgumentException("Too many sentinel windows or zones");
        for (AutomationProgram.Geofence zone : safeZones)
            if (!zone.inside()) throw new IllegalArgumentException("Invalid safe zone");
    }

    /** Nothing stored gives an empty policy; stored text that does not parse throws. */
    public static SentinelPreferences load(Context context) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences("sentry", Context.MODE_PRIVATE);
        return new SentinelPreferences(
                decode(prefs.getString(SCHEDULES, "[]"), AutomationProgram.Schedule.class),
                decode(prefs.getString(SAFE_ZONES, "[]"), AutomationProgram.Geofence.class));
    }

    static <T extends AutomationProgram.Condition> List<T> decode(String raw, Class<T> type)
            throws JSONException {
        JSONArray array = new JSONArray(raw);
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            AutomationProgram.Condition item =
                    AutomationFlowConfig.condition(array.getJSONObject(i), 0, new int[1]);
            if (!type.isInstance(item)) throw new IllegalArgumentException("Invalid sentinel policy");
            items.add(type.cast(item));
        }
        return items;
    }

    static JSONArray encode(List<? extends AutomationProgram.Condition> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (AutomationProgram.Condition item : items) array.put(AutomationFlowConfig.condition(item));
        return array;
    }
}
