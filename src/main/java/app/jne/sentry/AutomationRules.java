/*
 * Defines automation rules that pair one vehicle condition with one command, plus an evaluator
 * that fires each rule on the rising edge of its condition. Callers build immutable Rule objects
 * through validating factories and a per-tick Inputs snapshot through its Builder, then pass both
 * to Evaluator.evaluate. For each rule, matches() turns the snapshot into true, false or null
 * (unknown or stale). The evaluator compares that answer with the rule's remembered State to
 * decide whether a Trigger is emitted. Trigger state is keyed by rule id and lives across calls
 * until the rule is disabled, changed, removed or reset() is called.
 */
package app.jne.sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Automation rule model and edge evaluator. */
public final class AutomationRules {
    /**
     * Power, gear, charging and speed readings older than 5 s relative to Inputs.nowMillis are
     * treated as unknown.
     */
    public static final long SIGNAL_MAX_AGE_MS = 5_000L;
    public static final long GPS_MAX_AGE_MS = 30_000L;
    /**
     * Checked by validate() before the evaluator touches any state.
     */
    public static final int MAX_RULES = 64;

    public enum Condition {
        ACC_ON, ACC_OFF, GEAR, CHARGING, SPEED_ABOVE, SPEED_BELOW,
        TIME_WINDOW, GEOFENCE_ENTER, GEOFENCE_EXIT
    }

    public enum Action {
        SENTINEL_ENABLE("sentinel.enable"),
        SENTINEL_DISABLE("sentinel.disable"),
        DASHCAM_START("dashcam.start"),
        DASHCAM_STOP("dashcam.stop"),
        EVENT_MANUAL("event.manual");

        public final String command;
        Action(String command) { this.command = command; }
        /**
         * Linear lookup by exact command string. Unknown or null strings throw rather than return
         * null.
         */
        public static Action fromCommand(String command) {
            for (Action action : values()) if (action.command.equals(command)) return action;
            throw new IllegalArgumentException("Unsupported automation action");
        }
    }

    /** Explicitly whitelisted condition over an allowed action. */
    public static final class Rule {
        public final String id;
        public final String name;
        public final boolean enabled;
        public final Condition condition;
        public final Action action;
        public final long cooldownMs;
        public final String gear;
        public final boolean charging;
        public final double threshold;
        public final int startMinute;
        public final int endMinute;
        public final double latitude;
        public final double longitude;
        public final double radiusMeters;

        /**
         * All factories funnel here, so id and name are always non-blank, bounded in length and
         * free of characters below 0x20 or equal to 0x7f. Cooldown lies between 0 and 86,400,000
         * ms, which is one day.
         */
        private Rule(String id, String name, boolean enabled, Condition condition, Action action,
                long cooldownMs, String gear, boolean charging, double threshold, int startMinute,
                int endMinute, double latitude, double longitude, double radiusMeters) {
            if (id == null || id.isBlank() || id.length() > 128 || controls(id))
                throw new IllegalArgumentException("Rule id required");
            if (name == null || name.isBlank() || name.length() > 180 || controls(name))
                throw new IllegalArgumentException("Rule name required");
            if (cooldownMs < 0L || cooldownMs > 86_400_000L)
                throw new IllegalArgumentException("Cooldown out of range");
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.condition = Objects.requireNonNull(condition, "condition");
            this.action = Objects.requireNonNull(action, "action");
            this.cooldownMs = cooldownMs;
            // Non-gear factories pass "" rather than null, which keeps gear.equals in equals()
            // from failing.
            this.gear = gear;
            this.charging = charging;
            this.threshold = threshold;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusMeters = radiusMeters;
        }

        public static Rule acc(String id, String name, boolean enabled, boolean on, Action action,
                long cooldownMs) {
            return basic(id, name, enabled, on ? Condition.ACC_ON : Condition.ACC_OFF, action,
                    cooldownMs, "", false, 0.0, 0, 0, 0.0, 0.0, 0.0);
        }

        public static Rule gear(String id, String name, boolean enabled, String gear, Action action,
                long cooldownMs) {
            if (!validGear(gear)) throw new IllegalArgumentException("Invalid gear");
            return basic(id, name, enabled, Condition.GEAR, action, cooldownMs, gear,
                    false, 0.0, 0, 0, 0.0, 0.0, 0.0);
        }

        public static Rule charging(String id, String name, boolean enabled, boolean charging,
                Action action, long cooldownMs) {
            return basic(id, name, enabled, Condition.CHARGING, action, cooldownMs, "",
                    charging, 0.0, 0, 0, 0.0, 0.0, 0.0);
        }

        public static Rule speed(String id, String name, boolean enabled, boolean above,
                double threshold, Action action, long cooldownMs) {
            // The 0-350 km/h range matches the range accepted for live speed in matches(), so
            // every threshold is comparable to a usable reading.
            if (!Double.isFinite(threshold) || threshold < 0.0 || threshold > 350.0)
                throw new IllegalArgumentException("Invalid speed threshold");
            return basic(id, name, enabled, above ? Condition.SPEED_ABOVE : Condition.SPEED_BELOW,
                    action, cooldownMs, "", false, threshold, 0, 0, 0.0, 0.0, 0.0);
        }

        public static Rule timeWindow(String id, String name, boolean enabled, int startMinute,
                int endMinute, Action action, long cooldownMs) {
            // Minutes are 0-1439 of the day. start may be greater than end to express a window
            // that wraps past midnight.
            if (!validMinute(startMinute) || !validMinute(endMinute))
                throw new IllegalArgumentException("Invalid time window");
            return basic(id, name, enabled, Condition.TIME_WINDOW, action, cooldownMs, "",
                    false, 0.0, startMinute, endMinute, 0.0, 0.0, 0.0);
        }

        public static Rule geofence(String id, String name, boolean enabled, boolean enter,
                double latitude, double longitude, double radiusMeters, Action action,
                long cooldownMs) {
            if (!coordinates(latitude, longitude) || !Double.isFinite(radiusMeters)
                    || radiusMeters < 1.0 || radiusMeters > 100_000.0)
                throw new IllegalArgumentException("Invalid geofence");
            return basic(id, name, enabled, enter ? Condition.GEOFENCE_ENTER : Condition.GEOFENCE_EXIT,
                    action, cooldownMs, "", false, 0.0, 0, 0, latitude, longitude, radiusMeters);
        }

        private static Rule basic(String id, String name, boolean enabled, Condition condition,
                Action action, long cooldownMs, String gear, boolean charging, double threshold,
                int startMinute, int endMinute, double latitude, double longitude,
                double radiusMeters) {
            return new Rule(id, name, enabled, condition, action, cooldownMs, gear, charging,
                    threshold, startMinute, endMinute, latitude, longitude, radiusMeters);
        }

        /**
         * Every field takes part in the comparison, so editing any setting of a rule with the same
         * id makes the evaluator discard its old State. Doubles go through Double.compare, which
         * treats 0.0 and -0.0 as different.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Rule)) return false;
            Rule r = (Rule) other;
            return id.equals(r.id) && name.equals(r.name) && enabled == r.enabled
                    && condition == r.condition && action == r.action
                    && cooldownMs == r.cooldownMs && gear.equals(r.gear)
                    && charging == r.charging
                    && Double.compare(threshold, r.threshold) == 0
                    && startMinute == r.startMinute && endMinute == r.endMinute
                    && Double.compare(latitude, r.latitude) == 0
                    && Double.compare(longitude, r.longitude) == 0
                    && Double.compare(radiusMeters, r.radiusMeters) == 0;
        }

        @Override public int hashCode() {
            return Objects.hash(id, name, enabled, condition, action, cooldownMs, gear,
                    charging, threshold, startMinute, endMinute, latitude, longitude,
                    radiusMeters);
        }
    }

    public static final class Inputs {
        public static final class Builder {
            /**
             * now is the wall clock used for freshness checks against the observedAt stamps.
             * elapsed is a separate clock used only for cooldowns.
             */
            private final long now;
            private final long elapsed;
            private final int minute;
            private Boolean power;
            /**
             * Observation stamps default to 0, and fresh() rejects 0, so a signal never set on the
             * builder reads as unknown.
             */
            private long powerAt;
            private String gear;
            private long gearAt;
            private Boolean charging;
            private long chargingAt;
            private Double speed;
            private long speedAt;
            private Double latitude;
            private Double longitude;
            private long locationAt;

            public Builder(long nowMillis, long elapsedMillis, int minuteOfDay) {
                if (nowMillis < 0L || elapsedMillis < 0L)
                    throw new IllegalArgumentException("Invalid clock");
                now = nowMillis;
                elapsed = elapsedMillis;
                // minuteOfDay is not range-checked here. An out-of-range value makes TIME_WINDOW
                // rules evaluate to unknown instead.
                minute = minuteOfDay;
            }

            public Builder power(Boolean value, long observedAt) {
                power = value;
                powerAt = observedAt;
                return this;
            }

            public Builder gear(String value, long observedAt) {
                gear = value;
                gearAt = observedAt;
                return this;
            }

            public Builder charging(Boolean value, long observedAt) {
                charging = value;
                chargingAt = observedAt;
                return this;
            }

            public Builder speed(Double value, long observedAt) {
                speed = value;
                speedAt = observedAt;
                return this;
            }

            public Builder location(Double lat, Double lon, long observedAt) {
                latitude = lat;
                longitude = lon;
                locationAt = observedAt;
                return this;
            }

            public Inputs build() {
                return new Inputs(this);
            }
        }
        public final long nowMillis;
        public final long elapsedMillis;
        public final int minuteOfDay;
        public final Boolean carOn;
        public final long powerAt;
        public final String gear;
        public final long gearAt;
        public final Boolean charging;
        public final long chargingAt;
        public final Double speedKmh;
        public final long speedAt;
        public final Double latitude;
        public final Double longitude;
        public final long locationAt;

        private Inputs(Builder b) {
            nowMillis = b.now;
            elapsedMillis = b.elapsed;
            minuteOfDay = b.minute;
            carOn = b.power;
            powerAt = b.powerAt;
            gear = b.gear;
            gearAt = b.gearAt;
            charging = b.charging;
            chargingAt = b.chargingAt;
            speedKmh = b.speed;
            speedAt = b.speedAt;
            latitude = b.latitude;
            longitude = b.longitude;
            locationAt = b.locationAt;
        }

    }

    public static final class Trigger {
        public final Rule rule;
        /**
         * Set from Inputs.nowMillis of the evaluation that fired, not from the signal's own
         * observation time.
         */
        public final long observedAt;

        private Trigger(Rule rule, long observedAt) {
            this.rule = rule;
            this.observedAt = observedAt;
        }

        public String command() { return rule.action.command; }
    }

    /** Thread-safe edge evaluator. */
    public static final class Evaluator {
        private final Map<String, State> states = new HashMap<>();

        /**
         * Synchronized because states is a plain HashMap shared across calls. validate() runs
         * first, so a bad list throws before any state changes.
         */
        public synchronized List<Trigger> evaluate(List<Rule> rules, Inputs inputs) {
            Objects.requireNonNull(inputs, "inputs");
            validate(rules);
            List<Trigger> triggers = new ArrayList<>();
            Set<String> retained = new HashSet<>();
            for (Rule rule : rules) {
                if (!rule.enabled) {
                    // Disabling a rule drops its history, so re-enabling it starts with no
                    // baseline and no cooldown.
                    states.remove(rule.id);
                    continue;
                }
                retained.add(rule.id);
                State state = states.get(rule.id);
                // A new rule or one whose settings changed gets fresh state, forgetting its last
                // match and last fire.
                if (state == null || !state.rule.equals(rule)) {
                    state = new State(rule);
                    states.put(rule.id, state);
                }
                Boolean matches = matches(rule, inputs);
                boolean stateful = rule.condition == Condition.GEOFENCE_ENTER
                        || rule.condition == Condition.GEOFENCE_EXIT;
                if (matches == null) {
                    // Only geofence rules forget their baseline on an unknown reading. Other rules
                    // keep their last answer, so a signal that drops out and returns unchanged
                    // does not fire again.
                    if (stateful) state.matches = null;
                    continue;
                }
                // Rising means true now and not true before, with null counting as not true. A
                // non-geofence rule therefore fires on its first true reading, while a geofence
                // rule needs a known previous answer so that first acquiring a fix inside the
                // fence is not taken as entering it.
                boolean rising = matches && !Boolean.TRUE.equals(state.matches);
                boolean hadBaseline = state.matches != null;
                // The new answer is stored before the cooldown check, so an edge suppressed by
                // cooldown is consumed and will not fire later while the condition stays true.
                state.matches = matches;
                if (!rising || (stateful && !hadBaseline)) continue;
                // The first fire ignores cooldown. Afterwards, with cooldownMs 60,000 and lastFire
                // 10,000, an edge at elapsed 50,000 is skipped (40,000 < 60,000). An elapsed clock
                // that has gone backwards below lastFire also suppresses firing.
                if (state.fired && (inputs.elapsedMillis < state.lastFire
                        || inputs.elapsedMillis - state.lastFire < rule.cooldownMs)) continue;
                state.fired = true;
                state.lastFire = inputs.elapsedMillis;
                triggers.add(new Trigger(rule, inputs.nowMillis));
            }
            // Drops state for ids no longer present in the list, so a rule removed and later
            // re-added starts fresh.
            states.keySet().retainAll(retained);
            return triggers;
        }

        public synchronized void reset() { states.clear(); }
    }

    private static final class State {
        final Rule rule;
        Boolean matches;
        boolean fired;
        long lastFire;

        State(Rule rule) { this.rule = rule; }
    }

    /**
     * A null or empty-id-free list is not required, but a null list, more than 64 rules, a null
     * element or a repeated id all throw.
     */
    public static void validate(List<Rule> rules) {
        if (rules == null || rules.size() > MAX_RULES)
            throw new IllegalArgumentException("Invalid rule count");
        Set<String> ids = new HashSet<>();
        for (Rule rule : rules) if (rule == null || !ids.add(rule.id))
            throw new IllegalArgumentException("Duplicate or null rule");
    }

    /**
     * Returns null when the needed signal is missing, stale or out of range, which the evaluator
     * treats as unknown rather than false.
     */
    private static Boolean matches(Rule rule, Inputs i) {
        switch (rule.condition) {
            case ACC_ON:
            case ACC_OFF:
                if (i.carOn == null || !fresh(i, i.powerAt, SIGNAL_MAX_AGE_MS)) return null;
                return i.carOn == (rule.condition == Condition.ACC_ON);
            case GEAR:
                if (!validGear(i.gear) || !fresh(i, i.gearAt, SIGNAL_MAX_AGE_MS)) return null;
                return rule.gear.equals(i.gear);
            case CHARGING:
                if (i.charging == null || !fresh(i, i.chargingAt, SIGNAL_MAX_AGE_MS)) return null;
                return i.charging == rule.charging;
            case SPEED_ABOVE:
            case SPEED_BELOW:
                if (i.speedKmh == null || !Double.isFinite(i.speedKmh) || i.speedKmh < 0.0
                        || i.speedKmh > 350.0
                        || !fresh(i, i.speedAt, SIGNAL_MAX_AGE_MS)) return null;
                return rule.condition == Condition.SPEED_ABOVE
                        ? i.speedKmh > rule.threshold : i.speedKmh < rule.threshold;
            case TIME_WINDOW:
                if (!validMinute(i.minuteOfDay)) return null;
                // Equal start and end means the whole day.
                if (rule.startMinute == rule.endMinute) return true;
                // When start < end the window is half-open [start, end). Otherwise it wraps: start
                // 1320, end 360 matches minute 1400 and minute 100 but not 600.
                return rule.startMinute < rule.endMinute
                        ? i.minuteOfDay >= rule.startMinute && i.minuteOfDay < rule.endMinute
                        : i.minuteOfDay >= rule.startMinute || i.minuteOfDay < rule.endMinute;
            case GEOFENCE_ENTER:
            case GEOFENCE_EXIT:
                if (i.latitude == null || i.longitude == null || !coordinates(i.latitude, i.longitude)
                        || !fresh(i, i.locationAt, GPS_MAX_AGE_MS)) return null;
                // The boundary counts as inside, so a point exactly radiusMeters away satisfies
                // ENTER, not EXIT.
                boolean inside = distanceMeters(rule.latitude, rule.longitude,
                        i.latitude, i.longitude) <= rule.radiusMeters;
                return rule.condition == Condition.GEOFENCE_ENTER ? inside : !inside;
            default:
                return null;
        }
    }

    private static boolean fresh(Inputs inputs, long at, long maxAge) {
        // A reading must have a positive stamp, must not be later than now, and must be at most
        // maxAge old. With now 100,000, a stamp of 96,000 (age 4,000) is fresh and 94,000 (age
        // 6,000) is stale for the 5 s limit.
        return at > 0L && at <= inputs.nowMillis && inputs.nowMillis - at <= maxAge;
    }

    private static boolean validMinute(int minute) { return minute >= 0 && minute < 1_440; }

    private static boolean validGear(String gear) {
        return "P".equals(gear) || "R".equals(gear) || "N".equals(gear)
                || "D".equals(gear) || "M".equals(gear) || "S".equals(gear);
    }

    private static boolean coordinates(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    private static boolean controls(String value) {
        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7f) return true;
        return false;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,371,000 m. One degree of latitude
     * along a meridian gives about 111,195 m.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping a into [0, 1] keeps rounding error from feeding a negative value to Math.sqrt.
        return 6_371_000.0 * 2.0 * Math.atan2(Math.sqrt(Math.min(1.0, a)), Math.sqrt(Math.max(0.0, 1.0 - a)));
    }

    private AutomationRules() {}
}
