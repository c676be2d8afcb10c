/*
 * Converts a LatLonPoint from a datum in DatumAdmin's table to WGS84, height included. The
 * name-and-region overload looks up the entry and passes it to the index overload. That overload
 * resolves the ellipsoid, handles Rijksdriehoeksmeting with a direct formula in degrees, and
 * otherwise calls the parameter overload. The parameter overload unpacks latitude, longitude and
 * altitude and runs the array transform: X,Y,Z with height, Helmert shift, Bowring latitude and a
 * recomputed height.
 */
package ralribex.calculadora;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;

public class DatumtoWGS84 {

    static final double WGSa = 6378137;
    static final double WGSinvf = 298.257223563;
    static final double WGSb = 6378137 * (1 - 1 / WGSinvf); // 6356752.3142;

    /**
     * Transform using datum from string name
     */
    public static LatLonPoint transform(LatLonPoint from, String datum,
            String region) {
        DatumData dd = DatumAdmin.busca(datum, region);
        if (dd == null) {
            return null;
        }
        // indice equals the entry's array position, so it can index dameDatums directly.
        return transform(from, dd.indice);

    }

    /**
     * Transform using datum from index
     */
    public static LatLonPoint transform(LatLonPoint from, int datum) {
        // The index is not range-checked and must be a valid position in the table.
        DatumData dd = DatumAdmin.dameDatums()[datum];

        Ellipsoid ell = Ellipsoid.getEllipsoid(dd.ellipsoid);
        if (ell == null) {
            // An ellipsoid name that Ellipsoid cannot resolve yields null here, not a WGS84
            // fallback.
            return null;
        }
        if (dd.datum.equalsIgnoreCase("Rijksdriehoeksmeting")) {
            // En plano...
            double f = from.getLatitude();
            double l = from.getLongitude();
            // The corrections grow linearly away from 52N 5E. At exactly f = 52 and l = 5, the
            // result is 51.99903138, 4.99962098.
            double fWgs = f + (-96.862 - 11.714 * (f - 52) - 0.125 * (l - 5)) / 100000;
            double lWgs = l + (-37.902 + 0.329 * (f - 52) - 14.667 * (l - 5)) / 100000;
            return new LatLonPointImpl(fWgs, lWgs);
        }
        return transform(from, ell.EquatorialRadius, ell.PolarRadius, WGSa,
                WGSb, dd.dX, dd.dY, dd.dZ, dd.Rx, dd.Ry, dd.Rz, dd.e);
    }

    /**
     * Transform using datum parameters
     */
    public static LatLonPoint transform(LatLonPoint from, double fromA,
            double fromB, double toA, double toB, double dx, double dy,
            double dz, double Rx, double Ry, double Rz, double e) {
        // Three slots: latitude, longitude and height.
        double[] res = new double[3];
        double[] from2 = { from.getLatitude(), from.getLongitude(),
                from.getAltitude() };
        transform(from2, fromA, fromB, toA, toB, dx, dy, dz, Rx, Ry, Rz, e, res);
        return new LatLonPointImpl(res[0], res[1], res[2]);
    }

    /**
     * Transform using datum parameters
     */
    public static double[] transform(double[] from, double fromA, double fromB,
            double toA, double toB, double dx, double dy, double dz, double Rx,
            double Ry, double Rz, double e, double[] res) {

        if (res == null) {
            res = new double[3];
        }

        // Cuando aparecen latitud y longitud converto a Radianes.
        double lat = from[0] * Math.PI / 180;
        double lon = from[1] * Math.PI / 180;

        // Paso 1: Constantes de la Fuente
        double fromASq = fromA * fromA;
        double fromBSq = fromB * fromB;

        // Paso 2: Coordenadas X,Y,Z Fuente
        double cosLat = Math.cos(lat);
        double cosLon = Math.cos(lon);
        double sinLat = Math.sin(lat);
        double sinLon = Math.sin(lon);
        double N = fromASq / Math.sqrt(fromASq * cosLat * cosLat + fromBSq
                * sinLat * sinLat);

        // Height from from[2] is added along the normal, so X,Y,Z lie above the ellipsoid rather
        // than on it.
        double x = (from[2] + N) * cosLat * cosLon;
        double y = (from[2] + N) * cosLat * sinLon;
        double z = ((from[2] + (fromBSq / fromASq) * N)) * sinLat;

        // Paso 3: Coordenadas X,Y,Z Fuente --> Cooredenas X,Y,Z Destino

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

        // Paso 5: Coordenadas Bowring
        double pi = Math.atan((z * toA) / (p * toB));
        // Paso 6: Lat-Lon Destino
        double sinPi = Math.sin(pi);
        double cosPi = Math.cos(pi);

        res[0] = Math.atan((z + ePrime2 * toB * sinPi * sinPi * sinPi)
                / (p - e2 * toA * cosPi * cosPi * cosPi));

        // Height is recovered from the distance to the axis, as p / cos(lat) minus the destination
        // N.
        sinLat = Math.sin(res[0]);
        cosLat = Math.cos(res[0]);
        res[1] = Math.atan(y / x);
        N = (toA * toA) / Math.sqrt(toA * toA * cosLat * cosLat + toB * toB
                * sinLat * sinLat);

        res[2] = (p / cosLat) - N;
        
        // Convierto a grados
        res[0] *= 180 / Math.PI;
        res[1] *= 180 / Math.PI;

        // atan(y/x) only covers -90..90, so a negative x picks the other half. For example, an
        // input of 120 gives -60, and adding 180 gives 120.
        if (res[1] < 0 && x < 0) {
            res[1] += 180;
        } else if (res[1] > 0 && x < 0) {
            res[1] -= 180;
        }

        return res;
    }
}
