package ralribex.geoloc.projection;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Ellipsoidal Mercator on WGS 84 (Snyder 7-6, 7-7, 7-9), without false easting or northing.
 */
public class Mercator extends EllipsoidalProjection {

  private final double lon0, ak;

  /**
   * @param lon0 central meridian, degrees
   * @param par latitude of true scale, degrees
   */
  public Mercator(double lon0, double par) {
    super(6378137, (2 - 1 / 298.257223563) / 298.257223563);
    name = "Mercator";
    this.lon0 = lon0;
    ak = a * m(Math.toRadians(par));
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    destPoint.setLocation(ak * Math.toRadians(LatLonPointImpl.lonNormal(latLon.getLongitude() - lon0)),
        -ak * Math.log(t(Math.toRadians(latLon.getLatitude()))));
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    dstLatLonPt.set(Math.toDegrees(fiDeT(Math.exp(-ppt.getY() / ak))),
        lon0 + Math.toDegrees(ppt.getX() / ak));
    return dstLatLonPt;
  }
}
