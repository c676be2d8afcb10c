/*
 * Keeps a fixed table of reference ellipsoids, each built from its semi-major axis and inverse
 * flattening, and finds them by name. The polar radius and the eccentricity squared are derived
 * from those two inputs when an entry is created. An instance measures the geodesic distance
 * between two points on itself by Vincenty's inverse method, while bearing works on a sphere and
 * needs no ellipsoid.
 */
package ralribex.calculadora;

/**
 * Reference ellipsoid: equatorial radius, eccentricity squared and inverse flattening.
 */
public class Ellipsoid {

    public int id;
    public String ellipsoidName;
    public double EquatorialRadius;
    public double PolarRadius;
    public double eccentricitySquared;
    public double invFlatt;

    public Ellipsoid(int id, String name, double radius, double ecc, double invFlatt) {
        this.id = id;
        this.ellipsoidName = name;
        this.EquatorialRadius = radius;
        this.eccentricitySquared = ecc;
        this.invFlatt = invFlatt;
        // b = a(1 - 1/invFlatt) is computed once here, so changing EquatorialRadius or invFlatt
        // afterwards leaves PolarRadius as it was, and distVincenty reads all three; for WGS 84
        // this gives 6378137 × (1 - 1/298.257223563) ≈ 6356752.314 m.
        this.PolarRadius = radius * (1 - 1 / invFlatt);
    }

    /**
     * Elipsoide a partir del semieje mayor y la inversa del aplanamiento: e2 = f(2 - f).
     */
    private static Ellipsoid elipsoide(int id, String name, double a, double invF) {
        // With f = 1/invF this is (2 - f)·f; for invF = 297, f ≈ 0.0033670 and e2 ≈ 0.0067227.
        return new Ellipsoid(id, name, a, (2 - 1 / invF) / invF, invF);
    }

    /**
     * Declared before ELIPSOIDES so that static initialisation has already built it when the table
     * is filled; the table holds this same instance, so a lookup of "WGS 84" returns it.
     */
    public static final Ellipsoid WGS84Ell = elipsoide(23, "WGS 84", 6378137, 298.257223563);

    /**
     * Every ellipsoid named in the third column of datums.txt.
     */
    private static final Ellipsoid[] ELIPSOIDES = {
        elipsoide(1, "Airy 1830", 6377563.396, 299.3249646),
        elipsoide(2, "Australian National", 6378160, 298.25),
        elipsoide(3, "Bessel 1841", 6377397.155, 299.1528128),
        elipsoide(5, "Clarke 1866", 6378206.4, 294.9786982),
        elipsoide(6, "Clarke 1880", 6378249.145, 293.465),
        elipsoide(7, "Everest 1830", 6377276.345, 300.8017),
        elipsoide(11, "GRS 80", 6378137, 298.257222101),
        elipsoide(14, "International 1924", 6378388, 297),
        elipsoide(15, "Krassovsky 1940", 6378245, 298.3),
        elipsoide(16, "Modified Airy", 6377340.189, 299.3249646),
        elipsoide(17, "Everest 1948", 6377304.063, 300.8017),
        elipsoide(19, "South American 1969", 6378160, 298.25),
        elipsoide(22, "WGS 72", 6378135, 298.26),
        WGS84Ell,
        elipsoide(24, "Clarke 1880 IGN", 6378249.2, 293.4660213)
    };

    /**
     * Case-insensitive lookup of a trimmed name; null when the name is null or unknown.
     */
    public static Ellipsoid getEllipsoid(String name) {
        if (name == null) {
            return null;
        }
        for (Ellipsoid e : ELIPSOIDES) {
            // Only the argument is trimmed, not the table names, and the first equal entry wins; "
            // wgs 84 " finds WGS84Ell.
            if (e.ellipsoidName.equalsIgnoreCase(name.trim())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Rumbo inicial (0-360, grados desde el norte, sentido horario) de 1 a 2 sobre la esfera.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1);
        double f2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        // atan2 gives -180 to 180, and adding 360 then taking the remainder maps that to 0 up to
        // 360. Going due west along the equator, y < 0 and x = 0, so -90 becomes 270; equal points
        // give atan2(0, 0) = 0.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Distancia geodesica en metros sobre este elipsoide (formula inversa de Vincenty). NaN
     * cuando la iteracion no converge (puntos casi antipodas).
     */
    public double distVincenty(double lat1, double lon1, double lat2, double lon2) {
        double a = EquatorialRadius;
        double b = PolarRadius;
        double f = 1 / invFlatt;
        double L = Math.toRadians(lon2 - lon1);
        // Reduced latitudes on the auxiliary sphere, from tan U = (1 - f) tan(lat).
        double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
        double sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);

        double lambda = L;
        double lambdaAnt;
        double sinSigma, cosSigma, sigma, cos2Alfa, cos2SigmaM;
        int iter = 200;
        do {
            double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            if (sinSigma == 0) {
                return 0; // puntos coincidentes
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlfa = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alfa = 1 - sinAlfa * sinAlfa;
            // En el ecuador cos2Alfa es 0 y el termino desaparece
            cos2SigmaM = cos2Alfa == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alfa;
            double c = f / 16 * cos2Alfa * (4 + f * (4 - 3 * cos2Alfa));
            lambdaAnt = lambda;
            lambda = L + (1 - c) * f * sinAlfa * (sigma + c * sinSigma
                    * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaAnt) > 1e-12 && --iter > 0);
        // The pre-decrement in the loop test runs only while the step is still above 1e-12, so
        // iter reaches 0 only after 200 passes without converging.
        if (iter == 0) {
            return Double.NaN;
        }

        double uSq = cos2Alfa * (a * a - b * b) / (b * b);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma
                * (-1 + 2 * cos2SigmaM * cos2SigmaM) - bigB / 6 * cos2SigmaM
                * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        // For two points on the equator one degree apart, cos2Alfa = 0, so uSq = 0, bigA = 1 and
        // deltaSigma = 0; lambda settles at L/(1 - f), and b·lambda equals a·L ≈ 111319.49 m on
        // WGS 84.
        return b * bigA * (sigma - deltaSigma);
    }
}
