/*
 * Holds one map's image, tiling, datum, projection and calibration data. The static nivelMejor
 * picks the zoom level whose resolution is closest to the map's, using the top-left and
 * bottom-left calibration points.
 */
package ralribex.calculadora;

import java.util.ArrayList;

/**
 * 
 * Datos de un mapa
 * 
 */
public class MapaOruxMaps {

    /**
     * Index positions into puntosCalibracionFinales and into the puntos array of nivelMejor.
     */
    public static final int TL = 0;
    public static final int BR = 1;
    public static final int TR = 2;
    public static final int BL = 3;

    /**
     * Index positions into bounds.
     */
    public static final int MINLAT = 0;
    public static final int MAXLAT = 1;
    public static final int MINLON = 2;
    public static final int MAXLON = 3;

    public String nombreMapa; // Nombre Mapa
    public String calVersion; // Version Orux
    public String dirImg; // Image file path
    public String dirDest;
    public int altoImagen;
    public int anchoImagen;
    public double[] bounds = new double[4]; // Bounds
    public int imgTileAncho;
    public int imgTileAlto;
    public int numXimg;
    public int numYimg;

    public int datum; // Datum
    public int proyeccion; // Proyeccion
    public String proyeccionData;
    public String file_ext = ".omc2";
    public int nivelZoom = 0;

    public PuntoCalibracionMapa[] puntosCalibracionFinales = new PuntoCalibracionMapa[4];
    public ArrayList<PuntoCalibracionMapa> puntosCalibracionA = new ArrayList<PuntoCalibracionMapa>(); // Calibracion
    public ArrayList<PuntoCalibracionMapa> puntosCalibracionB = new ArrayList<PuntoCalibracionMapa>(); // Calibracion
    public ArrayList<PuntoCalibracionMapa> puntosCalUser = new ArrayList<PuntoCalibracionMapa>(); // Calibracion

    public boolean[] capas = { true, false, false, false, false };

    /**
     * Nivel de zoom (0-20) cuya resolucion mas se acerca a la del mapa
     */
    public static int nivelMejor(MapaOruxMaps mp,
            PuntoCalibracionMapa[] puntos) {
        // Mirar resolucion del mapa
        double dist = Ellipsoid.WGS84Ell.distVincenty(puntos[TL].yLat,
                puntos[TL].xLon, puntos[BL].yLat, puntos[BL].xLon);
        // Resolution is the length of the left edge per pixel of image height. If altoImagen is 0
        // the scale is infinite, no level beats the starting value, and 0 is returned.
        double escale = dist / mp.altoImagen;
        int n = 0;
        // Mirar la resolucion en cada nivel
        double mejor = Double.MAX_VALUE;
        // Each level from 0 to 20 halves the reference value, and the strict < keeps the lower
        // level on a tie. For a scale of 1.2, level 17 gives 40000000/33554432 ≈ 1.19 and wins
        // over level 16's 2.38.
        for (int i = 0; i < 21; i++) {
            double comp = Math.abs(escale - 40000000.0
                    / (256 * (1 << i)));
            if (comp < mejor) {
                mejor = comp;
                n = i;
            }
        }
        return n;
    }
}
