/*
 * Plain record for one datums.txt entry; indice is its position in DatumAdmin's array.
 */
package ralribex.calculadora;

public class DatumData {

    public int indice;
    public String datum;
    public String ellipsoid;
    public String region;
    public double dX;
    public double dY;
    public double dZ;
    public double Rx;
    public double Ry;
    public double Rz;
    public double e;

}
