package ralribex.geoloc.projection;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Local plane tangent at (lat0, lon0) of a sphere of radius EARTH_RADIUS, in metres, with its
 * axes turned clockwise by rotAngle degrees (a bearing).
 */
public class FlatEarth extends ProjectionImpl {

  private final double lat0, lon0, cosRot, sinRot, radio, radioLon;

  public FlatEarth() {
    this(0, 0, 0);
  }

  /**
   * @param lat0 latitude of the origin, degrees
   * @param lon0 longitude of the origin, degrees
   * @param rotAngle turn of the axes, degrees
   */
  public FlatEarth(double lat0, double lon0, double rotAngle) {
    name = "Flat Earth";
    requiereConversionDatum = true;
    this.lat0 = lat0;
    this.lon0 = lon0;
    cosRot = Math.cos(Math.toRadians(rotAngle));
    sinRot = Math.sin(Math.toRadians(rotAngle));
    radio = Math.toRadians(EARTH_RADIUS * 1000);
    radioLon = radio * Math.cos(Math.toRadians(lat0));
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    double dx = radioLon * LatLonPointImpl.lonNormal(latLon.getLongitude() - lon0);
    double dy = radio * (latLon.getLatitude() - lat0);
    destPoint.setLocation(dx * cosRot - dy * sinRot, dx * sinRot + dy * cosRot);
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    double x = ppt.getX(), y = ppt.getY();
    dstLatLonPt.set(lat0 + (y * cosRot - x * sinRot) / radio,
        lon0 + (x * cosRot + y * sinRot) / radioLon);
    return dstLatLonPt;
  }
}
