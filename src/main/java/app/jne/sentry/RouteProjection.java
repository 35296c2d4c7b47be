/*
 * Turns timestamped latitude and longitude samples into Web Mercator coordinates, with pen-up
 * markers and a bounding box, for drawing. project walks the samples in the given order and drops
 * invalid or non-advancing ones. It unwraps longitude across the antimeridian and connects a
 * vertex only when it follows a kept sample closely in time and at a plausible speed, then counts
 * the breaks and widens a box that is too thin. arrival separately picks the newest valid sample,
 * and Point, Vertex and Trace are immutable value classes.
 */
package app.jne.sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Geodesy and continuity policy for route traces. Route segments break on invalid geometry,
 * unrealistic jumps, temporal voids, and duplicate sample times.
 */
public final class RouteProjection {
  /**
   * Equatorial radius in meters of WGS 84, the sphere radius used by Web Mercator.
   */
  private static final double R = 6_378_137.0;

  /** Projects valid samples into a Web Mercator trace. */
  public static Trace project(List<Point> points) {
    // A null list or one over 20,000 samples is rejected before any work.
    if (points == null || points.size() > 20_000) throw new IllegalArgumentException("Route point budget");
    List<Vertex> vertices = new ArrayList<>();
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    // Unwrapped longitude of the last kept sample; each new longitude is shifted to within 180
    // degrees of it.
    double lastLon = 0;
    Point previous = null;
    // Starts true so the first kept sample is never connected.
    boolean connectionLost = true;
    // Counts kept vertices after the first that are not connected.
    int breaks = 0;
    for (Point point : points) {
      if (!valid(point)) {
        // previous is left unchanged, so the next good sample is compared with the last good one
        // but starts a new segment.
        connectionLost = true;
        continue;
      }
      if (previous != null && point.at() <= previous.at()) {
        // A late duplicate or clock correction is not evidence of motion: keep the previous
        // source point and require a fresh sample before drawing again.
        connectionLost = true;
        continue;
      }
      double longitude = point.longitude();
      if (previous != null) {
        while (longitude - lastLon > 180) longitude -= 360;
        while (longitude - lastLon < -180) longitude += 360;
      }
      // Clamped to plus or minus 85.05112878 degrees, the latitude where Mercator becomes square;
      // at the poles y would be infinite.
      double latitude = Math.max(-85.05112878, Math.min(85.05112878, point.latitude()));
      double x = R * Math.toRadians(longitude);
      // y = R times ln(tan(pi/4 + lat/2)), which is 0 at the equator.
      double y = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
      // Connected only within 120,000 ms and at 350 km/h or less: 1 km in 10,000 ms gives 1 times
      // 3,600,000 / 10,000 = 360 km/h, so that step breaks; the earlier time check keeps the
      // divisor positive.
      boolean draw = previous != null && !connectionLost
          && point.at() - previous.at() <= 120_000L
          && TripPolicy.haversineKm(previous.latitude(), previous.longitude(), point.latitude(), point.longitude())
          * 3_600_000d / (point.at() - previous.at()) <= 350;
      // The first kept vertex is never counted as a break.
      if (previous != null && !draw) breaks++;
      vertices.add(new Vertex(x, y, draw));
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      maxX = Math.max(maxX, x);
      maxY = Math.max(maxY, y);
      previous = point;
      lastLon = longitude;
      connectionLost = false;
    }
    // With no vertices, the box is the unit square from 0 to 1.
    if (vertices.isEmpty()) return new Trace(vertices, 0, 0, 1, 1, 0);
    // A box under one meter wide gets half a meter added on each side, so a single point gives a
    // one-meter square around it.
    if (maxX - minX < 1) {
      minX -= .5;
      maxX += .5;
    }
    if (maxY - minY < 1) {
      minY -= .5;
      maxY += .5;
    }
    return new Trace(vertices, minX, minY, maxX, maxY, breaks);
  }

  private static boolean valid(Point point) {
    return point != null && point.at() > 0 && Double.isFinite(point.latitude())
        && Math.abs(point.latitude()) <= 90 && Double.isFinite(point.longitude())
        && Math.abs(point.longitude()) <= 180;
  }

  /** Returns the newest [valid] sample; input order is not trusted. */
  public static Point arrival(List<Point> points) {
    Point best = null;
    // On equal timestamps the earlier sample in the list wins; null is returned when none is
    // valid.
    for (Point point : points) if (valid(point) && (best == null || point.at() > best.at())) best = point;
    return best;
  }

  /**
   * at is in milliseconds, as the speed math in project treats it; an at of 0 or less makes the
   * point invalid.
   */
  public static final class Point {
    private final long at;
    private final double latitude;
    private final double longitude;

    public Point(long at, double latitude, double longitude) {
      this.at = at;
      this.latitude = latitude;
      this.longitude = longitude;
    }

    public long at() {
      return at;
    }

    public double latitude() {
      return latitude;
    }

    public double longitude() {
      return longitude;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Point)) return false;
      Point other = (Point) o;
      return at == other.at && latitude == other.latitude && longitude == other.longitude;
    }

    @Override
    public int hashCode() {
      return (Long.hashCode(at) * 31 + Double.hashCode(latitude)) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
      return "Point[at=" + at + ", latitude=" + latitude + ", longitude=" + longitude + "]";
    }
  }

  /**
   * x and y are Web Mercator meters.
   */
  public static final class Vertex {
    private final double x;
    private final double y;
    private final boolean connect;

    public Vertex(double x, double y, boolean connect) {
      this.x = x;
      this.y = y;
      this.connect = connect;
    }

    /** False marks a sample that is not joined to the previous one. */
    public boolean connect() {
      return connect;
    }

    public double x() {
      return x;
    }

    public double y() {
      return y;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Vertex)) return false;
      Vertex other = (Vertex) o;
      return connect == other.connect && x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
      return (Boolean.hashCode(connect) * 31 + Double.hashCode(x)) * 31 + Double.hashCode(y);
    }

    @Override
    public String toString() {
      return "Vertex[x=" + x + ", y=" + y + ", connect=" + connect + "]";
    }
  }

  public static final class Trace {
    private final List<Vertex> vertices;
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;
    /**
     * Number of kept vertices after the first that start a new segment.
     */
    private final int breaks;

    public Trace(List<Vertex> vertices, double minX, double minY, double maxX, double maxY, int breaks) {
      // List.copyOf makes an unmodifiable copy and rejects null elements.
      this.vertices = List.copyOf(vertices);
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      this.breaks = breaks;
    }

    public List<Vertex> vertices() {
      return vertices;
    }

    /** Includes at least one meter of mercator range to avoid division by zero after projection. */
    public double width() {
      return Math.max(1, maxX - minX);
    }

    public double height() {
      return Math.max(1, maxY - minY);
    }

    public double minX() {
      return minX;
    }

    public double minY() {
      return minY;
    }

    public double maxX() {
      return maxX;
    }

    public double maxY() {
      return maxY;
    }

    public int breaks() {
      return breaks;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Trace)) return false;
      Trace other = (Trace) o;
      return breaks == other.breaks && minX == other.minX && minY == other.minY && maxX == other.maxX
          && maxY == other.maxY && Objects.equals(vertices, other.vertices);
    }

    @Override
    public int hashCode() {
      return ((((breaks * 31 + Double.hashCode(minX)) * 31 + Double.hashCode(minY)) * 31
          + Double.hashCode(maxX)) * 31 + Double.hashCode(maxY)) * 31 + Objects.hashCode(vertices);
    }

    @Override
    public String toString() {
      return "Trace[vertices=" + vertices + ", minX=" + minX + ", minY=" + minY + ", maxX=" + maxX
          + ", maxY=" + maxY + ", breaks=" + breaks + "]";
    }
  }

  /**
   * Only static methods are used, so the class is never instantiated.
   */
  private RouteProjection() {
  }
}
