/*
 * Computes sunrise and sunset as UTC instants without a network connection. The public method
 * scans UTC calendar days around the requested date, and for each day utcEvent produces one
 * candidate per event. A candidate is kept only when it falls on the requested local date in the
 * given zone. utcEvent refines its estimate iteratively and returns null when the Sun never
 * reaches the horizon angle.
 */
package app.jne.sentry;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

/** Offline sunrise/sunset calculation for a coordinate, resolved to a local date in a time zone. */
public final class SolarCalculator {

    public enum Event { SUNRISE, SUNSET }

    public record Times(Long sunrise, Long sunset) {
        /**
         * Returns sunset for any value other than SUNRISE, and the result may be null.
         */
        public Long event(Event value) { return value == Event.SUNRISE ? sunrise : sunset; }
    }

    /** Returns UTC epoch milliseconds for sunrise and sunset on the supplied local {@code date}.
     *  An event is absent when the Sun does not cross the standard horizon on that date
     *  (midnight sun/polar night) or when the year is outside 1900..2100. */
    public static Times times(LocalDate date, ZoneId zone, double latitude, double longitude) {
        if (date == null || zone == null || !Double.isFinite(latitude)
                || Math.abs(latitude) > 90.0 || !Double.isFinite(longitude)
                || Math.abs(longitude) > 180.0) throw new IllegalArgumentException("Solar coordinates");
        // An out-of-range year gives two absent events instead of an exception.
        if (date.getYear() < 1900 || date.getYear() > 2100) return new Times(null, null);
        Long sunrise = null;
        Long sunset = null;
        // A time zone may shift an event across UTC midnight, so one UTC calculation can belong
        // to a neighboring local day. Search every date that can touch the requested day.
        for (int offset = -2; offset <= 2; offset++) {
            LocalDate utcDate = date.plusDays(offset);
            Long rise = utcEvent(utcDate, latitude, longitude, false);
            Long set = utcEvent(utcDate, latitude, longitude, true);
            // When more than one candidate falls on the requested date, the later UTC day
            // overwrites the earlier one.
            if (rise != null && Instant.ofEpochMilli(rise).atZone(zone).toLocalDate().equals(date)) {
                sunrise = rise;
            }
            if (set != null && Instant.ofEpochMilli(set).atZone(zone).toLocalDate().equals(date)) {
                sunset = set;
            }
        }
        return new Times(sunrise, sunset);
    }

    private static Long utcEvent(LocalDate date, double latitude, double longitude, boolean sunset) {
        // Initial guess for solar noon, in UTC hours: longitude -45 gives 15.
        double estimate = 12 - longitude / 15;
        double result = 0;
        double radians = Math.toRadians(latitude);
        // At a pole the cosine is near zero and the denominator below would vanish, so no event is
        // reported.
        if (Math.abs(Math.cos(radians)) < 1e-12) return null;
        for (int iteration = 0; iteration < 3; iteration++) {
            // Fractional day index from zero: the day of year minus one, shifted by how far the
            // current estimate lies from noon, in days.
            double day = date.getDayOfYear() - 1 + (estimate - 12) / 24;
            double gamma = 2 * Math.PI / (date.isLeapYear() ? 366 : 365) * day;
            double equationOfTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma)
                    - 0.032077 * Math.sin(gamma) - 0.014615 * Math.cos(2 * gamma)
                    - 0.040849 * Math.sin(2 * gamma));
            double declination = 0.006918 - 0.399912 * Math.cos(gamma)
                    + 0.070257 * Math.sin(gamma) - 0.006758 * Math.cos(2 * gamma)
                    + 0.000907 * Math.sin(2 * gamma) - 0.002697 * Math.cos(3 * gamma)
                    + 0.00148 * Math.sin(3 * gamma);
            double target = Math.toRadians(90.833);
            double ratio = (Math.cos(target) - Math.sin(radians) * Math.sin(declination))
                    / (Math.cos(radians) * Math.cos(declination));
            // A ratio outside [-1, 1] means the Sun stays entirely above or below the target angle
            // all day.
            if (!Double.isFinite(ratio) || ratio < -1 || ratio > 1) return null;
            double hourAngle = Math.toDegrees(Math.acos(ratio));
            // Minutes after UTC midnight. With longitude 0, hour angle 90 and equation 0, sunrise
            // is 720-360=360 (06:00) and sunset is 1080 (18:00).
            result = 720 - (longitude + (sunset ? -hourAngle : hourAngle)) * 4 - equationOfTime;
            // Converts the result to hours so that the next pass recomputes gamma at the refined
            // time.
            estimate = result / 60;
        }
        // The result may be negative or beyond 1440 minutes, which lands the instant on a
        // neighbouring UTC day; times handles this by scanning those days.
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                + Math.round(result * 60000);
    }

    private SolarCalculator() {}
}
