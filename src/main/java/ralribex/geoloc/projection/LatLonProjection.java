package ralribex.geoloc.projection;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Latitude/longitude as x = longitude, y = latitude in degrees when lat0 is 0; otherwise the
 * equirectangular projection in metres, true to scale on the parallel lat0 (Snyder 12-1, 12-2)
 * of a sphere of radius EARTH_RADIUS.
 */
public class LatLonProjection extends ProjectionImpl {

  /** Metres of one degree of longitude and of latitude; 1 for the plain latitude/longitude. */
  private final double kx, ky;

  /**
   * @param lat0 standard parallel, degrees
   */
  public LatLonProjection(double lat0) {
    isLatLon = lat0 == 0;
    name = isLatLon ? "Latitude/Longitude" : "Equirectangular";
    requiereConversionDatum = true;
    ky = isLatLon ? 1 : Math.toRadians(EARTH_RADIUS * 1000);
    kx = ky * (isLatLon ? 1 : Math.cos(Math.toRadians(lat0)));
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    destPoint.setLocation(kx * latLon.getLongitude(), ky * latLon.getLatitude());
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    dstLatLonPt.set(ppt.getY() / ky, ppt.getX() / kx);
    return dstLatLonPt;
  }
}
