/*
 * Reads an image's pixel width and height through the ImageIO readers registered for its format
 * and copies them into a MapaOruxMaps when the read succeeds. The array {-1,-1} means the size is
 * unknown.
 */
package ralribex.utilidades;

import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ralribex.calculadora.MapaOruxMaps;

public class  ImageUtils{

    
    public static void leeImagenDim(MapaOruxMaps mc){
        if (mc == null) return;
        int res[]= leeImagenDim(new File(mc.dirImg));

        // A failed read leaves the map's existing width and height untouched.
        if (res[0]>0){
            mc.anchoImagen=res[0];
            mc.altoImagen=res[1];
        }

    }

        public static int[] leeImagenDim(File img){
        int res[]=new int[]{-1,-1};
        // A missing file returns {-1,-1} without opening a stream.
        if (img.exists()){
         try {
            ImageInputStream imageStream = ImageIO.createImageInputStream(img);
            Iterator<ImageReader> it = ImageIO.getImageReaders(imageStream);
            // Readers are tried in turn until one reports both dimensions above 1; if none does,
            // the last reader's values are returned.
            while (it.hasNext()) {
                try{
                   ImageReader reader = it.next();
                   reader.setInput(imageStream);
                   res[0] = reader.getWidth(0);
                   res[1] = reader.getHeight(0);
                   reader.dispose();
                   if (res[0]>1 && res[1]>1) break;
                }catch(Exception e){
                    // A failed reader can leave the stream moved, so the stream is closed and a
                    // fresh one is opened for the next reader.
                    imageStream.close();
                    imageStream = ImageIO.createImageInputStream(img);
                }
            }
            imageStream.close();
            return res;
        }catch (Exception e) {
            // Any failure while opening or closing streams discards partial values and reports the
            // size as unknown.
            res[0] = -1;
            res[1] = -1;
        }
        }
        return res;
    }
 
    
}
