/*
 * Builds a two-point MapaOruxMaps calibration from a GeoTIFF using the ucar GeoTiff reader. It
 * scans the tags for raster size, pixel scale, the first tiepoint and the model-type geokey, then
 * pairs the tiepoint pixel and the bottom-right pixel with their model coordinates. Model type 1
 * fills easting and northing, type 2 fills longitude and latitude, and any other value throws with
 * a localized message.
 */
package ralribex.utilidades;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.application.Application;

import ralribex.JPanelCalculator;
import ralribex.RalriBexApp;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;

import ucar.nc2.geotiff.GeoKey;
import ucar.nc2.geotiff.GeoTiff;
import ucar.nc2.geotiff.IFDEntry;

public class GeoTiffReader {
    /**
     * Holds the info dump of the most recent read; each call overwrites it, and all callers share
     * it.
     */
    public static String result;
    public static MapaOruxMaps lee(File file) throws Exception{
        MapaOruxMaps mc = new MapaOruxMaps();
       mc.dirImg = file.getAbsolutePath();
       GeoTiff  gt = new GeoTiff (file.getAbsolutePath());
        gt.read();
         result=gt.showInfo();
        List<IFDEntry> tags = gt.getTags();

        int geo=-1;
        int width=0;
        int height=0;
        double x=0.0;
        double y=0.0;
        double xVal=0.0;
        double yVal=0.0;
        double[] inc=null;
        double xInc=0;
        double yInc=0;
        for (IFDEntry tag:tags){
            int t=tag.getTag().getCode();
            // 34735 GeoKeyDirectory, 33550 ModelPixelScale, 33922 ModelTiepoint, 256 ImageWidth, 257 ImageLength
            if (t==34735){
                ArrayList geokeys = tag.getGeokeys();
                    if (geokeys!=null){
                        for (Object gk:geokeys){
                            GeoKey g=(GeoKey) gk;
                            switch (g.tagCode()){
                                // Geokey 1024 is the GeoTIFF model type: 1 means projected and 2
                                // means geographic coordinates.
                                case 1024:
                                    geo=g.value();
                                    break;
                            }
                        }
                    } 
            }else if (t==33550){
                // ModelPixelScale holds the X, Y and Z scales; only X and Y are used.
                inc=tag.getValueD();
                xInc=inc[0];
                yInc=inc[1];
            }else if (t==33922){
                inc=tag.getValueD();
                // ModelTiepoint holds I, J, K, X, Y, Z; the raster K and model Z values are
                // ignored.
                x=inc[0]; y=inc[1];
                xVal=inc[3]; yVal=inc[4];
            }else if (t==256){
                width=tag.getValue()[0];
             }else if (t==257){
                height=tag.getValue()[0];
            }
    }

       mc.altoImagen=height;
       mc.anchoImagen=width;

       PuntoCalibracionMapa ptemp;
       ptemp  = new PuntoCalibracionMapa();
       mc.puntosCalibracionA.add(ptemp);

       PuntoCalibracionMapa ptemp2  = new PuntoCalibracionMapa();
       mc.puntosCalibracionA.add(ptemp2);
       // The tiepoint's raster position is truncated to whole pixels.
       ptemp.x=(int) x;
       ptemp.y=(int) y;
       ptemp2.x=width-1;
       ptemp2.y=height-1;

       if (geo==1){
            ptemp.xEast=xVal;
            ptemp.yNorth=yVal;
            // Rows grow southward, so northing is subtracted: with the tiepoint at pixel (0,0) and
            // value (500000, 4600000), scale 10, width 1000 and height 800, the corner gets
            // easting 509990 and northing 4592010.
            ptemp2.xEast=xVal+ xInc*(width-ptemp.x-1);
            ptemp2.yNorth=yVal - yInc*(height-ptemp.y-1);
       }else if (geo==2){
            ptemp.xLon=xVal;
            ptemp.yLat=yVal;
            ptemp2.xLon=xVal+ xInc*(width-ptemp.x-1);
            ptemp2.yLat=yVal - yInc*(height-ptemp.y-1);
       }else{
           String s=Application.getInstance(RalriBexApp.class).
                   getContext().getResourceMap(JPanelCalculator.class).getString("crs_bad");

           throw new Exception(s );
       }
       ptemp.northing=true;
       ptemp2.northing=true;

       String nombre=file.getName().trim();
       int cont2=nombre.length();

       // Strips ".tif" (4 characters) or ".tiff" (5); a name ending in "tiff" fails the first test
       // and reaches the second.
       if (nombre.toLowerCase().endsWith("tif"))
           mc.nombreMapa=nombre.substring(0, cont2-4 );
       else if(nombre.toLowerCase().endsWith("tiff")) mc.nombreMapa=nombre.substring(0, cont2-5 );
       else mc.nombreMapa=nombre;
       

        return mc;
    }
}
