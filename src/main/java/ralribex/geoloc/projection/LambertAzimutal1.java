/*
 * Projects latitude/longitude in degrees to equal-area plane metres around a centre and back,
 * working through authalic latitudes. qp is q at the pole, rq the authalic radius, sinB1 and cosB1
 * give the centre's authalic latitude, and d is the scale correction applied as x·d and y/d in
 * both directions.
 */
package ralribex.geoloc.projection;

import ralribex.calculadora.Ellipsoid;
import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Ellipsoidal Lambert azimuthal equal-area, oblique aspect (Snyder 24-2 to 24-30), without false
 * easting or northing.
 */
public class LambertAzimutal1 extends EllipsoidalProjection {

  private final double lon0, qp, rq, d, sinB1, cosB1;

  /**
   * @param lon0 longitude of the centre, degrees
   * @param lat0 latitude of the centre, degrees
   */
  public LambertAzimutal1(Ellipsoid ell, double lon0, double lat0) {
    super(ell);
    name = "(A)Lambert Azimuthual Equal Area";
    double f1 = Math.toRadians(lat0);
    this.lon0 = Math.toRadians(lon0);
    qp = q(PI_OVER_2);
    rq = a * Math.sqrt(qp / 2);
    sinB1 = q(f1) / qp;
    cosB1 = Math.sqrt(1 - sinB1 * sinB1);
    d = a * m(f1) / (rq * cosB1);
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    double sinB = q(Math.toRadians(latLon.getLatitude())) / qp, cosB = Math.sqrt(1 - sinB * sinB);
    double dl = Math.toRadians(latLon.getLongitude()) - lon0;
    double b = rq * Math.sqrt(2 / (1 + sinB1 * sinB + cosB1 * cosB * Math.cos(dl)));
    destPoint.setLocation(b * d * cosB * Math.sin(dl),
        b / d * (cosB1 * sinB - sinB1 * cosB * Math.cos(dl)));
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    double x = ppt.getX(), y = ppt.getY(), rho = Math.hypot(x / d, d * y);
    double ce = 2 * Math.asin(rho / (2 * rq)), sc = Math.sin(ce), cc = Math.cos(ce);
    // At the centre rho is 0 and the division is skipped: ce = 0 gives qf = qp·sinB1 = q(lat0), so
    // the iteration returns lat0 and atan2(0, 0) gives lon0.
    double qf = qp * (cc * sinB1 + (rho == 0 ? 0 : d * y * sc * cosB1 / rho));
    double fi = Math.asin(qf / 2), paso = 1;
    // Newton steps on q(fi) = qf from asin(qf/2), at most 30.
    for (int i = 0; i < 30 && Math.abs(paso) > EPS; i++) {
      double s = Math.sin(fi), w = 1 - e2 * s * s;
      paso = w * w / (2 * Math.cos(fi)) * (qf - q(fi)) / (1 - e2);
      fi += paso;
    }
    dstLatLonPt.set(Math.toDegrees(fi), Math.toDegrees(lon0
        + Math.atan2(x * sc, d * rho * cosB1 * cc - d * d * y * sinB1 * sc)));
    return dstLatLonPt;
  }
}
