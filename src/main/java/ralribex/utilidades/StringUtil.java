/*
 * Returns the input with each of < > " ' : ? / | * \ replaced by a space, so "a:b*c" becomes "a b
 * c". Null input is not handled.
 */
package ralribex.utilidades;

public class StringUtil {
	public static String normalizaCadena(String entrada){
		String mapFileName = entrada.replaceAll("<", " ");
		mapFileName = mapFileName.replaceAll(">", " ");
		mapFileName = mapFileName.replaceAll("\"", " ");
		mapFileName = mapFileName.replaceAll("'", " ");
		mapFileName = mapFileName.replaceAll(":", " ");
		mapFileName = mapFileName.replaceAll("\\?", " ");
		mapFileName = mapFileName.replaceAll("/", " ");
		mapFileName = mapFileName.replaceAll("\\|", " ");
		mapFileName = mapFileName.replaceAll("\\*", " ");
		mapFileName = mapFileName.replaceAll("\\\\", " ");
		
		return mapFileName;
	}

}
