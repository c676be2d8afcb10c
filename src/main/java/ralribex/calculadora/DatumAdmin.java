/*
 * Loads the datum table from datums.txt on first use, and an Ozi-to-Orux name map from
 * Ozi2Orux.txt when the class loads, both read from the working directory. dameDatums and both
 * busca methods trigger the lazy load, and WGS84Datum does through busca, so the array is filled
 * once and shared by all callers. determinaDatum translates an Ozi datum name through the map and
 * then finds its array position. A read failure only prints a message and keeps whatever entries
 * were parsed.
 */
package ralribex.calculadora;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Datums leidos de datums.txt y equivalencias Ozi-Orux leidas de Ozi2Orux.txt
 * 
 **/
public class DatumAdmin {

    public static String DEFAULT_DATUM = "WGS84";
    public static int ORIGEN_OZI = 0;

    /**
     * Cached WGS84 entry. It stays null, and is searched for again on each call, for as long as
     * busca finds nothing.
     */
    private static DatumData defaultDatum;

    private static DatumData[] datums = null;

    /**
     * Carga los datums desde datums.txt
     */
    private static void initDatums() {
        // Position 0 holds a "DATUM:" placeholder, so real entries start at 1. cont therefore
        // matches each entry's array position, which is stored in indice.
        ArrayList<DatumData> inputs = new ArrayList<DatumData>();
        try (BufferedReader input = new BufferedReader(new FileReader(new File(
                    "datums.txt")))) {
            String line = null; // not declared within while loop
            int cont = 1;
            // Inicializo Lista
            DatumData dt = new DatumData();
            dt.datum = "DATUM:"; // Datum
            dt.region = ""; // Region
            inputs.add(dt);
            for (line = input.readLine().trim(); line != null; line = input.readLine()) {
                if (!line.startsWith("#")) {
                    dt = new DatumData();
                    // Lines are split on '|' and are only parsed when they have exactly ten
                    // fields. Any other non-comment line still adds an empty entry and advances
                    // cont, which keeps positions aligned with indice.
                    String[] valores = line.trim().split("\\|");
                    if (valores.length == 10) {
                        dt.datum = valores[0]; // Datum
                        dt.region = valores[1]; // Region
                        dt.ellipsoid = valores[2]; // Ellipsoid
                        dt.dX = Double.parseDouble(valores[3].trim()); // delta
                        dt.dY = Double.parseDouble(valores[4].trim()); // delta
                        dt.dZ = Double.parseDouble(valores[5].trim()); // delta
                        // Transformo los segundos a Radianes: (s / 3600) *
                        // (PI/180)
                        dt.Rx = (Double.parseDouble(valores[6].trim()) * Math.PI) / 3600 / 180;
                        dt.Ry = (Double.parseDouble(valores[7].trim()) * Math.PI) / 3600 / 180;
                        dt.Rz = (Double.parseDouble(valores[8].trim()) * Math.PI) / 3600 / 180;
                        // Parts per million to a fraction: 2.5 becomes 0.0000025.
                        dt.e = Double.parseDouble(valores[9].trim()) * 0.000001; // e
                        // ppm;
                        // luego se le suma 1 (( 1 + e x 10-6 )

                        dt.indice = cont;

                    }
                    cont++;

                    inputs.add(dt);
                }
            }

        } catch (Exception error) {
            System.out.println("ERROR--->READING DATUMS.TXT!!!!!!");
        }
        // After a failed read, the array holds only the entries collected so far, which always
        // includes the placeholder.
        datums = new DatumData[inputs.size()];
        inputs.toArray(datums);
    }

    /**
     * The pairs are kept in both directions. A later line with the same key overwrites the earlier
     * mapping.
     */
    private static HashMap<String, String> ozi2Orux = new HashMap<String, String>();
    private static HashMap<String, String> orux2Ozi = new HashMap<String, String>();

    static {
        try (BufferedReader input = new BufferedReader(new FileReader(new File(
                    "Ozi2Orux.txt")))) {
            String line = null; // not declared within while loop
            for (line = input.readLine().trim(); line != null; line = input.readLine()) {
                if (!line.startsWith("#")) {
                    String[] valores = line.trim().split("\\|");
                    if (valores.length == 2) {
                        ozi2Orux.put(valores[0], valores[1]);
                        orux2Ozi.put(valores[1], valores[0]);
                    }
                }
            }

        } catch (Exception error) {
            System.out.println("ERROR--->READING Ozi2Orux.txt!!!!!!");
        }
    }

    public static DatumData[] dameDatums() {
        if (datums == null) {
            initDatums();
        }
        return datums;
    }

    public static DatumData WGS84Datum() {
        if (defaultDatum == null) {
            defaultDatum = busca("WGS 1984", "Global Definition");
        }

        return defaultDatum;
    }

    /**
     * Only origin 0 is handled. Any other origin, or an Ozi name missing from the map, yields 0,
     * which is the placeholder position.
     */
    public static int determinaDatum(String datum, int origen) {
        switch (origen) {
        case 0: // ORIGEN_OZI
            String dat = ozi2Orux.get(datum);
            if (dat == null) {
                return 0;
            }
            return busca(dat);
        default:
            return 0;
        }

    }

    /**
     * Matches the name against datum and region, each trimmed and joined with nothing between
     * them, ignoring case. Returns 0 when nothing matches.
     */
    public static int busca(String nombre) {
        if (datums == null) {
            initDatums();
        }
        if (datums == null) {
            return 0;
        }
        for (int i = 0; i < datums.length; i++) {
            if (nombre.equalsIgnoreCase(datums[i].datum.trim()
                    + datums[i].region.trim())) {
                return i;
            }

        }
        return 0;
    }

    /**
     * Unlike busca(String), compares datum and region separately and case-sensitively, without
     * trimming. Returns the entry itself or null.
     */
    public static DatumData busca(String dat, String reg) {
        if (datums == null) {
            initDatums();
        }
        if (datums == null) {
            return null;
        }
        for (int i = 0; i < datums.length; i++) {
            if (datums[i].datum.equals(dat) && datums[i].region.equals(reg)) {
                return datums[i];
            }

        }
        return null;
    }

}
