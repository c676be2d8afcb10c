/*
 * Maps latitude/longitude in degrees to polyconic metres and back on one ellipsoid, with the
 * central meridian and the origin latitude given in radians. arco0, the meridian arc of the
 * origin, is subtracted so that the origin lands on (falseEast, falseNorth). The inverse solves
 * for latitude by Newton steps, then gets longitude in closed form.
 */
package ralribex.geoloc.projection;

import ralribex.calculadora.Ellipsoid;
import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Ellipsoidal American polyconic (Snyder 18-1 to 18-21; Newton iteration for the inverse).
 */
public class AmericanPolyconicProjection extends EllipsoidalProjection {

  private final double lon0, arco0, falseEast, falseNorth;

  /**
   * @param lon0 central meridian, radians
   * @param lat0 latitude of origin, radians
   */
  public AmericanPolyconicProjection(Ellipsoid ell, double lon0, double lat0, double falseEast,
      double falseNorth) {
    super(ell);
    name = "American Polyconic";
    this.lon0 = lon0;
    this.arco0 = arco(lat0);
    this.falseEast = falseEast;
    this.falseNorth = falseNorth;
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    double fi = Math.toRadians(latLon.getLatitude());
    double dl = Math.toRadians(LatLonPointImpl.lonNormal(latLon.getLongitude()
        - Math.toDegrees(lon0)));
    // On the equator the cotangent term is infinite, so the parallel is taken as the straight line
    // x = a·dl; one degree east of the central meridian gives falseEast + a·0.0174533.
    if (fi == 0) {
      destPoint.setLocation(falseEast + a * dl, falseNorth - arco0);
    } else {
      double s = Math.sin(fi), ncot = a / Math.sqrt(1 - e2 * s * s) / Math.tan(fi), E = dl * s;
      destPoint.setLocation(falseEast + ncot * Math.sin(E),
          falseNorth + arco(fi) - arco0 + ncot * (1 - Math.cos(E)));
    }
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    double x = (ppt.getX() - falseEast) / a, A = (ppt.getY() - falseNorth + arco0) / a;
    // A = 0 puts the point on the equator: latitude 0, with x taken directly as the longitude
    // difference in radians.
    if (A == 0) {
      dstLatLonPt.set(0, Math.toDegrees(lon0 + x));
      return dstLatLonPt;
    }
    // Newton starts at fi = A and stops after 30 steps or once a step is within EPS.
    double B = x * x + A * A, fi = A, paso = 1, C;
    for (int i = 0; i < 30 && Math.abs(paso) > EPS; i++) {
      double s = Math.sin(fi), w = 1 - e2 * s * s, s2 = Math.sin(2 * fi);
      double ma = arco(fi) / a, mp = (1 - e2) / Math.pow(w, 1.5);
      C = Math.sqrt(w) * Math.tan(fi);
      paso = (A * (C * ma + 1) - ma - (ma * ma + B) * C / 2)
          / (e2 * s2 * (ma * ma + B - 2 * A * ma) / (4 * C) + (A - ma) * (C * mp - 2 / s2) - mp);
      fi -= paso;
    }
    double s = Math.sin(fi);
    C = Math.sqrt(1 - e2 * s * s) * Math.tan(fi);
    dstLatLonPt.set(Math.toDegrees(fi), Math.toDegrees(lon0 + Math.asin(x * C) / s));
    return dstLatLonPt;
  }
}
