/*
 * Parses a coordinate string written as decimal degrees or as degrees, minutes and seconds into
 * signed decimal degrees. A sign prefix or a trailing N, E, S or W hemisphere letter sets the
 * sign, and the main method runs sample inputs and logs the first one that fails.
 */
package ralribex.utilidades;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CoordUtil {

    public static double leeCoordenada(String s) throws Exception {
        double res = 0;
        boolean negativa = false;
        // Upper-casing lets a lowercase hemisphere letter such as "n" match the switch below.
        s = s.toUpperCase().trim();
        int l = s.length();
        // Empty or blank input throws before any character is read.
        if (l < 1) {
            throw new Exception();
        }
        if (s.startsWith("-")) {
            negativa = true;
            s = s.substring(1, l).trim();
        } else if (s.startsWith("+")) {
            s = s.substring(1, l).trim();
        }
        l = s.length();
        char c = s.charAt(l - 1);
        // A trailing letter is consumed here; a letter other than N, E, S or W throws.
        if (Character.isLetter(c)) {
            switch (c) {
                case 'N':
                case 'E':
                    break;
                case 'S':
                    // S and W set the same flag as a leading minus, so "-10 30 S" still gives
                    // -10.5.
                    negativa = true;
                    break;
                case 'W':
                    negativa = true;
                    break;
                default:
                    throw new Exception();
            }
            s = s.substring(0, l - 1).trim();
        }
        // The split is on single spaces, so two spaces in a row produce an empty token and
        // parseDouble then throws.
        String tok[] = s.split(" ");
        if (tok.length == 0 || tok.length > 3) {
            throw new Exception();
        }

        int div = 1;
        for (int i = 0; i < tok.length; i++) {
            // div runs 1, 60, 3600, so "10 30 20.4" gives 10 + 30/60 + 20.4/3600 = 10.505667.
            res = res + Double.parseDouble(tok[i].trim()) / div;
            div *= 60;
        }

        if (negativa) {
            res = -res;
        }

        return res;

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            double a = CoordUtil.leeCoordenada("2.44444444");
            a = CoordUtil.leeCoordenada("-2.44444444");
            a = CoordUtil.leeCoordenada("+2.44444444");

            a = CoordUtil.leeCoordenada("10 14 33");
            a = CoordUtil.leeCoordenada("10 30N");
            a = CoordUtil.leeCoordenada("10 40.5n");
            a = CoordUtil.leeCoordenada("-10 30 20.4 N");

            a = CoordUtil.leeCoordenada("10 30 20.4 S");
            a = CoordUtil.leeCoordenada("10 30 20.4 W");
            a = CoordUtil.leeCoordenada("2.44444444");

        } catch (Exception ex) {
            Logger.getLogger(CoordUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
