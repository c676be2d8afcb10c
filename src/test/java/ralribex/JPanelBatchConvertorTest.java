/*
 * Drives one batch conversion of the converter panel from start to finish. convierte builds the
 * panel on the event thread, fills its source and destination fields, and forces WGS 84 with plain
 * longitude/latitude. It then fires the creaOruxMapsBatch action and records every message the
 * task it starts publishes. Each test writes a georeferenced PNG with its world file into a
 * temporary folder, then checks the messages, the calibration file and the tiles, once into a
 * SQLite store and once into tile folders. The caller waits on the task, then on the button,
 * before it reads the log.
 */
package ralribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralribex.calculadora.DatumAdmin;
import ralribex.geoloc.ProjectionAdmin;
import ralribex.utilidades.LectoresTest;

/**
 * One batch run of the converter panel, started through its creaOruxMapsBatch action as its
 * button does, with the datum and projection forced. Needs a display (xvfb-run).
 */
public class JPanelBatchConvertorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the panel's batch action on origen with the datum and projection forced, to the SQLite
     * store or to tile folders, and returns the messages of its task.
     */
    private List<String> convierte(File origen, File destino, boolean sqlite) throws Exception {
        // The action map comes from this application context, and its task service is where the
        // started task is found.
        final ApplicationContext ctx = Application.getInstance(RalriBexApp.class).getContext();
        // One-element arrays let the event-thread lambda hand the panel and the task back, because
        // captured locals must be effectively final.
        final JPanelBatchConvertor[] panel = new JPanelBatchConvertor[1];
        final List<String> log = new ArrayList<String>();
        final Task<?, ?>[] tarea = new Task<?, ?>[1];
        SwingUtilities.invokeAndWait(() -> {
            JPanelBatchConvertor p = new JPanelBatchConvertor();
            panel[0] = p;
            ((JTextField) RalriBexViewTest.find(p, "jTextFieldDestOrigenCal")).setText(origen.getPath());
            ((JTextField) RalriBexViewTest.find(p, "jTextFieldDestMapas")).setText(destino.getPath());
            ((AbstractButton) RalriBexViewTest.find(p, "jCheckBoxSqlite")).setSelected(sqlite);
            ((AbstractButton) RalriBexViewTest.find(p, "jRadioButton2")).doClick();
            JComboBox datum = (JComboBox) RalriBexViewTest.find(p, "jComboBoxDatum");
            JComboBox proyeccion = (JComboBox) RalriBexViewTest.find(p, "jComboBoxProjection");
            assertTrue(datum.isEnabled() && proyeccion.isEnabled());
            // The combo index is set from the datum's indice, so this relies on the combo listing
            // datums in the order of that table.
            datum.setSelectedIndex(DatumAdmin.WGS84Datum().indice);
            // a projection without a parameter dialog, so nothing modal opens
            proyeccion.setSelectedIndex(ProjectionAdmin.PROJECTION_LONGITUDE_LATITUDE);
            ctx.getActionMap(JPanelBatchConvertor.class, p).get("creaOruxMapsBatch")
                    .actionPerformed(new ActionEvent(p, ActionEvent.ACTION_PERFORMED, "creaOruxMapsBatch"));
            // The task just started is taken to be the last one the task service holds.
            List<Task> tareas = ctx.getTaskService().getTasks();
            tarea[0] = tareas.get(tareas.size() - 1);
            // The listener is attached inside the same event-thread block, so message changes
            // delivered later on that thread are not missed.
            tarea[0].addPropertyChangeListener(e -> {
                if ("message".equals(e.getPropertyName())) {
                    log.add((String) e.getNewValue());
                }
            });
        });
        // Blocks the test thread until the background work ends; get rethrows a failure inside the
        // task as an ExecutionException.
        tarea[0].get();
        // succeeded, run on the event thread after the last message, enables the button again
        final AbstractButton boton = (AbstractButton) RalriBexViewTest.find(panel[0], "jToggleButtonBatchConv");
        // Polls at most 100 times 50 ms, about five seconds, for the button to become enabled
        // again.
        for (int i = 0; i < 100 && !boton.isEnabled(); i++) {
            Thread.sleep(50);
        }
        // An empty invokeAndWait lets events already queued, such as the last message changes, run
        // before the log is returned.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(boton.isEnabled());
        return log;
    }

    /** 600 x 300 pixels of 0.001 degrees from 2E 42N: two tiles of 512. */
    private File hoja() throws Exception {
        File origen = tmp.newFolder("origen");
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", new File(origen, "hoja.png"));
        // World-file lines are the x pixel size, two rotation terms, the negative y size, then the
        // longitude and latitude of the top-left pixel; 600 px wide at 512 per tile needs two
        // columns, and 300 px high needs one row.
        Files.write(new File(origen, "hoja.pgw").toPath(), "0.001\n0\n0\n-0.001\n2.0\n42.0\n".getBytes());
        return origen;
    }

    @Test
    public void convierteUnaCarpetaYSaltaElFicheroRoto() throws Exception {
        File origen = hoja();
        File destino = tmp.newFolder("destino");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", new File(origen, "roto.png"));
        // This world file has only two of its six lines, so the batch must report roto.pgw and
        // still convert hoja.
        Files.write(new File(origen, "roto.pgw").toPath(), "0.001\n0\n".getBytes());

        List<String> log = convierte(origen, destino, true);
        String todo = String.join("\n", log);
        // Two messages are expected: the OK line for hoja.pgw and one line naming roto.pgw.
        assertEquals(todo, 2, log.size());
        assertTrue(todo, todo.contains("OK---->" + new File(origen, "hoja.pgw")));
        assertTrue(todo, todo.contains(new File(origen, "roto.pgw").toString()));

        // Each map is written to a folder named after its image without the extension.
        File mapa = new File(destino, "hoja");
        assertTrue(new File(mapa, "hoja.otrk2.xml").isFile());
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + new File(mapa, "OruxMapsImages.db"));
                ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM tiles")) {
            // The tiles table of the map's store must hold exactly the two tiles of the 600 x 300
            // image.
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    public void convierteACarpetasDeTiles() throws Exception {
        File origen = hoja();
        File destino = tmp.newFolder("destino");
        List<String> log = convierte(origen, destino, false);
        assertEquals(String.join("\n", log), 1, log.size());
        File mapa = new File(destino, "hoja");
        assertTrue(new File(mapa, "hoja.otrk2.xml").isFile());
        // Without the SQLite option no store file is created; the tiles are counted in the set
        // folder of each layer directory instead.
        assertFalse(new File(mapa, "OruxMapsImages.db").exists());
        int tiles = 0;
        for (File capa : mapa.listFiles(File::isDirectory)) {
            tiles += new File(capa, "set").list().length;
        }
        assertEquals(2, tiles);
        List<String> abiertos = LectoresTest.abiertos(destino);
        assertTrue(abiertos.toString(), abiertos.isEmpty());
    }
}
