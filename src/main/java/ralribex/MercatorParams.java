package ralribex;

/**
 * Mercator parameter, returned as lon0.
 */
public class MercatorParams extends JDialogParams {

    public MercatorParams(java.awt.Frame parent, boolean modal) {
        super(parent, modal, 1);
    }
}
