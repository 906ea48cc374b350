package obvavex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import obvavex.util.DbTools;
import obvavex.util.Tools;

/** Database access and output capture shared by the tests. */
public class TestSupport {

    /**
     * The path is relative, so the tests must run with the project root as working directory.
     */
    public static final String DATA = "src/test/resources/";

    /** Runs the code and returns what it printed. */
    public static String output(Runnable code) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The finally puts the original System.out back even when the code throws, so a failing
        // test does not swallow the output of the ones after it.
        System.setOut(new PrintStream(captured, true));
        try {
            code.run();
        } finally {
            System.setOut(original);
        }
        return captured.toString();
    }

    public static Connection connect(String database) throws SQLException {
        // Every call opens a new connection, and the caller must close it.
        return DbTools.createDbConnection(Tools.loadProperties(Tools.PATH_DBCONFIG), database);
    }

    /** The first column of each row the query returns. */
    public static List<String> column(String database, String query) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection c = connect(database); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    public static void execute(String database, String sql) throws SQLException {
        try (Connection c = connect(database); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** Removes the rows and the XML file that harvesting the source left. */
    public static void removeSource(String sourceID) throws SQLException {
        // Removing a source that was never harvested deletes nothing and does not throw.
        execute("rawdata", "DELETE FROM DataRecord WHERE source='" + sourceID + "'");
        execute("rawdata", "DELETE FROM DataSource WHERE id='" + sourceID + "'");
        new java.io.File("data", sourceID + ".xml").delete();
    }
}
