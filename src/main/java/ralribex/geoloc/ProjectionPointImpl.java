package ralribex.geoloc;

/**
 * An implementation of projection point.
 *
 */

public class ProjectionPointImpl implements ProjectionPoint {
  /**
   * These fields are public, so they can be set directly without setLocation.
   */
  public double x = 0.0;
  public double y = 0.0;

  /**
   * default ctor
   */
  public ProjectionPointImpl() {
    this(0., 0.);
  }

  /**
   * Get the x-coordinate of this point
   *
   * @return the x-coordinate of this point in double-precision.
   */
  public double getX() {
    return x;
  }

  /**
   * Get the y-coordinate of this point
   *
   * @return the y-coordinate of this point in double-precision.
   */
  public double getY() {
    return y;
  }

  /**
   * Set the location coordinates
   *
   * @param x X coordinate
   * @param y Y coordinate
   */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * copy constructor
   *
   * @param src source ProjectionPoint
   */
  public ProjectionPointImpl(ProjectionPoint src) {
    this(src.getX(), src.getY());
  }

  /**
   * Construct a ProjectionPoint and sets its x and y values
   *
   * @param x x coordinate
   * @param y y coordinate
   */
  public ProjectionPointImpl(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Compare two ProjectionPoints and see if they are equal.
   *
   * @param pt2 2nd ProjectionPoint to compare to
   * @return  true if ProjectionPoints are equal.
   */
  public boolean equals(ProjectionPoint pt2) {
    // Exact comparison with no tolerance, so a NaN coordinate never compares equal. This overloads
    // equals(Object) rather than overriding it, so code holding the argument as Object does not
    // reach it.
    return (pt2.getX() == getX()) && (pt2.getY() == getY());
  }

  /**
   * Set the location coordinates
   *
   * @param c ProjectionPoint with coordinates to set this point to.
   */
  public void setLocation(ProjectionPoint c) {
    setLocation(c.getX(), c.getY());
  }

  /**
   * Returns true if either x or y coordinate is infinite.
   *
   * @return infinite status
   */
  public boolean isInfinite() {
    // NaN is not counted as infinite.
    return  (x == Double.POSITIVE_INFINITY) ||
        (x == Double.NEGATIVE_INFINITY) ||
        (y == Double.POSITIVE_INFINITY) ||
        (y == Double.NEGATIVE_INFINITY);
  }

  /**
   * Static utility function to determine if either x or y coordinate is infinite.
   *
   * @param pt the point to test
   * @return infinite status
   */
  public static boolean isInfinite(ProjectionPoint pt) {
    return  (pt.getX() == Double.POSITIVE_INFINITY) ||
        (pt.getX() == Double.NEGATIVE_INFINITY) ||
        (pt.getY() == Double.POSITIVE_INFINITY) ||
        (pt.getY() == Double.NEGATIVE_INFINITY);
  }

}
