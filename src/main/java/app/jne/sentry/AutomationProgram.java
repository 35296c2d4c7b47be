/*
 * Models automation programs as immutable records that check their own input: conditions, steps
 * and programs. A condition tests a Snapshot of timestamped readings and a location, and returns a
 * three-valued verdict. A step acts, waits, requires a condition or calls another program, and a
 * program ties a trigger and a guard condition to its steps. Each record rejects bad input in its
 * compact constructor, and validate checks a whole library for size, unique ids, existing call
 * targets, cycles and call depth. Missing, stale or out-of-range data gives UNKNOWN rather than
 * FALSE, so callers can tell absent data from a failed test.
 */
package app.jne.sentry;

import static app.jne.sentry.AutomationProgram.Truth.FALSE;
import static app.jne.sentry.AutomationProgram.Truth.TRUE;
import static app.jne.sentry.AutomationProgram.Truth.UNKNOWN;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AutomationProgram {
    /**
     * Library size cap, checked by validate.
     */
    public static final int MAX_PROGRAMS = 64;
    /**
     * Steps per program, checked in the Program constructor.
     */
    public static final int MAX_STEPS = 32;
    /**
     * Total nodes allowed in one condition tree, counted by count.
     */
    public static final int MAX_NODES = 64;
    /**
     * Deepest nesting that count accepts; the root is depth 0, so nine levels fit.
     */
    public static final int MAX_DEPTH = 8;
    /**
     * Cap on the sum of all step waits in one program: 600,000 ms.
     */
    public static final long MAX_RUN_MS = 10 * 60_000L;
    /**
     * Cap on a single WAIT step: 300,000 ms.
     */
    public static final long MAX_WAIT_MS = 5 * 60_000L;

    public enum Trigger { CONDITION, EVENT, MANUAL }
    public enum Logic { AND, OR, NOT }
    /** Three-valued logic. NOT UNKNOWN is UNKNOWN. */
    public enum Truth {
        TRUE,
        FALSE,
        UNKNOWN;

        public Truth not() {
            // TRUE and FALSE swap, and UNKNOWN is its own negation.
            return this == UNKNOWN ? UNKNOWN : (this == TRUE ? FALSE : TRUE);
        }
    }
    public enum Field {
        ACC, GEAR, CHARGING, SPEED_KMH, SOC_PCT, ACCEL_PCT, BRAKE_PCT, STEERING_DEG,
        DOOR_OPEN, WINDOW_OPEN, DRIVER_BELT, PASSENGER_BELT, HAZARD, TURN_LEFT, TURN_RIGHT
    }
    public enum Comparison { EQ, NE, GT, GE, LT, LE }
    public enum Event {
        AGENT_STARTED, SYSTEM_BOOT, SCREEN_ON, USER_PRESENT, ACC_ON, ACC_OFF, TRIP_START, TRIP_END,
        MOTION, DOOR, ALARM, PROXIMITY, IMPACT, WIFI_CONNECTED, WIFI_DISCONNECTED,
        BLUETOOTH_CONNECTED, BLUETOOTH_DISCONNECTED, APP_OPENED, APP_CLOSED
    }
    public enum StepKind { ACTION, WAIT, REQUIRE, CALL }

    /**
     * validateCondition rejects any implementation other than the five records named in count.
     */
    public interface Condition { Truth test(Snapshot snapshot); }

    /**
     * Timestamped readings and location at one instant. A reading is only returned while fresh
     * and within its field's valid range.
     */
    public static final class Snapshot {
        /**
         * Wall-clock time used by every freshness check and by the time-based conditions.
         */
        public final long nowMillis;
        public final long elapsedMillis;
        /**
         * Either coordinate may be null; Solar and Geofence then report UNKNOWN.
         */
        public final Double latitude;
        public final Double longitude;
        /**
         * Zero never counts as fresh, because fresh requires a positive timestamp.
         */
        public final long locationAt;
        private final Map<Field, Reading> readings;

        private Snapshot(Builder builder) {
            nowMillis = builder.now;
            elapsedMillis = builder.elapsed;
            // Copied so that later Builder calls cannot change a built snapshot; Map.copyOf also
            // rejects null keys and values.
            readings = Map.copyOf(builder.readings);
            latitude = builder.latitude;
            longitude = builder.longitude;
            locationAt = builder.locationAt;
        }

        public Object value(Field field) {
            Reading reading = readings.get(field);
            // A reading older than five seconds, or one that fails validValue, reads as null,
            // which Compare turns into UNKNOWN. With now at 10,000, a reading taken at 4,000 is
            // 6,000 ms old and is ignored.
            if (reading == null || !fresh(reading.observedAt, AutomationRules.SIGNAL_MAX_AGE_MS) || !validValue(field, reading.value)) return null;
            return reading.value;
        }
        public boolean fresh(long at, long maximumAgeMs) {
            // A timestamp must be positive, not in the future and no older than the limit. With
            // now at 40,000 and a limit of 30,000, times from 10,000 to 40,000 pass and 9,999
            // fails.
            return at > 0L && at <= nowMillis && nowMillis - at <= maximumAgeMs;
        }
        /**
         * Only ACC, GEAR, CHARGING and SPEED_KMH are filled from the inputs, so Compare on any
         * other field stays UNKNOWN.
         */
        public static Builder from(AutomationRules.Inputs inputs) {
            return new Builder(inputs.nowMillis, inputs.elapsedMillis)
                    .read(Field.ACC, inputs.carOn, inputs.powerAt)
                    .read(Field.GEAR, inputs.gear, inputs.gearAt)
                    .read(Field.CHARGING, inputs.charging, inputs.chargingAt)
                    .read(Field.SPEED_KMH, inputs.speedKmh, inputs.speedAt)
                    .location(inputs.latitude, inputs.longitude, inputs.locationAt);
        }
        public static final class Builder {
            private final long now, elapsed;
            private final Map<Field, Reading> readings = new HashMap<>();
            private Double latitude, longitude;
            private long locationAt;
            public Builder(long now, long elapsed) {
                if (now < 0L || elapsed < 0L) throw new IllegalArgumentException("Invalid clock");
                this.now = now; this.elapsed = elapsed;
            }
            public Builder read(Field field, Object value, long at) {
                // A repeated field replaces the earlier reading. Values are not checked here;
                // value filters them when they are read.
                readings.put(Objects.requireNonNull(field), new Reading(value, at)); return this;
            }
            public Builder location(Double lat, Double lon, long at) {
                // Coordinates are stored unchecked; the conditions that use them check them when
                // testing.
                latitude = lat; longitude = lon; locationAt = at; return this;
            }
            public Snapshot build() { return new Snapshot(this); }
        }
    }

    public record Constant(boolean value) implements Condition {
        @Override public Truth test(Snapshot snapshot) { return value ? TRUE : FALSE; }
    }

    /** A comparison against an independently timestamped value; when absent or stale the result is UNKNOWN. */
    public record Compare(Field field, Comparison comparison, Object value) implements Condition {
        public Compare {
            Objects.requireNonNull(field); Objects.requireNonNull(comparison);
            // The limit must pass the same range check as live readings, so a SPEED_KMH limit of
            // 400 is refused.
            if (!validValue(field, value)) throw new IllegalArgumentException("Invalid comparison value");
            // Boolean and gear values have no order, so only EQ and NE are allowed.
            if (!numeric(field) && comparison != Comparison.EQ && comparison != Comparison.NE) {
                throw new IllegalArgumentException("Only equality applies to boolean and gear values");
            }
            // Numbers are stored as Double, so a limit given as Integer 50 and one given as Double
            // 50.0 make equal records and compare the same way.
            if (value instanceof Number n) value = n.doubleValue();
        }
        @Override public Truth test(Snapshot snapshot) {
            Object actual = snapshot.value(field);
            if (actual == null) return UNKNOWN;
            // Numeric fields are ordered by Double.compare; other fields give 0 when equal and 1
            // otherwise, which is all EQ and NE need. A speed of 80 against a limit of 60 gives 1,
            // so GT is TRUE and LE is FALSE.
            int order = numeric(field) ? Double.compare(((Number) actual).doubleValue(), ((Number) value).doubleValue()) : (actual.equals(value) ? 0 : 1);
            return switch (comparison) {
                case EQ -> order == 0;
                case NE -> order != 0;
                case GT -> order > 0;
                case GE -> order >= 0;
                case LT -> order < 0;
                case LE -> order <= 0;
            } ? TRUE : FALSE;
        }
    }

    /**
     * Local time window on selected weekdays, optionally limited to a day of month and month.
     * Equal start and end minutes cover the whole day; a window past midnight belongs to the day it started.
     */
    public record Schedule(int daysMask, int startMinute, int endMinute, String zoneId,
                           int dayOfMonth, int month) implements Condition {
        public Schedule {
            // Bit 0 of daysMask is Monday and bit 6 is Sunday, so 127 means every day. Minutes run
            // from 0 to 1439, a zero dayOfMonth or month means any, and a month needs a day of
            // month.
            if (daysMask < 1 || daysMask > 127 || startMinute < 0 || startMinute > 1439
                    || endMinute < 0 || endMinute > 1439 || dayOfMonth < 0 || dayOfMonth > 31
                    || month < 0 || month > 12 || month > 0 && dayOfMonth == 0) {
                throw new IllegalArgumentException("Invalid schedule");
            }
            // The zone is checked at construction so that test and occurrence can call ZoneId.of
            // on it.
            try { ZoneId.of(Objects.requireNonNull(zoneId)); }
            catch (DateTimeException e) { throw new IllegalArgumentException("Fuso horário inválido.", e); }
        }
        /**
         * Returns the ISO local date on which the current window started, or an empty string when
         * outside it. Only the time window is consulted here, not the weekday, day or month
         * limits.
         */
        public String occurrence(long wallMillis) {
            ZonedDateTime time = Instant.ofEpochMilli(wallMillis).atZone(ZoneId.of(zoneId));
            int minute = time.getHour() * 60 + time.getMinute();
            // Start is inclusive and end exclusive. For a window of 1320 to 360 (22:00 to 06:00),
            // minute 120 gives !(true && false), which is inside, and minute 720 gives !(true &&
            // true), which is outside.
            boolean inside = startMinute == endMinute
                    || !(startMinute < endMinute
                    ? minute < startMinute || minute >= endMinute
                    : minute < startMinute && minute >= endMinute);
            if (!inside) return "";
            LocalDate day = time.toLocalDate();
            // The after-midnight part of an overnight window belongs to the day before: 02:00 on a
            // Saturday in a 22:00 to 06:00 window counts as Friday.
            if (startMinute > endMinute && minute < endMinute) day = day.minusDays(1);
            return day.toString();
        }

        @Override public Truth test(Snapshot snapshot) {
            ZonedDateTime time = Instant.ofEpochMilli(snapshot.nowMillis).atZone(ZoneId.of(zoneId));
            int minute = time.getHour() * 60 + time.getMinute();
            boolean inside = startMinute == endMinute
                    || !(startMinute < endMinute
                    ? minute < startMinute || minute >= endMinute
                    : minute < startMinute && minute >= endMinute);
            if (!inside) return FALSE;
            LocalDate day = time.toLocalDate();
            if (startMinute > endMinute && minute < endMinute) day = day.minusDays(1);
            // The weekday of the window's start day selects a bit. Wednesday has value 3, so bit 2
            // (mask value 4) must be set. A dayOfMonth of 31 matches nothing in shorter months.
            boolean ok = (daysMask & (1 << (day.getDayOfWeek().getValue() - 1))) != 0
                    && (dayOfMonth == 0 || day.getDayOfMonth() == dayOfMonth)
                    && (month == 0 || day.getMonthValue() == month);
            return ok ? TRUE : FALSE;
        }
    }

    /** Window of windowMinutes starting offsetMinutes after a solar event, at a fixed or the current location. */
    public record Solar(SolarCalculator.Event event, int offsetMinutes, int windowMinutes,
                        String zoneId, Double latitude, Double longitude) implements Condition {
        public Solar {
            // ZoneId.of fails here for a null or unknown zone, so test and occurrence can rely on
            // the id.
            Objects.requireNonNull(event); ZoneId.of(zoneId);
            // Offsets may reach 12 hours either way, windows last 1 to 30 minutes, and latitude
            // and longitude must be both set or both null.
            if (offsetMinutes < -720 || offsetMinutes > 720
                    || windowMinutes < 1 || windowMinutes > 30
                    || (latitude == null) != (longitude == null)
                    || (latitude != null && (!Double.isFinite(latitude) || Math.abs(latitude) > 90
                    || !Double.isFinite(longitude) || Math.abs(longitude) > 180))) {
                throw new IllegalArgumentException("Invalid solar condition");
            }
        }
        @Override public Truth test(Snapshot snapshot) {
            Double lat = latitude, lon = longitude;
            // A configured location is fixed and needs no freshness check.
            if (lat == null) {
                // Without a fixed location, the live fix must be at most 30 seconds old.
                if (!snapshot.fresh(snapshot.locationAt, AutomationRules.GPS_MAX_AGE_MS)) return UNKNOWN;
                lat = snapshot.latitude; lon = snapshot.longitude;
            }
            // The Builder does not check snapshot coordinates, so their ranges are checked again
            // here.
            if (lat == null || lon == null || !Double.isFinite(lat) || Math.abs(lat) > 90
                    || !Double.isFinite(lon) || Math.abs(lon) > 180) return UNKNOWN;
            ZoneId zone = ZoneId.of(zoneId);
            LocalDate today = Instant.ofEpochMilli(snapshot.nowMillis).atZone(zone).toLocalDate();
            boolean hadEvent = false;
            // Yesterday's and tomorrow's events are checked as well, because a 12-hour offset can
            // move a window across midnight; an evening event plus 720 minutes lands on the next
            // day.
            for (int day = -1; day <= 1; day++) {
                Long raw = SolarCalculator.times(today.plusDays(day), zone, lat, lon).event(event);
                if (day == 0) hadEvent = raw != null;
                if (raw == null) continue;
                // With an offset of -30 and a window of 10, the condition is TRUE from 30 minutes
                // until 20 minutes before the event.
                long start = raw + offsetMinutes * 60_000L;
                if (snapshot.nowMillis >= start && snapshot.nowMillis < start + windowMinutes * 60_000L) return TRUE;
            }
            // Without today's event (e.g. at polar latitudes) the result is UNKNOWN rather than FALSE.
            return hadEvent ? FALSE : UNKNOWN;
        }
        public String occurrence(long wallMillis) {
            // Shifting back by the offset ties the key to the day of its event, so a window that
            // starts after midnight still gives one key per event: the date and the event name
            // joined by a colon.
            return Instant.ofEpochMilli(wallMillis).atZone(ZoneId.of(zoneId))
                    .minusMinutes(offsetMinutes).toLocalDate() + ":" + event.name();
        }
    }

    public record Geofence(double latitude, double longitude, double radiusMeters, boolean inside) implements Condition {
        public Geofence {
            // The radius must be 1 to 100,000 metres, and the centre must be a valid coordinate.
            if (!coordinates(latitude, longitude) || !Double.isFinite(radiusMeters)
                    || radiusMeters < 1 || radiusMeters > 100_000) {
                throw new IllegalArgumentException("Invalid geofence");
            }
        }
        @Override public Truth test(Snapshot snapshot) {
            // A missing fix, an out-of-range fix or one older than 30 seconds gives UNKNOWN.
            if (snapshot.latitude == null || snapshot.longitude == null
                    || !coordinates(snapshot.latitude, snapshot.longitude)
                    || !snapshot.fresh(snapshot.locationAt, AutomationRules.GPS_MAX_AGE_MS)) return UNKNOWN;
            double distance = AutomationRules.distanceMeters(
                    latitude, longitude, snapshot.latitude, snapshot.longitude);
            // Parsed as (distance <= radius) == inside. With inside false, a point 500 m from the
            // centre of a 200 m fence gives TRUE.
            return distance <= radiusMeters == inside ? TRUE : FALSE;
        }
    }

    /** AND/OR group, or a one-child NOT node. A child may itself be a group, up to {@link #MAX_DEPTH}. */
    public record Group(Logic logic, List<Condition> children) implements Condition {
        public Group {
            Objects.requireNonNull(logic);
            // List.copyOf takes an immutable copy and throws on null children.
            children = List.copyOf(children);
            // A group has 1 to 16 children, and NOT takes exactly one.
            if (children.isEmpty() || children.size() > 16 || (logic == Logic.NOT && children.size() != 1))
                throw new IllegalArgumentException("Invalid condition group");
            for (Condition child : children) Objects.requireNonNull(child);
        }
        @Override public Truth test(Snapshot snapshot) {
            if (logic == Logic.NOT) return children.get(0).test(snapshot).not();
            boolean unknown = false;
            for (Condition child : children) {
                Truth verdict = child.test(snapshot);
                // The loop stops on the deciding verdict and tests no later children. AND(UNKNOWN,
                // FALSE) is FALSE and OR(UNKNOWN, TRUE) is TRUE, while AND(UNKNOWN, TRUE) falls
                // through to UNKNOWN.
                if (logic == Logic.AND && verdict == FALSE) return FALSE;
                if (logic == Logic.OR && verdict == TRUE) return TRUE;
                unknown |= verdict == UNKNOWN;
            }
            // An AND ends TRUE, or an OR ends FALSE, only when no child was UNKNOWN.
            return unknown ? UNKNOWN : (logic == Logic.AND ? TRUE : FALSE);
        }
    }

    /** One step of a program's flow: an action, a wait, a required condition or a call to another program. */
    public record Step(StepKind kind, AutomationRules.Action action, long waitMs, Condition condition,
                       String programId) {
        public Step {
            // Only the field that belongs to the kind is checked; the factories below set the
            // other fields to null or zero.
            Objects.requireNonNull(kind);
            if (kind == StepKind.ACTION) Objects.requireNonNull(action);
            if (kind == StepKind.WAIT && (waitMs < 0 || waitMs > MAX_WAIT_MS)) throw new IllegalArgumentException("Wait exceeds five minutes");
            // A required condition gets the same size and type limits as a program's guard.
            if (kind == StepKind.REQUIRE) validateCondition(Objects.requireNonNull(condition));
            // Only the id format is checked here; validate confirms that the target exists.
            if (kind == StepKind.CALL) AutomationProgram.identifier(programId);
        }
        public static Step action(AutomationRules.Action value) { return new Step(StepKind.ACTION, value, 0, null, null); }
        public static Step waitFor(long milliseconds) { return new Step(StepKind.WAIT, null, milliseconds, null, null); }
        public static Step require(Condition value) { return new Step(StepKind.REQUIRE, null, 0, value, null); }
        public static Step call(String id) { return new Step(StepKind.CALL, null, 0, null, id); }
    }

    /** A named program: a trigger, a guarding condition and an ordered list of steps. */
    public record Program(String id, String name, boolean enabled, Trigger trigger, Event event,
                          String eventKey, Condition condition, List<Step> steps, long cooldownMs,
                          boolean fireOnInitial) {
        public Program {
            identifier(id);
            // A name has 1 to 180 characters, is not blank and holds no control characters.
            if (name == null || name.isBlank() || name.length() > 180 || controls(name))
                throw new IllegalArgumentException("Program name required");
            Objects.requireNonNull(trigger); Objects.requireNonNull(condition);
            validateCondition(condition);
            if (trigger == Trigger.EVENT) Objects.requireNonNull(event);
            // A null key becomes an empty string, so later checks and equality never see null.
            eventKey = eventKey == null ? "" : eventKey;
            if (eventKey.length() > 180 || controls(eventKey))
                throw new IllegalArgumentException("Invalid event key");
            steps = List.copyOf(steps);
            // A program has one to 32 steps, and its cooldown runs from zero up to 24 hours, or
            // 86,400,000 ms.
            if (steps.isEmpty() || steps.size() > MAX_STEPS || cooldownMs < 0 || cooldownMs > 24 * 60 * 60_000L)
                throw new IllegalArgumentException("Invalid flow bounds");
            long totalWait = 0;
            // The waits of every step are summed. Two 5-minute waits reach exactly 600,000 ms and
            // pass; a third wait fails.
            for (Step step : steps) { Objects.requireNonNull(step); totalWait += step.waitMs; }
            if (totalWait > MAX_RUN_MS) throw new IllegalArgumentException("Total waits exceed ten minutes");
        }
        public Program enabled(boolean value) {
            // Returns a changed copy, which passes through the constructor checks again.
            return new Program(id, name, value, trigger, event, eventKey, condition, steps, cooldownMs, fireOnInitial);
        }
    }

    /**
     * A value paired with the wall-clock time it was observed; Snapshot.value checks both.
     */
    public record Reading(Object value, long observedAt) { }

    /** Validates count, unique ids, cycles and call depth across a whole library. */
    public static void validate(List<Program> programs) {
        if (programs == null || programs.size() > MAX_PROGRAMS)
            throw new IllegalArgumentException("Invalid program count");
        Map<String, Program> byId = new HashMap<>();
        for (Program program : programs) {
            // put returns the previous mapping, so a non-null result means a repeated id. A null
            // entry is rejected with the same message.
            if (program == null || byId.put(program.id, program) != null) throw new IllegalArgumentException("Duplicate program id");
        }
        // Shared across all roots, so each program's depth is computed only once.
        Map<String, Integer> memo = new HashMap<>();
        for (Program program : programs) {
            // Each root starts with an empty path, which holds only the current chain of calls and
            // is used to find cycles.
            int depth = callDepth(program, byId, new HashSet<>(), memo);
            // Depth counts call edges: A calling B calling C gives 2, so chains of up to five
            // programs are allowed.
            if (depth > 4) throw new IllegalArgumentException("Program call depth exceeds four");
        }
    }

    private static int callDepth(Program program, Map<String, Program> byId,
                                 Set<String> path, Map<String, Integer> memo) {
        // A memoized program was fully explored without finding a cycle, so its depth is returned
        // before the path is touched.
        Integer cached = memo.get(program.id); if (cached != null) return cached;
        // Meeting a program that is already on the current chain means it calls itself, directly
        // or through others.
        if (!path.add(program.id)) throw new IllegalArgumentException("Cyclic program calls");
        int depth = 0;
        for (Step step : program.steps) if (step.kind == StepKind.CALL) {
            Program child = byId.get(step.programId);
            if (child == null) throw new IllegalArgumentException("Referenced program does not exist");
            // The deepest call decides; a program with no CALL steps has depth 0.
            depth = Math.max(depth, 1 + callDepth(child, byId, path, memo));
        }
        // Removing the program from the path after exploring it lets two programs call the same
        // child without that child looking like a cycle.
        path.remove(program.id); memo.put(program.id, depth); return depth;
    }

    public static void validateCondition(Condition condition) {
        // A one-element array acts as a counter shared by every recursive call.
        int[] nodes = {0};
        count(condition, nodes, 0);
    }

    private static void count(Condition condition, int[] nodes, int depth) {
        // The node count covers the whole tree, so a wide tree of shallow groups still fails once
        // it passes 64 nodes.
        if (condition == null || ++nodes[0] > MAX_NODES || depth > MAX_DEPTH)
            throw new IllegalArgumentException("Condition too complex");
        // Each group's children are counted one level deeper. Any other type outside the five
        // known ones is refused.
        if (condition instanceof Group group) for (Condition child : group.children) count(child, nodes, depth + 1);
        else if (!(condition instanceof Constant) && !(condition instanceof Compare)
                && !(condition instanceof Schedule) && !(condition instanceof Geofence)
                && !(condition instanceof Solar))
            throw new IllegalArgumentException("Unknown condition type");
    }

    public static boolean usesLocation(Condition condition) {
        // Geofence and a Solar without fixed coordinates count; the search descends through every
        // group, NOT included.
        if (condition instanceof Geofence || condition instanceof Solar solar && solar.latitude() == null) return true;
        if (condition instanceof Group group) for (Condition child : group.children) if (usesLocation(child)) return true;
        return false;
    }

    private static void identifier(String id) {
        // An id has 1 to 128 characters, drawn from letters, digits, underscore, dot, colon and
        // hyphen.
        if (id == null || !id.matches("[A-Za-z0-9_.:-]{1,128}"))
            throw new IllegalArgumentException("Invalid program id");
    }
    private static boolean controls(String value) {
        // Characters below 0x20 and DEL count as control characters.
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7F) return true;
        return false;
    }
    /**
     * These five fields hold numbers; GEAR holds a letter, and every other field holds a boolean.
     */
    public static boolean numeric(Field field) {
        return field == Field.SPEED_KMH || field == Field.SOC_PCT || field == Field.ACCEL_PCT
                || field == Field.BRAKE_PCT || field == Field.STEERING_DEG;
    }
    private static boolean validValue(Field field, Object value) {
        if (value == null) return false;
        if (field == Field.GEAR) return value instanceof String s && Set.of("P", "R", "N", "D", "M", "S").contains(s);
        if (!numeric(field)) return value instanceof Boolean;
        if (!(value instanceof Number n)) return false;
        double number = n.doubleValue();
        if (!Double.isFinite(number)) return false;
        // Ranges are inclusive: speed 0 to 350, percentages 0 to 100, steering within 10,000
        // either way.
        return switch (field) {
            case SPEED_KMH -> number >= 0 && number <= 350;
            case SOC_PCT, ACCEL_PCT, BRAKE_PCT -> number >= 0 && number <= 100;
            case STEERING_DEG -> number >= -10_000 && number <= 10_000;
            default -> false;
        };
    }
    /**
     * Bounds are inclusive, and NaN or infinite values fail.
     */
    private static boolean coordinates(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }
    private AutomationProgram() { }
}
