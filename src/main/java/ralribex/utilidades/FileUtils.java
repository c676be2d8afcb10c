/*
 * Groups file filters and small file helpers used when choosing map calibration files, images, an
 * image database or directories. Name matching lowercases the name first, so extensions match in
 * any case; only MyFilterMapDB compares the exact name. The helpers delete a directory tree, find
 * an image with a given base name in a folder, and show a directory chooser.
 */
package ralribex.utilidades;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class FileUtils {

    /**
     * Extensions carry their leading dot so they can be appended to a base name, as buscaImagen
     * does.
     */
    public final static  String imageType []={".png",".bmp",".jpg",".jpeg",".tif",".tiff",".gif"};
    /**
     * Swing chooser filter for calibration formats; directories are accepted so the user can
     * browse into them.
     */
    public static class MyFilterMap extends javax.swing.filechooser.FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            String filename = file.getName().toLowerCase();
			return (filename.endsWith(".okm")||filename.endsWith(".map")||filename.endsWith(".tfw")||filename.endsWith(".jpw")||
                    filename.endsWith(".tfwx")||filename.endsWith(".tif")||filename.endsWith(".tiff")||filename.endsWith(".pgw")||filename.endsWith(".kap"));
        }

        @Override
        public String getDescription() {
            return "*.map, *.pgw, *.tfw, *.jpw, *.kap, *.tif, *.okm";
        }
    }

    /**
     * java.io variant for File.listFiles; unlike the Swing filter it does not accept directories.
     */
    public static class MyFilterMap2 implements java.io.FileFilter {

        @Override
        public boolean accept(File file) {
		    String filename = file.getName().toLowerCase();
			return (filename.endsWith(".okm")||filename.endsWith(".map")||filename.endsWith(".tfw")||filename.endsWith(".jpw")||
                    filename.endsWith(".tfwx")||filename.endsWith(".tif")||filename.endsWith(".tiff")||filename.endsWith(".pgw")||filename.endsWith(".kap"));
        }
    }
    
    /**
     * Matches only the exact, case-sensitive name OruxMapsImages.db.
     */
    public static class MyFilterMapDB implements java.io.FileFilter {

        @Override
        public boolean accept(File file) {
            String filename = file.getName();
            return (filename.equals("OruxMapsImages.db"));
        }
    }

    
        /**
         * Swing chooser filter for image files; directories are accepted so the user can browse
         * into them.
         */
        public static class MyFilterImage extends javax.swing.filechooser.FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            String filename = file.getName().toLowerCase();
            return (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".bmp")
                   || filename.endsWith(".tiff")|| filename.endsWith(".tif")|| filename.endsWith(".gif"));
        }

        @Override
        public String getDescription() {
            return "*.jpg, *.bmp, *.png, *.jpeg, *.gif, *.tif";
        }
    }

       /**
        * Deletes depth-first: children go before their parent, and the first child that cannot be
        * deleted makes the method return false, leaving the remaining entries in place.
        */
       public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }


   public static class MyFilterDir implements java.io.FileFilter {

        @Override
        public boolean accept(File file) {
            return file.isDirectory();

        }
   }

   /**
    * cal must be a directory; otherwise, or if no entry matches, the result is null. The file
    * listing is the outer loop, so the first listed file matching any suffix wins, and the
    * returned name uses the caller's casing: root "mapa" with an entry "MAPA.PNG" returns
    * "mapa.png".
    */
   public static String buscaImagen(File cal, String root, String[] imageType){
       if (cal!=null&&cal.isDirectory()){
           for (File f:cal.listFiles()){
                for (String s:imageType){
                    String test=(root+s).toLowerCase();
                    if (test.equals(f.getName().toLowerCase())) return root+s;
                }
           }
       }
       return null;
   }
      /**
     * Given a parent component, open a dialog that allows the user to select
     * a directory.
     * @param parent the component from which to position the dialog
     * @param inicio the directory the dialog starts in
     * @return the selected directory, or null if no selection was made
     */

    public static File seleccionaDirectorio( Component parent, String inicio) {
            JFileChooser fileChooser = new JFileChooser();
            // Pre-selecting "." inside inicio makes the chooser open showing that directory.
            fileChooser.setSelectedFile(new File(inicio+File.separator+"."));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Removing the All Files filter leaves only directory selection in the dialog.
            fileChooser.setAcceptAllFileFilterUsed(false);
            int i= fileChooser.showOpenDialog(parent );
            if ( i == JFileChooser.APPROVE_OPTION ){
                return fileChooser.getSelectedFile();
            }
        return null;
    }

}
