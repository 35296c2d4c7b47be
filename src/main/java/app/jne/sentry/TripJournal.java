/*
 * Records vehicle trips and charging sessions in SQLite from a stream of timestamped observations.
 * Each update call runs under the instance lock and inside one transaction. It opens a trip when
 * TripPolicy.starts reports activity, adds up odometer and GPS distance, moving time and top
 * speed, and upserts the trip row. It tracks a charge session from the charging flag the same way,
 * and appends an energy-log row at most every 30 seconds. Open sessions live in fields between
 * calls, and the read methods turn table rows into JSON.
 */
package app.jne.sentry;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method is synchronized, because update changes the session fields that status and
 * summary read.
 */
public final class TripJournal {
    /**
     * chargingState follows the latest charging flag even when no charge session is open.
     */
    private String tripId, chargeId, chargingState = "UNKNOWN";
    /**
     * lastObservation advances only after a committed transaction, so an update that threw can be
     * retried with the same timestamp.
     */
    private long tripStarted, chargeStarted, tripLast, chargeLast, lastObservation, lastEnergyAt;
    private Double startSoc, endSoc, chargeStartSoc, chargeEndSoc, tripCapacity, chargeCapacity;
    private double maxSpeed, odometerKm, gpsKm;
    /**
     * Null until the first in-range odometer reading of the current trip, so the first reading
     * sets a baseline and adds no distance.
     */
    private Double previousOdo;
    private long previousOdoAt, movingMs, lastPointAt;
    private boolean hasOdometer, previousMoving;
    private int pointCount;
    /**
     * The last stored fix, used as the start of the next GPS step.
     */
    private Location lastPoint;
    private final SQLiteDatabase db;

    /**
     * Sessions still marked ACTIVE belong to a run that ended without closing them, so they become
     * INTERRUPTED, ending at last_ms with the duration clamped at zero; for example start 1000 and
     * last 61000 give 60000.
     */
    public TripJournal(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS sentry_trips (id TEXT PRIMARY KEY,state TEXT NOT NULL,start_ms INTEGER NOT NULL,last_ms INTEGER NOT NULL,end_ms INTEGER,duration_ms INTEGER NOT NULL DEFAULT 0,moving_ms INTEGER NOT NULL DEFAULT 0,distance_km REAL,distance_source TEXT NOT NULL,odometer_km REAL,gps_km REAL,point_count INTEGER NOT NULL DEFAULT 0,max_speed_kmh REAL,soc_start REAL,soc_end REAL,soc_delta_pct REAL,capacity_kwh REAL,energy_kwh REAL,energy_reason TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS sentry_trip_points (trip_id TEXT NOT NULL,ts INTEGER NOT NULL,latitude REAL NOT NULL,longitude REAL NOT NULL,accuracy_m REAL NOT NULL,speed_kmh REAL,PRIMARY KEY(trip_id,ts))");
            db.execSQL("CREATE TABLE IF NOT EXISTS sentry_energy_log (ts INTEGER PRIMARY KEY,soc_pct REAL,odometer_km REAL,car_on INTEGER,charging INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS sentry_charges (id TEXT PRIMARY KEY,state TEXT NOT NULL,start_ms INTEGER NOT NULL,last_ms INTEGER NOT NULL,end_ms INTEGER,duration_ms INTEGER NOT NULL DEFAULT 0,soc_start REAL,soc_end REAL,soc_delta_pct REAL,capacity_kwh REAL,energy_kwh REAL,energy_reason TEXT NOT NULL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS sentry_trips_start ON sentry_trips(start_ms)");
            db.execSQL("CREATE INDEX IF NOT EXISTS sentry_charge_start ON sentry_charges(start_ms)");
            db.execSQL("UPDATE sentry_trips SET state='INTERRUPTED',end_ms=last_ms,duration_ms=MAX(0,last_ms-start_ms) WHERE state='ACTIVE'");
            db.execSQL("UPDATE sentry_charges SET state='INTERRUPTED',end_ms=last_ms,duration_ms=MAX(0,last_ms-start_ms) WHERE state='ACTIVE'");
            SentryStore.syncSchema(db, "sentry_trips");
            SentryStore.syncSchema(db, "sentry_charges");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Seeds the energy-log throttle from the newest stored row so the 30-second spacing, and
        // the ts primary key, hold across restarts; an empty table leaves it at 0.
        try (Cursor c = db.rawQuery("SELECT MAX(ts) FROM sentry_energy_log", null)) {
            if (c.moveToFirst() && !c.isNull(0)) lastEnergyAt = c.getLong(0);
        }
    }

    public TripJournal(SentryStore store) { this(store.getWritableDatabase()); }

    public synchronized void update(long at, Boolean carOn, Double speed, String gear, Location raw,
            long ageMs, Double soc, Double odo, Boolean charging, Double capacity) {
        // Zero, negative or non-increasing timestamps are dropped; a repeated one would produce
        // zero intervals and repeat ts primary keys.
        if (at <= 0 || at <= lastObservation) return;
        Double validSoc = TripPolicy.inRange(soc, 0, 100), validOdo = TripPolicy.inRange(odo, 0, 5_000_000);
        Double validSpeed = TripPolicy.inRange(speed, 0, 350), validCapacity = TripPolicy.inRange(capacity, .1, 500);
        boolean active = TripPolicy.starts(carOn, validSpeed, gear);
        // The fix is copied so that later changes to raw cannot alter lastPoint.
        Location fix = validFix(raw, ageMs) ? new Location(raw) : null;
        chargingState = charging == null ? "UNKNOWN" : charging ? "CHARGING" : "NOT_CHARGING";
        db.beginTransaction();
        try {
            // A trip opens only on an active observation, and only an explicit FALSE for carOn
            // closes it; a null carOn flag leaves it open.
            if (tripId == null && active) startTrip(at, validSoc, validCapacity);
            if (tripId != null) {
                // Moving time counts only gaps of at most 30 s between two active observations;
                // previous 10000 and now 25000 add 15000 ms, while a 40000 ms gap adds nothing.
                if (previousMoving && active && at - tripLast <= 30_000L) movingMs += at - tripLast;
                previousMoving = active;
                if (validOdo != null) {
                    // The elapsed time since the previous reading is passed along with both
                    // readings; a null delta adds nothing but still moves the baseline forward.
                    Double delta = TripPolicy.odometerDeltaKm(previousOdo, validOdo, at - previousOdoAt);
                    if (delta != null) { odometerKm += delta; hasOdometer = true; }
                    previousOdo = validOdo; previousOdoAt = at;
                }
                if (fix != null) addPoint(at, ageMs, fix, validSpeed);
                // Takes the latest reading even when it is null, which makes the stored
                // energy_reason NO_SOC.
                endSoc = validSoc;
                if (validSpeed != null) maxSpeed = Math.max(maxSpeed, validSpeed);
                tripLast = at;
                // The closing observation is written once as COMPLETED, then tripId is cleared so
                // the next active observation starts a fresh trip.
                persistTrip(Boolean.FALSE.equals(carOn) ? "COMPLETED" : "ACTIVE");
                if (Boolean.FALSE.equals(carOn)) tripId = null;
            }
            // A charge session opens on an explicit TRUE and closes on an explicit FALSE; a null
            // flag keeps the current state.
            if (chargeId == null && Boolean.TRUE.equals(charging)) {
                chargeId = UUID.randomUUID().toString(); chargeStarted = at; chargeStartSoc = validSoc;
                chargeEndSoc = validSoc; chargeCapacity = validCapacity;
            }
            if (chargeId != null) {
                chargeEndSoc = validSoc; chargeLast = at;
                persistCharge(Boolean.FALSE.equals(charging) ? "COMPLETED" : "ACTIVE");
                if (Boolean.FALSE.equals(charging)) chargeId = null;
            }
            // At most one log row per 30 s, and only when at least one of the four values is
            // known.
            if (at - lastEnergyAt >= 30_000L && (validSoc != null || validOdo != null
                    || charging != null || carOn != null)) {
                ContentValues v = new ContentValues(); v.put("ts", at); put(v, "soc_pct", validSoc);
                put(v, "odometer_km", validOdo);
                if (carOn == null) v.putNull("car_on"); else v.put("car_on", carOn ? 1 : 0);
                if (charging == null) v.putNull("charging"); else v.put("charging", charging ? 1 : 0);
                // If the insert throws, the whole transaction rolls back, including the trip and
                // charge rows written above.
                db.insertOrThrow("sentry_energy_log", null, v); lastEnergyAt = at;
            }
            db.setTransactionSuccessful(); lastObservation = at;
        } finally { db.endTransaction(); }
    }

    /**
     * Resets every accumulator, so nothing carries over from the previous trip; lastPointAt 0 lets
     * the first fix pass the spacing check.
     */
    private void startTrip(long at, Double soc, Double capacity) {
        tripId = UUID.randomUUID().toString(); tripStarted = tripLast = at; startSoc = endSoc = soc;
        tripCapacity = capacity; previousOdo = null; previousOdoAt = 0; maxSpeed = gpsKm = odometerKm = 0;
        previousMoving = hasOdometer = false; pointCount = 0; movingMs = lastPointAt = 0; lastPoint = null;
    }

    /**
     * Accepts fixes at most 15 s old, with a finite accuracy of at most 50 m and coordinates
     * within the valid ranges.
     */
    private static boolean validFix(Location fix, long age) {
        return fix != null && age >= 0 && age <= 15_000 && fix.hasAccuracy()
                && Float.isFinite(fix.getAccuracy()) && fix.getAccuracy() >= 0 && fix.getAccuracy() <= 50
                && Double.isFinite(fix.getLatitude()) && Math.abs(fix.getLatitude()) <= 90
                && Double.isFinite(fix.getLongitude()) && Math.abs(fix.getLongitude()) <= 180;
    }

    private void addPoint(long observed, long age, Location fix, Double speed) {
        // The point is stamped with when the fix was taken; observed 100000 with age 3000 gives
        // 97000.
        long at = observed - age;
        // Drops fixes taken before the trip began, fixes less than 5 s after the previous point,
        // and any fix once 20000 points are stored.
        if (at < tripStarted || at - lastPointAt < 5_000 || pointCount >= 20_000) return;
        double step = 0;
        if (lastPoint != null) {
            step = TripPolicy.haversineKm(lastPoint.getLatitude(), lastPoint.getLongitude(),
                    fix.getLatitude(), fix.getLongitude());
            // Steps smaller than the fix accuracy, or than 5 m, count as jitter; at 12 m accuracy
            // an 8 m step is dropped.
            if (step * 1000 < Math.max(5, fix.getAccuracy())) return;
            // Rejects jumps implying more than 350 km/h; 1 km over 5000 ms works out to 720 km/h.
            // The divisor is at least 5000 because of the spacing check.
            if (step * 3_600_000 / (at - lastPointAt) > 350) return;
        }
        ContentValues v = new ContentValues(); v.put("trip_id", tripId); v.put("ts", at);
        v.put("latitude", fix.getLatitude()); v.put("longitude", fix.getLongitude());
        v.put("accuracy_m", fix.getAccuracy()); put(v, "speed_kmh", speed);
        db.insertOrThrow("sentry_trip_points", null, v);
        // Only accepted steps add to gpsKm, so rejected fixes neither move lastPoint nor add
        // distance.
        gpsKm += step; pointCount++; lastPoint = fix; lastPointAt = at;
    }

    private void persistTrip(String state) {
        ContentValues v = sessionValues(tripId, state, tripStarted, tripLast, startSoc, endSoc, tripCapacity, false);
        // TripPolicy picks the distance source, and distance_km takes the matching total or stays
        // null when neither ODOMETER nor GPS is chosen.
        String source = TripPolicy.distanceSource(hasOdometer, odometerKm, pointCount, gpsKm);
        v.put("distance_source", source); Double distance = null;
        if ("ODOMETER".equals(source)) distance = odometerKm; else if ("GPS".equals(source)) distance = gpsKm;
        put(v, "distance_km", distance); put(v, "odometer_km", hasOdometer ? odometerKm : null);
        // One point gives no distance, so gps_km stays null until there are two.
        put(v, "gps_km", pointCount >= 2 ? gpsKm : null); v.put("point_count", pointCount);
        v.put("moving_ms", movingMs); v.put("max_speed_kmh", maxSpeed); save("sentry_trips", tripId, v);
    }

    private void persistCharge(String state) {
        save("sentry_charges", chargeId, sessionValues(chargeId, state, chargeStarted, chargeLast,
                chargeStartSoc, chargeEndSoc, chargeCapacity, true));
    }

    /**
     * Shared by trips and charges; the delta is positive for use on a trip and for gain on a
     * charge, so a trip from 80 to 65 stores 15.
     */
    private static ContentValues sessionValues(String id, String state, long start, long last,
            Double firstSoc, Double lastSoc, Double capacity, boolean charge) {
        ContentValues v = new ContentValues(); v.put("id", id); v.put("state", state);
        v.put("start_ms", start); v.put("last_ms", last);
        if ("ACTIVE".equals(state)) v.putNull("end_ms"); else v.put("end_ms", last);
        v.put("duration_ms", Math.max(0, last - start)); put(v, "soc_start", firstSoc);
        put(v, "soc_end", lastSoc);
        Double delta = firstSoc == null || lastSoc == null ? null
                : charge ? lastSoc - firstSoc : firstSoc - lastSoc;
        put(v, "soc_delta_pct", delta); put(v, "capacity_kwh", capacity);
        Double energy = TripPolicy.energyKwh(firstSoc, lastSoc, capacity, charge);
        put(v, "energy_kwh", energy);
        // Checked in order: a missing SOC wins, then a missing capacity, and only after that a
        // null energy estimate is put down to SOC direction.
        v.put("energy_reason", firstSoc == null || lastSoc == null ? "NO_SOC"
                : capacity == null ? "NO_CONFIGURED_CAPACITY"
                : energy == null ? "SOC_DIRECTION_CHANGED" : "ESTIMATED_FROM_SOC");
        return v;
    }

    /**
     * Upserts by id: the first save of a session inserts, and later saves overwrite the same row.
     */
    private void save(String table, String id, ContentValues values) {
        if (db.update(table, values, "id=?", new String[]{id}) == 0) db.insertOrThrow(table, null, values);
    }

    private static void put(ContentValues v, String key, Double value) {
        if (value == null) v.putNull(key); else v.put(key, value);
    }

    /**
     * Includes the 30 newest trips and charges by start time.
     */
    public synchronized JSONObject status() {
        JSONObject result = new JSONObject();
        try { result.put("tripState", tripId == null ? "IDLE" : "ACTIVE")
                .put("activeTripId", tripId == null ? JSONObject.NULL : tripId)
                .put("chargeState", chargingState).put("chargeSessionState",
                        chargeId == null ? "IDLE" : "ACTIVE")
                .put("activeChargeId", chargeId == null ? JSONObject.NULL : chargeId)
                .put("observedAt", lastObservation).put("trips", trips(30))
                .put("charges", charges(30));
            return result; } catch (JSONException error) { throw new IllegalStateException(error); }
    }
    /**
     * Counts rows in both tables; the table names come only from the fixed array.
     */
    public synchronized JSONObject summary() { JSONObject v = new JSONObject();
        try { v.put("tripState", tripId == null ? "IDLE" : "ACTIVE").put("chargeState", chargingState);
            for (String table : new String[]{"trips", "charges"}) try (Cursor c =
                    db.rawQuery("SELECT COUNT(*) FROM sentry_" + table, null)) {
                c.moveToFirst(); v.put(table, c.getLong(0)); }
            return v; } catch (JSONException e) { throw new IllegalStateException(e); } }
    public synchronized JSONArray trips(int n) { return rows("sentry_trips", null, null, "start_ms DESC", n); }
    public synchronized JSONArray charges(int n) { return rows("sentry_charges", null, null, "start_ms DESC", n); }
    public synchronized JSONArray points(String id, int n) {
        return rows("sentry_trip_points", "trip_id=?", new String[]{id}, "ts ASC", n); }
    public synchronized JSONArray energy(int n) { return rows("sentry_energy_log", null, null, "ts DESC", n); }

    /**
     * The limit is clamped to 1 through 20000, so n of 0 or less still returns one row. Each
     * column keeps its SQLite type: integers become Long, reals Double, NULL becomes
     * JSONObject.NULL, and anything else is read as a string.
     */
    private JSONArray rows(String table, String where, String[] args, String order, int n) {
        JSONArray out = new JSONArray();
        try (Cursor c = db.query(table, null, where, args, null, null, order,
                String.valueOf(Math.max(1, Math.min(20_000, n))))) {
            while (c.moveToNext()) { JSONObject o = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) { Object value;
                    switch (c.getType(i)) { case Cursor.FIELD_TYPE_NULL: value = JSONObject.NULL; break;
                        case Cursor.FIELD_TYPE_INTEGER: value = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: value = c.getDouble(i); break;
                        default: value = c.getString(i); }
                    o.put(c.getColumnName(i), value); }
                out.put(o); }
            return out; } catch (JSONException error) { throw new IllegalStateException(error); }
    }
}
