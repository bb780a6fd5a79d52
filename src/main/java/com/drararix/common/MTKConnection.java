/*
 * Gives the handlers the connection a subclass opened and the server parameters it loaded; both
 * stay null until the subclass sets them.
 */
package com.drararix.common;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * Base of the database-specific connections: the subclass opens conn and may load dbServerParams.
 */
public abstract class MTKConnection implements IMTKConnection {

    /**
     * Opened by the subclass and handed unchanged to every caller of getConnection.
     */
    protected Connection conn = null;
    protected String dbURL = null;
    protected String dbUser = null;
    protected String dbPassword = null;
    /**
     * A Hashtable, so it cannot hold null keys or values.
     */
    protected Hashtable<String,String> dbServerParams = null;

    /**
     * Keeps the connection details; the subclass connects right after.
     */
    public MTKConnection(String dbURL, String dbUser, String dbPassword) {
        this.dbURL = dbURL;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    /**
     * The subclass reads the connection details from the properties file itself.
     */
    public MTKConnection(String propertiesFile) {
    }

    @Override
    public Connection getConnection() {
        // Null while the subclass has not yet opened a connection.
        return conn;
    }

    /** The server parameters the subclass loaded, or null when none were. */
    public Hashtable<String,String> getDbServerParams() {
        return dbServerParams;
    }
}
