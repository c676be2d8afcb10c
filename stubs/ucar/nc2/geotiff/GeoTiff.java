// Stand-in for outside code: a small replacement for the ucar.nc2.geotiff class of that name
// (edu.ucar cdm), written for this project from GeoTiffReader's calls only. See README.
package ucar.nc2.geotiff;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the entries of the first image directory of a classic TIFF file, in either byte order.
 */
public class GeoTiff {

    /**
     * Bytes per value of each TIFF field type: 1 BYTE, 2 ASCII, 3 SHORT, 4 LONG, 5 RATIONAL,
     * 6 SBYTE, 7 UNDEFINED, 8 SSHORT, 9 SLONG, 10 SRATIONAL, 11 FLOAT, 12 DOUBLE.
     */
    private static final int[] TAM = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private final String path;
    private final List<IFDEntry> tags = new ArrayList<IFDEntry>();

    public GeoTiff(String path) {
        this.path = path;
    }

    public void read() throws IOException {
        tags.clear();
        try (FileChannel fc = FileChannel.open(Paths.get(path), StandardOpenOption.READ)) {
            ByteBuffer b = fc.map(FileChannel.MapMode.READ_ONLY, 0, Math.min(fc.size(), Integer.MAX_VALUE));
            if (b.limit() < 8)
                throw new IOException("Not a TIFF file: " + path);
            if (b.get(0) == 'I' && b.get(1) == 'I')
                b.order(ByteOrder.LITTLE_ENDIAN);
            else if (b.get(0) == 'M' && b.get(1) == 'M')
                b.order(ByteOrder.BIG_ENDIAN);
            else
                throw new IOException("Not a TIFF file: " + path);
            if (b.getShort(2) != 42)
                throw new IOException("Not a classic TIFF file: " + path);
            int ifd = b.getInt(4);
            int n = b.getShort(ifd) & 0xffff;
            for (int i = 0; i < n; i++) {
                int e = ifd + 2 + 12 * i;
                int code = b.getShort(e) & 0xffff;
                int tipo = b.getShort(e + 2) & 0xffff;
                int cont = b.getInt(e + 4);
                if (tipo >= TAM.length || TAM[tipo] == 0)
                    continue; // tipo desconocido
                // values of four bytes or fewer sit in the entry itself
                int pos = (long) TAM[tipo] * cont <= 4 ? e + 8 : b.getInt(e + 8);
                int[] v = new int[cont];
                double[] d = new double[cont];
                for (int j = 0; j < cont; j++) {
                    d[j] = numero(b, tipo, pos + j * TAM[tipo]);
                    v[j] = (int) d[j];
                }
                String texto = null;
                if (tipo == 2) {
                    byte[] s = new byte[cont];
                    b.position(pos);
                    b.get(s);
                    texto = new String(s, StandardCharsets.ISO_8859_1).replace("\0", "");
                }
                tags.add(new IFDEntry(code, v, d, texto));
            }
        }
    }

    private static double numero(ByteBuffer b, int tipo, int p) {
        switch (tipo) {
            case 3: return b.getShort(p) & 0xffff;
            case 4: return b.getInt(p) & 0xffffffffL;
            case 5: return (b.getInt(p) & 0xffffffffL) / (double) (b.getInt(p + 4) & 0xffffffffL);
            case 6: return b.get(p);
            case 8: return b.getShort(p);
            case 9: return b.getInt(p);
            case 10: return b.getInt(p) / (double) b.getInt(p + 4);
            case 11: return b.getFloat(p);
            case 12: return b.getDouble(p);
            default: return b.get(p) & 0xff;
        }
    }

    public List<IFDEntry> getTags() {
        return tags;
    }

    /**
     * One line per entry: the tag number and its values.
     */
    public String showInfo() {
        StringBuilder sb = new StringBuilder(path).append('\n');
        for (IFDEntry t : tags)
            sb.append(t).append('\n');
        return sb.toString();
    }
}
