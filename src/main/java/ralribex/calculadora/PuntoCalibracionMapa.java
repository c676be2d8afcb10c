/*
 * Holds one calibration point: its pixel position x,y plus UTM and lat/lon values, which stay NaN
 * until set.
 */
package ralribex.calculadora;

public class PuntoCalibracionMapa {

    public int x;
    public int y;
    public double xEast = Double.NaN; // utm
    public double yNorth = Double.NaN;
    public double xLon = Double.NaN;
    public double yLat = Double.NaN;
    public String grid;
    public boolean northing;
    public String letra;

    /**
     * Fills every slot with a new point, so callers get no null entries. A cont of 0 gives an
     * empty array.
     */
    public static PuntoCalibracionMapa[] initArrayPuntoCalibracionMapa(int cont) {
        PuntoCalibracionMapa[] res = new PuntoCalibracionMapa[cont];
        for (int i = 0; i < cont; i++) {
            res[i] = new PuntoCalibracionMapa();
        }
        return res;
    }

}
