/*
 * A Procedure flagged as a function; otherwise it adds nothing.
 */
package com.drararix.schema.metadata;

public class Function extends Procedure {

    public Function(String name, String schemaName) {
        super(name, schemaName, false);
    }
}
