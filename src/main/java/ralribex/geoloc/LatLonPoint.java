package ralribex.geoloc;

/**
 * An interface for latitude, longitude points on the earth.
 *
 * @see LatLonPointImpl
 */

public interface LatLonPoint
{
  /**
   * Latitude and longitude are in degrees; the interface fixes no unit for altitude.
   */
  public double getLongitude();

  public double getLatitude();

  public double getAltitude();
}
