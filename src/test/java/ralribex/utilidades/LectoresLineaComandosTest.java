package ralribex.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The readers' command-line jobs, run in a child JVM (main ends with System.exit) from the
 * project root, where datums.txt and Ozi2Orux.txt are read.
 */
public class LectoresLineaComandosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int corre(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "ralribex.RalriBexApp"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("timeout");
        }
        return p.exitValue();
    }

    private File escribe(File dir, String nombre, String texto) throws Exception {
        File f = new File(dir, nombre);
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Four corners in WGS 84 beside a 1500x1000 PNG write the map; one point gives 1002, of which
     * the exit status keeps the low byte.
     */
    @Test
    public void okm() throws Exception {
        File in = tmp.newFolder("in"), out = tmp.newFolder("out");
        ImageIO.write(new BufferedImage(1500, 1000, BufferedImage.TYPE_BYTE_GRAY), "png", new File(in, "x.png"));
        String cab = "<okm:datum>WGS 84</okm:datum><okm:projection>Longitude/Latitude</okm:projection>";
        File okm = escribe(in, "x.okm", LectoresTest.okm(cab, 4));
        assertEquals(0, corre("-c=" + okm, "-o=" + out));
        assertTrue(new File(out, "zona/zona.otrk2.xml").isFile());
        File uno = escribe(in, "uno.okm", LectoresTest.okm(cab, 1));
        assertEquals(1002 & 0xFF, corre("-c=" + uno, "-o=" + out));
    }

    /** A geographic GeoTIFF converts; one without GeoKeyDirectory ends with 2. */
    @Test
    public void geoTiff() throws Exception {
        File out = tmp.newFolder("out");
        File tif = tmp.newFile("mapa.tif"), sin = tmp.newFile("sin.tif");
        LectoresTest.geotiff(tif, true);
        LectoresTest.geotiff(sin, false);
        String d = "-d=WGS 1984Global Definition", p = "-p=LATITUDE/LONGITUDE";
        assertEquals(0, corre("-c=" + tif, d, p, "-o=" + out));
        assertTrue(new File(out, "mapa").isDirectory());
        assertEquals(2, corre("-c=" + sin, d, p, "-o=" + out));
    }

    /** A bad REF record among good ones: the conversion finishes. */
    @Test
    public void kap() throws Exception {
        File in = tmp.newFolder("in");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_GRAY), "png", new File(in, "c.png"));
        assertEquals(0, corre("-c=" + escribe(in, "c.kap", LectoresTest.KAP), "-o=" + in));
    }
}
