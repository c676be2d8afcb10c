/*
 * Tests CoordUtil.leeCoordenada: decimal degrees, degree-minute-second triples and a trailing
 * hemisphere letter are accepted, and each string in the list at 18 must throw.
 */
package ralribex.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CoordUtilTest {

    @Test
    public void leeCoordenada() throws Exception {
        assertEquals(-2.5, CoordUtil.leeCoordenada(" -2.5 "), 1e-12);
        assertEquals(10 + 30 / 60.0 + 20.4 / 3600, CoordUtil.leeCoordenada("10 30 20.4"), 1e-12);
        // A lowercase s still makes the value negative: 10 + 30/60 = 10.5, then the sign flips.
        assertEquals(-10.5, CoordUtil.leeCoordenada("10 30 s"), 1e-12);
        // A leading minus together with W gives -3.25, not +3.25; the sign is not applied twice.
        assertEquals(-3.25, CoordUtil.leeCoordenada("-3 15 W"), 1e-12);
        assertEquals(41.0, CoordUtil.leeCoordenada("+41 N"), 1e-12);
        for (String mala : new String[] { "", "10 30 X", "1 2 3 4", "10  30", "abc" }) {
            try {
                CoordUtil.leeCoordenada(mala);
                fail(mala);
            } catch (Exception e) {
                // rechazada
            }
        }
    }
}
