/*
 * Tests the projections built by ProjectionAdmin.dameProjectionImpl against reference coordinates
 * and round trips, then OziReader on UTM .map files. Each CASOS row is projected forward and back
 * within its own tolerance, and its datum-shift flag is checked. The inverse tests require a
 * projection to give back its own input to within 1e-9 degrees. The last two tests write .map
 * files to a temporary folder: one whose points span zones 30 and 31 must read back wholly in zone
 * 30, and one with a point lacking a zone must make the reader use the MMPXY/MMPLL points.
 */
package ralribex.geoloc;

import static org.junit.Assert.*;
import static ralribex.geoloc.ProjectionAdmin.*;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralribex.calculadora.Ellipsoid;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.projection.UtmProjection;
import ralribex.utilidades.OziReader;

public class ProyeccionesTest {

  /**
   * WGS 84 flattening; the UTM rows pass it next to the semi-major axis 6378137.
   */
  private static final double WGS84F = 1 / 298.257223563;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static Ellipsoid elipsoide(String nombre, double a, double invF) {
    // The fourth argument is the squared eccentricity f(2 - f) with f = 1/invF, written as (2 -
    // 1/invF)/invF.
    return new Ellipsoid(0, nombre, a, (2 - 1 / invF) / invF, invF);
  }

  private static final Ellipsoid GRS80 = elipsoide("GRS 80", 6378137, 298.257222101);
  private static final Ellipsoid CLARKE66 = elipsoide("Clarke 1866", 6378206.4, 294.9786982);

  /**
   * Projection code and parameters as getProjection lays them out, latitude, longitude, x, y,
   * tolerance in metres and whether the map's datum shift must follow.
   */
  private static final Object[][] CASOS = {
    {PROJECTION_UTM, new Object[] {6378137d, WGS84F, 30, true}, 40d, -3d, 500000d, 4427757.219, 0.05, true},
    {PROJECTION_UTM, new Object[] {6378137d, WGS84F, 30, true}, 43.5, -5.2, 322140.120, 4818692.478, 0.05, true},
    {PROJECTION_UTM, new Object[] {6378137d, WGS84F, 19, false}, -33.45, -70.66, 345713.154, 6297592.028, 0.05, true},
    {PROJECTION_IRISH_GRID, null, 53.35, -6.26, 315855.5, 234718.9, 1d, true},
    {PROJECTION_LAMBERTCONFORMAL, new Object[] {GRS80, 46.5, 3d, 44d, 49d, 700000d, 6600000d},
        48.8566, 2.3522, 652469.023, 6862035.259, 0.05, true},
    // Snyder's worked example of the ellipsoidal polyconic (Map Projections, p. 296)
    {PROJECTION_AMERICANPOLYCONIC, new Object[] {CLARKE66, -96d, 30d, 0d, 0d},
        40d, -75d, 1776774.5, 1319657.8, 0.1, true},
    {PROJECTION_LAMBERTAZIMUTAL, new Object[] {GRS80, 10d, 52d},
        50d, 5d, -358200.549, -210281.147, 0.05, true},
    // swisstopo's formulas give WGS 84 directly
    {PROJECTION_SWISS_GRID, null, 46.951081, 7.438637, 600000d, 200000d, 1d, false},
    {PROJECTION_SWISS_GRID, null, 46.044130, 8.730497, 700000d, 100000d, 1d, false},
    // Bessel latitude/longitude, shifted to WGS 84 afterwards
    {PROJECTION_DUCH, null, 52.1561606, 5.3876389, 155000d, 463000d, 0.5, true},
    {PROJECTION_DUCH, null, 52.3752313, 4.8983721, 121687d, 487484d, 0.5, true},
    {PROJECTION_LONGITUDE_LATITUDE, null, 60.5, 20.25, 20.25, 60.5, 1e-9, true},
  };

  private static ProjectionImpl proyeccion(int codigo, Object[] param) {
    ParametrosProyeccion p = new ParametrosProyeccion();
    p.param = param;
    // param is set as given; rows with null param use projections whose constants are built in,
    // such as the Irish, Swiss and Dutch grids.
    return dameProjectionImpl(codigo, p);
  }

  @Test
  public void valoresDeReferencia() {
    for (Object[] c : CASOS) {
      ProjectionImpl p = proyeccion((Integer) c[0], (Object[]) c[1]);
      // Each cell is unboxed through its wrapper type, so the rows must hold Double and Integer
      // values exactly as these casts expect.
      double lat = (Double) c[2], lon = (Double) c[3], x = (Double) c[4], y = (Double) c[5];
      double tol = (Double) c[6];
      String caso = p.getName() + " " + lat + "," + lon;
      ProjectionPointImpl pp = p.latLonToProj(lat, lon);
      assertEquals(caso, x, pp.getX(), tol);
      assertEquals(caso, y, pp.getY(), tol);
      LatLonPointImpl ll = p.projToLatLon(x, y);
      // the metre tolerance as degrees (a degree is more than 110 km along a meridian)
      double tolGrados = tol / 110000;
      assertEquals(caso, lat, ll.getLatitude(), tolGrados);
      // The longitude tolerance is widened by 1/cos(lat), because a degree of longitude shrinks
      // with latitude; at 48.86N the cosine is about 0.66.
      assertEquals(caso, lon, ll.getLongitude(), tolGrados / Math.cos(Math.toRadians(lat)));
      // c[7] is a Boolean, compared by equals with the boxed flag.
      assertEquals(caso, c[7], p.isRequiereConversionDatum());
    }
  }

  /** A Transverse Mercator setup line without its five parameters is an unknown projection. */
  @Test
  public void transversaDeMercatorSinParametros() {
    // Five numbers after the label are read as the Transverse Mercator setup, and trailing empty
    // fields are accepted.
    assertEquals(PROJECTION_TRANSVERSEMERCATOR, determinaProjection("Transverse Mercator",
        "Projection Setup, 0.0, -3.0, 0.9996, 500000.0, 0.0,,,,,", ORIGEN_OZI));
    // A setup that is all empty, or one with a blank among its five values, gives
    // PROJECTION_UNKNOW.
    assertEquals(PROJECTION_UNKNOW, determinaProjection("Transverse Mercator", "Projection Setup,,,,,,,,,,", ORIGEN_OZI));
    assertEquals(PROJECTION_UNKNOW, determinaProjection("Transverse Mercator", "Projection Setup, 0.0, , 0.9996, 500000.0, 0.0", ORIGEN_OZI));
  }

  @Test
  public void inversaDevuelveLaEntrada() {
    Object[][] casos = {
      {PROJECTION_MERCATOR, new Object[] {0d, 0d}},
      {PROJECTION_MERCATOR, new Object[] {-150d, 0d}},
      {PROJECTION_EQUIRECTANGULAR, new Object[] {45d}},
      {PROJECTION_FLAT, new Object[] {-33d, 151d, 30d}},
    };
    for (Object[] c : casos) {
      ProjectionImpl p = proyeccion((Integer) c[0], (Object[]) c[1]);
      // The sample points include -179.5, which the round trip must return on the same side of the
      // 180 meridian.
      for (double[] ll : new double[][] {{-33.8, 151.2}, {-34.1, 150.9}, {70.3, -179.5}}) {
        ProjectionPointImpl pp = p.latLonToProj(ll[0], ll[1]);
        LatLonPointImpl r = p.projToLatLon(pp.getX(), pp.getY());
        assertEquals(p.getName(), ll[0], r.getLatitude(), 1e-9);
        assertEquals(p.getName(), ll[1], r.getLongitude(), 1e-9);
      }
    }
  }

  /** Point line of an OziExplorer .map with UTM grid coordinates. */
  private static String punto(int n, int x, int y, int zona, double[] en) {
    // Locale.ROOT keeps a dot as the decimal sign in the grid values, and %n ends each line with
    // the platform separator.
    return String.format(java.util.Locale.ROOT,
        "Point%02d,xy,%5d,%5d,in, deg,    ,        ,N,    ,        ,E, grid,%4d,%12.3f,%12.3f,N%n",
        n, x, y, zona, en[0], en[1]);
  }

  @Test
  public void utmDeDosZonasPasaALaDelPrimerPunto() throws Exception {
    // A map across the meridian 0: its left points are in zone 30, its right ones in zone 31
    UtmProjection z30 = new UtmProjection(6378137, WGS84F, 30, true);
    UtmProjection z31 = new UtmProjection(6378137, WGS84F, 31, true);
    // The corners are in TL, BR, TR, BL order to match px; points with negative longitude are
    // written in zone 30, the others in zone 31.
    double[][] ll = {{43.2, -0.6}, {42.8, 0.6}, {43.2, 0.6}, {42.8, -0.6}};
    int[][] px = {{0, 0}, {999, 999}, {999, 0}, {0, 999}};
    File map = tmp.newFile("mapa.map");
    try (Writer w = new FileWriter(map)) {
      w.write("OziExplorer Map Data File Version 2.2\nmapa\nmapa.jpg\n1 ,Map Code,\n"
          + "WGS 84,WGS 84,   0.0000,   0.0000,WGS 84\nReserved 1\nReserved 2\n"
          + "Magnetic Variation,,,E\n"
          + "Map Projection,(UTM) Universal Transverse Mercator,PolyCal,No,AutoCalOnly,No\n");
      for (int i = 0; i < 4; i++) {
        UtmProjection z = ll[i][1] < 0 ? z30 : z31;
        ProjectionPointImpl pp = z.latLonToProj(ll[i][0], ll[i][1]);
        w.write(punto(i + 1, px[i][0], px[i][1], ll[i][1] < 0 ? 30 : 31,
            new double[] {pp.getX(), pp.getY()}));
      }
      // An empty Projection Setup line, then IWH giving the image as 1000 x 1000.
      w.write("Projection Setup,,,,,,,,,,\nIWH,Map Image Width/Height,1000,1000\n");
    }
    MapaOruxMaps mc = OziReader.lee(map);
    assertEquals(PROJECTION_UTM, mc.proyeccion);
    assertEquals(4, mc.puntosCalibracionA.size());
    for (PuntoCalibracionMapa p : mc.puntosCalibracionA) {
      // Finds each read point's row in ll from its pixel, so the check does not depend on the
      // order of the list.
      int i = p.x == 0 ? (p.y == 0 ? 0 : 3) : (p.y == 0 ? 2 : 1);
      // Every point, including those written in zone 31, must read back as zone 30 grid values
      // within 1 cm.
      ProjectionPointImpl esperado = z30.latLonToProj(ll[i][0], ll[i][1]);
      assertEquals(esperado.getX(), p.xEast, 0.01);
      assertEquals(esperado.getY(), p.yNorth, 0.01);
    }
  }

  /** With an unknown datum, a UTM point without a zone sends the read to the MMPXY/MMPLL points. */
  @Test
  public void utmConPuntoSinZonaUsaLosPuntosB() throws Exception {
    File map = tmp.newFile("sinzona.map");
    try (Writer w = new FileWriter(map)) {
      // The datum name Nada is not known, and Point04 gives degrees but an empty zone.
      w.write("OziExplorer Map Data File Version 2.2\nmapa\nmapa.jpg\n1 ,Map Code,\n"
          + "Nada,WGS 84,   0.0000,   0.0000,WGS 84\nReserved 1\nReserved 2\nMagnetic Variation,,,E\n"
          + "Map Projection,(UTM) Universal Transverse Mercator,PolyCal,No,AutoCalOnly,No\n"
          + punto(1, 0, 0, 30, new double[] {400000, 4800000}) + punto(2, 999, 999, 30, new double[] {410000, 4790000})
          + punto(3, 999, 0, 30, new double[] {410000, 4800000})
          + "Point04,xy,  500,  500,in, deg,  43,   0.0,N,   3,   0.0,W, grid,    ,            ,            ,N\n"
          + "Projection Setup,,,,,,,,,,\nMMPXY,1,0,0\nMMPXY,2,999,999\nMMPLL,1,  -4.2,  43.3\nMMPLL,2,  -4.1,  43.2\n"
          + "IWH,Map Image Width/Height,1000,1000\n");
    }
    MapaOruxMaps mc = OziReader.lee(map);
    // The unknown datum is read as index 0.
    assertEquals(0, mc.datum);
    // assertSame checks that both names point to the same list, not merely to equal contents.
    assertSame(mc.puntosCalibracionB, mc.puntosCalibracionA);
    // An MMPLL line gives longitude before latitude, so the second point's longitude is -4.1.
    assertEquals(-4.1, mc.puntosCalibracionA.get(1).xLon, 0);
  }
}
