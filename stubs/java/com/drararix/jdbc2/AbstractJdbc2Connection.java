/*
 * Stand-in for the EDB JDBC driver's connection class, which is not to be had here: a pgjdbc
 * connection, which already answers getServerMajorVersion() and getServerMinorVersion().
 */
package com.drararix.jdbc2;

import org.postgresql.jdbc.PgConnection;
import org.postgresql.util.HostSpec;

import java.sql.SQLException;
import java.util.Properties;

public abstract class AbstractJdbc2Connection extends PgConnection {

    protected AbstractJdbc2Connection(HostSpec[] hostSpecs, Properties info, String url) throws SQLException {
        super(hostSpecs, info, url);
    }
}
