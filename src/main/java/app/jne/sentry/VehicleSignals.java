/*
 * Keeps the latest driving telemetry of the car in public volatile fields that read() refreshes
 * from one vehicle.drivingSnapshot(). When the vehicle reports no speed, read() fills it from a
 * fresh GPS fix. GPS updates arrive on the main looper through locationListener, which keeps a
 * short-lived fix for speed and a persisted last-known position. read() must run before the
 * fields, overlay(), json() or carOn() mean anything; until then they are null. read() is
 * synchronized but assigns fields one at a time, so a concurrent reader can see a mix of old and
 * new values.
 */
package app.jne.sentry;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import app.jne.vehicle.byd.BydDrivingSignals;
import app.jne.vehicle.byd.BydRuntimeProvider;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Telemetria de direção lida do veículo, com a velocidade do GPS como reserva.
 * Veículos que não expõem um nó simplesmente ficam null.
 */
public final class VehicleSignals {
    private final Context context;
    private final BydRuntimeProvider vehicle;

    // ===== última leitura (todo campo é null quando indisponível) =====
    public volatile Double speedKmh, steeringDeg;
    public volatile Integer accelPct, brakePct, powerLevel, radarMinCm;
    public volatile String gear;                 // "P","R","N","D","M","S"
    public volatile Boolean turnLeft, turnRight, hazard, driverBelt, passengerBelt;
    public volatile Boolean passengerSeated;
    public volatile Boolean anyDoorOpen, anyWindowOpen;
    public volatile Boolean locked, alarm, charging;
    /**
     * Replaced as a whole on each read(), so json() iterates one complete snapshot even while a
     * new read is running.
     */
    private volatile Map<String, BydDrivingSignals.Reading> readings = Collections.emptyMap();
    /**
     * Empty when no speed is known, "byd" when the vehicle supplied it and "gps" when it was
     * derived from a fix.
     */
    public volatile String speedSource = "";
    /**
     * Both use the boot clock. speedAtElapsed equals readAtElapsed for vehicle speed and is moved
     * back by the fix age for GPS speed.
     */
    public volatile long readAtElapsed, speedAtElapsed;
    /**
     * Copy of the newest GPS location, used only for speed and only while under 5 s old. It is
     * cleared when the GPS provider is disabled or stop() runs.
     */
    private volatile android.location.Location lastFix;
    /**
     * Newest fix with an accuracy of 100 m or better. It survives stop() and backs lastKnownFix().
     */
    private volatile android.location.Location lastKnown;
    /**
     * Boot-clock time of the last write to preferences; only remember() touches it, and remember()
     * runs on the main looper.
     */
    private long rememberedAt;
    private LocationManager locationManager;
    private boolean listening;
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(android.location.Location location) {
            lastFix = new android.location.Location(location);
            remember(location);
        }
        @Override public void onProviderDisabled(String provider) { lastFix = null; }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public volatile long readAt; // System.currentTimeMillis da última leitura

    public VehicleSignals(Context c, BydRuntimeProvider vehicle) {
        this.context = c.getApplicationContext(); this.vehicle = vehicle;
    }

    /**
     * Does nothing while already listening or when fine location permission is missing. Because
     * read() calls it every time, a permission granted later is picked up on the next read. A
     * failed request leaves listening false, so it is retried on the next read.
     */
    private synchronized void startLocation() {
        if (listening || context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            locationManager = context.getSystemService(LocationManager.class);
            if (locationManager == null) return;
            // Asks for GPS updates at most once per second, with no minimum distance, delivered on
            // the main looper.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0f, locationListener,
                    Looper.getMainLooper());
            listening = true;
        } catch (SecurityException | IllegalArgumentException ignored) {}
    }

    /**
     * Stops GPS updates and drops the short-lived fix but keeps lastKnown; the next read() starts
     * listening again.
     */
    public synchronized void stop() {
        if (locationManager != null && listening) {
            locationManager.removeUpdates(locationListener);
        }
        listening = false;
        lastFix = null;
    }

    private void remember(android.location.Location location) {
        // Rejects fixes with no accuracy or an accuracy worse than 100 m, so a coarse fix never
        // replaces the remembered position.
        if (!location.hasAccuracy() || location.getAccuracy() > 100f) return;
        lastKnown = new android.location.Location(location);
        long elapsed = SystemClock.elapsedRealtime();
        // Limits preference writes to one every 30 s, while the in-memory copy above still updates
        // on every good fix. rememberedAt starts at 0, so the first good fix is written unless the
        // device booted less than 30 s ago.
        if (elapsed - rememberedAt < 30_000L) return;
        rememberedAt = elapsed;
        // Stored as "latitude,longitude,accuracy,time", the format lastKnownFix() parses back.
        context.getSharedPreferences("sentry", Context.MODE_PRIVATE).edit()
                .putString("last_known_location",
                        location.getLatitude() + "," + location.getLongitude() + ","
                                + location.getAccuracy() + "," + location.getTime())
                .apply();
    }

    /**
     * Returns a copy of the in-memory position, or else rebuilds one from preferences with
     * provider "saved". A missing entry, a field count other than four, or a number that fails to
     * parse gives null.
     */
    public android.location.Location lastKnownFix() {
        if (lastKnown != null) return new android.location.Location(lastKnown);
        try {
            String[] fields = context.getSharedPreferences("sentry",
                    Context.MODE_PRIVATE).getString("last_known_location", "")
                    .split(",");
            if (fields.length != 4) return null;
            android.location.Location location = new android.location.Location("saved");
            location.setLatitude(Double.parseDouble(fields[0]));
            location.setLongitude(Double.parseDouble(fields[1]));
            location.setAccuracy(Float.parseFloat(fields[2]));
            location.setTime(Long.parseLong(fields[3]));
            return location;
        } catch (RuntimeException e) { return null; }
    }

    public android.location.Location lastFix() {
        android.location.Location fix = lastFix;
        if (fix == null) return null;
        // Só vale um fix com menos de 5 s.
        long ageNs = SystemClock.elapsedRealtimeNanos()
                - fix.getElapsedRealtimeNanos();
        // A negative age is rejected too. The returned copy keeps callers from altering the stored
        // fix.
        return ageNs >= 0 && ageNs < 5_000_000_000L
                ? new android.location.Location(fix) : null;
    }

    private Double value(String key) {
        return BydDrivingSignals.value(readings, key);
    }

    private Integer integer(String key) {
        Double value = value(key);
        // Truncates toward zero, so 2.9 becomes 2.
        return value == null ? null : value.intValue();
    }

    private Boolean flag(String key, int on, int off) {
        return BydDrivingSignals.flag(value(key), on, off);
    }

    public synchronized void read() {
        // Starts GPS first so this and later reads can fall back to fix speed.
        startLocation();
        readings = vehicle.drivingSnapshot();
        readAtElapsed = SystemClock.elapsedRealtime();
        speedAtElapsed = readAtElapsed;
        speedKmh = value("speedKmh");
        speedSource = speedKmh == null ? "" : "byd";
        android.location.Location fix = lastFix();
        // GPS speed is used only when the vehicle gave none and the fix is under 5 s old, carries
        // a speed, and that speed is finite and not negative.
        if (speedKmh == null && fix != null && fix.hasSpeed()
                && Float.isFinite(fix.getSpeed()) && fix.getSpeed() >= 0f) {
            // Converts m/s to km/h: 10 m/s gives 36 km/h.
            speedKmh = fix.getSpeed() * 3.6;
            speedSource = "gps";
            // Backdates speedAtElapsed by the fix age: a fix 1.2 s old gives speedAtElapsed =
            // readAtElapsed - 1200. The age is clamped at 0 in case the fix time is ahead of the
            // clock.
            long fixAgeMs = Math.max(0L, (SystemClock.elapsedRealtimeNanos()
                    - fix.getElapsedRealtimeNanos()) / 1_000_000L);
            speedAtElapsed = readAtElapsed - fixAgeMs;
        }
        accelPct = integer("accelPct");
        brakePct = integer("brakePct");
        steeringDeg = value("steeringDeg");
        Integer gearCode = integer("gear");
        // Raw codes 1 to 6 map to P, R, N, D, M, S; any other code yields null.
        gear = gearCode == null ? null : gearCode == 1 ? "P" : gearCode == 2 ? "R" : gearCode == 3 ? "N"
                : gearCode == 4 ? "D" : gearCode == 5 ? "M" : gearCode == 6 ? "S" : null;
        Double flashState = value("turnFlashState");
        // The combined flash state is tried first; the separate turnLeft and turnRight nodes are
        // read only when it gives null.
        turnLeft = BydDrivingSignals.turnFlag(flashState, true);
        turnRight = BydDrivingSignals.turnFlag(flashState, false);
        if (turnLeft == null) turnLeft = flag("turnLeft", 2, 1);
        if (turnRight == null) turnRight = flag("turnRight", 2, 1);
        hazard = flag("hazard", 1, 2);
        // A flash state of 6 or 7 forces hazard to true, even when the hazard node says otherwise
        // or is missing.
        if (flashState != null && (flashState == 6 || flashState == 7)) hazard = true;
        driverBelt = flag("driverBelt", 1, 0);
        passengerBelt = flag("passengerBelt", 1, 0);
        passengerSeated = flag("passengerSeated", 1, 0);
        anyDoorOpen = BydDrivingSignals.anyAbove(
                readings, "door.", 6, 0d);
        anyWindowOpen = BydDrivingSignals.anyAbove(
                readings, "window.", 4, 2d);
        locked = flag("locked", 2, 1);
        alarm = flag("alarm", 1, 0);
        Integer batteryState = integer("batteryState");
        // Code 1 means charging, 0 and 2 to 4 mean not charging, and anything else leaves it
        // unknown.
        charging = batteryState == null ? null : batteryState == 1 ? Boolean.TRUE
                : (batteryState >= 0 && batteryState <= 4) ? Boolean.FALSE : null;
        powerLevel = integer("powerLevel");
        radarMinCm = integer("radarMinCm");
        // Wall-clock time set last, so it marks the end of a complete read.
        readAt = System.currentTimeMillis();
    }

    /** Veículo ligado, pelo nível de energia; null quando desconhecido. */
    public Boolean carOn() {
        // Copies the volatile field once so all checks see the same value. 0 or 1 means off, 2 to
        // 4 means on, and anything else is unknown.
        Integer pl = powerLevel;
        return pl == null ? null
                : (pl == 0 || pl == 1) ? Boolean.FALSE
                : (pl >= 2 && pl <= 4) ? Boolean.TRUE : null;
    }

    /**
     * Builds the one-line on-screen summary, with a dash for every unknown value. For 36.4 km/h,
     * driver belt fastened, no seated passenger, gear D, no indicators, 12% throttle and no brake
     * data it gives "36 km/h   Cinto ✓   D   ◁▷   Acel 12%   Freio —". The passenger belt appears
     * only when a passenger is seated, and hazard replaces both arrows. Steering and battery are
     * left out when null.
     */
    public String overlay(Double socPct) {
        StringBuilder signals = new StringBuilder();
        // Read once: a concurrent read() sets speedKmh to null before it falls back to GPS.
        Double speed = speedKmh;
        signals.append(speed == null ? "— km/h" : Math.round(speed) + " km/h");
        signals.append("   Cinto ")
                .append(driverBelt == null ? "—" : driverBelt ? "✓" : "✗");
        if (passengerSeated != null && passengerSeated) {
            signals.append("/").append(passengerBelt == null ? "—"
                    : passengerBelt ? "✓" : "✗");
        }
        signals.append("   ").append(gear == null ? "—" : gear);
        signals.append("   ")
                .append(Boolean.TRUE.equals(hazard) ? "⚠"
                : (turnLeft == null ? "—" : turnLeft ? "◀" : "◁")
                + (turnRight == null ? "—" : turnRight ? "▶" : "▷"));
        if (steeringDeg != null) signals.append("   Volante ")
                .append(String.format(Locale.ROOT, "%.1f°",
                        steeringDeg));
        signals.append("   Acel ")
                .append(accelPct == null ? "—" : accelPct + "%");
        signals.append("   Freio ").append(brakePct == null ? "—"
                : brakePct + "%");
        if (socPct != null) signals.append("   Bateria ")
                .append(Math.round(socPct)).append('%');
        return signals.toString();
    }

    /** Instantâneo JSON da última leitura, com a evidência de cada nó. */
    public JSONObject json() {
        // org.json drops a key when put receives a null value, so unknown fields are absent from
        // the output. charging and each reading's value use JSONObject.NULL instead and so stay
        // present as null.
        JSONObject j = new JSONObject();
        try {
            j.put("speedKmh", speedKmh).put("accelPct", accelPct)
             .put("brakePct", brakePct).put("gear", gear)
             .put("turnLeft", turnLeft).put("turnRight", turnRight)
             .put("hazard", hazard).put("driverBelt", driverBelt)
             .put("passengerBelt", passengerBelt)
             .put("passengerSeated", passengerSeated)
             .put("steeringDeg", steeringDeg)
             .put("anyDoorOpen", anyDoorOpen)
             .put("anyWindowOpen", anyWindowOpen).put("locked", locked)
             .put("alarm", alarm).put("powerLevel", powerLevel)
             .put("radarMinCm", radarMinCm).put("readAt", readAt)
             .put("speedSource", speedSource);
            JSONObject evidence = new JSONObject();
            // Adds one evidence entry per node in the last snapshot, marked AVAILABLE exactly when
            // the node has a value.
            for (Map.Entry<String, BydDrivingSignals.Reading> entry
                    : readings.entrySet()) {
                BydDrivingSignals.Reading reading = entry.getValue();
                evidence.put(entry.getKey(), new JSONObject()
                        .put("value", reading.value == null
                                ? JSONObject.NULL : reading.value)
                        .put("status", reading.value == null ? "UNAVAILABLE"
                                : "AVAILABLE")
                        .put("source", reading.source).put("reason", reading.reason)
                        .put("observedAt", reading.observedAt));
            }
            j.put("evidence", evidence)
             .put("charging", charging == null ? JSONObject.NULL : charging);
        } catch (Exception ignored) {}
        // Any JSON error is swallowed above, so a partly filled object can be returned.
        return j;
    }
}
