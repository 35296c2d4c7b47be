/*
 * Watches the accelerometer while the Sentinela is armed and calls onImpact once per jolt: a rise
 * of the acceleration's distance from gravity above the threshold of the chosen sensitivity
 * (1 Baixa, 2 Média, 3 Alta). start and stop are idempotent; start only updates the threshold
 * while already listening.
 */
package app.jne.sentry;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImpactMonitor implements SensorEventListener {
    /** Jolt thresholds in m/s² for sensitivity 1, 2 and 3. */
    private static final float[] THRESHOLDS = {8f, 5f, 3f};
    private final SensorManager sensors;
    private final Runnable onImpact;
    private volatile boolean listening, above;
    private volatile int sensitivity = 2;
    private volatile long lastImpactAt, impacts;
    private volatile String state = "OFF";

    public ImpactMonitor(Context context, Runnable onImpact) {
        sensors = context.getSystemService(SensorManager.class);
        this.onImpact = onImpact;
    }

    /** Values outside 1..3 are taken as the nearest end. */
    public synchronized void start(int sensitivity) {
        this.sensitivity = Math.max(1, Math.min(3, sensitivity));
        if (listening) return;
        Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listening = sensor != null
                && sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        above = false;
        state = listening ? "ARMED" : "UNAVAILABLE";
    }

    public synchronized void stop() {
        if (listening) sensors.unregisterListener(this);
        listening = false;
        state = "OFF";
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (!listening || event.values.length < 3) return;
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double jolt = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        boolean now = jolt > THRESHOLDS[sensitivity - 1];
        if (now && !above) {
            lastImpactAt = System.currentTimeMillis();
            impacts++;
            onImpact.run();
        }
        above = now;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public JSONObject status() {
        JSONObject status = new JSONObject();
        try {
            status.put("state", state).put("sensitivity", sensitivity)
                    .put("thresholdMs2", THRESHOLDS[sensitivity - 1])
                    .put("impacts", impacts).put("lastImpactAt", lastImpactAt);
        } catch (JSONException ignored) { }
        return status;
    }
}
