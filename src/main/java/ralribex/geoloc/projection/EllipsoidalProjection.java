package ralribex.geoloc.projection;

import ralribex.calculadora.Ellipsoid;
import ralribex.geoloc.ProjectionImpl;

/**
 * Ellipsoid quantities shared by the projections of this package (formulas of Snyder, Map
 * Projections - A Working Manual). Angles in radians, lengths in metres. The inverse of every
 * subclass gives latitude/longitude on the map's own datum, so the datum shift is required.
 */
abstract class EllipsoidalProjection extends ProjectionImpl {

  /** Convergence limit of the iterations, in radians; they stop after 30 steps anyway. */
  static final double EPS = 1e-12;

  protected final double a, e2, e;

  EllipsoidalProjection(double a, double e2) {
    this.a = a;
    this.e2 = e2;
    this.e = Math.sqrt(e2);
    requiereConversionDatum = true;
  }

  EllipsoidalProjection(Ellipsoid ell) {
    this(ell.EquatorialRadius, ell.eccentricitySquared);
  }

  /** Meridian arc from the equator to latitude fi (Snyder 3-21). */
  double arco(double fi) {
    double e4 = e2 * e2, e6 = e4 * e2;
    return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * fi
        - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * fi)
        + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * fi)
        - 35 * e6 / 3072 * Math.sin(6 * fi));
  }

  /** cos(fi) / sqrt(1 - e2 sin^2 fi) (Snyder 14-15). */
  double m(double fi) {
    double s = Math.sin(fi);
    return Math.cos(fi) / Math.sqrt(1 - e2 * s * s);
  }

  /** Snyder's t (15-9); -ln(t) is the isometric latitude. */
  double t(double fi) {
    double s = e * Math.sin(fi);
    return Math.tan(PI_OVER_4 - fi / 2) / Math.pow((1 - s) / (1 + s), e / 2);
  }

  /** Latitude whose t is the given one (Snyder 7-9, iterated). */
  double fiDeT(double t) {
    double fi = PI_OVER_2 - 2 * Math.atan(t), paso = 1;
    for (int i = 0; i < 30 && Math.abs(paso) > EPS; i++) {
      double s = e * Math.sin(fi);
      paso = PI_OVER_2 - 2 * Math.atan(t * Math.pow((1 - s) / (1 + s), e / 2)) - fi;
      fi += paso;
    }
    return fi;
  }

  /** Snyder's q (3-12) of the equal-area projections. */
  double q(double fi) {
    double s = Math.sin(fi);
    return (1 - e2) * (s / (1 - e2 * s * s) - Math.log((1 - e * s) / (1 + e * s)) / (2 * e));
  }
}
