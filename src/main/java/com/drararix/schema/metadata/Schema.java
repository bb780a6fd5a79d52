/*
 * Collects what a metadata reader loads from one schema into a list per object kind, appended in
 * load order and returned live, so callers see later additions. It also keeps a map from child
 * partition names to parent names, which checkParentChildPartitionMapping uses to mark a table and
 * link it to a parent already added.
 */
package com.drararix.schema.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A schema and the objects loaded from it.
 */
public class Schema {

    private String name;
    private List<Table> tables = new ArrayList<Table>();
    private List<Procedure> procedures = new ArrayList<Procedure>();
    private List<Function> functions = new ArrayList<Function>();
    private List<Synonym> synonyms = new ArrayList<Synonym>();
    private List<Trigger> triggers = new ArrayList<Trigger>();
    private List<Package> packages = new ArrayList<Package>();
    private List<String> allChildPartitionTables;
    // Keys schema.child, values schema.parent.
    private Map<String,String> partitionTableMap = new HashMap<String,String>();

    public Schema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public List<Procedure> getProcedures() {
        return procedures;
    }

    public void addProcedure(Procedure procedure) {
        procedures.add(procedure);
    }

    public List<Function> getFunctions() {
        return functions;
    }

    public void addFunction(Function function) {
        functions.add(function);
    }

    public List<Synonym> getSynonyms() {
        return synonyms;
    }

    public void addSynonym(Synonym synonym) {
        synonyms.add(synonym);
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void addTrigger(Trigger trigger) {
        triggers.add(trigger);
    }

    public List<Package> getPackages() {
        return packages;
    }

    public void addPackage(Package pkg) {
        packages.add(pkg);
    }

    public void setAllChildPartitionTables(List<String> allChildPartitionTables) {
        this.allChildPartitionTables = allChildPartitionTables;
    }

    public void setPartitionTableMap(Map<String,String> partitionTableMap) {
        // Keeps the caller's map itself, so later changes to it are seen here.
        this.partitionTableMap = partitionTableMap;
    }

    /**
     * Where the table is a partition of another, marks it a child partition and gives it its
     * parent's name, and the parent Table when this schema already holds it.
     */
    public void checkParentChildPartitionMapping(Table table) {
        String parent = partitionTableMap.get(table.getFullName());
        if (parent == null) {
            return;
        }
        table.childPartitionTable = true;
        // Strips this schema's name and the dot: in schema sales, parent "sales.orders" gives
        // "orders".
        table.parentPartitionTableName = parent.substring(name.length() + 1);
        // Scans all tables without stopping, so with two of the same full name the last one added
        // is linked; a parent added later is not linked.
        for (Table t : tables) {
            if (t.getFullName().equals(parent)) {
                table.parentPartitionTable = t;
            }
        }
    }
}
