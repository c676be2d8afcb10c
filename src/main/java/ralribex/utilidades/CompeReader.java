/*
 * Reads a CompeGPS MAP text file line by line into a new MapaOruxMaps, taking the map name from
 * the Bitmap key and the image width and height from the BitmapWidth and BitmapHeight keys. The
 * first line must start with the CompeGPS header, and a Projection line whose second comma field
 * is not UTM stops the read; both cases throw an Exception with message "0".
 */
package ralribex.utilidades;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import ralribex.calculadora.MapaOruxMaps;

public class CompeReader {
    public static MapaOruxMaps lee(File f) throws Exception {

        class Datum{
            String zona;
            String datum;
            String region;
            double X;
            double Y;
        }
        Datum d=new Datum();

        MapaOruxMaps mc=new MapaOruxMaps();

        // The try-with-resources block closes the reader whether parsing finishes or throws.
        try (BufferedReader input =  new BufferedReader(new FileReader(f))) {
            String line = null; //not declared within while loop

            line=input.readLine();
            if (!line.startsWith("CompeGPS MAP File")) throw new Exception("0");
            while ((line=input.readLine()) != null) {
                if (line.startsWith("Projection=")){
                    line.substring(11);
                    String st[]=line.split(",");
                    if (!st[1].equals("UTM")) throw new Exception("0");
                        // The zone joins the third and fourth comma fields of the whole line, so
                        // "Projection=1,UTM,30,N" gives "30N".
                        d.zona= st[2]+st[3];
                }else if(line.startsWith("Datum=")){
                    String sub=line.substring(6);
                    d.region=sub;
                }else if (line.startsWith("Bitmap=")){
                    mc.nombreMapa=line.substring(7);
                    mc.calVersion =line.substring(7);
                }else if (line.startsWith("BitmapWidth=")){
                    // The key "BitmapWidth=" is 12 characters long, so the number starts at index
                    // 12; a non-numeric value throws NumberFormatException.
                    mc.anchoImagen=Integer.parseInt(line.substring(12));
                }else if (line.startsWith("BitmapHeight=")){
                    mc.altoImagen=Integer.parseInt(line.substring(13));
                }else if (line.startsWith("P0=")){
                    line.substring(3).split(",");
                }

            }
        }
        return mc;
        }
}
