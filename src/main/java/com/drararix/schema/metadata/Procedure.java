/*
 * Holds a routine's name and its creating SQL; the schema name and procedure flag are kept but
 * have no getter here, and sql is null until setSQL.
 */
package com.drararix.schema.metadata;

/**
 * A stored procedure, or with procedure false a function, and the SQL that creates it.
 */
public class Procedure {

    private String name;
    private String schemaName;
    private boolean procedure;
    private String sql;

    public Procedure(String name, String schemaName, boolean procedure) {
        this.name = name;
        this.schemaName = schemaName;
        this.procedure = procedure;
    }

    public String getName() {
        return name;
    }

    public String getSQL() {
        return sql;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }
}
