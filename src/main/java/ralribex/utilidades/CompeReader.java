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

        BufferedReader input =  new BufferedReader(new FileReader(f));
            String line = null; //not declared within while loop

            line=input.readLine();
            if (!line.startsWith("CompeGPS MAP File")) throw new Exception("0");
            // Only the first line is checked for the header; a null first line or any other header
            // throws before any field is read.
            while ((line=input.readLine()) != null) {
                if (line.startsWith("Projection=")){
                    line.substring(11);
                    String st[]=line.split(",");
                    // Requires at least two comma-separated fields after the key, and the second
                    // must be exactly "UTM"; the zone string is the third and fourth fields
                    // joined.
                    if (!st[1].equals("UTM")) throw new Exception("0");
                        d.zona= st[2]+st[3];
                }else if(line.startsWith("Datum=")){
                    String sub=line.substring(6);
                    d.region=sub;
                }else if (line.startsWith("Bitmap=")){
                    // The value starts one character past the "=", so the first character after
                    // "Bitmap=" is dropped.
                    mc.nombreMapa=line.substring(8);
                    mc.calVersion =line.substring(8);
                }else if (line.startsWith("BitmapWidth=")){
                    // Offset 13 is one past the "=", so the first digit is skipped; a one-digit
                    // value leaves an empty string and throws NumberFormatException.
                    mc.anchoImagen=Integer.parseInt(line.substring(13));
                }else if (line.startsWith("BitmapHeight=")){
                    mc.altoImagen=Integer.parseInt(line.substring(14));
                }else if (line.startsWith("P0=")){
                    line.substring(3).split(",");
                }

            }
        return mc;
        }
}
