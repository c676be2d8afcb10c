package ralribex;

/**
 * Equirectangular parameter, returned as lat0.
 */
public class EquirectangularParams extends JDialogParams {

    public EquirectangularParams(java.awt.Frame parent, boolean modal) {
        super(parent, modal, 1);
    }
}
