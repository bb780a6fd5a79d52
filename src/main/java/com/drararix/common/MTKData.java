/*
 * Defines the contract for moving table rows: getTableData hands rows back in buffers,
 * setTableData loads rows from a stream under a SQL statement, and setTableDataViaDBLinkOra takes
 * a source table name with a target schema and table. Subclasses share the connection and cursor
 * fields, so one instance reads one table at a time.
 */
package com.drararix.common;

import com.drararix.schema.metadata.LargeBufferInputStream;
import com.drararix.schema.metadata.Table;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the database-specific data movers. A table is read one buffer at a time; the open
 * statement and result set are kept between calls while hasMoreData is true.
 */
public abstract class MTKData {

    /** 8 MB unless the subclass is given another size. */
    protected int MaxBufferSize = 8388608;
    protected Connection dbConn = null;
    protected boolean hasMoreData = false;
    protected String lastTable = "";
    protected Statement stmt = null;
    protected ResultSet rs = null;

    public abstract void setTableData(String sql, InputStream pis, char copyDelimiterChar) throws Exception;

    public abstract LargeBufferInputStream getTableData(MTKConstants.DATABASE_TYPE sourceDBType, MTKConstants.DATABASE_TYPE targetDBType, Table table, char copyDelimiterChar, boolean escapeTabDelimiter) throws Exception;

    public abstract int setTableDataViaDBLinkOra(String tableName, String targetSchema, String targetTable, boolean truncate) throws SQLException;
}
