// Stand-in for outside code: a small replacement for the ucar.nc2.geotiff class of that name
// (edu.ucar cdm), written for this project from GeoTiffReader's calls only. See README.
package ucar.nc2.geotiff;

/**
 * A TIFF tag number, such as 256 ImageWidth or 34735 GeoKeyDirectory.
 */
public class Tag {

    private final int code;

    Tag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
