package ralribex.geoloc;

/**
 * A Projection transforms coordinates on the (spherical or elliptical) earth
 * to planar (x,y) coordinates.
 *
 */

public abstract class ProjectionImpl {

  public static final String ATTR_NAME = "grid_mapping_name";
  /**
   * Mean radius of earth in km, = 6371.229.
   */
  public static final double EARTH_RADIUS = 6371.229;

  /**
   * Index for x value in double[] representation of a ProjectionPoint.
   */
  public static final int INDEX_X = 0;

  /**
   * Index for y value in double[] representation of a ProjectionPoint.
   */
  public static final int INDEX_Y = 1;

  /**
   * Index for latitude (in degrees) value in double[] representation of a LatLonPoint.
   */
  public static final int INDEX_LAT = 0;

  /**
   * Index for longitude (in degrees) value in double[] representation of a LatLonPoint.
   */
  public static final int INDEX_LON = 1;

  protected final static double TOLERANCE = 1.0e-6;
  public static final double PI = Math.PI;
  public static final double PI_OVER_2 = PI / 2;
  public static final double PI_OVER_4 = PI / 4;

  protected String name = "";
  /**
   * All three flags start false. Only subclasses or this package can change them.
   */
  protected boolean isLatLon;
  protected boolean tieneParametros;
  /**
       * Flag para indicar que se tiene que recalcular por Datums
       */
  protected boolean requiereConversionDatum;

  public String getName(){
    return name;
 }

  public boolean isRequiereConversionDatum() {
    return requiereConversionDatum;
  }

  public boolean isTieneParametros() {
    return tieneParametros;
  }

  /**
   * default constructor
   */
  public ProjectionImpl() {}

  /**
   * Constructor for specifying parameters.
   *
   * @param params projection parameters.
   */
  public ProjectionImpl(ParametrosProyeccion params) {}

  /**
   * Convert a LatLonPoint to a ProjectionPoint
   *
   * @param latLon   LatLonPoint with point to convert. Input values in degrees.
   * @param destPoint ProjectionPointImpl to hold result (x,y coordinates)
   * @return destPoint for chaining.
   */
  public abstract ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint);

  /**
   * Convert a ProjectionPoint to a LatLonPoint
   * @param ppt  ProjectionPointImpl with point to convert.
   * @param dstLatLonPt   LatLonPointImpl to hold result (lat, lon coordinates in degrees)
   * @return destPoint for chaining.
   */
  public abstract LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt);


  /**
   * Convert a LatLonPoint to a ProjectionPoint
   *
   * @param latLon LatLonPointImpl lat, lon coordinate, in degrees
   * @return ProjectionPointImpl x,y point.
   */
  public ProjectionPoint latLonToProj(LatLonPoint latLon) {
    // Allocates a new result on every call. Passing a reused destPoint to the two-argument form
    // avoids that.
    return latLonToProj(latLon, new ProjectionPointImpl());
  }

  /**
   * Convert a ProjectionPoint to a LatLonPoint
   *
   * @param ppt ProjectionPoint x, y point
   * @return LatLonPoint decimal lat, lon in degrees
   */
  public LatLonPoint projToLatLon(ProjectionPoint ppt) {
    return projToLatLon(ppt, new LatLonPointImpl());
  }

  /**
   * Is this a latitude/longitude projection?
   *
   * @return boolean if it's latlon
   */
  public boolean isLatLon(){return isLatLon;}

  /**
   * Convert a lat,lon Point to projection coordinates.
   * @param lat latitude in degrees
   * @param lon longitude in degrees
   * @return ProjectionPointImpl x,y.
   */
  public ProjectionPointImpl latLonToProj( double lat, double lon) {
    // The cast requires the subclass to return a ProjectionPointImpl, otherwise ClassCastException
    // is thrown. Latitude is clamped and longitude wrapped before projecting.
    return (ProjectionPointImpl) latLonToProj( new LatLonPointImpl( lat, lon));
  }

  /**
   * Convert projection coordinates to a lat,lon Point.
   * @param x x coordinate
   * @param y y coordinate
   * @return LatLonPointImpl.
   */
  public LatLonPointImpl projToLatLon(double x, double y) {
    // The cast requires the subclass to return a LatLonPointImpl.
    return (LatLonPointImpl) projToLatLon(new ProjectionPointImpl(x,y));
  }
}
