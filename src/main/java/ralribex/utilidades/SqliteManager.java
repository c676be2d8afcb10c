package ralribex.utilidades;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import ralribex.calculadora.MapaOruxMaps;

/**
 * SQLite tile store of one map, dirDest/nombreMapa/OruxMapsImages.db: the table tiles (x, y, z,
 * image) and the table android_metadata with its single row. Tiles go in through one prepared
 * statement inside a transaction that flush and finishMapCreation commit.
 */
public class SqliteManager {

    public static final String NOMBRE_DB = "OruxMapsImages.db";

    private MapaOruxMaps mc;
    private Connection con;
    private PreparedStatement insertTile;

    public SqliteManager(MapaOruxMaps mc) {
        this.mc = mc;
    }

    /**
     * Loads the sqlite-jdbc driver; the callers report a failure as 99.
     */
    public static void loadDriver() throws ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
    }

    /**
     * Creates the store and its tables and opens the transaction the tiles go into. The count of
     * tiles the callers give needs no room set aside in SQLite, so it is not used.
     */
    public void initMapCreation(int tiles) throws SQLException {
        File db = new File(mc.dirDest + File.separator + mc.nombreMapa + File.separator + NOMBRE_DB);
        con = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        Statement st = con.createStatement();
        st.executeUpdate("CREATE TABLE tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
        st.executeUpdate("CREATE TABLE android_metadata (locale TEXT)");
        st.close();
        PreparedStatement locale = con.prepareStatement("INSERT INTO android_metadata (locale) VALUES (?)");
        locale.setString(1, "en_US");
        locale.executeUpdate();
        locale.close();
        con.setAutoCommit(false);
        insertTile = con.prepareStatement("INSERT INTO tiles (x, y, z, image) VALUES (?, ?, ?, ?)");
    }

    public void createTile(int x, int y, int z, byte[] image) throws SQLException {
        insertTile.setInt(1, x);
        insertTile.setInt(2, y);
        insertTile.setInt(3, z);
        insertTile.setBytes(4, image);
        insertTile.executeUpdate();
    }

    /**
     * Commits the tiles stored so far.
     */
    public void flush() throws SQLException {
        con.commit();
    }

    /**
     * Commits the last tiles and closes the store. A failure is thrown unchecked, since the
     * creator task calls this from a method that declares no exception.
     */
    public void finishMapCreation() {
        try {
            con.commit();
            insertTile.close();
            con.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
