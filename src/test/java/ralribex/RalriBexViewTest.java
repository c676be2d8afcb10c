/*
 * Builds the main window once and drives two of its panels through their actions. The SQLite
 * switcher flips the two version bytes of files named OruxMapsImages.db found anywhere under a
 * folder. The text replacer rewrites the first match on each line in files with a given extension.
 * runAction fires an action through the application's action map and waits until the task service
 * holds no task, so results are read only after the background work has finished. find walks the
 * Swing component tree depth first, by name or by class, and JPanelBatchConvertorTest uses it too.
 */
package ralribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.ApplicationContext;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SQLite version switcher and the text replacer, run through the panels of the window. */
public class RalriBexViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The view is static and built once, so text left in its fields, such as the search pattern,
     * carries over into later tests.
     */
    private static RalriBexView view;
    private static ApplicationContext ctx = RalriBexApp.getApplication().getContext();

    @BeforeClass
    public static void buildWindow() throws Exception {
        // The window is constructed inside invokeAndWait so that its components are built on the
        // event thread.
        SwingUtilities.invokeAndWait(() -> view = new RalriBexView(RalriBexApp.getApplication()));
    }

    @Test
    public void sqliteSwitcherTurnsVersionBytesBothWaysAndReportsOtherFiles() throws Exception {
        // Three stores at version 1 or 3 at different depths, plus a file with another name at
        // version 1; the assertions show that only OruxMapsImages.db files at version 1 are
        // switched.
        File one = store(tmp.newFolder("m1"), "OruxMapsImages.db", 1);
        File deep = store(tmp.newFolder("m2", "sub"), "OruxMapsImages.db", 1);
        File odd = store(tmp.newFolder("m3"), "OruxMapsImages.db", 3);
        File other = store(tmp.getRoot(), "other.db", 1);
        JPanelSqlite panel = (JPanelSqlite) find(view.getComponent(), "jPanelSqlite");
        SwingUtilities.invokeAndWait(() -> {
            ((JTabbedPane) find(view.getComponent(), "jTabbedPane1")).setSelectedComponent(panel);
            ((JTextField) find(panel, "jTextFieldDestOrigenCal")).setText(tmp.getRoot().getPath());
        });

        runAction(JPanelSqlite.class, panel, "creaOruxMapsBatch");
        assertVersion(2, one, deep);
        assertVersion(3, odd);
        assertVersion(1, other);
        String log = ((JTextComponent) find(panel, "jTextArea1")).getText();
        // The version 3 store is logged as FAILED, and the closing count covers only the two
        // stores that were switched.
        assertTrue(log, log.contains("FAILED----> " + odd.getAbsolutePath()));
        // 0101 and 0202 are the two version bytes, written as hex, before and after the switch.
        assertTrue(log, log.contains("0101 to 0202 |-->" + deep.getAbsolutePath()));
        assertTrue(log, log.endsWith("Files changed: 2"));

        // jRadioButton2 sets the switch toward version 1, so the second run restores one and deep
        // and still leaves odd at 3.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(panel, "jRadioButton2")).setSelected(true));
        runAction(JPanelSqlite.class, panel, "creaOruxMapsBatch");
        assertVersion(1, one, deep);
        assertVersion(3, odd);
    }

    @Test
    public void replacerRewritesFirstMatchPerLineInFilesOfTheExtensionOnly() throws Exception {
        // Rewritten files get their lines rejoined with the platform separator, while untouched
        // files keep their original \n or \r\n.
        String sep = System.getProperty("line.separator");
        File dir = tmp.newFolder("maps");
        // a.map has two .ozf2 on one line and only the first changes; B.MAP sits in a subfolder
        // with an upper-case extension; c.txt has another extension; d.map has no match and must
        // keep its \r\n bytes.
        File a = write(new File(dir, "a.map"), "Image=a.ozf2 b.ozf2\nPoint01,xy\n");
        File b = write(new File(tmp.newFolder("maps", "sub"), "B.MAP"), "x.ozf2");
        File txt = write(new File(dir, "c.txt"), "a.ozf2\n");
        File none = write(new File(dir, "d.map"), "nothing\r\nhere");
        JPanelDemapper panel = (JPanelDemapper) find(view.getComponent(), "jPanelDemapper");
        // the first text field is the folder; extension, text and replacement keep .map .ozf2 .png
        SwingUtilities.invokeAndWait(() -> find(panel, JTextField.class).setText(dir.getPath()));

        runAction(JPanelDemapper.class, panel, "reemplaza");
        assertEquals("Image=a.png b.ozf2" + sep + "Point01,xy" + sep, read(a));
        assertEquals("x.png" + sep, read(b));
        assertEquals("a.ozf2\n", read(txt));
        assertEquals("nothing\r\nhere", read(none));

        // a file that is read but can't be rewritten is not reported as modified
        File ro = tmp.newFolder("ro");
        // A symbolic link to /proc/version can be read, and its text contains Linux, but writing
        // back through it fails, which exercises a file that matches yet cannot be rewritten.
        File v = Files.createSymbolicLink(new File(ro, "v.map").toPath(), new File("/proc/version").toPath()).toFile();
        // pattfield is private, so reflection is used to reach the field that holds the search
        // text.
        Field campo = JPanelDemapper.class.getDeclaredField("pattfield");
        campo.setAccessible(true);
        JTextField patt = (JTextField) campo.get(panel);
        SwingUtilities.invokeAndWait(() -> {
            find(panel, JTextField.class).setText(ro.getPath());
            patt.setText("Linux");
        });
        runAction(JPanelDemapper.class, panel, "reemplaza");
        String log = find(panel, JTextArea.class).getText();
        assertTrue(log, log.contains("Linux"));
        // The match is found and logged, but the failed write keeps this file out of the Modified
        // lines.
        assertFalse(log, log.contains("Modified: " + v.getAbsolutePath()));
        // Restores the default search text, because the shared view would otherwise carry Linux
        // into other tests.
        SwingUtilities.invokeAndWait(() -> patt.setText(".ozf2"));
    }

    /** Fires the panel's action as its button does and waits for the task it hands out. */
    private static void runAction(Class<?> c, Object panel, String name) throws Exception {
        // The action is fired on the event thread with an ActionEvent, just as its button would
        // fire it.
        SwingUtilities.invokeAndWait(() -> ctx.getActionMap(c, panel).get(name)
                .actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, name)));
        // Polls every 20 ms for at most 20 seconds until the task service is empty; the assertion
        // fails if a task is still listed.
        long end = System.currentTimeMillis() + 20000;
        while (!ctx.getTaskService().getTasks().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("task still running", ctx.getTaskService().getTasks().isEmpty());
        // Drains events already queued, such as text-area updates, before the caller reads the
        // panel.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static File store(File dir, String name, int version) throws Exception {
        // 40 bytes is enough to reach offsets 18 and 19, the file format write and read version
        // bytes of a SQLite header; both are set to version.
        byte[] bytes = new byte[40];
        bytes[18] = (byte) version;
        bytes[19] = (byte) version;
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    private static void assertVersion(int version, File... stores) throws Exception {
        for (File f : stores) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            // Both bytes are compared as one pair, and the file name is the assertion message.
            assertArrayEquals(f.toString(), new byte[] {(byte) version, (byte) version},
                    new byte[] {bytes[18], bytes[19]});
        }
    }

    private static File write(File f, String text) throws Exception {
        // write and read both use the default charset, so the expected strings round-trip byte for
        // byte.
        return Files.write(f.toPath(), text.getBytes(Charset.defaultCharset())).toFile();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
    }

    /**
     * Depth first, the container is checked before its children, and the first component whose
     * name equals name is returned, or null if none matches; name must not be null.
     */
    static Component find(Component c, String name) {
        if (name.equals(c.getName())) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The same walk, matching by type; in the demapper panel the first text field it reaches is
     * the folder field.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
