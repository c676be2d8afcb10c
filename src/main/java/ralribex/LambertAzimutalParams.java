package ralribex;

/**
 * Lambert azimuthal equal-area parameters, returned as lon0,lat0.
 */
public class LambertAzimutalParams extends JDialogParams {

    public LambertAzimutalParams(java.awt.Frame parent, boolean modal) {
        super(parent, modal, 2);
    }
}
