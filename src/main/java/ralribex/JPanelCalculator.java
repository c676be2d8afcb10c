/*
 * Holds the resource map ralribex/resources/JPanelCalculator.properties, whose crs_bad message
 * GeoTiffReader throws for a GeoTIFF that is neither projected nor geographic. Nothing else of
 * this panel is used.
 */
package ralribex;

public class JPanelCalculator extends javax.swing.JPanel {
}
