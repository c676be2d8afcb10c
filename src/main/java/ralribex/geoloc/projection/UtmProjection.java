package ralribex.geoloc.projection;

/**
 * Universal Transverse Mercator: zones of 6 degrees, k0 0.9996, false easting 500000 m and false
 * northing 10000000 m in the southern hemisphere.
 */
public class UtmProjection extends TransverseMercator {

  /**
   * @param a equatorial radius, metres
   * @param f flattening
   * @param zone UTM zone, 1 to 60
   * @param north true for the northern hemisphere
   */
  public UtmProjection(double a, double f, int zone, boolean north) {
    super(a, f * (2 - f), 0, 0, 0.9996, 500000, north ? 0 : 10000000);
    name = "UTM";
    setZone(zone);
  }

  /** Changes the zone, and so the central meridian, of later conversions. */
  public void setZone(int zone) {
    lon0 = Math.toRadians(6 * zone - 183);
  }
}
