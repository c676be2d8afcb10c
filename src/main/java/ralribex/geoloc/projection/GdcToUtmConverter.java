package ralribex.geoloc.projection;

/**
 * Geodetic coordinates to UTM grid.
 */
public class GdcToUtmConverter {

  /**
   * UTM zone of a longitude: 1 for -180 to -174 degrees, 60 for 174 to 180 (180 itself is -180).
   */
  public static int recalculaZona(double lon) {
    return (int) Math.floor((lon + 180) / 6) % 60 + 1;
  }
}
