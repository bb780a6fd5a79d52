/*
 * Holds a trigger's name, its creating SQL in body, and the owners of the trigger and of its
 * table; all but the name stay null until set.
 */
package com.drararix.schema.metadata;

/**
 * A trigger and the SQL that creates it.
 */
public class Trigger {

    private String name;
    /**
     * The full creating statement, printed as-is by the example.
     */
    private String body;
    private String ownerName;
    private String tableOwnerName;

    public Trigger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getTableOwnerName() {
        return tableOwnerName;
    }

    public void setTableOwnerName(String tableOwnerName) {
        this.tableOwnerName = tableOwnerName;
    }
}
