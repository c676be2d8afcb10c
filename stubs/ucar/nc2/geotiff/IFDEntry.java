// Stand-in for outside code: a small replacement for the ucar.nc2.geotiff class of that name
// (edu.ucar cdm), written for this project from GeoTiffReader's calls only. See README.
package ucar.nc2.geotiff;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One entry of a TIFF image directory with its values, read as integers and as doubles.
 */
public class IFDEntry {

    private final Tag tag;
    private final int[] value;
    private final double[] valueD;
    private final String texto;

    IFDEntry(int code, int[] value, double[] valueD, String texto) {
        this.tag = new Tag(code);
        this.value = value;
        this.valueD = valueD;
        this.texto = texto;
    }

    public Tag getTag() {
        return tag;
    }

    public int[] getValue() {
        return value;
    }

    public double[] getValueD() {
        return valueD;
    }

    /**
     * The keys of a GeoKeyDirectory (34735), whose values are SHORTs: a header of four (version,
     * revision, minor revision, number of keys), then four per key (id, location, count, value).
     * Location 0 holds the value itself, location 34735 an index into this same array; keys held
     * in the double (34736) or ASCII (34737) tags are left out. Null for any other tag.
     */
    public ArrayList<GeoKey> getGeokeys() {
        if (tag.getCode() != 34735 || value.length < 4)
            return null;
        ArrayList<GeoKey> claves = new ArrayList<GeoKey>();
        for (int i = 0; i < value[3] && 4 * i + 7 < value.length; i++) {
            int k = 4 * i + 4;
            if (value[k + 1] == 0)
                claves.add(new GeoKey(value[k], value[k + 3]));
            else if (value[k + 1] == 34735 && value[k + 3] < value.length)
                claves.add(new GeoKey(value[k], value[value[k + 3]]));
        }
        return claves;
    }

    @Override
    public String toString() {
        if (texto != null)
            return tag.getCode() + ": " + texto;
        if (tag.getCode() == 34735)
            return tag.getCode() + ": " + getGeokeys();
        return tag.getCode() + ": " + Arrays.toString(valueD);
    }
}
