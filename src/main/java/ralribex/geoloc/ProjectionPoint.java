package ralribex.geoloc;

/**
 * An interface for projection (x,y) points.
 *
 * @see ProjectionPointImpl
 */

public interface ProjectionPoint {
  /**
   * Get the x-coordinate of this point
   * @return the x-coordinate of this point in double-precision.
   */
  public double getX();

  /**
   * Get the y-coordinate of this point
   * @return the y-coordinate of this point in double-precision.
   */
  public double getY();

  /**
   * Compare two ProjectionPoints and see if they are equal.
   *
   * @param pt2 ProjectionPointImpl to compare to
   * @return  true if equals
   */
  public boolean equals( ProjectionPoint pt2);
}
