/*
 * Holds a package's name and the two pieces of SQL that recreate it; both stay null until set.
 */
package com.drararix.schema.metadata;

/**
 * A package: the SQL of its header and of its body.
 */
public class Package {

    private String name;
    private String schemaName;
    private String headerSQL;
    /**
     * Header and body are set separately, so one may be present without the other.
     */
    private String bodySQL;

    public Package(String name, String schemaName) {
        this.name = name;
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public String getHeaderSQL() {
        return headerSQL;
    }

    public void setHeaderSQL(String headerSQL) {
        this.headerSQL = headerSQL;
    }

    public String getBodySQL() {
        return bodySQL;
    }

    public void setBodySQL(String bodySQL) {
        this.bodySQL = bodySQL;
    }
}
