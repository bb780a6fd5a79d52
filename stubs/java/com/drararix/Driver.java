/*
 * Stand-in for the EDB JDBC driver, which is not to be had here: accepts jdbc:edb://host:port/database
 * and connects to the PostgreSQL server at that address (the EDB stand-in that stubs/edb.sql makes),
 * returning an AbstractJdbc2Connection.
 */
package com.drararix;

import com.drararix.jdbc2.AbstractJdbc2Connection;
import org.postgresql.util.HostSpec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Driver extends org.postgresql.Driver {

    private static final String PREFIX = "jdbc:edb:";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = parseURL("jdbc:postgresql:" + url.substring(PREFIX.length()), info);
        if (props == null) {
            throw new SQLException("Malformed URL: " + url);
        }
        HostSpec host = new HostSpec(props.getProperty("PGHOST"), Integer.parseInt(props.getProperty("PGPORT")));
        return new AbstractJdbc2Connection(new HostSpec[] { host }, props, url) { };
    }
}
