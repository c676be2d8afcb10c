/*
 * Checks calibraWGS84Geo on maps that use WGS 84 longitude/latitude. mapa builds a 1001 x 801
 * image whose user points lie on a linear grid from 41N 1E, and esquinas compares the four final
 * corners, in TL, BR, TR, BL order, with that grid. Three spread points fit each axis separately,
 * two points set the corners from their span, and three aligned points must give the same result
 * as two once MatrixCalc rejects the singular system.
 */
package ralribex.calculadora;

import static org.junit.Assert.*;

import org.junit.Test;

import ralribex.geoloc.ProjectionAdmin;

public class CalibradorMapaTest {

    /** Map of 1001 x 801 px in WGS 84 lat/lon whose top left corner is 41N 1E. */
    private static MapaOruxMaps mapa(double gradosX, double gradosY, int[][] pixeles) {
        MapaOruxMaps m = new MapaOruxMaps();
        m.anchoImagen = 1001;
        m.altoImagen = 801;
        m.datum = DatumAdmin.WGS84Datum().indice;
        m.proyeccion = ProjectionAdmin.PROJECTION_LONGITUDE_LATITUDE;
        for (int[] px : pixeles) {
            PuntoCalibracionMapa p = new PuntoCalibracionMapa();
            p.x = px[0];
            p.y = px[1];
            // Longitude grows with x and latitude falls with y, so pixel 1000,800 at 0.001 degrees
            // per pixel lands at 2E 40.2N.
            p.xLon = 1 + px[0] * gradosX;
            p.yLat = 41 - px[1] * gradosY;
            m.puntosCalUser.add(p);
        }
        return m;
    }

    private static void esquinas(MapaOruxMaps m, double lonDcha, double latAbajo) {
        PuntoCalibracionMapa[] f = m.puntosCalibracionFinales;
        double[][] esperado = {{41, 1}, {latAbajo, lonDcha}, {41, lonDcha}, {latAbajo, 1}};
        // The corner pixels are 0 and 1000 by 0 and 800, the first and last column and row of a
        // 1001 x 801 image.
        int[][] pixel = {{0, 0}, {1000, 800}, {1000, 0}, {0, 800}};
        for (int i = 0; i < 4; i++) { // TL, BR, TR, BL
            assertEquals("lat " + i, esperado[i][0], f[i].yLat, 1e-7);
            assertEquals("lon " + i, esperado[i][1], f[i].xLon, 1e-7);
            assertEquals(pixel[i][0], f[i].x);
            assertEquals(pixel[i][1], f[i].y);
        }
    }

    @Test
    public void tresPuntosAjustanLasEsquinas() throws Exception {
        // Different scale on each axis, which the two-point estimate cannot follow; the point
        // at pixel 0,0 needs the pivoting of MatrixCalc
        MapaOruxMaps m = mapa(0.001, 0.0008, new int[][] {{0, 0}, {1000, 200}, {300, 800}});
        CalibradorMapa.calibraWGS84Geo(m);
        // 800 px at 0.0008 degrees is 0.64 degrees, so the bottom is 40.36N; 1000 px at 0.001
        // degrees puts the right edge at 2E.
        esquinas(m, 2, 40.36);
        // 0.64 degrees of latitude over 801 px is 88.8 m/px: zoom 11 (76.4 m/px)
        assertEquals(11, m.nivelZoom);
    }

    @Test
    public void dosPuntosUsanDeDosAEsquinas() throws Exception {
        MapaOruxMaps m = mapa(0.001, 0.001, new int[][] {{100, 100}, {900, 700}});
        CalibradorMapa.calibraWGS84Geo(m);
        esquinas(m, 2, 40.2);
    }

    @Test
    public void tresPuntosAlineadosVuelvenAParejas() throws Exception {
        double[][] a = {{100, 100, 1}, {500, 400, 1}, {900, 700, 1}};
        // 500,400 is the midpoint of the other two points, so the rows are dependent, the 3 x 3
        // system is singular and resolver returns false.
        assertFalse(new MatrixCalc().resolver(a, new double[] {1, 2, 3}, new double[3], 3));

        MapaOruxMaps m = mapa(0.001, 0.001, new int[][] {{100, 100}, {500, 400}, {900, 700}});
        CalibradorMapa.calibraWGS84Geo(m);
        esquinas(m, 2, 40.2);
    }
}
