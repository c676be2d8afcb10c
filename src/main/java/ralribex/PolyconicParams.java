package ralribex;

/**
 * American polyconic parameters, returned as lon0,falseEast,falseNorth.
 */
public class PolyconicParams extends JDialogParams {

    public PolyconicParams(java.awt.Frame parent, boolean modal) {
        super(parent, modal, 3);
    }
}
