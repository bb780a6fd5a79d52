/*
 * Carries one synonym's fields, each null until its setter runs; the schema name is fixed at
 * construction and has no getter.
 */
package com.drararix.schema.metadata;

/**
 * A synonym: its name, owner, the object it names and the database link it goes through.
 */
public class Synonym {

    private String schemaName;
    /**
     * Null when the synonym goes through no link; the example tests this to decide whether to
     * print an @ suffix.
     */
    private String dblink;
    private String synname;
    private String synobjname;
    private String synowner;
    /**
     * The schema of the named object, apart from synowner, the synonym's owner.
     */
    private String synObjSchema;

    public Synonym(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getDblink() {
        return dblink;
    }

    public void setDblink(String dblink) {
        this.dblink = dblink;
    }

    public String getSynname() {
        return synname;
    }

    public void setSynname(String synname) {
        this.synname = synname;
    }

    public String getSynobjname() {
        return synobjname;
    }

    public void setSynobjname(String synobjname) {
        this.synobjname = synobjname;
    }

    public String getSynowner() {
        return synowner;
    }

    public void setSynowner(String synowner) {
        this.synowner = synowner;
    }

    public String getSynObjSchema() {
        return synObjSchema;
    }

    public void setSynObjSchema(String synObjSchema) {
        this.synObjSchema = synObjSchema;
    }
}
