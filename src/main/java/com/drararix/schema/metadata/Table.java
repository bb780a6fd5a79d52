/*
 * Describes a table for both schema reading and data copying: columns are added in order while a
 * running max row size tracks how long one COPY row can get, getSelectSQL builds the read query
 * quoted for the given database, and the partition fields describe a partitioned table. The
 * child-partition fields are package-private so that Schema can set them directly.
 */
package com.drararix.schema.metadata;

import com.drararix.common.MTKConstants;
import com.drararix.commons.db.DBUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: its columns, and for a partitioned table its partitions and subpartitions.
 */
public class Table {

    /** A partition in the order the server lists it; composite is YES when it is subpartitioned. */
    public record Partition(String name, String highValue, String composite) { }

    /**
     * Ties a subpartition to a partition by name only.
     */
    public record SubPartition(String name, String highValue, String partitionName) { }

    private String schemaName;
    private String name;
    private ColumnList columns = new ColumnList();
    private int maxRowSize = 0;

    private boolean partitioned = false;
    private MTKConstants.TablePartitionType partitionType;
    private MTKConstants.TablePartitionType subPartitionType;
    private ColumnList partitionKeyCols;
    private ColumnList subPartitionKeyCols;
    /**
     * Filled by addPartition in the order given; the key column lists stay null until set.
     */
    private List<Partition> partitions = new ArrayList<Partition>();
    private List<SubPartition> subPartitions = new ArrayList<SubPartition>();

    // Set by Schema.checkParentChildPartitionMapping.
    boolean childPartitionTable = false;
    /**
     * Null unless Schema found the parent among the tables it already held; the parent's name may
     * still be set.
     */
    Table parentPartitionTable;
    String parentPartitionTableName;

    public Table(String schemaName, String name) {
        this.schemaName = schemaName;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return schemaName + "." + name;
    }

    public ColumnList getColumns() {
        return columns;
    }

    /** Adds the column, and room for its value and the delimiter or newline after it to the max row size. */
    public void addColumn(Column column) {
        columns.add(column);
        // Each column adds its size plus 1: int 10, nvarchar 40 and date 10 give 11 + 41 + 11 =
        // 63.
        maxRowSize += column.getStorageSize() + 1;
    }

    /** What one COPY row of the table can take, in characters. */
    public int getMaxRowSize() {
        return maxRowSize;
    }

    /**
     * Adds to the running total rather than replacing it; a negative size shrinks it.
     */
    public void extendMaxRowSize(int size) {
        maxRowSize += size;
    }

    /** A SELECT of the columns in list order, identifiers quoted as the given database quotes them. */
    public String getSelectSQL(MTKConstants.DATABASE_TYPE dbType) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            // The separator goes before every column but the first, so the list has no trailing
            // comma.
            sql.append(i > 0 ? ", " : "").append(quote(columns.get(i).getName(), dbType));
        }
        // For SQL Server and dbo.customers with id, name and since this gives SELECT [id], [name],
        // [since] FROM [dbo].[customers]; other types get "id" style quotes.
        return sql.append(" FROM ").append(quote(schemaName, dbType)).append(".").append(quote(name, dbType)).toString();
    }

    private static String quote(String identifier, MTKConstants.DATABASE_TYPE dbType) {
        if (dbType == MTKConstants.DATABASE_TYPE.SQLSERVER) {
            // A closing bracket inside the name is doubled, so a]b becomes [a]]b].
            return "[" + identifier.replace("]", "]]") + "]";
        }
        // Every type other than SQLSERVER, a null type included, gets double quotes.
        return DBUtils.quoteIdentifier(identifier);
    }

    public boolean isPartitioned() {
        return partitioned;
    }

    public void setPartitioned(boolean partitioned) {
        this.partitioned = partitioned;
    }

    public MTKConstants.TablePartitionType getPartitionType() {
        return partitionType;
    }

    public void setPartitionType(MTKConstants.TablePartitionType partitionType) {
        this.partitionType = partitionType;
    }

    public MTKConstants.TablePartitionType getSubPartitionType() {
        return subPartitionType;
    }

    public void setSubPartitionType(MTKConstants.TablePartitionType subPartitionType) {
        this.subPartitionType = subPartitionType;
    }

    public ColumnList getPartitionKeyCols() {
        return partitionKeyCols;
    }

    public void setPartitionKeyCols(ColumnList partitionKeyCols) {
        this.partitionKeyCols = partitionKeyCols;
    }

    public ColumnList getSubPartitionKeyCols() {
        return subPartitionKeyCols;
    }

    public void setSubPartitionKeyCols(ColumnList subPartitionKeyCols) {
        this.subPartitionKeyCols = subPartitionKeyCols;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public void addPartition(String name, String highValue, String composite) {
        partitions.add(new Partition(name, highValue, composite));
    }

    public List<SubPartition> getSubPartitions() {
        return subPartitions;
    }

    public void addSubPartition(String name, String highValue, String partitionName) {
        subPartitions.add(new SubPartition(name, highValue, partitionName));
    }

    public boolean isChildPartitionTable() {
        return childPartitionTable;
    }

    public Table getParentPartitionTable() {
        return parentPartitionTable;
    }

    public String getParentPartitionTableName() {
        return parentPartitionTableName;
    }
}
