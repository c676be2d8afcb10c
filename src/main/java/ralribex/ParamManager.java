/*
 * Maps a projection name, matched case-insensitively, to its parameter dialog, shows that dialog
 * centred over the given component and returns the string the dialog yields through IParams. Names
 * outside the seven listed return null and open no dialog.
 */
package ralribex;

import java.awt.Component;

import javax.swing.JDialog;

public class ParamManager {
    public static String getParams(Component comp, String pro) throws Exception{
        JDialog jd = null;
        if (pro.equalsIgnoreCase("LAMBERT CONFORMAL"))
            jd = new LambertParams(null, true);
        else if (pro.equalsIgnoreCase("AMERICAN POLYCONIC"))
            jd = new PolyconicParams(null, true);
        else if (pro.equalsIgnoreCase("TRANSVERSE MERCATOR"))
            jd = new TransverseMercatorParams(null, true);
        else if (pro.equalsIgnoreCase("EQUIRECTANGULAR"))
            jd = new EquirectangularParams(null, true);
        else if (pro.equalsIgnoreCase("UTM"))
            jd = new UtmParams(null, true);
        else if (pro.equalsIgnoreCase("MERCATOR"))
            jd = new MercatorParams(null, true);
        else if (pro.equalsIgnoreCase("LAMBERT AZIMUTAL"))
            jd = new LambertAzimutalParams(null, true);
        else
            return null;            
        jd.setLocationRelativeTo(comp);
        jd.pack();
        // The dialog is shown before its parameters are read, so getParams sees the values entered
        // in it.
        jd.setVisible(true);
        // The result is read through IParams, so each dialog class created above must implement
        // it.
        return ((IParams)jd).getParams();
    }

}
