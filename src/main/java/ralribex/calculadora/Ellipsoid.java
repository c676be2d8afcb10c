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
        this.PolarRadius = radius * (1 - 1 / invFlatt);
    }
}
