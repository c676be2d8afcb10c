/*
 * Turns a map's calibration points into four corner calibration points in WGS 84 latitude and
 * longitude, and checks whether a map already has such corners. Every path works on
 * mc.puntosCalUser, indexed by the corner constants, and ends by filling
 * mc.puntosCalibracionFinales and setting mc.nivelZoom. Projected grid input enters through
 * calibraWGS84Grid and geographic input through calibraWGS84Geo. When the points are not already
 * the four image corners, a helper estimates the corners, replaces puntosCalUser with them and
 * calls the entry method again. Corner estimation first tries an affine fit on three points;
 * failing that, it averages the corners extrapolated from each well-separated pair.
 */
package ralribex.calculadora;

import java.util.ArrayList;

import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.LatLonPointImpl;
import ralribex.geoloc.ProjectionAdmin;
import ralribex.geoloc.ProjectionImpl;
import ralribex.geoloc.ProjectionPoint;

public class CalibradorMapa{

	/**
	 * Corner indices into the calibration lists and arrays. The order is TL, BR, TR, BL, so any
	 * rebuilt list must be filled in exactly that order.
	 */
	public static final int TL = 0;
	public static final int BR = 1;
	public static final int TR = 2;
	public static final int BL = 3;

	// caso especial: mapas con 4 esquinas y coordenadas en datum WGS 84
	public static boolean estaCalibrado(MapaOruxMaps mapa,ArrayList<PuntoCalibracionMapa> puntos){
		// Fewer than four points cannot hold all the corners, so the check fails before any
		// indexing.
		if (puntos.size() < 4) {
			return false;
		}
		try {
			// The datum is compared as an index into DatumAdmin's list. Any exception during the
			// checks gives false.
			if ((mapa.datum == DatumAdmin.busca("WGS 1984Global Definition")) 
				&& coodenadasEsquinasOk(mapa,puntos)
				&& !Double.isNaN(puntos.get(TR).xLon) && !Double.isNaN(puntos.get(TL).xLon) 
				&& !Double.isNaN(puntos.get(BR).xLon)	&& !Double.isNaN(puntos.get(BL).xLon) 
				&& !Double.isNaN(puntos.get(TR).yLat)	&& !Double.isNaN(puntos.get(BR).yLat) 
				&& !Double.isNaN(puntos.get(TL).yLat) && !Double.isNaN(puntos.get(BL).yLat) ){
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	

	/**
	 * True only when the points at the corner indices sit exactly on the image corners. TL must be
	 * at (0,0), TR on the top row, and BL on the left column. TR and BR must share a column, and
	 * BR and BL must share a row. BR must be at the last pixel or one past it: for a 1000x800
	 * image, (999,799), (1000,800) or a mix like (999,800) all pass. A short list or a null
	 * element throws inside the try and is reported as false.
	 */
	public static boolean coodenadasEsquinasOk(MapaOruxMaps mapa,ArrayList<PuntoCalibracionMapa> puntos) {
		try {
			// comprobamos señalizador de esquinas y topology correcta
			if (
				(puntos.get(TL).x != 0) || (puntos.get(TL).y != 0) 
				|| (puntos.get(TR).y != 0) || (puntos.get(BL).x != 0) 
				|| (puntos.get(TR).x == 0) || (puntos.get(BL).y == 0) || (puntos.get(BR).x == 0) 
				|| (puntos.get(BR).y == 0) ||(puntos.get(TR).x != puntos.get(BR).x) 
				|| (puntos.get(BR).y != puntos.get(BL).y) 
				|| (puntos.get(BR).x != mapa.anchoImagen - 1 && puntos.get(BR).x != mapa.anchoImagen)
				|| (puntos.get(BR).y != mapa.altoImagen - 1 && puntos.get(BR).y != mapa.altoImagen)
			) return false;
		}catch (Exception e) {
			return false;	
		}
		return true;
	}
	
	/**
	 * Entry for maps calibrated in projected grid coordinates. When the corners are in place, each
	 * corner's easting/northing is converted to latitude/longitude with the map's projection and
	 * written into the same point objects. Otherwise the corners are first estimated from the
	 * loose points. Throws when no projection is found for the map.
	 */
	public static MapaOruxMaps calibraWGS84Grid (MapaOruxMaps mc) throws Exception {
		ProjectionImpl p = null;
		if (coodenadasEsquinasOk(mc,mc.puntosCalUser))	{
			p = ProjectionAdmin.getProjection(mc);
			if (p == null) throw new Exception();
			LatLonPoint llp = p.projToLatLon(mc.puntosCalUser.get(TL).xEast, mc.puntosCalUser.get(TL).yNorth);
			mc.puntosCalUser.get(TL).yLat = llp.getLatitude(); mc.puntosCalUser.get(TL).xLon = llp.getLongitude();
			llp = p.projToLatLon(mc.puntosCalUser.get(TR).xEast, mc.puntosCalUser.get(TR).yNorth);
			mc.puntosCalUser.get(TR).yLat = llp.getLatitude(); mc.puntosCalUser.get(TR).xLon = llp.getLongitude();
			llp = p.projToLatLon(mc.puntosCalUser.get(BL).xEast, mc.puntosCalUser.get(BL).yNorth);
			mc.puntosCalUser.get(BL).yLat = llp.getLatitude(); mc.puntosCalUser.get(BL).xLon = llp.getLongitude();
			llp = p.projToLatLon(mc.puntosCalUser.get(BR).xEast, mc.puntosCalUser.get(BR).yNorth);
			mc.puntosCalUser.get(BR).yLat = llp.getLatitude(); mc.puntosCalUser.get(BR).xLon = llp.getLongitude();
			// With a datum conversion, the latitude/longitude just computed are still in the map's
			// datum, so calibraWGS84Geo converts them to WGS 84 and builds the final points. Its
			// corner check passes because the list is unchanged.
			if (p.isRequiereConversionDatum()){
				calibraWGS84Geo(mc);
			} else {
				// Without a conversion, the user point objects themselves become the final points,
				// as references. puntosCalibracionFinales must already have at least four slots.
				for (int i = 0; i < 4; i++) {
					mc.puntosCalibracionFinales[i] = mc.puntosCalUser.get(i);
				}
			}
		}else {
			// The helper replaces puntosCalUser with four estimated corners and re-enters this
			// method, which fills the final points.
			calibraWGS84GridPuntos(mc);
		}			
		// Runs on both branches, after the final points have been set.
		mc.nivelZoom = MapaOruxMaps.nivelMejor(mc,mc.puntosCalibracionFinales);
		return mc;
	}

	/**
	 * Estimates the four corners' projected coordinates from the user points that carry an
	 * easting, swaps them into puntosCalUser and calls calibraWGS84Grid again. Every corner takes
	 * the grid and northing flag of the first usable point.
	 */
	private static MapaOruxMaps calibraWGS84GridPuntos (MapaOruxMaps mc) throws Exception {
		PuntoCalibracionMapa[] puntosTemp = PuntoCalibracionMapa.initArrayPuntoCalibracionMapa(4);
		// Pixel positions of the corners for a width-by-height image. TL and the unset coordinates
		// keep whatever initArrayPuntoCalibracionMapa set.
		puntosTemp[TR].x = mc.anchoImagen - 1; puntosTemp[BR].x = mc.anchoImagen -1; 
		puntosTemp[BL].y = mc.altoImagen - 1; puntosTemp[BR].y = mc.altoImagen -1;
		puntosTemp[TL].grid = getGrid(mc.puntosCalUser);
		puntosTemp[BR].grid = puntosTemp[TL].grid; puntosTemp[TR].grid = puntosTemp[TL].grid; puntosTemp[BL].grid = puntosTemp[TL].grid;
		puntosTemp[TL].northing = getNorth(mc.puntosCalUser);
		puntosTemp[BR].northing = puntosTemp[TL].northing; puntosTemp[TR].northing = puntosTemp[TL].northing; 
		puntosTemp[BL].northing = puntosTemp[TL].northing;
		// Only non-null points with a numeric easting take part in the affine fit.
		ArrayList<PuntoCalibracionMapa> pun = new ArrayList<>();
		for(PuntoCalibracionMapa p: mc.puntosCalUser){
			if (p != null){
				if (!Double.isNaN(p.xEast)) pun.add(p);
			}
		}		
		// With three or more usable points, an affine fit writes all four corners. If there are
		// fewer points, or no tried triple solves, the pairwise estimate below is used instead.
		if (pun.size() < 3 || !calibra2(pun, puntosTemp)) {
			ArrayList<PuntoCalibracionMapa[]> res = new ArrayList<>();
			// Only the first four user points are paired, giving up to six pairs with i<j. A pair
			// counts only if its points lie more than a tenth of the image apart on both axes;
			// with integer division that is more than 100 pixels for a width of 1000. Index errors
			// from a shorter list and failures in deDosAEsquinas just skip the pair.
			for (int i = 0; i < 3; i++) {
				for (int j = i + 1; j < 4; j++) {
					try {
						if (!((Double.isNaN(mc.puntosCalUser.get(i).xEast) || Double.isNaN(mc.puntosCalUser.get(j).xEast)))) {
							if (	(Math.abs(mc.puntosCalUser.get(i).x - mc.puntosCalUser.get(j).x) > mc.anchoImagen / 10)
								&& 	(Math.abs(mc.puntosCalUser.get(i).y - mc.puntosCalUser.get(j).y) > mc.altoImagen / 10)) {
									PuntoCalibracionMapa[] param = {mc.puntosCalUser.get(i),mc.puntosCalUser.get(j)};
									PuntoCalibracionMapa[] res1 = deDosAEsquinas(param,mc.anchoImagen,mc.altoImagen);
									res.add(res1);
							}
						}
					} catch (Exception e) {
					}
				}
			}
			int cont = res.size();
			// No usable pair means no calibration can be derived.
			if (cont == 0) throw new Exception("Mapa no calibrado");
			// Each corner becomes the plain mean of the corners estimated from every accepted
			// pair.
			puntosTemp[TL].xEast = 0; puntosTemp[BR].xEast = 0; puntosTemp[TR].xEast = 0; puntosTemp[BL].xEast = 0;
			puntosTemp[TL].yNorth = 0; puntosTemp[BR].yNorth = 0; puntosTemp[TR].yNorth = 0; puntosTemp[BL].yNorth = 0;
			for (int i = 0; i < cont; i++) {
				puntosTemp[TL].xEast += res.get(i)[TL].xEast; puntosTemp[BR].xEast += res.get(i)[BR].xEast; 
				puntosTemp[TR].xEast += res.get(i)[TR].xEast; puntosTemp[BL].xEast += res.get(i)[BL].xEast;
				puntosTemp[TL].yNorth += res.get(i)[TL].yNorth; puntosTemp[BR].yNorth += res.get(i)[BR].yNorth;
					puntosTemp[TR].yNorth += res.get(i)[TR].yNorth; puntosTemp[BL].yNorth += res.get(i)[BL].yNorth;
			}
			puntosTemp[TL].xEast /= cont; puntosTemp[BR].xEast /= cont; 
			puntosTemp[TR].xEast /= cont; puntosTemp[BL].xEast /= cont;
			puntosTemp[TL].yNorth /= cont; puntosTemp[BR].yNorth /= cont;
			puntosTemp[TR].yNorth /= cont; puntosTemp[BL].yNorth /= cont;
		}
		
		// Rebuilt in TL, BR, TR, BL order, so the index constants address the right corners in the
		// recursive call.
		mc.puntosCalUser.clear();
		mc.puntosCalUser.add(puntosTemp[TL]);
		mc.puntosCalUser.add(puntosTemp[BR]);
		mc.puntosCalUser.add(puntosTemp[TR]);
		mc.puntosCalUser.add(puntosTemp[BL]);
		calibraWGS84Grid(mc);
		return mc;
	}

	/**
	 * Returns the grid of the first point with a numeric easting, or "0" when no point has one.
	 */
	private static String getGrid(ArrayList<PuntoCalibracionMapa> puntosTemp) {
		for(PuntoCalibracionMapa p: puntosTemp ){ if (!Double.isNaN(p.xEast)) return p.grid;}
		return "0";
	}
	/**
	 * Returns the northing flag of the first point with a numeric easting, or true when no point
	 * has one.
	 */
	private static boolean getNorth(ArrayList<PuntoCalibracionMapa> puntosTemp) {
		for(PuntoCalibracionMapa p: puntosTemp ){ if (!Double.isNaN(p.xEast)) return p.northing;}
		return true;
	}

		// estima las cuatro esquinas (coordenadas proyectadas) a partir de dos puntos calibrados
		private static PuntoCalibracionMapa[] deDosAEsquinas(PuntoCalibracionMapa[] origen, int width, int height)	throws Exception {
			double alfa2;
			// Slope angle of the segment between the two points in projected units. Northing is
			// negated so that it grows downward like pixel y, which makes it comparable with
			// alfa2, the same angle measured in pixels.
			double alfa1 = Math.atan((-origen[TL].yNorth + origen[BR].yNorth)/(origen[TL].xEast - origen[BR].xEast));
			alfa2 = Math.atan((origen[TL].y * 1.0 - origen[BR].y)/(origen[TL].x - origen[BR].x));
			// The difference between the two angles is the image's rotation relative to the
			// projected axes. It is zero when the segment has the same slope in both spaces.
			double A = alfa2 - alfa1;
			double cosA = Math.cos(A); double sinA = Math.sin(A);
			double x1 = origen[BR].x * cosA + origen[BR].y * sinA;
			double y1 = - origen[BR].x * sinA + origen[BR].y * cosA;
			double x2 = origen[TL].x * cosA + origen[TL].y * sinA;
			double y2 = - origen[TL].x * sinA + origen[TL].y * cosA;
			// Rotated position of the far pixel corner (width-1, height-1), used to extrapolate to
			// the right and bottom edges.
			double xw = (width - 1) * cosA + (height - 1) * sinA;
			double yh = -(width - 1) * sinA + (height - 1) * cosA;
			// Projected units per rotated pixel on each axis. The flipped northing in coefy keeps
			// it positive when northing decreases down the image.
			double coefx = (origen[TL].xEast - origen[BR].xEast)/(x2-x1);
			double coefy = (-origen[TL].yNorth + origen[BR].yNorth)/(y2-y1);
			PuntoCalibracionMapa[]puntosTemp = PuntoCalibracionMapa.initArrayPuntoCalibracionMapa(4);
			
			// The point with the smaller rotated x anchors the left edge and the other the right
			// edge. Example with A=0, pixels (100,100) and (900,700) at E/N (1000,5000) and
			// (1800,4400) on a 1000x800 image: coefx and coefy are both 1. Since x1=900 is not
			// below x2=100, TL.xEast = 1000-100 = 900 and BR.xEast = 1800+(999-900) = 1899.
			if (x1 < x2) {
				puntosTemp[TL].xEast = (origen[BR].xEast - x1 * coefx);
				puntosTemp[BR].xEast = (origen[TL].xEast + (xw - x2) * coefx);
			}else {
				puntosTemp[TL].xEast = (origen[TL].xEast - x2 * coefx);
				puntosTemp[BR].xEast = (origen[BR].xEast + (xw - x1) * coefx);
			}
			// Same choice for rows. In the example y1=700 and y2=100, so TL.yNorth = 5000+100 =
			// 5100 and BR.yNorth = 4400-(799-700) = 4301.
			if (y1 < y2) {
				puntosTemp[TL].yNorth = (origen[BR].yNorth + y1 * coefy);
				puntosTemp[BR].yNorth = (origen[TL].yNorth - (yh - y2) * coefy);
			} else {
				puntosTemp[TL].yNorth = (origen[TL].yNorth + y2 * coefy);
				puntosTemp[BR].yNorth = (origen[BR].yNorth - (yh - y1) * coefy);
			}		
			// The remaining corners are offset from TL and BR by the rotation. With A=0, sinA is
			// 0, so BL takes TL's easting and BR's northing, and TR takes the reverse.
			puntosTemp[BL].xEast = (puntosTemp[TL].xEast + sinA * (height - 1) * coefx);
			puntosTemp[TR].yNorth = (puntosTemp[TL].yNorth + (width - 1) * sinA * coefy);
			puntosTemp[BL].yNorth = (puntosTemp[BR].yNorth - sinA * (width - 1) * coefy);
			puntosTemp[TR].xEast = (puntosTemp[BR].xEast - (height - 1) * sinA * coefx);
			// Pixel positions of the estimated corners; TL keeps the position set by the
			// initializer.
			puntosTemp[BL].y = height - 1; puntosTemp[BR].y = height - 1; puntosTemp[BR].x = width - 1; puntosTemp[TR].x = width - 1;
			return puntosTemp;
		}

		/**
		 * Fits easting = a*x + b*y + c and northing = d*x + e*y + f through three points using
		 * MatrixCalc, then evaluates both at the pixel position of every point in res. Triples are
		 * tried in the listed order, and only the first five points can be used. It stops at the
		 * first triple whose easting solve reports success. res is overwritten on every attempt,
		 * failed ones included.
		 */
		private static boolean calibra2(ArrayList<PuntoCalibracionMapa> puntos, PuntoCalibracionMapa[] res) {
			boolean ok;
			double[] pixx = { 0d, 0d, 0d };
			double[] pixy = { 0d, 0d, 0d };
			double[] res0 = { 0d, 0d, 0d };
			double[] res2 = { 0d, 0d, 0d };
			double[][] matr = new double[3][3];
			double[][] matr2 = new double[3][3];
			int s = puntos.size();
			int[][] opciones3 ={{0,1,2}};
			int[][] opciones4 ={{0,1,2},{0,1,3},{1,2,3}};
			int[][] opciones5 ={{0,1,2},{0,1,3},{0,1,4},{0,2,3},{0,2,4},{1,2,3},{1,2,4},{1,3,4},{2,3,4}};
			// Fewer than three points cannot determine the three coefficients of each fit.
			if (s < 3) return false;
			int[][] ops;
			if (s == 3) ops = opciones3;
			else if (s == 4) ops = opciones4;
			else ops = opciones5;
			for (int[] dd:ops){
				PuntoCalibracionMapa p0 = puntos.get(dd[0]); PuntoCalibracionMapa p1 = puntos.get(dd[1]); PuntoCalibracionMapa p2 = puntos
							.get(dd[2]);
				pixx[0] = p0.xEast;	pixx[1] = p1.xEast;	pixx[2] = p2.xEast;
				pixy[0] = p0.yNorth; pixy[1] = p1.yNorth; pixy[2] = p2.yNorth;
				res0[0] = 0d; res0[1] = 0d; res0[2] = 0d; res2[0] = 0d; res2[1] = 0d; res2[2] = 0d;
				// Each row is (x, y, 1), so each solution vector holds the two slopes followed by
				// the offset.
				matr[0][0] = p0.x; matr[0][1] = p0.y; matr[0][2] = 1d;	matr[1][0] = p1.x; matr[1][1] = p1.y; matr[1][2] = 1d;
				matr[2][0] = p2.x;	matr[2][1] = p2.y; matr[2][2] = 1d;	matr2[0][0] = p0.x;	matr2[0][1] = p0.y; matr2[0][2] = 1d;
				matr2[1][0] = p1.x; matr2[1][1] = p1.y;	matr2[1][2] = 1d; matr2[2][0] = p2.x; matr2[2][1] = p2.y; matr2[2][2] = 1d;
				MatrixCalc mc = new MatrixCalc(); ok = mc.resolver(matr, pixx, res0, 3); mc.resolver(matr2, pixy, res2, 3);
				for (PuntoCalibracionMapa p: res){
					p.xEast = res0[0] * p.x + res0[1] * p.y + res0[2];
					p.yNorth = res2[0] * p.x + res2[1] * p.y + res2[2];
				}
				if (ok)	return ok;
			}	
			return false; 
		}

		/**
		 * Geographic counterpart of calibraWGS84GridPuntos. Each user point with a numeric
		 * longitude is projected to easting/northing with the map's projection, and the result is
		 * written back into the point. The corners are estimated in projected space, converted
		 * back to latitude/longitude, swapped into puntosCalUser and passed to calibraWGS84Geo.
		 */
		private static MapaOruxMaps calibraWGS84GeoPuntos (MapaOruxMaps mc) throws Exception {
			PuntoCalibracionMapa[] puntosTemp = PuntoCalibracionMapa.initArrayPuntoCalibracionMapa(4);
			puntosTemp[TR].x = mc.anchoImagen - 1; puntosTemp[BR].x = mc.anchoImagen -1; 
			puntosTemp[BL].y = mc.altoImagen - 1; puntosTemp[BR].y = mc.altoImagen -1;
			ProjectionImpl proyeccion = ProjectionAdmin.getProjection(mc);
			if (proyeccion == null) throw new Exception();
			ArrayList<PuntoCalibracionMapa> pun= new ArrayList<>();
			for(PuntoCalibracionMapa p: mc.puntosCalUser){
				if (p != null){
					if (!Double.isNaN(p.xLon)) 
					{
						ProjectionPoint pp1 = proyeccion.latLonToProj(p.yLat, p.xLon);
						p.xEast = pp1.getX(); p.yNorth = pp1.getY();
						pun.add(p);
					}
				}
			}
			if (pun.size() < 3 || !calibra2(pun, puntosTemp)) {
				ArrayList<PuntoCalibracionMapa[]> res = new ArrayList<>();
				// Unlike the grid version, this loop pairs every user point, not just the first
				// four.
				for (int i = 0, lim = mc.puntosCalUser.size(); i < lim - 1; i++) {
					for (int j = i + 1; j < lim; j++) {
						if (!((Double.isNaN(mc.puntosCalUser.get(i).xLon)
								|| Double.isNaN(mc.puntosCalUser.get(j).xLon)))) {
							if ((Math.abs(mc.puntosCalUser.get(i).x - mc.puntosCalUser
											.get(j).x) > mc.anchoImagen / 10)
									&& (Math.abs(mc.puntosCalUser.get(i).y - mc.puntosCalUser
											.get(j).y) > mc.altoImagen / 10)) { // si los puntos están muy cercanos los ignoramos por inestables
								ProjectionPoint pp1 = proyeccion.latLonToProj(
										mc.puntosCalUser.get(i).yLat, mc.puntosCalUser
											.get(i).xLon);
								ProjectionPoint pp2 = proyeccion.latLonToProj(
										mc.puntosCalUser.get(j).yLat, mc.puntosCalUser
											.get(j).xLon);
								mc.puntosCalUser.get(i).xEast = pp1.getX(); mc.puntosCalUser.get(i).yNorth = pp1
										.getY();
								mc.puntosCalUser.get(j).xEast = pp2.getX(); mc.puntosCalUser.get(j).yNorth = pp2
										.getY();
								PuntoCalibracionMapa[] params = { mc.puntosCalUser.get(i),
										mc.puntosCalUser.get(j) };
								try {
									PuntoCalibracionMapa[] res1 = deDosAEsquinas(params,
										mc.anchoImagen, mc.altoImagen);
									res.add(res1);
								} catch (Exception e) {
								}
							}
						}
					}
				}
				int cont = res.size();
				if (cont == 0)
					throw new Exception("Mapa no calibrado");
				puntosTemp[TL].xEast = 0; puntosTemp[BR].xEast = 0; puntosTemp[TR].xEast = 0;
					puntosTemp[BL].xEast = 0;
				puntosTemp[TL].yNorth = 0; puntosTemp[BR].yNorth = 0; puntosTemp[TR].yNorth = 0;
					puntosTemp[BL].yNorth = 0;
				for (int i = 0; i < cont; i++) {
					puntosTemp[TL].xEast += res.get(i)[TL].xEast; puntosTemp[BR].xEast += res.get(i)[BR].xEast; 
					puntosTemp[TR].xEast += res.get(i)[TR].xEast; puntosTemp[BL].xEast += res.get(i)[BL].xEast; 
					puntosTemp[TL].yNorth += res.get(i)[TL].yNorth;	puntosTemp[BR].yNorth += res.get(i)[BR].yNorth;
					puntosTemp[TR].yNorth += res.get(i)[TR].yNorth;	puntosTemp[BL].yNorth += res.get(i)[BL].yNorth;
				}
				puntosTemp[TL].xEast /= cont; puntosTemp[BR].xEast /= cont; puntosTemp[TR].xEast /= cont;
					puntosTemp[BL].xEast /= cont;
				puntosTemp[TL].yNorth /= cont; puntosTemp[BR].yNorth /= cont; puntosTemp[TR].yNorth /= cont;
					puntosTemp[BL].yNorth /= cont;
			}

			// The corners go back to latitude/longitude in the map's datum; calibraWGS84Geo then
			// converts them to WGS 84.
			LatLonPointImpl ppp = proyeccion.projToLatLon(puntosTemp[TL].xEast,	puntosTemp[TL].yNorth);
			puntosTemp[TL].xLon = ppp.getLongitude(); puntosTemp[TL].yLat = ppp.getLatitude();
			ppp = proyeccion.projToLatLon(puntosTemp[BR].xEast,	puntosTemp[BR].yNorth);
			puntosTemp[BR].xLon = ppp.getLongitude(); puntosTemp[BR].yLat = ppp.getLatitude();
			ppp = proyeccion.projToLatLon(puntosTemp[TR].xEast,	puntosTemp[TR].yNorth);
			puntosTemp[TR].xLon = ppp.getLongitude(); puntosTemp[TR].yLat = ppp.getLatitude();
			ppp = proyeccion.projToLatLon(puntosTemp[BL].xEast,	puntosTemp[BL].yNorth);
			puntosTemp[BL].xLon = ppp.getLongitude(); puntosTemp[BL].yLat = ppp.getLatitude();
			mc.puntosCalUser.clear();
			mc.puntosCalUser.add(puntosTemp[TL]);mc.puntosCalUser.add(puntosTemp[BR]);
				mc.puntosCalUser.add(puntosTemp[TR]);
			mc.puntosCalUser.add(puntosTemp[BL]); 
			return calibraWGS84Geo(mc);
		}

		/**
		 * Entry for maps calibrated in latitude/longitude on the map's datum. When the corners are
		 * in place, each is converted to WGS 84 and copied, with its pixel position, into new
		 * final points. Otherwise the corners are estimated first, and this method runs again
		 * through calibraWGS84GeoPuntos.
		 */
		public static MapaOruxMaps calibraWGS84Geo(MapaOruxMaps mc) throws Exception {
			if (coodenadasEsquinasOk(mc,mc.puntosCalUser))	{
				LatLonPoint gpTL = new LatLonPointImpl(mc.puntosCalUser.get(TL).yLat,mc.puntosCalUser.get(TL).xLon, 0.0);
				LatLonPoint gpTR = new LatLonPointImpl(mc.puntosCalUser.get(TR).yLat,mc.puntosCalUser.get(TR).xLon, 0.0);
				LatLonPoint gpBL = new LatLonPointImpl(mc.puntosCalUser.get(BL).yLat,mc.puntosCalUser.get(BL).xLon, 0.0);
				LatLonPoint gpBR = new LatLonPointImpl(mc.puntosCalUser.get(BR).yLat,mc.puntosCalUser.get(BR).xLon, 0.0);
				LatLonPoint gp2TL = DatumtoWGS84.transform(gpTL,mc.datum);
				LatLonPoint gp2TR = DatumtoWGS84.transform(gpTR,mc.datum);
				LatLonPoint gp2BL = DatumtoWGS84.transform(gpBL,mc.datum);
				LatLonPoint gp2BR = DatumtoWGS84.transform(gpBR,mc.datum);

				// New objects are used, so the user points keep their coordinates in the original
				// datum.
				for (int i = 0; i < 4; i++) mc.puntosCalibracionFinales[i] = new PuntoCalibracionMapa();

				mc.puntosCalibracionFinales[TL].xLon = gp2TL.getLongitude(); mc.puntosCalibracionFinales[TL].yLat = gp2TL.getLatitude();
				mc.puntosCalibracionFinales[TR].xLon = gp2TR.getLongitude(); mc.puntosCalibracionFinales[TR].yLat = gp2TR.getLatitude();
				mc.puntosCalibracionFinales[BL].xLon = gp2BL.getLongitude(); mc.puntosCalibracionFinales[BL].yLat = gp2BL.getLatitude();
				mc.puntosCalibracionFinales[BR].xLon = gp2BR.getLongitude(); mc.puntosCalibracionFinales[BR].yLat = gp2BR.getLatitude();
				mc.puntosCalibracionFinales[TL].x = mc.puntosCalUser.get(TL).x; mc.puntosCalibracionFinales[TR].x = mc.puntosCalUser.get(TR).x;
					mc.puntosCalibracionFinales[BL].x = mc.puntosCalUser.get(BL).x; mc.puntosCalibracionFinales[BR].x = mc.puntosCalUser.get(BR).x;
				mc.puntosCalibracionFinales[TL].y = mc.puntosCalUser.get(TL).y; mc.puntosCalibracionFinales[TR].y = mc.puntosCalUser.get(TR).y;
					mc.puntosCalibracionFinales[BL].y = mc.puntosCalUser.get(BL).y; mc.puntosCalibracionFinales[BR].y = mc.puntosCalUser.get(BR).y;

			}	else	{
				calibraWGS84GeoPuntos(mc); 
			}
			// Computed on both branches, after the final points have been set.
			mc.nivelZoom = MapaOruxMaps.nivelMejor(mc,mc.puntosCalibracionFinales);
			return mc;
		}

}
