package ralribex.calculadora;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;

public class GeodesiaTest {

    private static double gms(double g, double m, double s) {
        return g + m / 60 + s / 3600;
    }

    /** Distancia aproximada en metros entre dos puntos cercanos. */
    private static double metros(LatLonPoint p, double lat, double lon) {
        double dn = (p.getLatitude() - lat) * 111200;
        double de = (p.getLongitude() - lon) * 111200 * Math.cos(Math.toRadians(lat));
        return Math.hypot(dn, de);
    }

    @Test
    public void desplazamientoDeDatumAWgs84() {
        // A .map in "European 1950" goes through Ozi2Orux.txt to the ED50 mean entry
        int ed50 = DatumAdmin.determinaDatum("European 1950", DatumAdmin.ORIGEN_OZI);
        assertEquals("European 1950", DatumAdmin.dameDatums()[ed50].datum);
        // Point of the EPSG Molodensky example: ED50 53°48'36.563"N 2°07'51.477"E is
        // WGS 84 53°48'33.82"N 2°07'46.38"E
        LatLonPoint p = DatumtoWGS84.transform(
                new LatLonPointImpl(gms(53, 48, 36.563), gms(2, 7, 51.477), 0.0), ed50);
        assertTrue(metros(p, gms(53, 48, 33.82), gms(2, 7, 46.38)) < 5);

        // Amersfoort goes through the fixed polynomial of DatumtoWGS84
        p = DatumtoWGS84.transform(new LatLonPointImpl(52, 5, 0.0), "Rijksdriehoeksmeting",
                "Nederland");
        assertEquals(51.99903138, p.getLatitude(), 1e-8);
        assertEquals(4.99962098, p.getLongitude(), 1e-8);
        assertNull(DatumtoWGS84.transform(new LatLonPointImpl(52, 5, 0.0), "Nada", "Nada"));
        // A shift that carries the point across the 180 meridian keeps it beside that meridian
        p = DatumtoWGS84.transform(new LatLonPointImpl(60, 179.9995, 0.0), ed50);
        assertEquals(-179.9995, p.getLongitude(), 0.005);
    }

    @Test
    public void ficherosDeDatumsCompletos() throws Exception {
        DatumData[] datums = DatumAdmin.dameDatums();
        // Every line parsed into a datum whose ellipsoid is known and whose index is its place
        for (int i = 1; i < datums.length; i++) {
            assertNotNull("line " + i, datums[i].datum);
            assertEquals(i, datums[i].indice);
            assertNotNull(datums[i].ellipsoid, Ellipsoid.getEllipsoid(datums[i].ellipsoid));
        }
        // Names the code looks up
        assertNotNull(DatumAdmin.WGS84Datum());
        for (String n : new String[] {"CH-1903Swiss", "RijksdriehoeksmetingNederland",
                "North American 1983", "AdindanBurkina Faso"}) {
            assertTrue(n, DatumAdmin.busca(n) > 0);
        }
        // Every Ozi name leads to an entry of datums.txt
        for (String l : Files.readAllLines(Paths.get("Ozi2Orux.txt"))) {
            if (!l.startsWith("#")) {
                assertTrue(l, DatumAdmin.determinaDatum(l.split("\\|")[0], 0) > 0);
            }
        }
        assertNull(Ellipsoid.getEllipsoid("Nada"));
        assertNull(Ellipsoid.getEllipsoid(null));
    }

    @Test
    public void nivelMejorSegunDistanciaVincenty() {
        // Geoscience Australia's example: Flinders Peak to Buninyong is 54972.271 m
        assertEquals(54972.271, Ellipsoid.WGS84Ell.distVincenty(-gms(37, 57, 3.7203),
                gms(144, 25, 29.5244), -gms(37, 39, 10.1561), gms(143, 55, 35.3839)), 0.001);

        // One degree of meridian at the equator is 110574 m; over 970 px that is 114.0 m/px,
        // just under the midpoint of zoom 10 and 11 (114.4); a sphere would give 114.6, zoom 10
        PuntoCalibracionMapa[] p = PuntoCalibracionMapa.initArrayPuntoCalibracionMapa(4);
        p[MapaOruxMaps.TL].yLat = 1;
        p[MapaOruxMaps.TL].xLon = 0;
        p[MapaOruxMaps.BL].yLat = 0;
        p[MapaOruxMaps.BL].xLon = 0;
        MapaOruxMaps m = new MapaOruxMaps();
        m.altoImagen = 970;
        assertEquals(11, MapaOruxMaps.nivelMejor(m, p));
        m.altoImagen = 960;
        assertEquals(10, MapaOruxMaps.nivelMejor(m, p));
    }
}
