package ralribex;

/**
 * Lambert conformal conic parameters, returned as lat0,lon0,par1,par2,falseEast,falseNorth.
 */
public class LambertParams extends JDialogParams {

    public LambertParams(java.awt.Frame parent, boolean modal) {
        super(parent, modal, 6);
    }
}
