/*
 * Keeps one Schema per reader: setSchema replaces both the session's search_path and the Schema
 * object, and every loadX call adds to that object. Tables and columns are read here from the
 * system catalogs; each other kind goes through a subclass init method and then a subclass getter,
 * in that order.
 */
package com.drararix.dbhandler.postgresql;

import com.drararix.common.IMTKConnection;
import com.drararix.schema.metadata.Column;
import com.drararix.schema.metadata.Schema;
import com.drararix.schema.metadata.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a PostgreSQL-family schema into a Schema. A caller chooses the schema with setSchema, then
 * loads each kind of object into it with the loadX calls and reads it with getSchema. The
 * database-specific subclass supplies the statements of each kind.
 */
public abstract class MetaData {

    protected IMTKConnection conn = null;
    protected Connection dbConn = null;
    /**
     * Null until setSchema runs, so after the one-argument constructor getSchema returns null and
     * the loads fail until a schema is chosen.
     */
    protected Schema schema = null;
    /**
     * Only stored, from the four-argument constructor; null with the one-argument one.
     */
    protected Integer targetDBMajorVersion = null;
    protected Integer targetDBMinorVersion = null;

    protected String getProcsStr = null;
    protected PreparedStatement getProcs = null;
    protected String getTriggersStr = null;
    protected PreparedStatement getTriggers = null;
    protected String getPackagesStr = null;
    protected PreparedStatement getPackages = null;
    protected String getSynonymStr = null;
    protected PreparedStatement getSynonyms = null;
    protected String getAllPublicSynonymStr = null;
    protected PreparedStatement getAllPublicSynonyms = null;
    protected String getAllPrivateSynonymStr = null;
    protected PreparedStatement getAllPrivateSynonyms = null;

    public MetaData(IMTKConnection conn) throws Exception {
        this.conn = conn;
        this.dbConn = conn.getConnection();
    }

    /**
     * Starts on the given schema, and takes the server's version from the given values.
     */
    public MetaData(IMTKConnection conn, String targetSchemaName, Integer targetDBMajorVersion, Integer targetDBMinorVersion) throws Exception {
        this(conn);
        this.targetDBMajorVersion = targetDBMajorVersion;
        this.targetDBMinorVersion = targetDBMinorVersion;
        setSchema(targetSchemaName);
    }

    /**
     * Chooses the schema to read, and puts it first on the session's search_path, ahead of the
     * path the session began with, so that its objects' bare names resolve to it.
     */
    public void setSchema(String schemaName) throws SQLException {
        // set_config with false applies for the session, not just the transaction; reset_val is
        // the value the session began with, so repeated calls replace the first entry instead of
        // piling schemas onto the path. quote_ident quotes only where needed, e.g. Sales becomes
        // "Sales".
        try (PreparedStatement ps = dbConn.prepareStatement("SELECT pg_catalog.set_config('search_path', "
                + "pg_catalog.quote_ident(?) || ', ' || reset_val, false) FROM pg_catalog.pg_settings WHERE name = 'search_path'")) {
            ps.setString(1, schemaName);
            // Run as a query because set_config is called through SELECT; its one-row result is
            // not read.
            ps.executeQuery();
        }
        // A fresh Schema, so objects loaded before a switch are dropped from what getSchema
        // returns.
        schema = new Schema(schemaName);
    }

    public Schema getSchema() {
        return schema;
    }

    public void loadTables() throws SQLException {
        getTables();
    }

    public void loadProcedures(String commaSepProcNames) throws SQLException {
        // Each load runs the subclass's init step before its getter, and the name list goes only
        // to the init step.
        initProcStatement(commaSepProcNames);
        getProcedures();
    }

    public void loadFunctions(String commaSepFuncNames) throws SQLException {
        initProcStatement(commaSepFuncNames);
        getFunctions();
    }

    public void loadSynonyms(String commaSepSynNames) throws SQLException {
        initSynonymStatement(commaSepSynNames);
        getPublicSynonyms();
    }

    public void loadAllPublicSynonyms() throws SQLException {
        initAllPublicSynonymStatement();
        getAllPublicSynonyms();
    }

    public void loadAllPrivateSynonyms() throws SQLException {
        initAllPrivateSynonymStatement();
        getAllPrivateSynonyms();
    }

    public void loadTriggers(String commaSepTableNames) throws SQLException {
        initTriggerStatement(commaSepTableNames);
        getTriggers();
    }

    public void loadPackages(String commaSepPackageNames) throws SQLException {
        initPackageStatement(commaSepPackageNames);
        getPackages();
    }

    /**
     * Adds each table and partitioned table of the schema, in creation order, to the schema.
     */
    protected void getTables() throws SQLException {
        // relkind r is an ordinary table and p a partitioned one; views, indexes and sequences are
        // left out.
        PreparedStatement ps = dbConn.prepareStatement("SELECT c.relname FROM pg_catalog.pg_class c "
                + "JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace "
                + "WHERE n.nspname = ? AND c.relkind IN ('r', 'p') ORDER BY c.oid");
        try {
            ps.setString(1, schema.getName());
            ResultSet rs = ps.executeQuery();
            // Each table's columns are fetched with a second statement while this result set is
            // still open on the same connection.
            while (rs.next()) {
                schema.addTable(getTable(rs.getString(1)));
            }
        } finally {
            // Closing the statement also closes its result set, so neither is left open when a
            // query throws.
            ps.close();
        }
    }

    /**
     * The table with its columns in order: name, type, and declared length or precision as
     * storage size.
     */
    protected Table getTable(String tableName) throws SQLException {
        Table table = new Table(schema.getName(), tableName);
        // COALESCE falls back from character length to numeric precision to 0: varchar(40) gives
        // 40, while text and date give 0 and so add only 1 to the row size.
        PreparedStatement ps = dbConn.prepareStatement("SELECT column_name, data_type, "
                + "COALESCE(character_maximum_length, numeric_precision, 0) FROM information_schema.columns "
                + "WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position");
        try {
            ps.setString(1, schema.getName());
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                table.addColumn(new Column(rs.getString(1), rs.getString(2), rs.getInt(3)));
            }
        } finally {
            ps.close();
        }
        return table;
    }

    /**
     * The parts of a trigger's definition from its tgtype bits: [0] BEFORE, AFTER or INSTEAD OF;
     * [1] the events joined by " OR "; [2] " FOR EACH ROW" or " FOR EACH STATEMENT".
     */
    protected String[] getTriggerCondition(int tgtype) {
        // Bit 64 is tested before bit 2, so an INSTEAD OF trigger never reads as BEFORE; neither
        // bit set means AFTER.
        String timing = (tgtype & 64) != 0 ? "INSTEAD OF" : (tgtype & 2) != 0 ? "BEFORE" : "AFTER";
        String[] eventNames = { "INSERT", "DELETE", "UPDATE", "TRUNCATE" };
        String events = "";
        for (int i = 0; i < eventNames.length; i++) {
            // Event bits start at 4 and double: 4 INSERT, 8 DELETE, 16 UPDATE, 32 TRUNCATE. For
            // tgtype 23 (16+4+2+1) the parts are BEFORE, "INSERT OR UPDATE" and " FOR EACH ROW";
            // with no event bits the middle part is empty.
            if ((tgtype & (4 << i)) != 0) {
                events += (events.isEmpty() ? "" : " OR ") + eventNames[i];
            }
        }
        return new String[] { timing, events, (tgtype & 1) != 0 ? " FOR EACH ROW" : " FOR EACH STATEMENT" };
    }

    /** The server's major.minor version, 9.3 for 9.3. */
    protected double getDBServerMajorMinorVersion() throws SQLException {
        return Double.parseDouble(getDBServerMajorVersion() + "." + getDBServerMinorVersion());
    }

    protected void closeResultSet(ResultSet rs) throws SQLException {
        // Tolerates null, so it can be called on a result set that was never opened.
        if (rs != null) {
            rs.close();
        }
    }

    /**
     * Left to the subclass: listing schemas, reading the server version, and preparing and running
     * the statements for procedures, functions, synonyms, triggers and packages.
     */
    public abstract String[] getSchemas() throws SQLException;

    public abstract int getDBServerMajorVersion() throws SQLException;

    public abstract int getDBServerMinorVersion() throws SQLException;

    protected abstract void initProcStatement(String commaSepProcNames) throws SQLException;

    protected abstract void getProcedures() throws SQLException;

    protected abstract void getFunctions() throws SQLException;

    protected abstract void initSynonymStatement(String commaSepSynNames) throws SQLException;

    protected abstract void getPublicSynonyms() throws SQLException;

    protected abstract void initAllPublicSynonymStatement() throws SQLException;

    protected abstract void getAllPublicSynonyms() throws SQLException;

    protected abstract void initAllPrivateSynonymStatement() throws SQLException;

    protected abstract void getAllPrivateSynonyms() throws SQLException;

    protected abstract void initTriggerStatement(String commaSepTableNames) throws SQLException;

    protected abstract void getTriggers() throws SQLException;

    protected abstract void initPackageStatement(String commaSepPackageNames) throws SQLException;

    protected abstract void getPackages() throws SQLException;
}
