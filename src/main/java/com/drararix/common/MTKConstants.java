/*
 * Enumerations that name the supported databases and the ways a table can be partitioned.
 */
package com.drararix.common;

public class MTKConstants {

    /** One constant per handler package. */
    public enum DATABASE_TYPE { REDWOOD, SQLSERVER, POSTGRESQL, ENTERPRISEDB }

    public enum TablePartitionType { LIST, RANGE, HASH }
}
