/*
 * Classifies a column by its type name: the constructor strips the name to a lower-case base, and
 * getDataType maps that base, SQL Server and PostgreSQL spellings alike, onto the DataType kinds,
 * while isReal and isDouble pick out the two floating types. Storage size is kept as given and may
 * be changed later.
 */
package com.drararix.schema.metadata;

/**
 * A table column: its name, its data type as the source database names it, and its storage size.
 */
public class Column {

    /** The kinds of data the data movers copy; OTHER is left to their default handling. */
    public enum DataType { BIT, VARCHAR, TEXT, NVARCHAR, ROWID, NAME, FLOAT, INTEGER, NUMERIC, OID, MONEY,
        TIME, DATE, TIMESTAMP, BYTEA, INTERVAL, GUID, XML, OTHER }

    private String name;
    private String dataTypeString;
    /**
     * Feeds Table.addColumn's max row size; the catalog reader gives 0 for types with no declared
     * length.
     */
    private int storageSize;
    // The type name in lower case, without its length or precision.
    private final String baseType;

    public Column(String name, String dataTypeString, int storageSize) {
        this.name = name;
        this.dataTypeString = dataTypeString;
        this.storageSize = storageSize;
        // Cuts from the first parenthesis to the end, so "NVARCHAR(40)" gives "nvarchar" and
        // "timestamp(6) without time zone" gives "timestamp"; a null type name throws here.
        this.baseType = dataTypeString.toLowerCase().replaceAll("\\(.*", "").trim();
    }

    public String getName() {
        return name;
    }

    public String getDataTypeString() {
        return dataTypeString;
    }

    public int getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(int storageSize) {
        this.storageSize = storageSize;
    }

    public boolean isReal() {
        return baseType.equals("real") || baseType.equals("float4");
    }

    public boolean isDouble() {
        return baseType.equals("double precision") || baseType.equals("float8");
    }

    /**
     * The kind of data, from SQL Server's and PostgreSQL's type names alike. Real and double
     * precision count as NUMERIC, where isReal() and isDouble() tell them apart.
     */
    public DataType getDataType() {
        // Prefix tests come before the switch so forms such as "timestamp with time zone" or
        // "interval day to second" still match; timestamp is tested before time because every
        // timestamp name also starts with time.
        if (baseType.startsWith("timestamp")) {
            return DataType.TIMESTAMP;
        }
        if (baseType.startsWith("time")) {
            return DataType.TIME;
        }
        if (baseType.startsWith("interval")) {
            return DataType.INTERVAL;
        }
        switch (baseType) {
            case "bit": case "bool": case "boolean":
                return DataType.BIT;
            case "varchar": case "char": case "character varying": case "character": case "bpchar":
                return DataType.VARCHAR;
            case "text": case "ntext":
                return DataType.TEXT;
            case "nvarchar": case "nchar":
                return DataType.NVARCHAR;
            case "rowid":
                return DataType.ROWID;
            case "name":
                return DataType.NAME;
            // Only the bare name: float4 and float8 fall to NUMERIC below.
            case "float":
                return DataType.FLOAT;
            case "int": case "integer": case "bigint": case "smallint": case "tinyint": case "int2": case "int4": case "int8":
                return DataType.INTEGER;
            case "numeric": case "decimal": case "real": case "float4": case "double precision": case "float8":
                return DataType.NUMERIC;
            case "oid":
                return DataType.OID;
            case "money": case "smallmoney":
                return DataType.MONEY;
            case "date":
                return DataType.DATE;
            // SQL Server's date-time types map to TIMESTAMP here; datetime does not start with
            // time, so the prefix tests miss it.
            case "datetime": case "datetime2": case "smalldatetime": case "datetimeoffset":
                return DataType.TIMESTAMP;
            case "varbinary": case "binary": case "image": case "bytea":
                return DataType.BYTEA;
            case "uniqueidentifier": case "uuid":
                return DataType.GUID;
            case "xml":
                return DataType.XML;
            // Anything unlisted, including array and user-defined type names such as "integer[]",
            // is OTHER.
            default:
                return DataType.OTHER;
        }
    }
}
