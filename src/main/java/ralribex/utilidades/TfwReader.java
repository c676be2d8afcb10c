/*
 * Builds a two-point calibration from a six-value world file and the given image size. It names
 * the map after the file. If an .htm file with that base name sits in the same folder, leeHtml
 * scans it for Lambert conic parameters and a WGS84 datum.
 */
package ralribex.utilidades;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.calculadora.PuntoCalibracionMapa;
import ralribex.geoloc.ProjectionAdmin;

public class TfwReader {

	/**
	 * The first six non-blank lines are, in order, x pixel size, y rotation, x rotation, y pixel
	 * size, easting and northing. A parse error, or any count other than six, throws a plain
	 * Exception, and the reader is always closed.
	 */
	public static MapaOruxMaps lee(File f, int ancho, int alto) throws Exception {
		MapaOruxMaps mc = new MapaOruxMaps();

		BufferedReader input = new BufferedReader(new FileReader(f));
		String line = null;
		int cont = 0;
		double xEast = 0, yNorth = 0, xPix = 0, yPix = 0, yRot = 0, xRot = 0;

		try {
			while ((line = input.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					switch (++cont) {
					case 1:
						xPix = Double.parseDouble(line);
						break;
					case 2:
						yRot = Double.parseDouble(line);
						break;
					case 3:
						xRot = Double.parseDouble(line);
						break;
					case 4:
						yPix = Double.parseDouble(line);
						break;
					case 5:
						xEast = Double.parseDouble(line);
						break;
					case 6:
						yNorth = Double.parseDouble(line);
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new Exception();
		} finally {
			input.close();
		}
		if (cont != 6) {
			throw new Exception();
		}

		// The first point keeps the constructor's pixel values and takes the upper-left
		// coordinates. The second sits at pixel (ancho−1, alto−1) through the affine terms:
		// easting 500000, xPix 2, xRot 0 and ancho 1001 give 502000.
		PuntoCalibracionMapa ptemp = new PuntoCalibracionMapa();
		mc.puntosCalibracionA.add(ptemp);

		PuntoCalibracionMapa ptemp2 = new PuntoCalibracionMapa();
		mc.puntosCalibracionA.add(ptemp2);

		ptemp.xEast = xEast;
		ptemp.yNorth = yNorth;
		
		ptemp2.x=ancho-1;
		ptemp2.y=alto-1;
		ptemp2.xEast = xEast+xPix*(ancho-1)+xRot*(alto-1);
		ptemp2.yNorth = yNorth + yPix * (alto-1)+ yRot * (ancho-1);
		ptemp.northing=true;
		ptemp2.northing=true;
		mc.altoImagen=alto;
		mc.anchoImagen=ancho;
		int cont2 = f.getName().length();		
		// Cuts five characters for names ending "tfwx" and four otherwise, so "mapa.tfw" becomes
		// "mapa".
		int i=f.toString().toLowerCase().endsWith("tfwx")?5:4;
		mc.nombreMapa=f.getName().substring(0, cont2-i);

		// Buscamos el fichero HTM si lo hay
		File html = new File(f.getParentFile(), mc.nombreMapa + ".htm");
		if(html!=null && html.exists()){
			leeHtml(html,mc);
		}
		
		return mc;
	}
	
	/**
	 * Each value is the last token of a matching line. "conic" selects Lambert conformal, the
	 * first Standard_Parallel fills stdp1 and later ones stdp2, and "1983" or "D_WGS_1984" set the
	 * WGS84 datum. Only when both projection and datum are positive is proyeccionData set to
	 * "orlat,orlon,stdp1,stdp2,fe,fn", with Double.MAX_VALUE for absent values, and true returned.
	 * Fields set before an exception stay changed.
	 */
	public static boolean leeHtml(File f, MapaOruxMaps mapa){
		double stdp1=Double.MAX_VALUE,stdp2=Double.MAX_VALUE,orlat=Double.MAX_VALUE,orlon=Double.MAX_VALUE,fe=Double.MAX_VALUE,fn=Double.MAX_VALUE;
		
		try (BufferedReader input = new BufferedReader(new FileReader(f))) {
			String line = null;

			while ((line = input.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					String s=null;
					if(line.contains("Map_Projection_Name")){
						s=getText(line);
						if(s.toLowerCase().equals("conic"))
							mapa.proyeccion=ProjectionAdmin.PROJECTION_LAMBERTCONFORMAL;
					} else if(line.contains("Standard_Parallel")){
						s=getText(line);
						if(stdp1==Double.MAX_VALUE){
							stdp1 = Double.parseDouble(s);
						}else{
							stdp2 = Double.parseDouble(s);
						}
					} else if(line.contains("Longitude_of_Central_Meridian")){
						s=getText(line);
						orlon = Double.parseDouble(s);
					} else if(line.contains("Latitude_of_Projection_Origin")){
						s=getText(line);
						orlat = Double.parseDouble(s);
					} else if(line.contains("False_Easting")){
						s=getText(line);
						fe = Double.parseDouble(s);
					} else if(line.contains("False_Northing")){
						s=getText(line);
						fn = Double.parseDouble(s);
					} else if(line.contains("Horizontal_Datum_Name")){
						s=getText(line);
						if(s.equalsIgnoreCase("1983") || s.equalsIgnoreCase("D_WGS_1984"))
							mapa.datum=DatumAdmin.WGS84Datum().indice;
					}
				}
			}
			if (mapa.proyeccion > 0 && mapa.datum >0){
				mapa.proyeccionData=orlat+","+orlon+","+stdp1+","+stdp2+","+fe+","+fn;

				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}		
		return false;
	}
	
	private static String getText(String cadena){
		// Tags made only of word characters and slashes become spaces. The last
		// whitespace-separated token is returned, so "<td>Standard_Parallel: 33.0</td>" yields
		// "33.0".
		String s = cadena.replaceAll("<[/\\w]*>", " ");
		String [] ss =s.split("[\\t\\n ]+");
			return ss[ss.length-1].trim();
	}
	
}
