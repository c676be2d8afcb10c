/*
 * Converts geographic degrees to grid metres and back through Krueger's series. The forward path
 * turns latitude and the longitude offset into conformal coordinates, adds the alfa terms and
 * scales by k0 times the rectifying radius. The inverse strips the offsets, removes the beta terms
 * and turns the conformal latitude back with the delta terms. The constructor fixes every
 * coefficient array and norte0 from a and e2 alone.
 */
package ralribex.geoloc.projection;

import ralribex.calculadora.Ellipsoid;
import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Ellipsoidal Transverse Mercator on Krueger's series in the third flattening n, to order n^3
 * (millimetres across a UTM zone).
 */
public class TransverseMercator extends EllipsoidalProjection {

  /**
   * lon0 is not final, so UtmProjection can move the central meridian after construction; norte0
   * does not depend on it, so a zone change needs nothing recomputed.
   */
  protected double lon0;
  private final double k0, falseEast, falseNorth, rect, norte0;
  private final double[] alfa, beta, delta;

  /**
   * @param lon0 central meridian, radians
   * @param lat0 latitude of origin, radians
   */
  public TransverseMercator(Ellipsoid ell, double lon0, double lat0, double k0, double falseEast,
      double falseNorth) {
    this(ell.EquatorialRadius, ell.eccentricitySquared, lon0, lat0, k0, falseEast, falseNorth);
  }

  TransverseMercator(double a, double e2, double lon0, double lat0, double k0, double falseEast,
      double falseNorth) {
    super(a, e2);
    name = "Transverse Mercator";
    this.lon0 = lon0;
    this.k0 = k0;
    this.falseEast = falseEast;
    this.falseNorth = falseNorth;
    // n is the third flattening, (a-b)/(a+b), written with b/a as sqrt(1-e2); every series
    // coefficient below is a polynomial in it.
    double r = Math.sqrt(1 - e2), n = (1 - r) / (1 + r), n2 = n * n, n3 = n2 * n;
    rect = a / (1 + n) * (1 + n2 / 4 + n2 * n2 / 64);
    alfa = new double[] {n / 2 - 2 * n2 / 3 + 5 * n3 / 16, 13 * n2 / 48 - 3 * n3 / 5, 61 * n3 / 240};
    beta = new double[] {n / 2 - 2 * n2 / 3 + 37 * n3 / 96, n2 / 48 + n3 / 15, 17 * n3 / 480};
    delta = new double[] {2 * n - 2 * n2 / 3 - 2 * n3, 7 * n2 / 3 - 8 * n3 / 5, 56 * n3 / 15};
    // This is xi of the origin latitude on the central meridian; it is subtracted from every
    // northing so that lat0 maps to falseNorth.
    norte0 = directa(lat0, 0)[1];
  }

  /** {eta, xi}: east and north from the equator, in units of k0 times the rectifying radius. */
  private double[] directa(double fi, double dl) {
    double t = t(fi), sh = (1 / t - t) / 2, ch = (1 / t + t) / 2; // sinh, cosh of isometric lat.
    double xi = Math.atan2(sh, Math.cos(dl)), s = Math.sin(dl) / ch;
    // s is the sine of the angle from the central meridian on the conformal sphere, and this line
    // gives eta as its inverse hyperbolic tangent.
    double eta = Math.log((1 + s) / (1 - s)) / 2, x = eta, y = xi;
    for (int j = 1; j <= 3; j++) {
      x += alfa[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
      y += alfa[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
    }
    return new double[] {x, y};
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    double[] p = directa(Math.toRadians(latLon.getLatitude()),
        Math.toRadians(latLon.getLongitude()) - lon0);
    destPoint.setLocation(falseEast + k0 * rect * p[0],
        falseNorth + k0 * rect * (p[1] - norte0));
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    // The offsets are removed and the metres divided by k0 times rect, the reverse of the forward
    // scaling, before the beta terms are taken off.
    double xi = (ppt.getY() - falseNorth) / (k0 * rect) + norte0;
    double eta = (ppt.getX() - falseEast) / (k0 * rect), x = eta, y = xi;
    for (int j = 1; j <= 3; j++) {
      x -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
      y -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
    }
    // chi is the conformal latitude recovered from the cleaned xi and eta; the delta series then
    // turns it into geodetic latitude.
    double chi = Math.asin(Math.sin(y) / Math.cosh(x)), fi = chi;
    for (int j = 1; j <= 3; j++) {
      fi += delta[j - 1] * Math.sin(2 * j * chi);
    }
    // lon0 is in radians and is added before the conversion to degrees.
    dstLatLonPt.set(Math.toDegrees(fi), Math.toDegrees(lon0 + Math.atan2(Math.sinh(x), Math.cos(y))));
    return dstLatLonPt;
  }
}
