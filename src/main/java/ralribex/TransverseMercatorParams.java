package ralribex;

/**
 * Transverse Mercator parameters, returned as lon0,lat0,k0,falseEast,falseNorth.
 */
public class TransverseMercatorParams extends JDialogParams {

    public TransverseMercatorParams(java.awt.Frame parent, boolean modal) {
        super(parent, modal, 5);
    }
}
