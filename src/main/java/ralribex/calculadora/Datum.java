/*
 * Converts latitude and longitude in degrees between WGS84 and the datum given by a Datum's
 * ellipsoid and seven Helmert parameters. toWGS84 calls transform with the datum's ellipsoid as
 * source and the parameters as given. fromWGS84 swaps the two ellipsoids and negates every
 * parameter to go the other way. transform turns the point into X,Y,Z at zero height, applies
 * rotation, scale and shift, then gets latitude back with Bowring's formula. DummyDatum stands for
 * WGS84 itself and passes points through unchanged.
 */
package ralribex.calculadora;

/**
 * 
 * Gestion de Datums
 * 
 */
public class Datum {

    /**
     * Both methods return the very latlon array they were given and ignore res, so a caller that
     * later writes into the result also changes its input.
     */
    public static class DummyDatum extends Datum {
        public DummyDatum() {
            datum = "WGS 1984";
            region = "Global Definition";
        }

        @Override
        public double[] fromWGS84(double[] latlon, double[] res) {
            res = latlon;
            return res;
        }

        @Override
        public double[] toWGS84(double[] latlon, double[] res) {
            res = latlon;
            return res;
        }
    }

    static final double WGSa = 6378137;
    /**
     * Polar radius from the equatorial radius and the inverse flattening, b = a(1 - 1/f).
     */
    static final double WGSb = 6378137 * (1 - 1 / 298.257223563); // 6356752.3142;

    public Ellipsoid ell;
    public String datum; // Datum
    public String region; // Region
    public double dX; // delta / x
    public double dY; // delta / y
    public double dZ; // delta / z
    /**
     * transform uses Rx, Ry and Rz as small angles in radians, and e as a fraction added to 1 for
     * the scale.
     */
    public double Rx;
    public double Ry;
    public double Rz;
    public double e;

    public Datum() {
        ell = Ellipsoid.WGS84Ell;
    }

    public Datum(String ell, double dX,
            double dY, double dZ, double Rx, double Ry, double Rz, double e) {
        this.Rx = Rx;
        this.Ry = Ry;
        this.Rz = Rz;
        this.dX = dX;
        this.dY = dY;
        this.dZ = dZ;
        this.e = e;

        // An ellipsoid name that Ellipsoid cannot resolve falls back to WGS84, so ell is never
        // left null.
        this.ell = Ellipsoid.getEllipsoid(ell);
        if (this.ell == null) {
            this.ell = Ellipsoid.WGS84Ell;
        }
    }

    public double[] fromWGS84(double[] latlon, double[] res) {
        if (res == null) {
            res = new double[2];
        }
        // Tomo WGS84 como origen
        transform(latlon, WGSa, WGSb, ell.EquatorialRadius, ell.PolarRadius, -dX,
                -dY, -dZ, -Rx, -Ry, -Rz, -e, res);
        return res;

    }

    public double[] toWGS84(double[] latlon, double[] res) {
        if (res == null) {
            res = new double[2];
        }
        // Tomo WGS84 como destino
        transform(latlon, ell.EquatorialRadius, ell.PolarRadius, WGSa, WGSb, dX,
                dY, dZ, Rx, Ry, Rz, e, res);

        return res;
    }

    private static double[] transform(double[] from, double fromA, double fromB,
            double toA, double toB, double dx, double dy,
            double dz, double Rx, double Ry, double Rz, double e, double[] res) {

        if (res == null) {
            res = new double[2];
        }

        // Cuando aparecen latitud y longitud converto a Radianes.
        double lat = from[0] * Math.PI / 180;
        double lon = from[1] * Math.PI / 180;

        // Paso 1: Constantes de la fuente
        double fromASq = fromA * fromA;
        double fromBSq = fromB * fromB;

        // Paso 2: Coordenas X,Y,Z Fuente
        double cosLat = Math.cos(lat);
        double cosLon = Math.cos(lon);
        double sinLat = Math.sin(lat);
        double sinLon = Math.sin(lon);
        // N is the prime vertical radius of curvature. Height is taken as zero, so only latitude
        // and longitude are carried through.
        double N = fromASq / Math.sqrt(fromASq * cosLat * cosLat + fromBSq
                * sinLat * sinLat);

        double x = N * cosLat * cosLon;
        double y = N * cosLat * sinLon;
        double z = (fromBSq / fromASq) * N * sinLat;

        // Paso 3:Coordenadas X,Y,Z fuente--> Coordenadas X,Y,Z destino
        double xx = (x + Rz * y - Ry * z);
        double yy = (-x * Rz + y + z * Rx);
        double zz = (x * Ry - y * Rx + z);
        x = dx + ((1 + e) * xx);
        y = dy + ((1 + e) * yy);
        z = dz + ((1 + e) * zz);

        // Paso 4: Constantes Destino
        double p = Math.sqrt(x * x + y * y);
        double ePrime2 = (toA * toA - toB * toB) / (toB * toB);
        double e2 = (toA * toA - toB * toB) / (toA * toA);

        // Paso 5:Cooredenadas Bowring
        double pi = Math.atan((z * toA) / (p * toB));
        // Paso 6: lat-lon destino.
        double sinPi = Math.sin(pi);
        double cosPi = Math.cos(pi);

        res[0] = Math.atan((z + ePrime2 * toB * sinPi * sinPi * sinPi)
                / (p - e2 * toA * cosPi * cosPi * cosPi));

        // atan(y/x) only yields -90..90 degrees, and the branch below adjusts it.
        res[1] = Math.atan(y / x);

        // Convierto a grados

        res[0] *= 180 / Math.PI;
        res[1] *= 180 / Math.PI;

        // The half-plane is chosen from the input longitude, not from the sign of x. An input of
        // 120 gives -60 from atan, and adding 180 gives 120. An input of -120 gives 60, and
        // subtracting 180 gives -120. Inputs from -45 to 45 keep the atan value as it is.
        if (res[1] < 0 && from[1] > 45) {
            res[1] += 180;
        } else if (res[1] > 0 && from[1] < -45) {
            res[1] -= 180;
        }
        return res;
    }

}
