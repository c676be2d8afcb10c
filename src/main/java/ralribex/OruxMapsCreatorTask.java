/*
 * Cuts a large source image into 512×512 tiles for OruxMaps, one zoom layer per selected entry of
 * mc.capas, and then writes the map's calibration file. It runs as a background Task whose result
 * is a numeric status code, with 0 meaning success. doInBackground creates the folders, reads the
 * image in horizontal strips at most 8192 pixels wide, and scales each strip down for higher
 * layers. It hands every tile to writeTile. The startMapCreation, writeTile, initDirectories and
 * finishMapCreation hooks let the nested subclass store tiles in an SQLite database instead of as
 * files.
 */
package ralribex;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import ralribex.calculadora.MapaOruxMaps;
import ralribex.utilidades.ImageUtils;
import ralribex.utilidades.OruxMapsWriter;
import ralribex.utilidades.SqliteManager;

public class OruxMapsCreatorTask extends org.jdesktop.application.Task<Object, Void> {
    public static final int IMG_SIZE = 512;
    protected MapaOruxMaps mc;
    private String format;
    private float quality;
    /**
     * Formats zoom levels as two digits in folder and tile names, so zoom 7 becomes "07".
     */
    private static final DecimalFormat formatter00 = new DecimalFormat("00");
    /**
     * When true, no tiles are produced: only finishMapCreation runs, after the image size is read.
     */
    protected boolean soloOtrk;

    public OruxMapsCreatorTask(org.jdesktop.application.Application app, MapaOruxMaps mc, String format, float quality, boolean soloOtrk) {
        super(app);
        this.mc = mc;
        this.quality = quality;
        this.format = format;
        this.soloOtrk = soloOtrk;
    }

    /**
     * For each selected layer k, creates "<map>/<map> ZZ" and its "set" subfolder, where ZZ is
     * nivelZoom - k. For example, nivelZoom 15 and k 2 give "13". Both mkdir calls always run, and
     * any false result (including a folder that already exists) makes the whole result false.
     */
    protected boolean initDirectories() {
        boolean res = true;
        for (int k = 0; k < mc.capas.length; k++) {
            if (mc.capas[k]) {
                String destFinalImg = mc.dirDest + File.separator + mc.nombreMapa + File.separator + mc.nombreMapa + " " + formatter00.format(mc.nivelZoom - k);
                res &= (new File(destFinalImg).mkdir());
                res &= (new File(destFinalImg + File.separator + "set").mkdir());
            }
        }
        return res;
    }

    /**
     * Hook called once before any tile is written; a non-zero result aborts doInBackground with
     * that code.
     */
    protected int startMapCreation() {
        return 0;
    }

    /**
     * Writes one tile as "<map> ZZ_i_j" plus mc.file_ext inside the layer's "set" folder, reusing
     * the same writer by resetting its output each time.
     */
    protected void writeTile(ImageWriter writer, BufferedImage bi2, ImageWriteParam iwparam, int i, int j, int z) throws Exception {
        File outputfile = new File(mc.dirDest + File.separator + mc.nombreMapa + File.separator + mc.nombreMapa + " " + formatter00.format(z) + File.separator + "set" + File.separator + mc.nombreMapa + " " + formatter00.format(z) + "_" + i + "_" + j + mc.file_ext);
        ImageOutputStream imgOut = ImageIO.createImageOutputStream(outputfile);
        writer.setOutput(imgOut);
        writer.write(null, new IIOImage(bi2, null, null), iwparam);
        imgOut.close();
    }

    /**
     * Returns 4 if writing the calibration file throws, otherwise 0.
     */
    protected int finishMapCreation() {
        try {
            OruxMapsWriter.creaOtrk2(mc, mc.dirDest);
        } catch (Exception e) {
            return 4;
        }
        return 0;
    }
    /**
     * Maximum width of the strip read from the source at once, which bounds the memory used by one
     * decoded region.
     */
    private final int MAX_W = 8192;

    protected Object doInBackground() throws Exception {

        String dirDestino = mc.dirDest + File.separator + mc.nombreMapa;
        // Status codes: 5 map folder exists, 2 folder creation failed, 1 image size unreadable, 3
        // tiling error, 333 out of memory, 4 calibration failure, 99 database setup failure, 44
        // success but compression settings ignored.
        if ((new File(dirDestino).exists()) && (new File(dirDestino).isDirectory())) {
            return 5; // el directorio del mapa ya existe
        }

        boolean success = new File(dirDestino).mkdir();
        success = success && initDirectories();

        if (!success) { //***aqui hay que aclarar el fallo
            return 2; // error en el mkdir
        }

        boolean falloCompresion = false;
        ImageInputStream imageStream = null;
        ImageReader reader = null;
        ImageReadParam param = null;
        BufferedImage bi = null;
        try {

            int[] sizeImg = ImageUtils.leeImagenDim(new File(mc.dirImg));
            if (sizeImg[0] + sizeImg[1] <= 0) {
                return 1; //Error leyendo la imagen
            }
            int img_h = sizeImg[1];
            int img_w = sizeImg[0];

            // Tile counts at full resolution; an image 1000 pixels wide gives x = 999 / 512 = 1,
            // so two columns.
            int x = (img_w - 1) / IMG_SIZE; //indice del ultimo tile_x
            int y = (img_h - 1) / (IMG_SIZE); //indice del ultimo tile_y
            mc.numXimg = x + 1;
            mc.numYimg = y + 1;
            if (mc.anchoImagen == 0 || mc.altoImagen == 0) {
                mc.anchoImagen = img_w; //en m.original
                mc.altoImagen = img_h;
            }
            //bucle para cada capa: por cada una leo la imagen que la escala corresponde y se corta por yjx tiles de 512x512

            if (!soloOtrk) {



                // If no writer exists for the format, next() throws and the outer catch returns 3.
                ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
                ImageWriteParam iwparam = writer.getDefaultWriteParam();
                try {
                    // Writers that cannot compress, or a quality outside 0 to 1, throw here;
                    // default parameters are then used and the run ends with 44 instead of 0.
                    iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwparam.setCompressionQuality(quality);
                } catch (Exception e) {
                    iwparam = writer.getDefaultWriteParam();
                    falloCompresion = true;
                }
                int temp = startMapCreation();
                if (temp != 0) {
                    return temp;
                }
                // Source pixels per tile pixel for the current layer; layer k uses 2^k.
                int factor = 1;
                int j;
                for (int k = 0; k < mc.capas.length; k++) {
                    if (mc.capas[k]) {
                        for (j = 0; j <= y; j++) {
                            // Index of the last strip; a width of 20000 gives 2, i.e. strips
                            // starting at 0, 8192 and 16384, the last one 3616 wide.
                            int kk = (img_w - 1) / MAX_W;
                            for (int kkk = 0;kkk <= kk;kkk++) {
                                imageStream = ImageIO.createImageInputStream(new File(mc.dirImg));
                                Iterator<ImageReader> it = ImageIO.getImageReaders(imageStream);
                                // Tries each reader in turn. After a failure the stream is closed
                                // and reopened because the failed reader may have consumed it.
                                while (it.hasNext()) {
                                    try {
                                        reader = it.next();
                                        param = reader.getDefaultReadParam();
                                        reader.setInput(imageStream);
                                        // Reads the strip covering tile row j at this layer's
                                        // scale: 512 * factor source rows tall and up to MAX_W
                                        // wide.
                                        param.setSourceRegion(new Rectangle(kkk * MAX_W, j * IMG_SIZE * factor, (MAX_W * (kkk + 1) < img_w) ? MAX_W : img_w - MAX_W * kkk, IMG_SIZE * factor));
                                        bi = reader.read(0, param);
                                    } catch (Exception e) {
                                        imageStream.close();
                                        imageStream = ImageIO.createImageInputStream(new File(mc.dirImg));
                                        bi = null;
                                        continue;
                                    }
                                    break;
                                }
                                // A reader that fails leaves bi null, so if the last reader tried
                                // also fails, the tile pass is abandoned and the outer catch
                                // returns 3.
                                if (bi == null) {
                                    throw new Exception("error leyendo imagen");
                                }

                                // Index of the last tile inside this strip. For factor 1 and the
                                // 3616-pixel strip above, it is 3615 / 512 = 7, giving eight
                                // tiles.
                                x = ((img_w - kkk*MAX_W) > MAX_W) ? (MAX_W-1) / (IMG_SIZE * factor) : (img_w - kkk * MAX_W - 1) / (IMG_SIZE * factor);
                                for (int i = 0; i <= x; i++) {
                                    BufferedImage bi2 = new BufferedImage(IMG_SIZE, IMG_SIZE, BufferedImage.TYPE_3BYTE_BGR);
                                    java.awt.Graphics2D g2 = bi2.createGraphics();
                                    // Edge tiles only partly covered by the image keep this
                                    // background colour in the uncovered area.
                                    g2.setBackground(new Color(203, 211, 243));

                                    g2.clearRect(0, 0, IMG_SIZE, IMG_SIZE);

                                    // Source width and height still inside the image for this
                                    // tile; for a 1000-pixel width, tile i = 1 gets 488 pixels.
                                    int size_w = img_w > (i + 1) * IMG_SIZE * factor + kkk * MAX_W ? IMG_SIZE * factor : img_w - (i * IMG_SIZE * factor + kkk * MAX_W);
                                    int size_h = img_h > (j + 1) * IMG_SIZE * factor ? IMG_SIZE * factor : img_h - j * IMG_SIZE * factor;

                                    // Shrinks the source block by factor into the top-left of the
                                    // tile.
                                    g2.drawImage(bi, 0, 0, size_w / factor, size_h / factor, i * IMG_SIZE * factor, 0, i * IMG_SIZE * factor + size_w, size_h, null);

                                    // Converts the strip-local column into a column across the
                                    // whole image; at factor 1, strip 2 tile 7 becomes column 39.
                                    writeTile(writer, bi2, iwparam, i + kkk * MAX_W / (IMG_SIZE * factor), j, mc.nivelZoom - k);

                                    // Percentage of this layer's tiles done so far, restarting for
                                    // each layer. With 2 rows, 1 strip and 2 columns, the first
                                    // tile gives 25 and the last gives 100.
                                    int iii = ((j * (kk + 1) * (x + 1)) + kkk * (x + 1) + i + 1) * 100 / ((y + 1)*(kk + 1) * (x + 1));
                                    setProgress(iii);
                                }
                                reader.dispose();
                                imageStream.close();
                                // Releases the decoded strip before the next one is read.
                                System.gc();
                            }

                        }
                    }
                    // Doubles even for unselected layers, so layer k always keeps scale 1/2^k.
                    // Recomputes the last row index, so a height of 3000 gives 2 at factor 2.
                    factor *= 2;
                    y = (img_h - 1) / (IMG_SIZE * factor);
                }


                if (writer != null) {
                    writer.dispose();
                }
            }

            // Also runs when soloOtrk skipped tiling, so the calibration file is written in both
            // modes.
            int ret = finishMapCreation();
            if (ret > 0) {
                return ret;
            }

        } catch (Throwable e1) {
            // Closes a stream left open by an exception midway through a strip.
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (Exception e) {
                    // ya estaba cerrado
                }
            }
            if (e1 instanceof OutOfMemoryError) {
                return 333;
            }
            return 3; // error creando los tiles
        }
        // Reported only when everything else succeeded, so that earlier error codes take
        // precedence.
        if (falloCompresion) {
            return 44;
        }
        return 0;
    }

    // Variante que guarda los tiles en una base de datos sqlite
    public static class OruxMapsCreatorSqliteTask extends OruxMapsCreatorTask {

        /**
         * Reused buffer that receives each encoded tile before it is handed to the database.
         */
        private ByteArrayOutputStream bao = new ByteArrayOutputStream(32768);
        private SqliteManager sqlite;

        public OruxMapsCreatorSqliteTask(org.jdesktop.application.Application app, MapaOruxMaps mc, String format, float quality, boolean soloOtrk) {
            super(app, mc, format, quality, soloOtrk);
        }
        @Override
        protected boolean initDirectories(){
            return true;
        }
        @Override
        protected int startMapCreation() {
            // Loads the driver and sums the tiles of all selected layers before passing the total
            // to initMapCreation. With a 3000×1000 image and layers 0 and 1, that is 6×2 + 3×1 =
            // 15. Any exception yields 99.
            sqlite = new SqliteManager(mc);
            try {
                int tiles = 0;
                SqliteManager.loadDriver();
                int factor = 1;
                for (int k = 0; k < mc.capas.length; k++) {
                    if (mc.capas[k]) {
                        tiles += (((mc.anchoImagen / factor - 1) / IMG_SIZE) + 1) * (((mc.altoImagen / factor - 1) / IMG_SIZE) + 1);
                    }
                    factor *= 2;
                }
                sqlite.initMapCreation(tiles);
                return 0;
            } catch (Exception e) {
                return 99;
            }
        }

        @Override
        protected void writeTile(ImageWriter writer, BufferedImage bi2, ImageWriteParam iwparam, int i, int j, int z) throws Exception {
            // Closing the memory-cached stream flushes the encoded bytes into bao, so close must
            // come before toByteArray. reset empties the buffer so the next tile does not carry
            // these bytes.
            ImageOutputStream imgOut = new MemoryCacheImageOutputStream(bao);
            writer.setOutput(imgOut);
            writer.write(null, new IIOImage(bi2, null, null), iwparam);
            imgOut.close();
            sqlite.createTile(i, j, z, bao.toByteArray());
            bao.reset();
        }

        @Override
        protected int finishMapCreation() {
            // In soloOtrk mode startMapCreation never ran and sqlite is null, so the database step
            // is skipped.
            if (!soloOtrk) {
                sqlite.finishMapCreation();
            }
            try {
                OruxMapsWriter.creaOtrk3(mc, mc.dirDest);
            } catch (Exception e) {
                return 4;
            }
            return 0;
        }
    }
}
