/*
 * Entry point that converts a map from the command line when arguments are given, and otherwise
 * starts the desktop application with RalriBexView as its main frame. On the command line, extrae
 * reads "-name=value" options, and calibration comes either from a file read by
 * extraeMapCalibration2 or from reference points parsed by leeCoord. Name, datum, projection,
 * output format and destination are then applied, CalibradorMapa calibrates the map to WGS84, and
 * an OruxMapsCreatorTask, or its sqlite variant, builds the map. When that task succeeds the JVM
 * exits with the task's result. Failures are raised as MyException carrying a numeric code, which
 * main prints and uses as the exit status.
 */
package ralribex;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import ralribex.calculadora.CalibradorMapa;
import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.ProjectionAdmin;
import ralribex.utilidades.CoordUtil;
import ralribex.utilidades.FileUtils;
import ralribex.utilidades.GeoTiffReader;
import ralribex.utilidades.ImageUtils;
import ralribex.utilidades.KapReader;
import ralribex.utilidades.OkmReader;
import ralribex.utilidades.OziReader;
import ralribex.utilidades.StringUtil;
import ralribex.utilidades.TfwReader;

/**
 * The main class of the application.
 */
public class RalriBexApp extends SingleFrameApplication {

    /**
     * Datum indexes looked up once when the class loads; commandline compares the map's datum with
     * them to choose a calibration route.
     */
    private static int ch1903 = DatumAdmin.busca("CH-1903Swiss");
    private static int rd = DatumAdmin.busca("RijksdriehoeksmetingNederland");
    private static final boolean DEBUG = false;
    
    /**
     * Steps run in a fixed order: help, calibration source, name, datum and projection overrides,
     * output options, calibration, zoom layers, and finally the conversion task.
     */
    private static void commandline(String[] args) throws MyException{
        MapaOruxMaps mc = null;
        // A bare "-h" still counts, because extrae returns the whole argument when no value
        // follows.
        String h = extrae(args, "h");
        if (h!=null){
            printHelp();
            return;
        }
        // When "-c" is present the map comes from the calibration file and "-r" is never read.
        String cal = extrae(args, "c");
        if (cal!=null){
            String img = extrae(args, "i");
            mc = extraeMapCalibration2(cal, img);
        }else{
            String puntos = extrae(args, "r");
            if (puntos==null)
                throw new MyException("1008");
            // Points are separated by ';' and fields by ','. For example
            // "geo,0,0,2.5,41.3;grid,800,600,431000,4580000,N" gives two points. An entry with
            // fewer than five fields, or one that leeCoord can't read, is skipped.
            String[] arrPuntos=puntos.split(";");
            ArrayList<PuntoCalibracionMapa> p = new ArrayList<PuntoCalibracionMapa>();
            for (String s : arrPuntos){
                String[] temp=s.split(",");
                try{
                    // A grid entry also needs its sixth N/S field; without it leeCoord gets null
                    // for the hemisphere, returns null and the point is dropped.
                    PuntoCalibracionMapa pc = leeCoord(temp[0], temp[1], temp[2], temp[3], temp[4], temp.length==6?temp[5]:null);
                    if (pc!=null)
                        p.add(pc);
                }catch(Exception e){
                }
            }
            mc = new MapaOruxMaps();
            for (int i=0;i<p.size();i++)
                mc.puntosCalibracionA.add(p.get(i));
            mc.dirImg = extrae(args, "i");
            // Reads the dimensions of the image named by "-i" into mc; a width or height of zero
            // or less is reported as code 1003.
            ImageUtils.leeImagenDim(mc);
            if (mc.altoImagen<=0||mc.anchoImagen<=0)
                throw new MyException("1003");
            OziReader.recolocaPuntos(mc.puntosCalibracionA);
            
        }
        // "-n" overrides any name read from a calibration file; with neither source the run stops
        // with code 1009.
        String nombre = extrae(args, "n");
        if (nombre!=null)
            mc.nombreMapa = nombre;    
        else if (mc.nombreMapa==null)
            throw new MyException("1009");
        mc.nombreMapa = StringUtil.normalizaCadena(mc.nombreMapa);
            
        String datum = extrae(args, "d");
        if (datum!=null)
            mc.datum=DatumAdmin.busca(datum);
        
        String proj = extrae(args, "p");
        if (proj!=null) {
            // Only the text before the first comma selects the projection, and everything after it
            // is kept whole. For example "-p=LAMBERT CONFORMAL,22.2,120.333" gives projection
            // "LAMBERT CONFORMAL" and data "22.2,120.333".
            String[] params = proj.split(",");
            mc.proyeccion=ProjectionAdmin.projection(params[0]);
            if (params.length>1){
                mc.proyeccionData = proj.substring(params[0].length()+1);
            }
        }
        
        // "-sqlite" and "-otrk" are plain flags; any match, with or without a value, turns them
        // on.
        String sqlite = extrae(args, "sqlite");
        boolean sqliteformat=false;
        if (sqlite!=null)
            sqliteformat=true;
        
        String otrk = extrae(args, "otrk");
        boolean otrkfile=false;
        if (otrk!=null)
            otrkfile=true;
        
        // "-q" needs both a type and a quality. For example "-q=PNG,90" gives type PNG and quality
        // 0.9; without "-q" the output is JPEG at 0.85.
        String jpeg = extrae(args, "q");
        String tipo="JPEG";
        float calidad = 0.85f;
        if (jpeg!=null){
            String params[] = jpeg.split(",");
            tipo=params[0];
            calidad = Float.parseFloat(params[1])/100;
        }

        // Without "-o" the map is written beside the image, so "/maps/a.jpg" gives "/maps".
        String dest = extrae(args, "o");
        if (dest!=null)
            mc.dirDest=dest;
        else
            mc.dirDest=new File(mc.dirImg).getParent();

        // The projection is checked before calibration, which needs a known projection.
        if (mc.proyeccion==ProjectionAdmin.PROJECTION_UNKNOW)
                throw new MyException("1006");
        // CH-1903, or RD with the Dutch projection, is calibrated only from the A points. A first
        // point whose xLon is NaN is handled as a grid point and goes through calibraWGS84Grid;
        // otherwise calibraWGS84Geo is used.
        if (mc.datum==ch1903||(mc.datum==rd&&mc.proyeccion==ProjectionAdmin.PROJECTION_DUCH)){
                try{
                    if (Double.isNaN(mc.puntosCalibracionA.get(0).xLon)){
                        mc.puntosCalUser = mc.puntosCalibracionA;
                        CalibradorMapa.calibraWGS84Grid(mc);
                    }else{
                        mc.puntosCalUser=mc.puntosCalibracionA;
                        CalibradorMapa.calibraWGS84Geo(mc);
                    }
                }catch(Exception e){
                    throw new MyException("1007");
                }
        }else{
            // Outside those two cases a datum index of zero or less counts as unknown and stops
            // the run with code 1005.
            if (mc.datum<=0)
                throw new MyException("1005");
            try{
                // B points are preferred when coodenadasEsquinasOk accepts them, then A points as
                // grid or geo. Any exception here, including get(0) on an empty A list, becomes
                // code 1007.
                if (CalibradorMapa.coodenadasEsquinasOk(mc, mc.puntosCalibracionB)){
                    mc.puntosCalUser=mc.puntosCalibracionB;
                    CalibradorMapa.calibraWGS84Geo(mc);
                }else if (Double.isNaN(mc.puntosCalibracionA.get(0).xLon)){
                    mc.puntosCalUser = mc.puntosCalibracionA;
                    CalibradorMapa.calibraWGS84Grid(mc);
                }else{
                    mc.puntosCalUser=mc.puntosCalibracionA;
                    CalibradorMapa.calibraWGS84Geo(mc);
                }
            }catch(Exception e){
                throw new MyException("1007");
            }
        }
        
        //Niveles de Zoom
        String zooms = extrae(args, "z");
        // Layers match by exact text and are then kept only up to nivelZoom. For example
        // "-z=50,12.5" sets layers 1 and 3, and a nivelZoom of 2 then clears layer 3.
        if (zooms!=null){
            String params[] = zooms.split(",");
            mc.capas[1]=contiene(params, "50");
            mc.capas[2]=contiene(params, "25");
            mc.capas[3]=contiene(params, "12.5");
            mc.capas[4]=contiene(params, "6.25");
            for (int k=1;k<=4;k++)
                mc.capas[k]=mc.capas[k]&&((mc.nivelZoom-k)>=0);
        }
        checkComponentes();
        // Both task variants override succeeded the same way: the Integer result becomes the
        // process exit status.
        if (sqliteformat){
            org.jdesktop.application.Task t2 = new OruxMapsCreatorTask.OruxMapsCreatorSqliteTask(RalriBexApp.getInstance(RalriBexApp.class), mc, tipo, calidad, otrkfile){
                @Override protected void succeeded(Object value){
                    notifyEndConversion((Integer) value);
                }                    
            };
            t2.execute();
        }else{
            org.jdesktop.application.Task t = new OruxMapsCreatorTask(RalriBexApp.getInstance(RalriBexApp.class), mc, tipo, calidad, otrkfile){
                @Override protected void succeeded(Object value){
                    notifyEndConversion((Integer) value);
                }                    
            };
            t.execute();
        }
    }
    /**
     * Pixel x and y are parsed as integers. A first field of exactly "geo" reads longitude and
     * latitude through CoordUtil and rejects a latitude above 90 or a longitude above 180 in
     * absolute value. Any other first field reads easting and northing, and the point is northern
     * only for "N" in any case. For example geo, 10, 20, 2.5, 41.3 gives x=10, y=20, xLon=2.5,
     * yLat=41.3. Every parse or range failure returns null rather than throwing.
     */
    private static PuntoCalibracionMapa leeCoord(String geo, String jtfx, String jtfy, String jtfLon,
            String jtfLat, String jcb) {
        PuntoCalibracionMapa pt = null;
        try {
            pt = new PuntoCalibracionMapa();
            pt.y=Integer.parseInt(jtfy);
            pt.x=Integer.parseInt(jtfx);
            if (geo.equals("geo")){
                pt.yLat = CoordUtil.leeCoordenada(jtfLat);
                pt.xLon = CoordUtil.leeCoordenada(jtfLon);
                if (Math.abs(pt.yLat)>90||Math.abs(pt.xLon)>180)
                    throw new Exception();
            }else{
                pt.yNorth = Double.parseDouble(jtfLat);
                pt.xEast = Double.parseDouble(jtfLon);
                pt.northing = jcb.equalsIgnoreCase("N");
            }
        }catch (Exception e) { pt = null; }
        return pt;
    }

    private static void notifyEndConversion(int result){
        System.exit(result);
    }
    private static boolean checkComponentes(){
        return true;
    }
    /**
     * Comparison is exact text equality, so "12.50" does not match "12.5".
     */
    private static boolean contiene(String[] vals, String val){
        for (String s : vals)
            if (s.equals(val))
                return true;
        return false;
        
    }
    
    /**
     * The first argument that starts with "-" plus the name and is either exactly that or followed
     * by "=" wins. For example "-i=/tmp/a.jpg" gives "/tmp/a.jpg", and a bare "-sqlite" gives
     * "-sqlite" itself. "-input" does not match "i", because the character after "-i" is not "=".
     */
    private static String extrae(String args[], String param){
        String check ="-"+param;
        for (String s : args){
            if (s.startsWith(check))
                if (s.length()==check.length())
                    return s;
                else if (s.charAt(check.length())=='=')
                    return s.substring(check.length()+1);
        }
        return null;
    }
    
    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        show(new RalriBexView(this));
    }

    /**
     * Initializes the specified window; no additional configuration is done here.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of RalriBexApp
     */
    public static RalriBexApp getApplication() {
        return Application.getInstance(RalriBexApp.class);
    }
    private static void test(String[] s){
        try{
            commandline(s);
        } catch(MyException ex){
            System.out.println(ex.getMessage());
        }
    }
    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // Any argument selects command-line mode. A MyException message is printed with its text
        // and used as the exit status; for example code 1005 prints "1005-->Error: Unknown datum!"
        // and exits with 1005.
        if(args != null && args.length>0){
            try{
                commandline(args);
            } catch(MyException ex){
                System.out.println(ex.getMessage()+"-->" + ex.toString());
                System.exit(Integer.parseInt(ex.getMessage()));
            }
        }else   
            launch(RalriBexApp.class, args);
    }
    
    /**
     * The message must be an integer code, since both toString and main parse it. Only codes 1001
     * to 1009 have text; any other code gives an empty string.
     */
    private static class MyException extends Exception{
        public MyException (String msg){
            super(msg);
        }
        @Override
        public String toString(){
            switch (Integer.parseInt(this.getMessage())){
                case 1001:
                    return "Error: Can not find calibration file!";
                case 1002:
                    return "Error: Can not read calibration file!";
                case 1003:
                    return "Error: Can not find image file!";
                case 1004:
                    return "Error: Calibration format not supported!";
                case 1005:
                    return "Error: Unknown datum!";
                case 1006:
                    return "Error: Unknown projection!";
                case 1007:
                    return "Error: Calibrating the map!";
                case 1008:
                    return "Error: Reading calibration points!";
                case 1009:
                    return "Error: Map name not found!";
                default:
                    return "";
            }
        }
    }
    /**
     * Only prints the usage text; commandline returns right after it, so no conversion runs.
     */
    private static void printHelp(){
        System.out.println("Usage: java -Xmx512m -jar [options]\n" +
                "options (if not present, windows version started):\n" +
                "-c='calibration file path' -->can read .map, .tfw, .jpw, .pgw, .tfwx, .tif, .kap files\n" +
                "-n='map name' -->mandatory if no -c param\n" +
                "-r='reference points' -->mandatory if no -c param, ignored if -c exists; format: [geo|grid],x,y,lon_east,lat_north[,[N|S]]\n" +
                "-i='image file path' -->optional; needed if the image file can not be found calibration file\n" +
                "-d='datum' -->optional; needed if the datum can not be found inside calibration file. Must be taken from datums.txt file.\n" +
                "\t\texample, if we want to use Adindan|Burkina Faso|Clarke 1880|-118.000000|-14.000000|218.000000|0.000000|0.000000|0.000000|0.000000 datum:\n" +
                "\t\t-d='AdindanBurkina Faso' -->two values (datum name + region without | symbol)\n" +
                "-p='projection plus projection data' -->optional; needed if the projection can not be found inside calibration file.\n" +
                "\t\tsupported projection + parameters, examples:\n" +
                "\t\t//'FLAT EARTH'\n" +
                "\t\t//'UTM,33' --> zone\n" +
                "\t\t//'MERCATOR,0.0' --> lon0\n" +
                "\t\t//'SWISS GRID'\n" +
                "\t\t//'LATITUDE/LONGITUDE'\n" +
                "\t\t//'IRISH GRID'\n" +
                "\t\t//'RD GRID'\n" +
                "\t\t//'LAMBERT CONFORMAL,22.2,120.333,10.0,30.0,5000000.0,10000000.0' -->lat0, lon0, par1, par2, falsE, falsN\n" +
                "\t\t//'TRANSVERSE MERCATOR,12.2,12.55,0.9996,0.0,0.0' -->lon0, lat0, k, falsE, falsN\n" +
                "\t\t//'AMERICAN POLYCONIC,-110.0,0.0,0.0' -->lon0, falsE, falsN\n" +
                "\t\t//'EQUIRECTANGULAR,45.0' -->lat0\n" +
                "-sqlite -->optional, will create sqlite map (recommended)\n" +
                "-otrk -->optional, will create only calibration file\n" +
                "-q=[JPEG|PNG],[0-100] -->optional, default (JPEG,85) map format & quality; example -q=JPEG,85\n" +
                "-o='path to destination directory' -->optional, if not present the map will be created where the image is found\n" +
                "-z=[50,][25,][12.5][6.25] -->optional; zoom levels added\n" +
                "-h -->prints this help ");
    }

    /**
     * Chooses a reader by file-name ending. A .map or okm file is read first, and its image is
     * then found by base name unless "-i" is given. The tfw, pgw, tfwx, jpw and kap files need the
     * image dimensions before reading. A tif or tiff file serves as its own image. Any other
     * ending gives code 4.
     */
    private static MapaOruxMaps extraeMapCalibration2(String cal, String imagen) throws MyException {
        MapaOruxMaps mc2 = null;
        File ficheroCal=new File(cal);
        if (!ficheroCal.exists())
            throw new MyException("1001");
        int[] imagem;
        if (ficheroCal.toString().toLowerCase().endsWith(".map")){
            try{
                mc2 = OziReader.lee(ficheroCal);
            }catch(Exception ex){
                throw new MyException ("1002");
            }
            // The image is searched for in the calibration file's folder under the same base name,
            // with the four-character ".map" suffix removed.
            if (imagen==null)
                imagen = ficheroCal.getParent()+File.separator+FileUtils.buscaImagen(ficheroCal.getParentFile(), ficheroCal.getName().substring(0, ficheroCal.getName().length()-4), FileUtils.imageType);
            imagem=ImageUtils.leeImagenDim(new File(imagen));
            if (imagem[0]<1)
                throw new MyException("1003");
            mc2.anchoImagen=imagem[0];mc2.altoImagen=imagem[1];
            // The .map path passes both point lists to recolocaPuntos; the okm path below passes
            // only the A list.
            OziReader.recolocaPuntos(mc2.puntosCalibracionA);
            OziReader.recolocaPuntos(mc2.puntosCalibracionB);
        }else if (ficheroCal.toString().toLowerCase().endsWith("tfw")||
                ficheroCal.toString().toLowerCase().endsWith("pgw")||
                ficheroCal.toString().toLowerCase().endsWith("tfwx")||
                ficheroCal.toString().toLowerCase().endsWith("jpw")||
                ficheroCal.toString().toLowerCase().endsWith("kap")){
            if (imagen==null){
                // The extension is removed together with its dot, so "a.tfwx" and "a.jpw" both
                // give "a".
                int i = ficheroCal.toString().toLowerCase().endsWith("tfwx")?5:4;
                imagen = FileUtils.buscaImagen(ficheroCal.getParentFile(), ficheroCal.getName().substring(0, ficheroCal.getName().length()-i), FileUtils.imageType);
                if (imagen==null)
                    throw new MyException("3");
                imagen = ficheroCal.getParentFile().getAbsolutePath()+File.separator+imagen;
            }
            int[] dim = ImageUtils.leeImagenDim(new File(imagen));
            // A width of -1 means the image could not be read, so the run stops with code 3 before
            // the reader runs.
            if (dim[0]==-1)
                throw new MyException ("3");
            // the reader computes the calibration from the file and the image dimensions
            if (ficheroCal.toString().toLowerCase().endsWith("tfw")||
                    ficheroCal.toString().toLowerCase().endsWith("pgw")||
                    ficheroCal.toString().toLowerCase().endsWith("tfwx")||
                    ficheroCal.toString().toLowerCase().endsWith("jpw")){
                try{
                    mc2 = TfwReader.lee(ficheroCal, dim[0], dim[1]);
                }catch(Exception ex){
                    throw new MyException("2");
                }
            }else{
                try{
                    mc2 = KapReader.lee(ficheroCal, dim[0], dim[1]);
                }catch(Exception ex){
                    throw new MyException("2");
                }
            }
        }else if (ficheroCal.getName().toLowerCase().endsWith("tif")||ficheroCal.getName().toLowerCase().endsWith("tiff")){
            try{
                mc2 = GeoTiffReader.lee(ficheroCal);
            }catch(Exception ex){
                throw new MyException("2");
            }
            if (imagen==null)
                imagen = ficheroCal.toString();
        }else if (ficheroCal.getName().toLowerCase().endsWith("okm")){
            try{
                mc2 = OkmReader.lee(ficheroCal);
            }catch(Exception ex){
                throw new MyException("1002");
            }
            if (imagen==null)
                imagen = ficheroCal.getParent()+File.separator+FileUtils.buscaImagen(ficheroCal.getParentFile(), ficheroCal.getName().substring(0, ficheroCal.getName().length()-4), FileUtils.imageType);
            imagem=ImageUtils.leeImagenDim(new File(imagen));
            if (imagem[0]<1)
                throw new MyException("1003");
            mc2.anchoImagen=imagem[0];mc2.altoImagen=imagem[1];
            OziReader.recolocaPuntos(mc2.puntosCalibracionA);

        }else
            throw new MyException("4");
        // dirImg is set on every path and later gives the default destination folder.
        mc2.dirImg=imagen;
        return mc2;
    }
}
