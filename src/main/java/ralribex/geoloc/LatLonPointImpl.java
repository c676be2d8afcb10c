package ralribex.geoloc;

/**
 * An implementation of  latitude, longitude points.
 *
 */
public class LatLonPointImpl implements LatLonPoint {

  /**
   * Static utility method to check whether a longitude lies between two others. The limits are normalized
   * into the range centered on lon before comparing.
   *
   * @param lon    longitude in degrees
   * @param lonBeg start of the range, in degrees
   * @param lonEnd end of the range, in degrees
   * @return true if lon lies between lonBeg and lonEnd
   */
  public static boolean betweenLon(double lon, double lonBeg, double lonEnd) {
    // Both limits are moved into (lon-180, lon+180] so that a range crossing 180/-180 compares
    // directly. Example: lon=179, lonBeg=170, lonEnd=-170 gives lonEnd=190, so 170 <= 179 <= 190
    // is true.
    lonBeg = lonNormal(lonBeg, lon);
    lonEnd = lonNormal(lonEnd, lon);
    // If the normalized lonBeg is still above lonEnd, no lon satisfies both tests and the result
    // is false.
    return lon >= lonBeg && lon <= lonEnd;
  }

  /**
   * Get the difference in degrees one must travel from one longitude to get to another. This handles the case where
   * the longitudes are on different sides of the 180/-180 line.
   *
   * @param from longitude in degrees
   * @param to   longitude in degrees
   * @return non-negative difference
   */
  public static double getClockwiseDistanceTo(double from, double to) {
    // Only adds 360, so the result is never negative. Example: from 170 to -170 gives -340, then
    // 20. A difference of 360 or more is returned unchanged, e.g. from -180 to 180 gives 360.
    double ret = to - from;
    while (ret < 0) ret += 360;
    return ret;
  }

  /**
   * Static utility method to put a longitude value in the normal range (-180,180].
   *
   * @param lon longitude in degrees
   * @return value in (-180, 180]
   * @see lonNormal(double)
   */
  public static double range180(double lon) {
    return lonNormal(lon);
  }

  /**
   * Static utility method to put a longitude value in the normal range [0,360).
   *
   * @param lon longitude in degrees
   * @return value in [0,360)
   * @see lonNormal(double, double)
   */
  public static double lonNormal360(double lon) {
    // Centering on 180 shifts the output upwards. Example: -90 becomes 180 + IEEEremainder(-270,
    // 360) = 180 + 90 = 270.
    return lonNormal(lon, 180);
  }


  /**
   * Static utility method to put a longitude value in the normal range (center-180,center+180].
   *
   * @param lon    longitude in degrees
   * @param center the center of the range
   * @return value in (center-180, center+180]
   */
  public static double lonNormal(double lon, double center) {
    // IEEEremainder rounds the quotient to the nearest integer, so the offset stays within 180 of
    // center. Example: lon=350, center=0 gives -10.
    return center + Math.IEEEremainder(lon - center, 360.0);
  }

  /**
   * Static utility method to put a longitude value in the normal range (-180,180].
   *
   * @param lon longitude in degrees
   * @return value in (-180, 180]
   */
  public static double lonNormal(double lon) {

    // Values already in [-180, 180] are returned as is, including -180. Only values outside that
    // range are wrapped, e.g. 190 becomes -170. NaN fails both tests and passes through.
    if ((lon < -180.0) || (lon > 180.0))
      return Math.IEEEremainder(lon, 360.0);
    else
      return lon;
  }


  /**
   * Static utility method to clamp latitude value in the normal range [-90,90]
   *
   * @param lat latitude in degrees
   * @return value in [-90, 90]
   */
  public static double latNormal(double lat) {
    // Latitude is clamped, not wrapped: 95 becomes 90, not 85. NaN fails both comparisons and is
    // returned unchanged.
    if (lat < -90.0)
      return -90.0;
    else if (lat > 90.0)
      return 90.0;
    else
      return lat;
  }

  /**
   * Every write goes through the setters, so lat is always clamped and lon always normalized.
   */
  private double lat;
  private double lon;
  private double alt;

  /**
   * Default constructor, sets position to 0,0 with altitude 0.
   */

  public LatLonPointImpl() {
    // Altitude keeps its default of 0.0 here and in the two-argument constructor.
    this(0.0, 0.0);
  }

  /**
   * Copy constructor
   *
   * @param pt used for lat and lon. Altitude is set to 0
   */
  public LatLonPointImpl(LatLonPoint pt) {
    // Only latitude and longitude are copied; the altitude of pt is dropped.
    this(pt.getLatitude(), pt.getLongitude());
  }

  /**
   * Construct a  LatLonPointImpl, with altitude 0.
   *
   * @param lat latitude, in degrees
   * @param lon longitude in degrees.
   */
  public LatLonPointImpl(double lat, double lon) {
    setLatitude(lat);
    setLongitude(lon);
  }

  /**
   * Construct a LatLonPointImpl with a altitude value.
   *
   * @param lat latitude, in degrees
   * @param lon longitude in degrees.
   * @param alt altitude value
   */
  public LatLonPointImpl(double lat, double lon, double alt) {
    setLatitude(lat);
    setLongitude(lon);
    setAltitude(alt);
  }

  /**
   * Get the longitude, normalized to +/- 180
   *
   * @return the longitude, normalized to +/- 180
   */
  public double getLongitude() {
    return lon;
  }

  /**
   * Get the latitude.
   *
   * @return latitude, clamped to [-90, 90]
   */
  public double getLatitude() {
    return lat;
  }

  /**
   * Get the altitude.
   *
   * @return double, altitude
   */
  public double getAltitude() {
    return alt;
  }

  /**
   * Set the values from another LatLonPoint.
   *
   * @param pt the other point
   */
  public void set(LatLonPoint pt) {
    // Unlike the copy constructor, this also copies the altitude.
    setLongitude(pt.getLongitude());
    setLatitude(pt.getLatitude());
    setAltitude(pt.getAltitude());
  }

  /**
   * Set the latitude and longitude values, the altitude is left unchanged
   *
   * @param lat latitude, in degrees
   * @param lon longitude in degrees.
   */
  public void set(double lat, double lon) {
    setLongitude(lon);
    setLatitude(lat);
  }

  /**
   * Set the latitude and longitude values, the altitude is left unchanged
   *
   * @param lat float, latitude, in degrees. Clamped to [-90, 90].
   * @param lon float, longitude in degrees. Normalized to +/-180.
   */
  public void set(float lat, float lon) {
    // The float arguments are widened to double before normalizing.
    setLongitude(lon);
    setLatitude(lat);
  }

  /**
   * Set the longitude, in degrees
   *
   * @param lon longitude in degrees. Normalized to +/-180.
   */
  public void setLongitude(double lon) {
    this.lon = lonNormal(lon);
  }

  /**
   * Set the latitude, in degrees
   *
   * @param lat latitude, in degrees. Clamped to [-90, 90].
   */
  public void setLatitude(double lat) {
    this.lat = latNormal(lat);
  }

  /**
   * Set altitude, in "units determined by data"
   *
   * @param alt location altitude
   */
  public void setAltitude(double alt) {
    this.alt = alt;
  }

}
