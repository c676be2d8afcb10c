/*
 * Parses a KAP chart header into a MapaOruxMaps: projection and datum come from the KNP record,
 * and pixel-to-latitude/longitude calibration points come from the REF records. The image size and
 * map name come from the caller's arguments and the file name. Lines starting with a space or tab
 * continue the previous record and are joined before matching. The scan stops at the first record
 * after the REF block, and fewer than two points throws. The points go through
 * OziReader.recolocaPuntos before they are stored.
 */
package ralribex.utilidades;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.ProjectionAdmin;

public class KapReader {

    public static MapaOruxMaps lee(File f, int ancho, int alto) throws Exception{
        MapaOruxMaps mc=new MapaOruxMaps();

        // The reader is closed in the finally block below, whether parsing succeeds or throws.
        BufferedReader input =  new BufferedReader(new FileReader(f));
            String line = null; //not declared within while loop
            String nextLine=null;
            ArrayList<PuntoCalibracionMapa> puntos=new ArrayList<PuntoCalibracionMapa>();
            boolean inREF=false;
            boolean finREF=false;
            try{
            line=input.readLine();
            while(line!=null&&!finREF){
                nextLine=input.readLine();
                // Continuation lines are appended, so "KNP/SC=1" followed by "    PR=MERCATOR" is
                // matched as one record.
                while (nextLine!=null && (nextLine.startsWith(" ") || nextLine.startsWith("\t"))){
                    line=line+nextLine;
                    nextLine=input.readLine();
                }
                // Upper-casing makes the key matches below case-insensitive.
                line=line.trim().toUpperCase();
                if (line.length()>0&&line.startsWith("KNP/")){
                    if (line.contains("PR=MERCATOR")){
                        mc.proyeccion=ProjectionAdmin.PROJECTION_MERCATOR;
                        mc.proyeccionData="0.0";
                    }else if (line.contains("PR=POLYCONIC")){
                         mc.proyeccion=ProjectionAdmin.PROJECTION_AMERICANPOLYCONIC;
                         String tok[]=line.split(",");
                         for (int i=0;i<tok.length;i++){
                             if(tok[i].trim().startsWith("PP=")){
                                 //lon_origen +","+ lat_origen+","+k0+","+false_easting+","+false_northing
                                 mc.proyeccionData=tok[i].substring(3,tok[i].length())+","+"0.0"+","+"0.0";
                                 break;
                             }
                         }
                         
                         }else if (line.contains("PR=TRANSVERSE")){
                        mc.proyeccion=ProjectionAdmin.PROJECTION_TRANSVERSEMERCATOR;
                         double lat_or=0.0;
                         double lon_or=0.0;
                         double k=1.0;
                         double false_e=0.0;
                         double false_n=0.0;
                        // Splitting on commas or whitespace separates keys even when they are
                        // written with spaces, as in "PP=-9.0, P1=0".
                        String tok[]=line.split("[\\,\\s]");
                        for (int i=0;i<tok.length;i++){
                            if(tok[i].trim().startsWith("PP=")){
                                 lon_or=Double.parseDouble(tok[i].substring(3,tok[i].length()).trim());
                        }else if(tok[i].trim().startsWith("P1=")){
                                 lat_or=Double.parseDouble(tok[i].substring(3,tok[i].length()).trim());
                        }else if(tok[i].trim().startsWith("P2=")){
                                 k=Double.parseDouble(tok[i].substring(3,tok[i].length()).trim());
                        }else if(tok[i].trim().startsWith("P3=")){
                                 false_e=Double.parseDouble(tok[i].substring(3,tok[i].length()).trim());
                        }else if(tok[i].trim().startsWith("P4=")){
                                 false_n=Double.parseDouble(tok[i].substring(3,tok[i].length()).trim());
                        }
                    }

                    // The order is longitude origin, latitude origin, scale factor, false easting,
                    // false northing; with no keys present this gives "0.0,0.0,1.0,0.0,0.0".
                    mc.proyeccionData=""+lon_or+","+lat_or+","+k+","+false_e+","+false_n;

                    }
                    // Only NAD83 and WGS84 are recognized; any other datum leaves mc.datum
                    // unchanged.
                    if (line.contains("GD=NAD83")) mc.datum=DatumAdmin.busca("North American 1983");
                    else if (line.contains("GD=WGS84")) mc.datum=DatumAdmin.busca("WGS 1984Global Definition");
                }else if (line.length()>0 && line.startsWith("REF/")){
                    inREF=true;
                    // "REF/1,100,200,40.5,-3.7" yields pixel x 100, y 200, latitude 40.5 and
                    // longitude -3.7; the first field still holds the "REF/" prefix.
                    String coord[]=line.split(",");
                    // A REF record needs exactly index, x, y, lat, lon; others are skipped.
                    if  (coord.length!=5) { line=nextLine; continue; }
                    PuntoCalibracionMapa pt = new PuntoCalibracionMapa();
                        pt.x=Integer.parseInt(coord[1].trim());
                        pt.y=Integer.parseInt(coord[2].trim());
                        pt.xLon=Double.parseDouble(coord[4]);
                        pt.yLat=Double.parseDouble(coord[3]);
                    puntos.add(pt);
                } else if (inREF){
                       // Any record after the REF block ends the scan, including a blank one.
                       finREF=true;
                    }
                line=nextLine;
            } //while

             if (puntos.size()<2) throw new Exception("");
                OziReader.recolocaPuntos(puntos);
                mc.puntosCalibracionA= puntos;
             
            }catch (Exception e){
               // The exception is rethrown as a plain Exception carrying only the message, so the
               // original type and cause are dropped.
               throw new Exception(e.getMessage());
            }finally{
               input.close();
            }


        mc.altoImagen=alto;
        mc.anchoImagen=ancho;
           int cont2=f.getName().length();
         // The last four characters are removed, so "chart.kap" becomes "chart".
         mc.nombreMapa=f.getName().substring(0, cont2-4 ) ;


        return mc;
    }

}
