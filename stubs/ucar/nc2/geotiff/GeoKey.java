// Stand-in for outside code: a small replacement for the ucar.nc2.geotiff class of that name
// (edu.ucar cdm), written for this project from GeoTiffReader's calls only. See README.
package ucar.nc2.geotiff;

/**
 * One SHORT-valued key of the GeoKeyDirectory, such as 1024 GTModelTypeGeoKey.
 */
public class GeoKey {

    private final int code;
    private final int value;

    GeoKey(int code, int value) {
        this.code = code;
        this.value = value;
    }

    public int tagCode() {
        return code;
    }

    public int value() {
        return value;
    }

    @Override
    public String toString() {
        return code + "=" + value;
    }
}
