/*
 * Builds the OruxMaps XML calibration of a calibrated map and writes it with a Transformer. The
 * four final calibration points give the geographic bounds, which are stored back into mc.bounds.
 * They are also written as the TL, BR, TR and BL corners of every enabled layer, where layer k
 * describes the image halved k times. The two public entry points differ only in whether each
 * layer points at a tile folder or at the SQLite store.
 */
package ralribex.utilidades;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.ProjectionAdmin;

/**
 * Writes the calibration file dir/nombreMapa/nombreMapa.otrk2.xml of a map already calibrated
 * to WGS 84: one capa element for each enabled layer, with its tiles, image size, datum,
 * projection, bounds, corners and the place where its tiles are.
 */
public class OruxMapsWriter {

    private static final int TILE = 512;
    private static final DecimalFormat formatter00 = new DecimalFormat("00");
    /**
     * These label puntosCalibracionFinales[0..3] in that order, so the final points must be stored
     * top-left, bottom-right, top-right, bottom-left.
     */
    private static final String[] ESQUINAS = { "TL", "BR", "TR", "BL" };

    /**
     * Calibration file for tiles written in the folders nombreMapa NN/set.
     */
    public static void creaOtrk2(MapaOruxMaps mc, String dir) throws Exception {
        creaOtrk(mc, dir, false);
    }

    /**
     * Calibration file for tiles stored in OruxMapsImages.db.
     */
    public static void creaOtrk3(MapaOruxMaps mc, String dir) throws Exception {
        creaOtrk(mc, dir, true);
    }

    private static void creaOtrk(MapaOruxMaps mc, String dir, boolean sqlite) throws Exception {
        // At least four final points must be present; the bounds are the extremes over exactly
        // those four.
        PuntoCalibracionMapa[] p = mc.puntosCalibracionFinales;
        mc.bounds[MapaOruxMaps.MINLAT] = Math.min(Math.min(p[0].yLat, p[1].yLat), Math.min(p[2].yLat, p[3].yLat));
        mc.bounds[MapaOruxMaps.MAXLAT] = Math.max(Math.max(p[0].yLat, p[1].yLat), Math.max(p[2].yLat, p[3].yLat));
        mc.bounds[MapaOruxMaps.MINLON] = Math.min(Math.min(p[0].xLon, p[1].xLon), Math.min(p[2].xLon, p[3].xLon));
        mc.bounds[MapaOruxMaps.MAXLON] = Math.max(Math.max(p[0].xLon, p[1].xLon), Math.max(p[2].xLon, p[3].xLon));

        String proyeccion = ProjectionAdmin.PROJECTIONS_NAME[mc.proyeccion];
        // Extra projection parameters follow the name after a comma, as in "Mercator,0.0"; null or
        // empty data leaves the name alone.
        if (mc.proyeccionData != null && mc.proyeccionData.length() > 0) {
            proyeccion += "," + mc.proyeccionData;
        }

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element mapa = doc.createElement("mapa");
        mapa.setAttribute("nombre", mc.nombreMapa);
        doc.appendChild(mapa);
        for (int k = 0; k < mc.capas.length; k++) {
            if (!mc.capas[k]) {
                continue;
            }
            // Each layer halves the image, and its tiles are counted as the tiling tasks do.
            int ancho = mc.anchoImagen / (1 << k);
            // For a 1500 x 1000 image, layer 1 is 750 x 500. Tiles are counted as ceil(size /
            // 512), so layer 0 has 3 columns and 2 rows and layer 1 has 2 and 1.
            int alto = mc.altoImagen / (1 << k);
            // Layers are named by zoom counting down from nivelZoom, in two digits: with nivelZoom
            // 15, layer 1 is "nombreMapa 14". The tile folder path reuses this name.
            String nombreCapa = mc.nombreMapa + " " + formatter00.format(mc.nivelZoom - k);
            Element capa = hijo(mapa, "capa", "nombre", nombreCapa, "zoom", String.valueOf(mc.nivelZoom - k));
            hijo(capa, "tiles", "columnas", String.valueOf((ancho - 1) / TILE + 1), "filas", String.valueOf((alto - 1) / TILE + 1),
                    "ancho", String.valueOf(TILE), "alto", String.valueOf(TILE));
            hijo(capa, "imagen", "ancho", String.valueOf(ancho), "alto", String.valueOf(alto));
            hijo(capa, "datum").setTextContent("WGS 84");
            hijo(capa, "proyeccion").setTextContent(proyeccion);
            hijo(capa, "limites", "minLat", String.valueOf(mc.bounds[MapaOruxMaps.MINLAT]), "maxLat", String.valueOf(mc.bounds[MapaOruxMaps.MAXLAT]),
                    "minLon", String.valueOf(mc.bounds[MapaOruxMaps.MINLON]), "maxLon", String.valueOf(mc.bounds[MapaOruxMaps.MAXLON]));
            for (int i = 0; i < 4; i++) {
                hijo(capa, "esquina", "punto", ESQUINAS[i], "lon", String.valueOf(p[i].xLon), "lat", String.valueOf(p[i].yLat));
            }
            if (sqlite) {
                hijo(capa, "sqlite", "fichero", SqliteManager.NOMBRE_DB);
            } else {
                // Tiles sit in the folder "<layer name>/set"; mc.file_ext is written as the
                // extension.
                hijo(capa, "carpeta", "ruta", nombreCapa + "/set", "extension", mc.file_ext);
            }
        }

        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        // The map's folder must already exist, because FileOutputStream does not create
        // directories.
        File f = new File(dir + File.separator + mc.nombreMapa + File.separator + mc.nombreMapa + ".otrk2.xml");
        try (FileOutputStream out = new FileOutputStream(f)) {
            t.transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    /**
     * Appends an element with the given attribute name/value pairs.
     */
    private static Element hijo(Element padre, String nombre, String... atributos) {
        Element e = padre.getOwnerDocument().createElement(nombre);
        // Attributes come as name, value pairs; an odd count reads past the end of the array.
        for (int i = 0; i < atributos.length; i += 2) {
            e.setAttribute(atributos[i], atributos[i + 1]);
        }
        padre.appendChild(e);
        return e;
    }
}
