/*
 * Keeps columns in insertion order and finds them by position or by exact, case-sensitive name.
 */
package com.drararix.schema.metadata;

import java.util.ArrayList;

/**
 * A table's columns in their order.
 */
public class ColumnList {

    private final ArrayList<Column> columns = new ArrayList<Column>();

    public void add(Column column) {
        columns.add(column);
    }

    public Column get(int index) {
        // Throws for an index outside 0 to size() - 1.
        return columns.get(index);
    }

    /** The column of that name, or null. */
    public Column get(String name) {
        // Linear scan; with duplicate names the first one added wins.
        for (Column column : columns) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public int size() {
        return columns.size();
    }
}
