package ralribex.geoloc;

import ralribex.calculadora.Ellipsoid;

/**
 * Parametros de las proyecciones soportadas
 *
 */
public class ParametrosProyeccion {
  // elipsoide para calcular los parametros
  public Ellipsoid ell;

  public double lon_or, lat_or; // longitud origen
  public double par1, par2;
  public int zona; // para UTM
  public boolean norte; // true = norte, false = sur para la UTM
  public String letra;

  public double falso_este, falso_norte;

  // para AMR
  public double giro;
  public double factor;
  // parametros para la proyección
  public Object[] param;

  /**
   * Always returns an empty string, whatever the fields hold.
   */
  public String toOruxParams(){
    return "";
  }
}
