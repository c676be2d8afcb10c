package ralribex;

/**
 * UTM parameter, returned as the zone, an integer.
 */
public class UtmParams extends JDialogParams {

    public UtmParams(java.awt.Frame parent, boolean modal) {
        super(parent, modal, 1);
    }

    @Override
    protected String valor(String texto) throws NumberFormatException {
        return String.valueOf(Integer.parseInt(texto));
    }
}
