/*
 * Writes small calibration files into a temporary folder, reads them with TfwReader, OkmReader,
 * GeoTiffReader, KapReader and CompeReader, and checks the fields of the MapaOruxMaps each one
 * returns. The static helpers okm, geotiff and KAP build the same inputs for
 * LectoresLineaComandosTest. abiertos lists the descriptors this JVM holds through Linux /proc, so
 * that check runs only there.
 */
package ralribex.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.ProjectionAdmin;

/**
 * The calibration readers on files written here; DatumAdmin reads datums.txt from the project
 * root, the working directory of the tests.
 */
public class LectoresTest {

    /**
     * Each test gets a fresh folder, which is deleted afterwards; abiertos looks under its root
     * for files left open.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File fichero(String nombre, String texto) throws Exception {
        // newFile throws if the name already exists, so within one test each file name can be used
        // only once.
        File f = tmp.newFile(nombre);
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Files under dir that this process still holds open (Linux /proc/self/fd). */
    public static List<String> abiertos(File dir) throws IOException {
        List<String> res = new ArrayList<String>();
        // The canonical path resolves symlinks in the temp root, so it matches the resolved paths
        // that the /proc links point to.
        String raiz = dir.getCanonicalPath();
        // The descriptor that this listing opens on /proc/self/fd points outside dir, so it is
        // never counted.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String destino = Files.readSymbolicLink(fd.toPath()).toString();
                if (destino.startsWith(raiz))
                    res.add(destino);
            } catch (IOException e) {
                // descriptor cerrado mientras se lista
            }
        }
        return res;
    }

    /** The world file and its .htm page are closed once read, and a malformed one as well. */
    @Test
    public void tfwCierraSusFicheros() throws Exception {
        // The six world-file lines are x pixel size 10, two rotations of 0, y pixel size -10, and
        // the easting and northing of the top-left pixel.
        File tfw = fichero("hoja.tfw", "10\n0\n0\n-10\n652469.023\n6862035.259\n");
        fichero("hoja.htm", "<dt>Map_Projection_Name: conic</dt>\n<dt>Horizontal_Datum_Name: D_WGS_1984</dt>\n");
        MapaOruxMaps mc = TfwReader.lee(tfw, 600, 400);
        assertEquals(ProjectionAdmin.PROJECTION_LAMBERTCONFORMAL, mc.proyeccion);
        // The second point is the right-hand column of a 600-pixel-wide image: 652469.023 + 10 ×
        // 599 = 658459.023.
        assertEquals(652469.023 + 10 * 599, mc.puntosCalibracionA.get(1).xEast, 1e-6);
        try {
            TfwReader.lee(fichero("roto.tfw", "10\nx\n"), 600, 400);
            fail("malformed");
        } catch (Exception e) {
        }
        List<String> abiertos = abiertos(tmp.getRoot());
        assertTrue(abiertos.toString(), abiertos.isEmpty());
    }

    /**
     * Puts extra inside the header and writes the first puntos of four corners of a 1500×1000
     * image, with lon = 2 + x/1000 and lat = 42 − y/1000. For example (1499, 999) gives 3.499 and
     * 41.001. A count above four overruns xy.
     */
    static String okm(String extra, int puntos) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<okm:map xmlns:okm=\"urn:x\"><okm:header>"
                + "<okm:imgname>C:\\mapas\\zona.png</okm:imgname>" + extra + "</okm:header><okm:calibration>");
        // The order is top-left, bottom-right, top-right, bottom-left.
        int[][] xy = {{0, 0}, {1499, 999}, {1499, 0}, {0, 999}};
        for (int i = 0; i < puntos; i++)
            s.append("<okm:grefpnt><okm:x>").append(xy[i][0]).append("</okm:x><okm:y>").append(xy[i][1])
                    .append("</okm:y><okm:lon>").append(2.0 + xy[i][0] / 1000.0).append("</okm:lon><okm:lat>")
                    .append(42.0 - xy[i][1] / 1000.0).append("</okm:lat></okm:grefpnt>");
        return s.append("</okm:calibration></okm:map>").toString();
    }

    /** Datum as datum+region, Mercator without parameters, namespaced elements, too few points. */
    @Test
    public void okm() throws Exception {
        MapaOruxMaps mc = OkmReader.lee(fichero("a.okm", okm("<okm:datum>WGS 1984Global Definition</okm:datum>"
                + "<okm:projection>Mercator</okm:projection>", 3)));
        // The Windows path is kept verbatim, and nombreMapa is its base name without the
        // extension.
        assertEquals("C:\\mapas\\zona.png", mc.dirImg);
        assertEquals("zona", mc.nombreMapa);
        assertEquals(DatumAdmin.busca("WGS 1984Global Definition"), mc.datum);
        assertEquals(ProjectionAdmin.PROJECTION_MERCATOR, mc.proyeccion);
        // Mercator without projparams gives the data string "0.0".
        assertEquals("0.0", mc.proyeccionData);
        assertEquals(3, mc.puntosCalibracionA.size());
        PuntoCalibracionMapa p = mc.puntosCalibracionA.get(1);
        assertEquals(1499, p.x);
        assertEquals(999, p.y);
        assertEquals(3.499, p.xLon, 1e-9);
        assertEquals(41.001, p.yLat, 1e-9);

        // There is no datum element here, and two points are enough; the Transverse Mercator
        // parameters are kept as written.
        mc = OkmReader.lee(fichero("b.okm", okm("<okm:projection>Transverse Mercator</okm:projection>"
                + "<okm:projparams>-3.0,0.0,0.9996,500000.0,0.0</okm:projparams>", 2)));
        assertEquals(ProjectionAdmin.PROJECTION_TRANSVERSEMERCATOR, mc.proyeccion);
        assertEquals("-3.0,0.0,0.9996,500000.0,0.0", mc.proyeccionData);
        try {
            OkmReader.lee(fichero("c.okm", okm("", 1)));
            fail("one point");
        } catch (Exception e) {
        }
    }

    /** Writes a TIFF with ImageIO and the GeoTIFF tags a geographic map carries. */
    static void geotiff(File f, boolean conClaves) throws Exception {
        BufferedImage bi = new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_GRAY);
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        IIOMetadata md = w.getDefaultImageMetadata(new ImageTypeSpecifier(bi), w.getDefaultWriteParam());
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(md);
        // The third TIFFTag argument is a bit mask of allowed types, so 1 << d allows only DOUBLE.
        int d = TIFFTag.TIFF_DOUBLE;
        // ModelPixelScale (33550): 0.01 degrees per column and 0.005 per row.
        dir.addTIFFField(new TIFFField(new TIFFTag("scale", 33550, 1 << d), d, 3, new double[] {0.01, 0.005, 0}));
        // ModelTiepoint (33922): raster (0,0,0) maps to lon 2.0, lat 42.0.
        dir.addTIFFField(new TIFFField(new TIFFTag("tie", 33922, 1 << d), d, 6, new double[] {0, 0, 0, 2.0, 42.0, 0}));
        if (conClaves) {
            int s = TIFFTag.TIFF_SHORT;
            // GeoKeyDirectory SHORTs: header 1,1,0 with 2 keys, then 1024 GTModelType with
            // location 0 and value 2 (geographic), and 2048 GeographicType with value 4326.
            char[] claves = {1, 1, 0, 2, 1024, 0, 1, 2, 2048, 0, 1, 4326};
            // TIFFField takes SHORT values as char[], so the array holds unsigned 16-bit values.
            dir.addTIFFField(new TIFFField(new TIFFTag("keys", 34735, 1 << s), s, claves.length, claves));
        }
        // Closing the stream finishes the file before any reader opens it.
        try (ImageOutputStream os = ImageIO.createImageOutputStream(f)) {
            w.setOutput(os);
            w.write(new IIOImage(bi, null, dir.getAsMetadata()));
        }
    }

    /** Corners from the tiepoint and the pixel scale when the model type is geographic. */
    @Test
    public void geoTiff() throws Exception {
        File f = tmp.newFile("mapa.tif");
        geotiff(f, true);
        MapaOruxMaps mc = GeoTiffReader.lee(f);
        assertEquals("mapa", mc.nombreMapa);
        assertEquals(300, mc.anchoImagen);
        assertEquals(200, mc.altoImagen);
        PuntoCalibracionMapa tl = mc.puntosCalibracionA.get(0), br = mc.puntosCalibracionA.get(1);
        assertEquals(0, tl.x);
        assertEquals(2.0, tl.xLon, 1e-9);
        assertEquals(42.0, tl.yLat, 1e-9);
        assertEquals(299, br.x);
        assertEquals(199, br.y);
        // The bottom-right point is the last pixel, index 299 (not 300): 2.0 + 0.01 × 299 = 4.99,
        // and 42.0 − 0.005 × 199 = 41.005.
        assertEquals(2.0 + 0.01 * 299, br.xLon, 1e-9);
        assertEquals(42.0 - 0.005 * 199, br.yLat, 1e-9);
    }

    /**
     * REF/2 has only three fields and is the malformed record; the indented PI line continues the
     * KNP header.
     */
    static final String KAP = "VER/2.0\nKNP/SC=50000,GD=WGS84,PR=MERCATOR,PP=41.5\n    PI=UNKNOWN\n"
            + "REF/1,0,0,42.0,2.0\nREF/2,150,100\nREF/3,299,199,41.0,3.0\nREF/4,299,0,42.0,3.0\n"
            + "REF/5,0,199,41.0,2.0\nPLY/1,42.0,2.0\n";

    /** A REF record without five fields is skipped and the read goes on to the good ones. */
    @Test(timeout = 5000)
    public void kapRefMalo() throws Exception {
        // The timeout makes the test fail rather than hang if the read does not move past the
        // short REF record.
        File f = fichero("carta.kap", KAP);
        MapaOruxMaps mc = KapReader.lee(f, 300, 200);
        // Five REF records minus REF/2 leaves four, so index 1 is REF/3 at (299, 199) with lat
        // 41.0.
        assertEquals(4, mc.puntosCalibracionA.size());
        assertEquals(299, mc.puntosCalibracionA.get(1).x);
        assertEquals(41.0, mc.puntosCalibracionA.get(1).yLat, 0);
        assertEquals("carta", mc.nombreMapa);
    }

    @Test
    public void compeCabecera() throws Exception {
        MapaOruxMaps mc = CompeReader.lee(fichero("m.imp", "CompeGPS MAP File\nBitmap=zona.jpg\n"
                + "BitmapWidth=1024\nBitmapHeight=7\n"));
        // Unlike OKM, the CompeGPS name keeps the image file's extension.
        assertEquals("zona.jpg", mc.nombreMapa);
        assertEquals(1024, mc.anchoImagen);
        assertEquals(7, mc.altoImagen);
    }
}
