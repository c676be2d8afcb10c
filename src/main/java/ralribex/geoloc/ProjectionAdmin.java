/*
 * Turns projection names and calibration text into integer projection codes, then builds
 * ProjectionImpl objects from those codes. determinaProjection maps an external projection name,
 * plus its parameter text for Transverse Mercator, to a code. parametriza reorders raw
 * comma-separated parameters into the compact string that getProjection later splits.
 * getProjection packs the parsed values into ParametrosProyeccion.param in a fixed order, and
 * dameProjectionImpl casts them back by position to call the matching constructor, so the two
 * orders must stay in step. All members are static and share no mutable state.
 */
package ralribex.geoloc;

import java.util.ArrayList;

import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.Ellipsoid;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.projection.AmericanPolyconicProjection;
import ralribex.geoloc.projection.FlatEarth;
import ralribex.geoloc.projection.GdcToUtmConverter;
import ralribex.geoloc.projection.LambertAzimutal1;
import ralribex.geoloc.projection.LambertConformal;
import ralribex.geoloc.projection.LatLonProjection;
import ralribex.geoloc.projection.Mercator;
import ralribex.geoloc.projection.RDGrid;
import ralribex.geoloc.projection.SwissGrid;
import ralribex.geoloc.projection.TransverseMercator;
import ralribex.geoloc.projection.UtmProjection;

public class ProjectionAdmin {

  /**
   * Origin code for determinaProjection; the only other origin it handles is the literal 1.
   */
  public static final int ORIGEN_OZI = 0;

  /**
   * Each code is also the index of its entry in PROJECTIONS_NAME and PROJECTIONS_TITLE, so a new
   * code needs an entry at the same position in both arrays.
   */
  public static final int PROJECTION_UNKNOW = 0;
  public static final int PROJECTION_FLAT = 1;
  public static final int PROJECTION_UTM = 2;
  public static final int PROJECTION_MERCATOR = 3;
  public static final int PROJECTION_SWISS_GRID = 4;
  public static final int PROJECTION_LONGITUDE_LATITUDE = 5;
  public static final int PROJECTION_IRISH_GRID = 6;
  public static final int PROJECTION_DUCH = 7;
  public static final int PROJECTION_LAMBERTCONFORMAL = 8;
  public static final int PROJECTION_TRANSVERSEMERCATOR = 9;
  public static final int PROJECTION_AMERICANPOLYCONIC = 10;
  public static final int PROJECTION_EQUIRECTANGULAR = 11;
  public static final int PROJECTION_LAMBERTAZIMUTAL = 12;

  public static final String[] PROJECTIONS_NAME = {"UNKNOW","Flat Earth","UTM","Mercator",
      "(SUI) Swiss Grid","Latitude/Longitude","(IG) Irish Grid","Rijksdriehoeksmeting"
      ,"LambertConformalConic","Transverse Mercator","American Polyconic","Equirectangular"
      ,"(A)Lambert Azimuthual Equal Area"};

  public static final String[] PROJECTIONS_TITLE = {"UNKNOW","FLAT EARTH","UTM","MERCATOR",
      "SWISS GRID","LATITUDE/LONGITUDE","IRISH GRID","RD GRID"
      ,"LAMBERT CONFORMAL","TRANSVERSE MERCATOR","AMERICAN POLYCONIC","EQUIRECTANGULAR"
      ,"LAMBERT AZIMUTAL"};

  /**
   * Devuelve el codigo de proyeccion correspondiente a un titulo
   * @param s String
   * @return int
   */
  public static int projection(String s){
    // Exact, case-sensitive linear match on the titles, e.g. "RD GRID" gives 7; a null or
    // unmatched title falls through to PROJECTION_UNKNOW, as does "UNKNOW" itself.
    for(int i=0;i<PROJECTIONS_TITLE.length;i++){
      if (PROJECTIONS_TITLE[i].equals(s)) return i;
    } /* for */
    return PROJECTION_UNKNOW;
  }


  /**
   * Devuelve la proyeccion a partir de los datos de calibracion
   * @return ProjectionImpl
   */
  public static ProjectionImpl getProjection(MapaOruxMaps mc){
    // mc.datum indexes the datum table, and that datum's ellipsoid key selects the Ellipsoid
    // shared by the parametrised cases below.
    Ellipsoid ellips=Ellipsoid.getEllipsoid(DatumAdmin.dameDatums()[
        mc.datum].ellipsoid);
    ParametrosProyeccion params=new ParametrosProyeccion();
    // proyeccionData must parse as an integer zone. The first calibration point with a projected
    // easting keeps that zone and its northing value. Otherwise the first point with a longitude
    // gets its zone recalculated and yLat>=0 as the hemisphere. The fourth element must be a
    // Boolean for the cast in dameProjectionImpl. If no point qualifies, param stays null.
    if (mc.proyeccion==PROJECTION_UTM) {

      int zona = Integer.parseInt(mc.proyeccionData);
      for (int i = 0; i < mc.puntosCalUser.size(); i++) {
        if (! Double.isNaN(mc.puntosCalUser.get(i).xEast)) {
          Object[] o = {
              ellips.EquatorialRadius,
              1 / ellips.invFlatt,
              zona,
              mc.puntosCalUser.get(i).northing};
          params.param=o;
          break;
        }else if (! Double.isNaN(mc.puntosCalUser.get(i).xLon)) {
          Object[] o = {
              ellips.EquatorialRadius,
              1 / ellips.invFlatt,
              GdcToUtmConverter.recalculaZona(mc.puntosCalUser.get(i).xLon),
              mc.puntosCalUser.get(i).yLat>=0};
          params.param=o;
          break;
        } /* if */
      } /* for */

    } else if (mc.proyeccion== PROJECTION_LAMBERTCONFORMAL) {
      String[] parse;
      parse=mc.proyeccionData.split(",");
      // The string comes from parametriza as lat0,lon0,par1,par2,falseE,falseN; for example
      // "45,3,40,50,700000,6600000" gives lat0=45 and par1=40. Any other field count returns null
      // before parsing.
      if (parse.length!=6) return null;

      // true Lon
      double par1=Double.parseDouble(parse[2]);
      // y true lat
      double par2=Double.parseDouble(parse[3]);
      // lo lng
      double lon0=Double.parseDouble(parse[1]);
      // lat0
      double lat0=Double.parseDouble(parse[0]);
      // false easting
      double false_E=Double.parseDouble(parse[4]);
      // false nort
      double false_N=Double.parseDouble(parse[5]);
      Object[] o = {ellips,lat0,lon0,par1,par2,false_E,false_N};
      params.param=o;

    } else if (mc.proyeccion== PROJECTION_TRANSVERSEMERCATOR) {
      String[] parse;
      parse=mc.proyeccionData.split(",");
      // Expects lon0,lat0,k0,falseE,falseN, which is the order parametriza writes by swapping its
      // input fields 1 and 2. The array keeps the lon-before-lat order that dameProjectionImpl
      // reads.
      if (parse.length!=5) return null;
      // lng0
      double lon0=Double.parseDouble(parse[0]);
      // k0
      double k=Double.parseDouble(parse[2]);
      // lat0
      double lat0=Double.parseDouble(parse[1]);
      // false easting
      double false_E=Double.parseDouble(parse[3]);
      // false nort
      double false_N=Double.parseDouble(parse[4]);
      Object[] o = {ellips,lon0,lat0,k,false_E,false_N};
      params.param=o;

    } else if (mc.proyeccion==PROJECTION_AMERICANPOLYCONIC){
      String[] parse;
      parse=mc.proyeccionData.split(",");
      // Only lon0 and the false offsets are read; lat0 is fixed at 0 and is boxed as a Double like
      // the others.
      if (parse.length!=3) return null;
      // lng0
      double lon0=Double.parseDouble(parse[0]);
      // lat0
      double lat0=0;
      // false easting
      double false_E=Double.parseDouble(parse[1]);
      // false nort
      double false_N=Double.parseDouble(parse[2]);
      Object[] o = {ellips,lon0,lat0,false_E,false_N};
      params.param=o;

    } else  if (mc.proyeccion==PROJECTION_LAMBERTAZIMUTAL){
      String[] parse;
      parse=mc.proyeccionData.split(",");
      // no se implementa con ejes
      if (parse.length!=2) return null;
      // lng0
      double lon0=Double.parseDouble(parse[0]);
      // lat0
      double lat0=Double.parseDouble(parse[1]);
      Object[] o = {ellips,lon0,lat0};
      params.param=o;

    } else if (mc.proyeccion==PROJECTION_FLAT){
      // Takes the first two calibration points that have a longitude; it needs at least two of
      // them. The rotation is the bearing between their pixel positions minus the bearing between
      // their geographic positions, and the first point becomes the origin.
      int i;
      PuntoCalibracionMapa[] puntos=new PuntoCalibracionMapa[2];
      for (i=0;i<mc.puntosCalUser.size();i++){
        if (!Double.isNaN(mc.puntosCalUser.get(i).xLon)){
          if (puntos[0]==null) {
            puntos[0]=mc.puntosCalUser.get(i);
          }else{
            puntos[1]=mc.puntosCalUser.get(i);
            break;
          } /* if */
        }
      } /* for */
      double bear0=Ellipsoid.bearing(puntos[0].yLat, puntos[0].xLon, puntos[1].yLat, puntos[1].xLon);
      double bear1=Ellipsoid.bearing(puntos[0].x, puntos[0].y, puntos[1].x, puntos[1].y);
      Object[] o = {puntos[0].yLat,puntos[0].xLon, bear1-bear0};
      params.param=o;
    } else if (mc.proyeccion == PROJECTION_EQUIRECTANGULAR) {
      // proyeccionData is a single number, parsed with Double.parseDouble, so non-numeric text
      // throws NumberFormatException.
      params=new ParametrosProyeccion();
      Object[] o = {Double.parseDouble(mc.proyeccionData)};
      params.param = o;
    } else if (mc.proyeccion == PROJECTION_MERCATOR) {
      params=new ParametrosProyeccion();
      // The second Mercator parameter is always 0. parametriza writes "0.0" as the first parameter
      // for this projection.
      Object[] o = {Double.parseDouble(mc.proyeccionData),0D};
      params.param = o;
    } /* if */
    // Unknown, Swiss, lat/lon, Irish and Dutch codes leave param null; dameProjectionImpl does not
    // read it for those.
    return dameProjectionImpl(mc.proyeccion,params);
  }

  /**
   * devuelve la ProjectionImpl adecuada
   * @param proj int
   * @param param ParametrosProyeccion
   * @return ProjectionImpl
   */
  public static ProjectionImpl dameProjectionImpl(int proj, ParametrosProyeccion param){
    // Each case unboxes param.param by position with fixed casts, so an element of the wrong type
    // raises ClassCastException. Of the cases that read param, only Mercator tolerates a null
    // array.
    switch (proj){
      case PROJECTION_UNKNOW:
        return new FlatEarth();
      case PROJECTION_FLAT:
        return new FlatEarth(
              ( (Double) param.param[0]).doubleValue(),
              ( (Double) param.param[1]).doubleValue(),
              ( (Double) param.param[2]).doubleValue());
      case PROJECTION_UTM:
          return new UtmProjection(
            ( (Double) param.param[0]).doubleValue(),
            ( (Double) param.param[1]).doubleValue(),
            ( (Integer) param.param[2]).intValue(),
            ( (Boolean) param.param[3]).booleanValue());
      case PROJECTION_MERCATOR: {
        if (param.param == null) {
          return new Mercator(0, 0);
        }
        else {
          return new Mercator(
              ( (Double) param.param[0]).doubleValue(),
              ( (Double) param.param[1]).doubleValue());
        } /* if */
      }
      case PROJECTION_SWISS_GRID:
        return new SwissGrid();
      case PROJECTION_LONGITUDE_LATITUDE:
        // The plain lat/lon projection always uses 0, while the equirectangular case below passes
        // the parsed value to the same class.
        return new LatLonProjection(0);
      case PROJECTION_IRISH_GRID:
        // Irish Grid ignores param and builds a fixed ellipsoid and origin, converting the origin
        // degrees to radians here.
        return new TransverseMercator(
            new Ellipsoid(16, "Modified Airy", 6.37734E06, 0.00667054, 299.3249646),
            Math.toRadians( -8.), Math.toRadians( 53.5), 1.000035,
            200000., 250000.);
      case PROJECTION_DUCH:
        return new RDGrid();
      case PROJECTION_LAMBERTCONFORMAL:
        return new LambertConformal(
            ( (Ellipsoid) param.param[0]),
            ( (Double) param.param[1]).doubleValue(),
            ( (Double) param.param[2]).doubleValue(),
            ( (Double) param.param[3]).doubleValue(),
            ( (Double) param.param[4]).doubleValue(),
            ( (Double) param.param[5]).doubleValue(),
            ( (Double) param.param[6]).doubleValue());
      case PROJECTION_TRANSVERSEMERCATOR:
        // Only the origin longitude and latitude are converted to radians; scale and false offsets
        // pass through unchanged. American Polyconic below does the same.
        return new TransverseMercator(
            ((Ellipsoid) param.param[0]),
            Math.toRadians( ( (Double) param.param[1]).doubleValue()),
            Math.toRadians( ( (Double) param.param[2]).doubleValue()),
            ( (Double) param.param[3]).doubleValue(),
            ( (Double) param.param[4]).doubleValue(),
            ( (Double) param.param[5]).doubleValue());
      case PROJECTION_AMERICANPOLYCONIC:
        return new AmericanPolyconicProjection(
            ((Ellipsoid) param.param[0]),
            Math.toRadians( ( (Double) param.param[1]).doubleValue()),
            Math.toRadians( ( (Double) param.param[2]).doubleValue()),
            ( (Double) param.param[3]).doubleValue(),
            ( (Double) param.param[4]).doubleValue());
      case PROJECTION_EQUIRECTANGULAR:
        return new LatLonProjection(((Double) param.param[0]).doubleValue());
      case PROJECTION_LAMBERTAZIMUTAL:
        return new LambertAzimutal1(
            ((Ellipsoid) param.param[0]),
            ( (Double) param.param[1]).doubleValue(),
            ( (Double) param.param[2]).doubleValue());
      // Codes outside 0–12 yield null, which callers of getProjection receive as is.
      default: return null;
    } /* switch */
  }

  /**
   * Coje los parámetros de entrada y devuelve la parametrización necesaria
   * @param proj int
   * @param entrada String
   * @return String
   */
  public static String parametriza(int proj, String entrada, ArrayList<PuntoCalibracionMapa> puntos){
    // For UTM the first non-null point with an easting returns its grid text as is. Otherwise a
    // point with a longitude returns its recalculated zone; with neither, the result is "".
    String[] datos;
    String salida="";
    switch (proj){
      case PROJECTION_UTM:
        for(PuntoCalibracionMapa p:puntos) {
          if (p!=null){
            if (! Double.isNaN(p.xEast)) {
              return p.grid;
            }else if (! Double.isNaN(p.xLon)) {
              return String.valueOf(GdcToUtmConverter.recalculaZona(p.xLon));
            } /* if */
          } /* if */
        } /* for */
        break;
      case PROJECTION_LAMBERTCONFORMAL:
        datos=entrada.split(",");
        try{
          // Uses fields 1, 2, 4, 5, 6 and 7 of the input. An empty field 1 becomes the midpoint of
          // fields 6 and 7, e.g. 40 and 50 give "45.0", and empty false offsets become "0.0".
          // String.split drops trailing empty fields, so a short line or an unparsable number ends
          // in the catch and yields "".
          if (datos[1].equals("")) datos[1]=String.valueOf((Double.parseDouble(datos[6].trim())+Double.parseDouble(datos[7].trim()))/2);
          if (datos[4].equals("")) datos[4]="0.0";
          if (datos[5].equals("")) datos[5]="0.0";
          salida=datos[1].trim()+","+datos[2].trim()+","+datos[6].trim()+","+datos[7].trim()+","+datos[4].trim()+","+datos[5].trim();
        }catch (Exception e){
          salida="";
        } /* try */
        break;
      case PROJECTION_TRANSVERSEMERCATOR:
        datos=entrada.split(",");
        try {
          if (datos[1].trim().length()>=0 && datos[2].trim().length()>=0 && datos[3].trim().length()>=0 &&
              datos[4].trim().length()>=0 && datos[5].trim().length()>=0){
            // Writes field 2 before field 1, plus fields 3–5, matching the
            // lon0,lat0,k0,falseE,falseN order getProjection parses. Input with fewer fields
            // throws and yields "".
            salida=datos[2].trim()+","+datos[1].trim()+","+datos[3].trim()+","+datos[4].trim()+","+datos[5].trim();
          } /* if */
        } catch (Exception e) {
          salida="";
        } /* if */
        break;
        case PROJECTION_LAMBERTAZIMUTAL:
          datos=entrada.split(",");
          try {
            if (datos[1].trim().length()>=0 && datos[2].trim().length()>=0){
              // Again field 2 precedes field 1, producing the lon0,lat0 pair getProjection
              // expects.
              salida=datos[2].trim()+","+datos[1].trim();
            } /* if */
          } catch (Exception e) {
            salida="";
          } /* if */
          break;
      case PROJECTION_MERCATOR:
        // The input is ignored; getProjection reads this value back as the first Mercator
        // parameter.
        salida="0.0";
        break;
    } /* switch */
    // Codes without a case above return "", which getProjection splits into a single empty field.
    return salida;
  }

  /**
   * Determina la proyeccion a partir de un estandar
   * @param data String
   * @return int
   */
  public static int determinaProjection(String proj, String data, int origen){
    String[] datos;
    switch (origen){
      // Names must match exactly. Transverse Mercator is the only name whose parameter text is
      // examined.
      case ORIGEN_OZI:
        if (proj.equals("(UTM) Universal Transverse Mercator")) return PROJECTION_UTM;
        if (proj.equals("Mercator")) return PROJECTION_MERCATOR;
        if (proj.equals("(SUI) Swiss Grid")) return PROJECTION_SWISS_GRID;
        if (proj.equals("Latitude/Longitude")) return PROJECTION_LONGITUDE_LATITUDE;
        if (proj.equals("(IG) Irish Grid")) return PROJECTION_IRISH_GRID;
        if (proj.equals("(A)Lambert Azimuthual Equal Area")) return PROJECTION_LAMBERTAZIMUTAL;
        if (proj.equals("Transverse Mercator")) {
          datos=data.split(",");
          // This prefix test runs before the general one, so data whose fields 1, 2 and 4 start
          // with these exact texts is classed as RD grid rather than generic Transverse Mercator.
          if (datos.length>=6 && datos[1].trim().startsWith("0") && datos[2].trim().startsWith("5.38763")
              && datos[4].trim().startsWith("155000")) return PROJECTION_DUCH;
          // estimacion normal
          if (datos.length>=6 && datos[1].trim().length()>0 && datos[2].trim().length()>0 && datos[3].trim().length()>0
              && datos[4].trim().length()>0 && datos[5].trim().length()>0){
            // Returned only when there are at least six fields and fields 1–5 are non-empty after
            // trimming; otherwise the code is unknown.
            return PROJECTION_TRANSVERSEMERCATOR;
          }else return PROJECTION_UNKNOW;
        } /* if */
        if (proj.equals("Lambert Conformal Conic")) return PROJECTION_LAMBERTCONFORMAL;
        break;
      case 1:
        // Origin 1 uses its own spelling, "Longitude/Latitude". Lambert Conformal Conic is matched
        // by prefix, so suffixed names also map to that code.
        if (proj.equals("Mercator")) return PROJECTION_MERCATOR;
        if (proj.equals("Longitude/Latitude")) return PROJECTION_LONGITUDE_LATITUDE;
        if (proj.equals("Transverse Mercator")) return PROJECTION_TRANSVERSEMERCATOR;
        if (proj.startsWith("Lambert Conformal Conic")) return PROJECTION_LAMBERTCONFORMAL;
        break;
    } /* switch */
    // Unmatched names and any origin other than 0 or 1 end here with PROJECTION_UNKNOW.
    return PROJECTION_UNKNOW;
  }
}
