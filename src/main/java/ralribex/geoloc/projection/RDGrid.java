/*
 * Converts between Bessel latitude and longitude in degrees and Dutch grid metres in two steps.
 * The constructor derives constants once that carry an ellipsoid latitude to a conformal sphere.
 * That sphere is then projected stereographically about the origin. Both directions read the same
 * final fields, so each undoes the other apart from rounding.
 */
package ralribex.geoloc.projection;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Dutch Rijksdriehoeksmeting: oblique stereographic projection of the Bessel 1841 ellipsoid
 * through its conformal sphere (double projection), centred on Amersfoort 52°09'22.178"N
 * 5°23'15.500"E, k0 0.9999079, false easting 155000 m, false northing 463000 m. The latitude and
 * longitude are on Bessel; the datum shift to WGS 84 follows.
 */
public class RDGrid extends EllipsoidalProjection {

  private static final double LAT0 = 52.156160555555555, LON0 = 5.387638888888889;
  /**
   * These are the exponent and constant of the ellipsoid-to-sphere step, the sine and cosine of
   * the origin's conformal latitude, and twice k0 times the sphere radius.
   */
  private final double n, c, sinC0, cosC0, rk;

  public RDGrid() {
    super(6377397.155, (2 - 1 / 299.1528128) / 299.1528128);
    name = "Rijksdriehoeksmeting";
    double f0 = Math.toRadians(LAT0), s = Math.sin(f0), w = 1 - e2 * s * s;
    double cos2 = Math.cos(f0) * Math.cos(f0);
    rk = 2 * 0.9999079 * a * Math.sqrt(1 - e2) / w;
    n = Math.sqrt(1 + e2 * cos2 * cos2 / (1 - e2));
    double w1 = Math.pow(t(f0), -2 * n), sin1 = (w1 - 1) / (w1 + 1);
    c = (n + s) * (1 - sin1) / ((n - s) * (1 + sin1));
    sinC0 = (c * w1 - 1) / (c * w1 + 1);
    cosC0 = Math.sqrt(1 - sinC0 * sinC0);
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    double w = c * Math.pow(t(Math.toRadians(latLon.getLatitude())), -2 * n);
    double sinC = (w - 1) / (w + 1), cosC = Math.sqrt(1 - sinC * sinC);
    double dl = n * Math.toRadians(latLon.getLongitude() - LON0);
    // At the origin sinC equals sinC0 and dl is 0, so the divisor is 2 and b is rk/2; the point
    // then lands exactly on 155000, 463000.
    double b = rk / (1 + sinC * sinC0 + cosC * cosC0 * Math.cos(dl));
    destPoint.setLocation(155000 + b * cosC * Math.sin(dl),
        463000 + b * (sinC * cosC0 - cosC * sinC0 * Math.cos(dl)));
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    double x = ppt.getX() - 155000, y = ppt.getY() - 463000, rho = Math.hypot(x, y);
    double ce = 2 * Math.atan(rho / rk), sc = Math.sin(ce), cc = Math.cos(ce);
    // rho is 0 only at the false origin, where y/rho would be 0/0; the guard leaves sinC equal to
    // sinC0, the origin's latitude.
    double sinC = cc * sinC0 + (rho == 0 ? 0 : y * sc * cosC0 / rho);
    double dl = Math.atan2(x * sc, rho * cosC0 * cc - y * sinC0 * sc);
    double w = (1 + sinC) / (1 - sinC);
    // (w/c)^(-1/(2n)) undoes the step that built w from the latitude, and hands fiDeT that value
    // back.
    dstLatLonPt.set(Math.toDegrees(fiDeT(Math.pow(w / c, -0.5 / n))),
        LON0 + Math.toDegrees(dl / n));
    return dstLatLonPt;
  }
}
