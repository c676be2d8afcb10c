/*
 * Drives the application end to end by starting its main class in a fresh JVM with the test
 * classpath. It then reads back the calibration XML, tile folders or SQLite store written under a
 * temporary folder. Each test builds its own inputs: a PNG plus an OziExplorer .map, a world file
 * with an .htm page, or reference points on the command line. run captures the merged console
 * output in out, which the assertions show on failure. One test instead calls the tile creator
 * directly and checks that no file stays open.
 */
package ralribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ralribex.calculadora.CalibradorMapa;
import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.ProjectionAdmin;
import ralribex.utilidades.LectoresTest;

/**
 * Runs the command-line jobs of RalriBexApp.main in a child JVM, since main ends with
 * System.exit; the working directory is the project root, where datums.txt is read.
 */
public class CommandLineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Geographic corners as lon, lat, in the order the calibration file writes them: TL, BR, TR,
     * BL.
     */
    private static final double[][] CORNERS = { { -3.0, 41.0 }, { -2.0, 40.5 }, { -2.0, 41.0 }, { -3.0, 40.5 } };
    /**
     * Three reference points, each pixel x, y then lon, lat: the top-left, bottom-right and
     * top-right of a 1500 x 1000 image, matching CORNERS.
     */
    private static final String R = "-r=geo,0,0,-3.0,41.0;geo,1499,999,-2.0,40.5;geo,1499,0,-2.0,41.0";

    private String out;

    /**
     * The child uses the same java binary and classpath as the test, and runs headless so image
     * code needs no display. Its stdout and stderr go together into a temporary file, which is
     * read into out after the child ends.
     */
    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("ralribex.RalriBexApp");
        for (String a : args) {
            cmd.add(a);
        }
        File log = tmp.newFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // A child that runs past 60 seconds fails the test here instead of hanging it.
        assertTrue("timeout", p.waitFor(60, TimeUnit.SECONDS));
        out = new String(Files.readAllBytes(log.toPath()));
        return p.exitValue();
    }

    private File png(File dir, String name, int w, int h) throws Exception {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().fillRect(100, 100, w / 2, h / 2);
        File f = new File(dir, name);
        ImageIO.write(bi, "png", f);
        return f;
    }

    /** An OziExplorer .map in WGS 84 / Mercator with the four MMPXY/MMPLL corners. */
    private File mercatorMap() throws Exception {
        File dir = tmp.newFolder("in");
        png(dir, "mapa.png", 1500, 1000);
        StringBuilder s = new StringBuilder("OziExplorer Map Data File Version 2.2\nmapa.png\nmapa.png\n1 ,Map Code,\n"
                + "WGS 84,WGS 84,   0.0000,   0.0000,WGS 84\nReserved 1\nReserved 2\nMagnetic Variation,,,E\n"
                + "Map Projection,Mercator,PolyCal,No,AutoCalOnly,No,BSBUseWPX,No\n"
                + "Projection Setup,,,,,,,,,,\nMM0,Yes\nMMPNUM,4\n");
        int[][] xy = { { 0, 0 }, { 1499, 0 }, { 1499, 999 }, { 0, 999 } };
        // MMPXY lists the pixels clockwise from top-left, so the lon/lat rows take CORNERS in the
        // order TL, TR, BR, BL to match.
        double[][] ll = { CORNERS[0], CORNERS[2], CORNERS[1], CORNERS[3] };
        for (int i = 0; i < 4; i++) {
            s.append("MMPXY,").append(i + 1).append(',').append(xy[i][0]).append(',').append(xy[i][1]).append('\n');
        }
        for (int i = 0; i < 4; i++) {
            s.append("MMPLL,").append(i + 1).append(',').append(ll[i][0]).append(',').append(ll[i][1]).append('\n');
        }
        s.append("IWH,Map Image Width/Height,1500,1000\n");
        File map = new File(dir, "mapa.map");
        Files.write(map.toPath(), s.toString().getBytes("ISO-8859-1"));
        return map;
    }

    /** Reads the calibration file, checks its corners and returns its capa elements. */
    private NodeList xml(File mapDir, String name, double[][] corners, double tol) throws Exception {
        File f = new File(mapDir, name + ".otrk2.xml");
        assertTrue(f.toString(), f.isFile());
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
        assertEquals(name, root.getAttribute("nombre"));
        // Only the first capa's corners are checked, in ESQUINAS order; an empty corners array
        // checks just the file and its nombre.
        NodeList esquinas = ((Element) root.getElementsByTagName("capa").item(0)).getElementsByTagName("esquina");
        for (int i = 0; i < corners.length; i++) {
            Element e = (Element) esquinas.item(i);
            assertEquals(e.getAttribute("punto"), corners[i][0], Double.parseDouble(e.getAttribute("lon")), tol);
            assertEquals(e.getAttribute("punto"), corners[i][1], Double.parseDouble(e.getAttribute("lat")), tol);
        }
        return root.getElementsByTagName("capa");
    }

    private static Element child(Element capa, String tag) {
        return (Element) capa.getElementsByTagName(tag).item(0);
    }

    @Test
    public void mapToTileFolders() throws Exception {
        File map = mercatorMap();
        File dest = tmp.newFolder("out");
        assertEquals(out, 0, run("-c=" + map, "-o=" + dest, "-z=50"));
        File mapDir = new File(dest, "mapa");
        NodeList capas = xml(mapDir, "mapa", CORNERS, 1e-6);
        assertEquals(2, capas.getLength());
        // These follow from 1500 x 1000 and 750 x 500 at 512-pixel tiles: 3 x 2 and 2 x 1.
        int[][] tiles = { { 3, 2 }, { 2, 1 } };
        for (int k = 0; k < 2; k++) {
            Element capa = (Element) capas.item(k);
            Element t = child(capa, "tiles");
            assertEquals(tiles[k][0], Integer.parseInt(t.getAttribute("columnas")));
            assertEquals(tiles[k][1], Integer.parseInt(t.getAttribute("filas")));
            assertEquals(1500 >> k, Integer.parseInt(child(capa, "imagen").getAttribute("ancho")));
            assertEquals("Mercator,0.0", child(capa, "proyeccion").getTextContent());
            String ruta = child(capa, "carpeta").getAttribute("ruta");
            assertEquals(capa.getAttribute("nombre") + "/set", ruta);
            // The set folder holds one .omc2 file per tile, so its count equals columns times
            // rows.
            String[] set = new File(mapDir, ruta).list();
            assertEquals(tiles[k][0] * tiles[k][1], set.length);
            assertTrue(set[0].endsWith(".omc2"));
        }
    }

    @Test
    public void mapToSqlite() throws Exception {
        File map = mercatorMap();
        File dest = tmp.newFolder("out");
        assertEquals(out, 0, run("-c=" + map, "-o=" + dest, "-z=50", "-sqlite", "-q=PNG,90"));
        File mapDir = new File(dest, "mapa");
        NodeList capas = xml(mapDir, "mapa", CORNERS, 1e-6);
        // The sqlite element is checked on the second layer; the writer adds it to each enabled
        // layer.
        assertEquals("OruxMapsImages.db", child((Element) capas.item(1), "sqlite").getAttribute("fichero"));
        int zoom = Integer.parseInt(((Element) capas.item(0)).getAttribute("zoom"));
        int[] perZoom = new int[2];
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(mapDir, "OruxMapsImages.db"));
                ResultSet rs = c.createStatement().executeQuery("SELECT z, image FROM tiles")) {
            while (rs.next()) {
                // Tiles of the first layer have z equal to its zoom, and those of the second layer
                // one less, giving indexes 0 and 1.
                perZoom[zoom - rs.getInt(1)]++;
                // Bytes 1 to 3 of a PNG file spell PNG, so this confirms that the -q format
                // reached the stored images.
                assertEquals("PNG", new String(rs.getBytes(2), 1, 3, "ISO-8859-1"));
                BufferedImage bi = ImageIO.read(new ByteArrayInputStream(rs.getBytes(2)));
                assertNotNull(bi);
                // Edge tiles are also stored at the full 512 x 512, even where the image runs out.
                assertEquals(512, bi.getWidth());
                assertEquals(512, bi.getHeight());
            }
        }
        // 6 is 3 x 2 and 2 is 2 x 1, the same counts as in the folder test.
        assertEquals(6, perZoom[0]);
        assertEquals(2, perZoom[1]);
    }

    /** Reference points with -otrk: the corners as given, the calibration file and no tile. */
    @Test
    public void referencePointsCalibrationOnly() throws Exception {
        File img = png(tmp.getRoot(), "img.png", 1500, 1000);
        File dest = tmp.newFolder("out");
        assertEquals(out, 0, run(R, "-i=" + img, "-n=name", "-d=WGS 1984Global Definition", "-p=MERCATOR,0.0",
                "-o=" + dest, "-otrk"));
        File mapDir = new File(dest, "name");
        NodeList capas = xml(mapDir, "name", CORNERS, 1e-6);
        // -otrk gives a single layer, whose set folder must exist but hold no file. list() returns
        // null for a missing folder, which would fail here with a NullPointerException.
        assertEquals(1, capas.getLength());
        String[] set = new File(mapDir, ((Element) capas.item(0)).getAttribute("nombre") + "/set").list();
        assertEquals(0, set.length);
    }

    /** An image whose width is a whole number of tiles gets no blank column past its edge. */
    @Test
    public void widthOfWholeTiles() throws Exception {
        File img = png(tmp.getRoot(), "img.png", 1024, 512);
        File dest = tmp.newFolder("out");
        assertEquals(out, 0, run("-r=geo,0,0,-3.0,41.0;geo,1023,511,-2.0,40.5;geo,1023,0,-2.0,41.0", "-i=" + img,
                "-n=name", "-d=WGS 1984Global Definition", "-p=MERCATOR,0.0", "-o=" + dest, "-z=50"));
        int tiles = 0;
        // Every subfolder of the map folder is a layer, so summing their set folders counts all
        // tiles.
        for (File layer : new File(dest, "name").listFiles(File::isDirectory)) {
            tiles += new File(layer, "set").list().length;
        }
        // A 1024 x 512 image gives 2 x 1 tiles at layer 0, and 512 x 256 gives 1 x 1 at layer 1.
        assertEquals(2 + 1, tiles);
    }

    /** Four corners given out of order are put in place, so the calibration keeps them as given. */
    @Test
    public void referencePointsOutOfOrder() throws Exception {
        File img = png(tmp.getRoot(), "img.png", 1500, 1000);
        File dest = tmp.newFolder("out");
        assertEquals(out, 0, run("-r=geo,0,0,-3.0,41.0;geo,1499,0,-2.0,41.1;geo,0,999,-3.0,40.5;geo,1499,999,-2.0,40.5",
                "-i=" + img, "-n=name", "-d=WGS 1984Global Definition", "-p=LATITUDE/LONGITUDE", "-o=" + dest, "-otrk"));
        // The top-right point is given at latitude 41.1, unlike the other top corner, so it can be
        // told apart. It must come back unchanged in the TR slot, third in ESQUINAS order.
        xml(new File(dest, "name"), "name", new double[][] { { -3.0, 41.0 }, { -2.0, 40.5 }, { -2.0, 41.1 }, { -3.0, 40.5 } }, 1e-6);
    }

    /** The creator task that the command line starts, run here, leaves no tile file open. */
    @Test
    public void tilesAreClosed() throws Exception {
        File img = png(tmp.getRoot(), "img.png", 1500, 1000);
        MapaOruxMaps mc = new MapaOruxMaps();
        // The pixels are in TL, BR, TR, BL order, paired with CORNERS index by index.
        int[][] px = { { 0, 0 }, { 1499, 999 }, { 1499, 0 }, { 0, 999 } };
        for (int i = 0; i < 4; i++) {
            PuntoCalibracionMapa p = new PuntoCalibracionMapa();
            p.x = px[i][0];
            p.y = px[i][1];
            p.xLon = CORNERS[i][0];
            p.yLat = CORNERS[i][1];
            mc.puntosCalUser.add(p);
        }
        mc.anchoImagen = 1500;
        mc.altoImagen = 1000;
        mc.datum = DatumAdmin.WGS84Datum().indice;
        mc.proyeccion = ProjectionAdmin.PROJECTION_LONGITUDE_LATITUDE;
        CalibradorMapa.calibraWGS84Geo(mc);
        mc.dirImg = img.getPath();
        mc.dirDest = tmp.newFolder("out").getPath();
        mc.nombreMapa = "name";
        // doInBackground is called on the test thread, so the whole tiling finishes before the
        // checks below.
        assertEquals(0, new OruxMapsCreatorTask(RalriBexApp.getApplication(), mc, "PNG", 0.9f, false).doInBackground());
        // Layer folders carry the zoom in two digits, as the writer names them; 6 tiles is the 3 x
        // 2 grid of the full-size layer.
        assertEquals(6, new File(mc.dirDest, String.format("name/name %02d/set", mc.nivelZoom)).list().length);
        List<String> abiertos = LectoresTest.abiertos(new File(mc.dirDest));
        assertTrue(abiertos.toString(), abiertos.isEmpty());
    }

    /** The code is printed first; the exit status keeps its low 8 bits on POSIX systems. */
    private void assertCode(int code, String... args) throws Exception {
        // For example, 1009 & 0xFF is 241, the status a POSIX parent sees, while the printed text
        // must start with "1009-->".
        assertEquals(out, code & 0xFF, run(args) & 0xFF);
        assertTrue(out, out.startsWith(code + "-->"));
    }

    @Test
    public void errorCodes() throws Exception {
        File img = png(tmp.getRoot(), "img.png", 1500, 1000);
        String i = "-i=" + img, d = "-d=WGS 1984Global Definition", p = "-p=MERCATOR,0.0";
        // Each call leaves out or breaks one input: no -n, no -d, no -p, a missing .map, only a
        // name, then a missing image.
        assertCode(1009, R, i, d, p);
        assertCode(1005, R, i, "-n=name", p);
        assertCode(1006, R, i, "-n=name", d);
        assertCode(1001, "-c=" + new File(tmp.getRoot(), "missing.map"));
        assertCode(1008, "-n=name");
        assertCode(1003, R, "-i=" + new File(tmp.getRoot(), "missing.png"), "-n=name", d, p);
        // This is a world file with no image and no .htm beside it.
        Files.write(new File(tmp.getRoot(), "x.tfw").toPath(), "1\n0\n0\n-1\n0\n0\n".getBytes("ISO-8859-1"));
        assertCode(3, "-c=" + new File(tmp.getRoot(), "x.tfw"));
        assertCode(4, "-c=" + img);
        assertEquals(out, 0, run("-h"));
        assertTrue(out, out.startsWith("Usage:"));
        File dest = tmp.newFolder("out");
        // An existing output folder for the map name makes the run exit with 5.
        assertTrue(new File(dest, "name").mkdir());
        assertEquals(out, 5, run(R, i, "-n=name", d, p, "-o=" + dest));
    }

    /**
     * A world file in a Lambert conformal grid, whose projection and datum come from the .htm
     * page beside it: the top-left pixel lies at the grid's reference point (48.8566 N 2.3522 E).
     */
    @Test
    public void worldFileWithHtm() throws Exception {
        File dir = tmp.newFolder("tfw");
        png(dir, "hoja.png", 600, 400);
        // The six lines of the world file give a pixel size of 10 m east and -10 m north, no
        // rotation, then the easting and northing of the top-left pixel.
        Files.write(new File(dir, "hoja.tfw").toPath(), "10\n0\n0\n-10\n652469.023\n6862035.259\n".getBytes("ISO-8859-1"));
        String[] htm = { "Map_Projection_Name: conic", "Standard_Parallel: 44", "Standard_Parallel: 49",
                "Longitude_of_Central_Meridian: 3", "Latitude_of_Projection_Origin: 46.5", "False_Easting: 700000",
                "False_Northing: 6600000", "Horizontal_Datum_Name: D_WGS_1984" };
        StringBuilder h = new StringBuilder("<html><body><dl>\n");
        for (String line : htm) {
            h.append("<dt>").append(line).append("</dt>\n");
        }
        Files.write(new File(dir, "hoja.htm").toPath(), h.append("</dl></body></html>\n").toString().getBytes("ISO-8859-1"));
        // Without -o, the output goes into a folder named after the sheet beside the input, which
        // is where the xml call below reads it.
        assertEquals(out, 0, run("-c=" + new File(dir, "hoja.tfw"), "-otrk"));
        // No corners are passed, so xml only checks the file; the top-left corner is checked by
        // hand afterwards.
        Element capa = (Element) xml(new File(dir, "hoja"), "hoja", new double[0][], 0).item(0);
        // The parameters appear as origin latitude, central meridian, both standard parallels,
        // then false easting and false northing, all taken from the .htm lines.
        assertEquals("LambertConformalConic,46.5,3.0,44.0,49.0,700000.0,6600000.0", child(capa, "proyeccion").getTextContent());
        Element tl = (Element) capa.getElementsByTagName("esquina").item(0);
        assertEquals("TL", tl.getAttribute("punto"));
        assertEquals(2.3522, Double.parseDouble(tl.getAttribute("lon")), 1e-6);
        assertEquals(48.8566, Double.parseDouble(tl.getAttribute("lat")), 1e-6);
    }

    /** UTM grid corners on European 1950 come out shifted to WGS 84 (about 130 m here). */
    @Test
    public void utmOnEuropean1950() throws Exception {
        File dir = tmp.newFolder("utm");
        png(dir, "utm.png", 600, 400);
        StringBuilder s = new StringBuilder("OziExplorer Map Data File Version 2.2\nutm\nutm.png\n1 ,Map Code,\n"
                + "European 1950,WGS 84,   0.0000,   0.0000,WGS 84\nReserved 1\nReserved 2\nMagnetic Variation,,,E\n"
                + "Map Projection,(UTM) Universal Transverse Mercator,PolyCal,No,AutoCalOnly,No,BSBUseWPX,No\n");
        int[][] px = { { 0, 0 }, { 599, 0 }, { 599, 399 }, { 0, 399 } };
        for (int k = 0; k < 4; k++) {
            // Each point is a UTM grid coordinate in zone 30 north at 10 m per pixel, so pixel
            // (599, 399) is easting 445990, northing 4476010.
            s.append("Point0").append(k + 1).append(",xy,").append(px[k][0]).append(',').append(px[k][1])
                    .append(",in, deg,    ,        ,N,    ,        ,E, grid,   30,")
                    .append(440000 + 10 * px[k][0]).append(',').append(4480000 - 10 * px[k][1]).append(",N\n");
        }
        s.append("Projection Setup,,,,,,,,,,\nIWH,Map Image Width/Height,600,400\n");
        File map = new File(dir, "utm.map");
        Files.write(map.toPath(), s.toString().getBytes("ISO-8859-1"));
        assertEquals(out, 0, run("-c=" + map, "-otrk"));
        // Worked out apart from the program with the mean European 1950 shift (-87, -98, -121);
        // the ungridded European 1950 corners lie 0.0012 degrees further north-east.
        double[][] wgs = { { -3.7089458, 40.4666433 }, { -3.6379544, 40.4311114 }, { -3.6382943, 40.4670551 },
                { -3.7085682, 40.4307002 } };
        // 2e-4 degrees is about 20 m, well under the 0.0012-degree gap between shifted and
        // unshifted corners, so a missed datum shift fails.
        xml(new File(dir, "utm"), "utm", wgs, 2e-4);
    }
}
