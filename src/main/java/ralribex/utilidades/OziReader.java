/*
 * Reads an OziExplorer .map text file into a MapaOruxMaps. The first nine lines are read by
 * position: header check, map name, image path, datum with optional shift, optional MSF scale
 * line, and the projection name. The remaining lines are matched by prefix. Point lines fill
 * puntosCalibracionA, MMPXY/MMPLL pairs fill puntosCalibracionB, and Projection Setup and IWH
 * lines set the projection and image size. After reading, both point lists are reordered by
 * corner, and Irish Grid or UTM points are normalised.
 */
package ralribex.utilidades;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.LatLonPoint;
import ralribex.geoloc.ProjectionAdmin;
import ralribex.geoloc.ProjectionPoint;
import ralribex.geoloc.projection.UtmProjection;

public class OziReader {
	private static boolean DEBUG = true;

	public static MapaOruxMaps lee(File f) throws Exception {
		MapaOruxMaps mc = new MapaOruxMaps();

		BufferedReader input = new BufferedReader(new FileReader(f));
		String line = null;

		// If the first line lacks the header text, the reader is closed before the exception is
		// thrown.
		line = input.readLine().trim();
		if (!line.contains("OziExplorer Map Data File")) {
			input.close();
			throw new Exception("Is an Ozi .map file?");
		}

		mc.nombreMapa = input.readLine().trim();
		
		// Characters not allowed in file names become spaces, using the same set as
		// StringUtil.normalizaCadena, so "a:b/c.jpg" becomes "a b c.jpg" and then "a b c" after
		// the extension check below.
		String mapFileName = mc.nombreMapa.replaceAll("<", " ");
		mapFileName = mapFileName.replaceAll(">", " ");
		mapFileName = mapFileName.replaceAll("\"", " ");
		mapFileName = mapFileName.replaceAll("'", " ");
		mapFileName = mapFileName.replaceAll(":", " ");
		mapFileName = mapFileName.replaceAll("\\?", " ");
		mapFileName = mapFileName.replaceAll("/", " ");
		mapFileName = mapFileName.replaceAll("\\|", " ");
		mapFileName = mapFileName.replaceAll("\\*", " ");
		mapFileName = mapFileName.replaceAll("\\\\", " ");
		mc.nombreMapa = mapFileName;
		
		// The extension is removed only when the name is longer than four characters, so "x.png"
		// becomes "x" but ".png" is kept whole.
		if (mc.nombreMapa.length() > 4) {
			String sub = mc.nombreMapa.substring(mc.nombreMapa.length() - 4, mc.nombreMapa.length());
			if (sub.equalsIgnoreCase(".jpg") || sub.equalsIgnoreCase(".png") || sub.equalsIgnoreCase(".bmp")) {
				mc.nombreMapa = mc.nombreMapa.substring(0, mc.nombreMapa.length() - 4);
			}
		}
		mc.dirImg = input.readLine().trim();
		input.readLine();
		line = input.readLine();
		// When the first field starts with "auto shift", the datum becomes WGS 84 and fields 2 and
		// 3 are shifts in arc seconds. These are divided by 3600 into degrees (36 gives 0.01) and
		// added to every latitude and longitude read later.
		String st[] = line.split(",");
		double shiftLat = 0;
		double shiftLon = 0;
		if (st[0].toLowerCase().trim().startsWith("auto shift")) {
			st[0] = "WGS 84";
			shiftLat = Double.parseDouble(st[2].trim()) / 3600;
			shiftLon = Double.parseDouble(st[3].trim()) / 3600;
		}
		mc.datum = DatumAdmin.determinaDatum(st[0], DatumAdmin.ORIGEN_OZI);

		// An "MSF,n" line with exactly two fields scales all pixel values by 1/n, so "MSF,2" turns
		// pixel 1000 into 500. A non-positive or unparseable n keeps the scale at 1. The sixth
		// line is consumed whether or not it is an MSF line.
		double coef = 1;
		String mult = input.readLine();
		if (mult != null && mult.startsWith("MSF")) {
			String[] c = mult.split(",");
			if (c.length == 2)
				try {
					coef = Double.parseDouble(c[1].trim());
					if (coef > 0)
						coef = 1 / coef;
					else
						coef = 1;
				} catch (Exception e) {

				}
		}
		input.readLine();
		input.readLine();
		line = input.readLine();
		// The second field of the ninth line is the projection name, kept until a Projection Setup
		// line resolves it.
		st = line.split(",");

		String proyeccion = st[1].trim();

		while ((line = input.readLine()) != null) {
			// Fields 2 and 3 hold pixels, 6 to 11 hold degrees, minutes and hemisphere for
			// latitude then longitude, and 13 to 16 hold grid zone, easting, northing and an
			// optional hemisphere. Any parse or index error drops only that point.
			if (line.startsWith("Point")) {
				PuntoCalibracionMapa mcp = new PuntoCalibracionMapa();

				st = line.split(",");
				try {
					mcp.x = (int) (coef * Integer.parseInt(st[2].trim()));
					mcp.y = (int) (coef * Integer.parseInt(st[3].trim()));
					if (st[6].trim().length() > 0) {
						// Degrees plus minutes/60, so 40 and 30.0 give 40.5. The sign for S or W
						// is applied to the already shifted sum.
						mcp.yLat = shiftLat + Double.parseDouble(st[6].trim()) + Double.parseDouble(st[7].trim()) / 60;
						mcp.xLon = shiftLon + Double.parseDouble(st[9].trim()) + Double.parseDouble(st[10].trim()) / 60;

						if (st[8].equalsIgnoreCase("N")) {
							mcp.northing = true;
						} else {
							mcp.yLat = -mcp.yLat;
						}
						if (!st[11].trim().equalsIgnoreCase("E")) {
							mcp.xLon = -mcp.xLon;
						}
					}
					// A grid point counts as northern unless a seventeenth field reads "S".
					if (st[14].trim().length() > 0) {
						mcp.xEast = Double.parseDouble(st[14].trim());
						mcp.yNorth = Double.parseDouble(st[15].trim());
						mcp.grid = st[13].trim();
						mcp.northing = true;
						if (st.length > 16 && st[16].trim().equalsIgnoreCase("S")) {
							mcp.northing = false;
						}
					}
					mc.puntosCalibracionA.add(mcp);
				} catch (Exception e) {
					// punto mal formado: se ignora
				}
			} else if (line.startsWith("MMPXY")) {
				// MMPXY lines append B points, in file order, that hold only pixels. A later MMPLL
				// line fills longitude then latitude for its 1-based index, so "MMPLL,3,…" updates
				// element 2. An index beyond the list is ignored.
				PuntoCalibracionMapa mcp = new PuntoCalibracionMapa();
				mc.puntosCalibracionB.add(mcp);
				st = line.split(",");
				int x = Integer.parseInt(st[2].trim());
				int y = Integer.parseInt(st[3].trim());
				mcp.x = (int) (coef * x);
				mcp.y = (int) (coef * y);
			} else if (line.startsWith("MMPLL")) {
				st = line.split(",");
				int num = Integer.parseInt(st[1].trim()) - 1;
				if (mc.puntosCalibracionB.size() > num) {
					PuntoCalibracionMapa ptemp = mc.puntosCalibracionB.get(num);
					ptemp.xLon = shiftLon + Double.parseDouble(st[2].trim());
					ptemp.yLat = shiftLat + Double.parseDouble(st[3].trim());
				}
			} else if (line.startsWith("Projection Setup")) {
				mc.proyeccionData = line;
				// parametriza receives the A list as filled at this point, so it sees only Point
				// lines that came before this line.
				mc.proyeccion = ProjectionAdmin.determinaProjection(proyeccion, line, ProjectionAdmin.ORIGEN_OZI);
				mc.proyeccionData = ProjectionAdmin.parametriza(mc.proyeccion, mc.proyeccionData, mc.puntosCalibracionA);
			} else if (line.startsWith("IWH")) {
				st = line.split(",");
				// IWH fields 2 and 3 are width and height, scaled by the MSF factor like the
				// points.
				mc.altoImagen = (int) (coef * Integer.parseInt(st[3].trim()));
				mc.anchoImagen = (int) (coef * Integer.parseInt(st[2].trim()));
			}
		}
		input.close();

		recolocaPuntos(mc.puntosCalibracionA);
		recolocaPuntos(mc.puntosCalibracionB);

		if (mc.proyeccion == ProjectionAdmin.PROJECTION_IRISH_GRID) {
			normalizaIrish(mc);
		}

		if (mc.proyeccion == ProjectionAdmin.PROJECTION_UTM) {
			// puntosCalUser keeps the A list before normalizaUtm may replace puntosCalibracionA
			// with the B list.
			mc.puntosCalUser = mc.puntosCalibracionA;
			normalizaUtm(mc);
		}
		return mc;
	}

	/**
	 * With four or more points, this puts the georeferenced point with the smallest x+y at index
	 * 0, the largest x+y from index 2 on at index 1, and the largest x−y from index 3 on at index
	 * 2. It uses single-pass swaps. A point with neither easting nor longitude is never moved into
	 * a slot, and a slot holding such a point starts at MAX or MIN so any georeferenced candidate
	 * replaces it. Example: (100,0),(0,100),(100,100),(0,0) ends as
	 * (0,0),(100,100),(100,0),(0,100).
	 */
	public static void recolocaPuntos(ArrayList<PuntoCalibracionMapa> puntos) {
		if (puntos == null || puntos.size() < 4)
			return;
		
		// Ajustar primero el que se parece más al que está arriba a la izarda
		int upleft = (Double.isNaN(puntos.get(0).xEast) && Double.isNaN(puntos.get(0).xLon)) ? Integer.MAX_VALUE: puntos.get(0).x + puntos.get(0).y;
		for (int i = 1; i < puntos.size(); i++) {
			if (puntos.get(i).x + puntos.get(i).y < upleft) {
				if (!Double.isNaN(puntos.get(i).xEast) || !Double.isNaN(puntos.get(i).xLon)) {
					upleft = puntos.get(i).x + puntos.get(i).y;
					PuntoCalibracionMapa temp = puntos.get(0);
					puntos.set(0, puntos.get(i));
					puntos.set(i, temp);
				}
			}
		}

		// Ajustar segundo el que se parece más al que está abajo a la derecha
		int downright = (Double.isNaN(puntos.get(1).xEast) && Double.isNaN(puntos.get(1).xLon)) ? Integer.MIN_VALUE: puntos.get(1).x + puntos.get(1).y;
		for (int i = 2; i < puntos.size(); i++) {
			if (puntos.get(i).x + puntos.get(i).y > downright && i != 1) {
				if (!Double.isNaN(puntos.get(i).xEast) || !Double.isNaN(puntos.get(i).xLon)) {
					downright = puntos.get(i).x + puntos.get(i).y;
					PuntoCalibracionMapa temp = puntos.get(1);
					puntos.set(1, puntos.get(i));
					puntos.set(i, temp);
				}
			}
		}

		// Ajustar tercero el que se parece más al que está arriba a la derecha
		int upright = (Double.isNaN(puntos.get(2).xEast) && Double.isNaN(puntos.get(2).xLon)) ? Integer.MIN_VALUE: puntos.get(2).x - puntos.get(2).y;
		for (int i = 3; i < puntos.size(); i++) {
			if (puntos.get(i).x - puntos.get(i).y > upright) {
				if (!Double.isNaN(puntos.get(i).xEast) || !Double.isNaN(puntos.get(i).xLon)) {
					upright = puntos.get(i).x - puntos.get(i).y;
					PuntoCalibracionMapa temp = puntos.get(2);
					puntos.set(2, puntos.get(i));
					puntos.set(i, temp);
				}
			}
		}
	}

	/**
	 * Twenty-five letters without "i", read row by row as a 5x5 grid of 100 km squares.
	 */
	private static final String irishL[] = { "a", "b", "c", "d", "e", "f", "g", "h", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };

	/**
	 * Runs only when the first A point has an easting and a one-letter grid. The letter at index j
	 * adds (j%5)×100000 east and (4−j/5)×100000 north, so "n" (index 12) adds 200000 to each. A
	 * letter not in the table leaves j at 25, which adds 0 east and −100000 north.
	 */
	private static void normalizaIrish(MapaOruxMaps mc) {
		if (!Double.isNaN(mc.puntosCalibracionA.get(0).xEast) && mc.puntosCalibracionA.get(0).grid.length() == 1) {
			for (int i = 0; i < mc.puntosCalibracionA.size(); i++) {
				int j = 0;
				String l = mc.puntosCalibracionA.get(i).grid.trim().toLowerCase();
				// índice de la letra en la cuadrícula 5x5
				while (j < 25 && l.compareToIgnoreCase(irishL[j]) != 0)
					j++;
				mc.puntosCalibracionA.get(i).xEast += (j % 5) * 100000;
				mc.puntosCalibracionA.get(i).yNorth += (4 - j / 5) * 100000;
			}
		}
	}

	private static void normalizaUtm(MapaOruxMaps mc) {
		// With datum 0, a point whose zone does not parse, or any zone differing from the first
		// point's, makes the B list replace the A list.
		if (mc.datum == 0 && !Double.isNaN(mc.puntosCalibracionA.get(0).xEast)) {
			int zona = 0;
			try {
				zona = Integer.parseInt(mc.puntosCalibracionA.get(0).grid);
			} catch (Exception e) {
				// usar los puntos B en lugar de los A
				mc.puntosCalibracionA = mc.puntosCalibracionB;
				return;
			}

			for (int i = 1; i < mc.puntosCalibracionA.size(); i++) {
				PuntoCalibracionMapa pt = mc.puntosCalibracionA.get(i);
				int zona2;
				try {
					zona2 = Integer.parseInt(pt.grid);
				} catch (Exception e) {
					// usar los puntos B en lugar de los A
					mc.puntosCalibracionA = mc.puntosCalibracionB;
					return;
				}
				if (zona2 != zona) {
					mc.puntosCalibracionA = mc.puntosCalibracionB;
					return;
				}
			}
		}

		// With a positive datum, each point in another zone is converted to lat/lon in its own
		// zone and reprojected into the first point's zone, so all eastings share one zone. Points
		// whose zone does not parse are left unchanged.
		if (!Double.isNaN(mc.puntosCalibracionA.get(0).xEast)) {
			if (mc.datum > 0) {
				int zona = 0;
				try {
					zona = Integer.parseInt(mc.puntosCalibracionA.get(0).grid);
				} catch (Exception e) {
					return;
				}
				UtmProjection pj = (UtmProjection) ProjectionAdmin.getProjection(mc);
				for (int i = 0; i < mc.puntosCalibracionA.size(); i++) {
					PuntoCalibracionMapa pt = mc.puntosCalibracionA.get(i);
					int zona2;
					try {
						zona2 = Integer.parseInt(pt.grid);
					} catch (Exception e) {
						continue; // sin zona: el punto se deja como está
					}
					if (zona2 != zona) {
						pj.setZone(zona2);
						LatLonPoint llp = pj.projToLatLon(pt.xEast, pt.yNorth);
						// The zone must be restored before latLonToProj, or the point would be
						// projected back into its own zone.
						pj.setZone(zona);
						ProjectionPoint pp = pj.latLonToProj(llp.getLatitude(), llp.getLongitude());
						pt.xEast = pp.getX();
						pt.yNorth = pp.getY();
					}
				}
			}
		}
	}

}
