package ralribex.geoloc.projection;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionImpl;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.ProjectionPointImpl;

/**
 * Swiss grid LV03 (x = east y, y = north x of the Swiss notation) from and to WGS 84 on
 * swisstopo's approximate formulas (about 1 m), so no datum shift is needed afterwards.
 */
public class SwissGrid extends ProjectionImpl {

  public SwissGrid() {
    name = "(SUI) Swiss Grid";
  }

  public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl destPoint) {
    // latitude and longitude in units of 10000" from Bern
    double f = (latLon.getLatitude() * 3600 - 169028.66) / 10000;
    double l = (latLon.getLongitude() * 3600 - 26782.5) / 10000;
    destPoint.setLocation(
        600072.37 + 211455.93 * l - 10938.51 * l * f - 0.36 * l * f * f - 44.54 * l * l * l,
        200147.07 + 308807.95 * f + 3745.25 * l * l + 76.63 * f * f - 194.56 * l * l * f
            + 119.79 * f * f * f);
    return destPoint;
  }

  public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPointImpl dstLatLonPt) {
    // grid in units of 1000 km from Bern; the results are in units of 10000"
    double y = (ppt.getX() - 600000) / 1000000, x = (ppt.getY() - 200000) / 1000000;
    double l = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x - 0.0436 * y * y * y;
    double f = 16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x
        - 0.0447 * y * y * x - 0.0140 * x * x * x;
    dstLatLonPt.set(f / 0.36, l / 0.36);
    return dstLatLonPt;
  }
}
