/*
 * Holds a source and a target connection handle together, as given, for code that works across
 * both.
 */
package com.drararix.dbhandler.sqlserver;

import com.drararix.common.IMTKConnection;

/**
 * Joins a SQL Server source connection to a PostgreSQL target connection.
 */
public class PGBridge {

    protected IMTKConnection srcConn;
    protected IMTKConnection targetConn;

    public PGBridge(IMTKConnection srcConn, IMTKConnection targetConn) {
        this.srcConn = srcConn;
        this.targetConn = targetConn;
    }
}
