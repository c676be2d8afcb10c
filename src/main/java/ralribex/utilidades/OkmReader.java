/*
 * Parses an .okm XML file into a MapaOruxMaps. The image path gives the map name, and the datum
 * and projection names are resolved through the admin lookups. Each grefpnt becomes a calibration
 * point. A missing imgname, or fewer than two points, ends the read with an exception.
 */
package ralribex.utilidades;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.ProjectionAdmin;

/**
 * Lee un fichero de calibracion .okm (XML). Elements are found by local name wherever they sit:
 * imgname, datum, projection, projparams and every grefpnt with its x, y, lon, lat children.
 */
public class OkmReader {

    public static MapaOruxMaps lee(File f) throws Exception {
        MapaOruxMaps mc = new MapaOruxMaps();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets getElementsByTagNameNS with "*" match by local name,
        // whether or not the elements carry a prefix.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f);

        String img = texto(doc.getDocumentElement(), "imgname");
        if (img == null || img.length() == 0)
            throw new Exception("imgname");
        mc.dirImg = img;
        // "C:\maps\zone.png" or "maps/zone.png" give "zone"
        String nombre = img.substring(Math.max(img.lastIndexOf('/'), img.lastIndexOf('\\')) + 1);
        int punto = nombre.lastIndexOf('.');
        // punto > 0 keeps a name that starts with its only dot, such as ".png", whole, as it does
        // a name with no dot.
        mc.nombreMapa = punto > 0 ? nombre.substring(0, punto) : nombre;

        String datum = texto(doc.getDocumentElement(), "datum");
        if (datum != null) {
            mc.datum = DatumAdmin.determinaDatum(datum, DatumAdmin.ORIGEN_OZI);
            // A result of 0 from the OziExplorer-name lookup is taken as not found, so the same
            // name is tried again with busca.
            if (mc.datum == 0)
                mc.datum = DatumAdmin.busca(datum);
        }

        String proyeccion = texto(doc.getDocumentElement(), "projection");
        String params = texto(doc.getDocumentElement(), "projparams");
        if (proyeccion != null) {
            mc.proyeccion = ProjectionAdmin.determinaProjection(proyeccion, params, 1);
            mc.proyeccionData = params;
            // Mercator without projparams gets "0.0", so the writer still emits "Mercator,0.0".
            if (mc.proyeccion == ProjectionAdmin.PROJECTION_MERCATOR && params == null)
                mc.proyeccionData = "0.0";
        }

        NodeList puntos = doc.getElementsByTagNameNS("*", "grefpnt");
        for (int i = 0; i < puntos.getLength(); i++) {
            Element e = (Element) puntos.item(i);
            PuntoCalibracionMapa pt = new PuntoCalibracionMapa();
            // If a grefpnt lacks x, y, lon or lat, texto returns null and parseDouble throws,
            // which ends the read. Pixel values are rounded, so 12.5 becomes 13.
            pt.x = (int) Math.round(Double.parseDouble(texto(e, "x")));
            pt.y = (int) Math.round(Double.parseDouble(texto(e, "y")));
            pt.xLon = Double.parseDouble(texto(e, "lon"));
            pt.yLat = Double.parseDouble(texto(e, "lat"));
            // Latitude 0 counts as north.
            pt.northing = pt.yLat >= 0;
            mc.puntosCalibracionA.add(pt);
        }
        if (mc.puntosCalibracionA.size() < 2)
            throw new Exception("grefpnt");
        return mc;
    }

    /**
     * Trimmed text of the first element under e with that local name, or null when there is none.
     */
    private static String texto(Element e, String nombre) {
        NodeList nl = e.getElementsByTagNameNS("*", nombre);
        if (nl.getLength() == 0)
            return null;
        // The first match is taken in document order among all descendants, so a deeper element
        // still matches when no earlier one has that name.
        return nl.item(0).getTextContent().trim();
    }
}
