/*
 * Projects latitude/longitude in degrees to conic metres and back. The constructor fixes the cone
 * constant n, the scale aF and rho0, the radius of the origin latitude, which both directions
 * share. A point at lat0, lon0 gets rho = rho0 and theta = 0, and so lands on (falseEast,
 * falseNorth).
 */
package ralribex.geoloc.projection;

import ralribex.calculadora.Ellipsoid;
import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Ellipsoidal Lambert conformal conic with two standard parallels (Snyder 15-1 to 15-11); equal
 * parallels give the tangent cone.
 */
public class LambertConformal extends EllipsoidalProjection {

  private final double lon0, n, aF, rho0, falseEast, falseNorth;

  /**
   * All angles in degrees.
   */
  public LambertConformal(Ellipsoid ell, double lat0, double lon0, double par1, double par2,
      double falseEast, double falseNorth) {
    super(ell);
    name = "LambertConformalConic";
    double f1 = Math.toRadians(par1), f2 = Math.toRadians(par2);
    this.lon0 = Math.toRadians(lon0);
    this.falseEast = falseEast;
    this.falseNorth = falseNorth;
    // Equal parallels would make both logarithms zero, so the tangent cone's n = sin(par1) is used
    // instead.
    n = par1 == par2 ? Math.sin(f1)
        : Math.log(m(f1) / m(f2)) / Math.log(t(f1) / t(f2));
    aF = a * m(f1) / (n * Math.pow(t(f1), n));
    rho0 = aF * Math.pow(t(Math.toRadians(lat0)), n);
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    double rho = aF * Math.pow(t(Math.toRadians(latLon.getLatitude())), n);
    double theta = n * Math.toRadians(LatLonPointImpl.lonNormal(latLon.getLongitude()
        - Math.toDegrees(lon0)));
    destPoint.setLocation(falseEast + rho * Math.sin(theta),
        falseNorth + rho0 - rho * Math.cos(theta));
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    // sg, the sign of n, flips rho and the atan2 arguments so that a cone with negative n inverts
    // the same way.
    double x = ppt.getX() - falseEast, y = rho0 - (ppt.getY() - falseNorth), sg = Math.signum(n);
    double rho = sg * Math.hypot(x, y), theta = Math.atan2(sg * x, sg * y);
    // (rho/aF)^(1/n) undoes rho = aF·t^n, and fiDeT turns that t back into latitude.
    dstLatLonPt.set(Math.toDegrees(fiDeT(Math.pow(rho / aF, 1 / n))),
        Math.toDegrees(theta / n + lon0));
    return dstLatLonPt;
  }
}
