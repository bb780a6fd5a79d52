/*
 * Stand-in for Oracle's JDBC driver, which talks to nothing but an Oracle server: accepts
 * jdbc:oracle:thin:@host:port/name (also @//host:port/name and @host:port:name) and hands the
 * connection on to the PostgreSQL server at that host and port, database name, through pgjdbc.
 * stubs/redwood.sql gives that database the v$nls_parameters view.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver extends org.postgresql.Driver {

    /**
     * Oracle's own driver also accepts jdbc:oracle:oci: and descriptor URLs; this pattern rejects
     * them, so connect returns null for them.
     */
    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(?://)?([^:/]+):(\\d+)[/:](.+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url);
        m.matches();
        return super.connect("jdbc:postgresql://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3), info);
    }
}
