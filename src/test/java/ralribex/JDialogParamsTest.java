package ralribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * The projection dialogs, never shown: values are typed into their fields and read back through
 * getParams in the comma layout ProjectionAdmin.getProjection parses. Needs a display (xvfb-run).
 */
public class JDialogParamsTest {

    /** Types the values into the dialog's fields, top to bottom, and returns getParams. */
    private static String teclea(JDialogParams d, String... valores) throws Exception {
        try {
            int i = 0;
            for (Component c : d.getContentPane().getComponents()) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setText(valores[i++]);
                }
            }
            assertEquals("fields", valores.length, i);
            return d.getParams();
        } finally {
            d.dispose();
        }
    }

    @Test
    public void cadaDialogoDevuelveSuFormato() throws Exception {
        assertEquals("40,-3,38.5,42.5,500000,0",
                teclea(new LambertParams(null, true), "40", "-3", "38.5", "42.5", "500000", "0"));
        assertEquals("-3,0,0.9996,500000,0",
                teclea(new TransverseMercatorParams(null, true), "-3", " 0 ", "0.9996", "500000", "0"));
        assertEquals("-96,0,0", teclea(new PolyconicParams(null, true), "-96", "0", "0"));
        assertEquals("10,52", teclea(new LambertAzimutalParams(null, true), "10", "52"));
        assertEquals("45.5", teclea(new EquirectangularParams(null, true), "45.5"));
        assertEquals("-60", teclea(new MercatorParams(null, true), "-60"));
        assertEquals("30", teclea(new UtmParams(null, true), "30"));
    }

    @Test
    public void unValorQueNoEsNumeroLanza() throws Exception {
        try {
            teclea(new TransverseMercatorParams(null, true), "-3", "0", "abc", "500000", "0");
            fail("letters accepted");
        } catch (NumberFormatException e) {
            // ParamManager's caller turns this into the wrong_val warning
        }
        try {
            teclea(new UtmParams(null, true), "30.5");
            fail("the UTM zone must be an integer");
        } catch (NumberFormatException e) {
        }
    }
}
