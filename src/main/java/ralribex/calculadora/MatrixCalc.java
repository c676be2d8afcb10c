package ralribex.calculadora;

/**
 * Resolucion de sistemas lineales.
 */
public class MatrixCalc {

    /**
     * Resuelve a·x = b (n incognitas) por eliminacion de Gauss con pivote parcial y deja la
     * solucion en x. a y b no se modifican. Devuelve false si el sistema es singular, por
     * ejemplo con tres puntos alineados.
     */
    public boolean resolver(double[][] a, double[] b, double[] x, int n) {
        double[][] m = new double[n][n + 1];
        double escala = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                m[i][j] = a[i][j];
                escala = Math.max(escala, Math.abs(a[i][j]));
            }
            m[i][n] = b[i];
        }
        // Un pivote despreciable frente al mayor coeficiente se toma como cero
        double minimo = escala * 1e-10;
        for (int k = 0; k < n; k++) {
            int p = k;
            for (int i = k + 1; i < n; i++) {
                if (Math.abs(m[i][k]) > Math.abs(m[p][k])) {
                    p = i;
                }
            }
            if (!(Math.abs(m[p][k]) > minimo)) {
                return false;
            }
            double[] t = m[k];
            m[k] = m[p];
            m[p] = t;
            for (int i = k + 1; i < n; i++) {
                double factor = m[i][k] / m[k][k];
                for (int j = k; j <= n; j++) {
                    m[i][j] -= factor * m[k][j];
                }
            }
        }
        for (int i = n - 1; i >= 0; i--) {
            double s = m[i][n];
            for (int j = i + 1; j < n; j++) {
                s -= m[i][j] * x[j];
            }
            x[i] = s / m[i][i];
        }
        return true;
    }
}
