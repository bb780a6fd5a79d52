/*
 * Drives Data.getTableData against in-memory H2 databases in SQL Server mode and checks the COPY
 * text it streams for EnterpriseDB. Each test opens its own named database through sqlServer,
 * describes the table by hand with table, then calls getTableData repeatedly until it returns
 * null, each call yielding one buffer as a LargeBufferInputStream. The tests cover the escaping
 * and formatting of each type, splitting into several buffers, NUL replacement with the growth of
 * column sizes it causes, and an unsupported type.
 */
package com.drararix.dbhandler.sqlserver;

import com.drararix.MigrationToolkit;
import com.drararix.common.IMTKConnection;
import com.drararix.common.MTKConstants.DATABASE_TYPE;
import com.drararix.schema.metadata.Column;
import com.drararix.schema.metadata.LargeBufferInputStream;
import com.drararix.schema.metadata.Table;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import static org.junit.jupiter.api.Assertions.*;

/** H2 in SQL Server mode stands in for SQL Server; it has no DATETIMEOFFSET, so TIMESTAMP WITH TIME ZONE takes its place. */
class DataTest {

    private static final DATABASE_TYPE SQLSERVER = DATABASE_TYPE.SQLSERVER;

    private static Connection sqlServer(String db, String... sql) throws Exception {
        // Each test uses its own database name so no two share tables, and DATABASE_TO_UPPER=FALSE
        // keeps the lowercase names the Table objects use.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE");
        c.createStatement().execute("CREATE SCHEMA dbo");
        for (String s : sql) {
            c.createStatement().execute(s);
        }
        return c;
    }

    /**
     * Columns come in triples of name, type and size; a count not divisible by three throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Table table(String name, Object... columns) {
        Table t = new Table("dbo", name);
        for (int i = 0; i < columns.length; i += 3) {
            t.addColumn(new Column((String) columns[i], (String) columns[i + 1], (Integer) columns[i + 2]));
        }
        return t;
    }

    private static String read(LargeBufferInputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void streamsEachTypeAsCopyText() throws Exception {
        Connection c = sqlServer("types", "CREATE TABLE dbo.t (b BIT, nv NVARCHAR(50), v VARCHAR(50), i INT, n NUMERIC(10,2), m MONEY, r REAL, "
                + "f FLOAT, d DATE, tm TIME, dt DATETIME2, dto TIMESTAMP WITH TIME ZONE, vb VARBINARY(10), g UNIQUEIDENTIFIER)",
                "INSERT INTO dbo.t VALUES (1, NULL, 'x', 42, 3.14, 12.5, 1.5, 2.25, '2024-01-02', '10:11:12', '2024-01-02 03:04:05', "
                + "'2024-01-02 03:04:05+02:00', X'0102', '6f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f0')",
                "INSERT INTO dbo.t (b) VALUES (NULL)");
        Table t = table("t", "b", "bit", 1, "nv", "nvarchar", 50, "v", "varchar", 50, "i", "int", 10, "n", "numeric", 10,
                "m", "money", 19, "r", "real", 24, "f", "float", 53, "d", "date", 10, "tm", "time", 16, "dt", "datetime2", 27,
                "dto", "datetimeoffset", 34, "vb", "varbinary", 10, "g", "uniqueidentifier", 36);
        PreparedStatement ps = c.prepareStatement("UPDATE dbo.t SET nv = ? WHERE b = 1");
        // The value mixes newline, carriage return, tab, a backslash and a NUL, so that each
        // escape can be checked in the output.
        ps.setString(1, "a\nb\rc\td\\ne\0f");
        ps.executeUpdate();

        Data data = new Data(() -> c, 0, SQLSERVER);
        LargeBufferInputStream in = data.getTableData(SQLSERVER, DATABASE_TYPE.ENTERPRISEDB, t, '\t', true);
        // Expected escaping: newline, CR and tab become \n, \r and \t, the backslash doubles, and
        // the NUL is dropped, so "e\0f" becomes "ef". money prints with four decimals (12.5000),
        // datetime2 gets a trailing .0, the offset shortens to +02, and SQL NULL is \N, which
        // fills the whole second row.
        assertEquals("1\ta\\nb\\rc\\td\\\\nef\tx\t42\t3.14\t12.5000\t1.5\t2.25\t2024-01-02\t10:11:12\t2024-01-02 03:04:05.0\t"
                + "2024-01-02 03:04:05+02\t\\N\t6f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f0\n"
                + "\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\n", read(in));
        assertEquals(2, in.getRowNum());
        // All rows went into the first buffer, so the next call has nothing left and returns null.
        assertNull(data.getTableData(SQLSERVER, DATABASE_TYPE.ENTERPRISEDB, t, '\t', true));
    }

    @Test
    void aTableLargerThanOneBufferComesInSeveral() throws Exception {
        Connection c = sqlServer("large", "CREATE TABLE dbo.wide (id INT, s VARCHAR(10))",
                "INSERT INTO dbo.wide VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        // A declared size of 1048570 gives the row a large width, and the test expects three short
        // rows to still arrive in more than one buffer.
        Table t = table("wide", "id", "int", 10, "s", "varchar", 1048570);
        Data data = new Data(() -> c, 1, SQLSERVER);
        StringBuilder all = new StringBuilder();
        int buffers = 0;
        // Calls until null, counting buffers and joining their text; the order of rows must
        // survive the split.
        for (LargeBufferInputStream in; (in = data.getTableData(SQLSERVER, DATABASE_TYPE.ENTERPRISEDB, t, ',', false)) != null; buffers++) {
            all.append(read(in));
        }
        assertEquals("1,a\n2,b\n3,c\n", all.toString());
        assertTrue(buffers > 1, "buffers: " + buffers);
    }

    @Test
    void nulCharactersAreReplacedWhenSetAndValuesGrowTheirColumn() throws Exception {
        // The stored value is 7 characters long, ab, NUL, cdef, while the column is declared with
        // size 2.
        Connection c = sqlServer("nul", "CREATE TABLE dbo.s (v VARCHAR(20))", "INSERT INTO dbo.s VALUES ('ab' || CHAR(0) || 'cdef')");
        Table t = table("s", "v", "varchar", 2);
        int maxRowSize = t.getMaxRowSize();
        // The NUL becomes '?' rather than being dropped; finally resets the setting to null so
        // other tests keep the dropping behaviour seen in the first test.
        MigrationToolkit.setNullReplacementChar('?');
        try {
            assertEquals("ab?cdef\n", read(new Data(() -> c, 0, SQLSERVER).getTableData(SQLSERVER, DATABASE_TYPE.ENTERPRISEDB, t, '\t', true)));
        } finally {
            MigrationToolkit.setNullReplacementChar(null);
        }
        // Reading the 7-character value grows the column from 2 to 7, and the row's maximum size
        // grows by the same 5.
        assertEquals(7, t.getColumns().get(0).getStorageSize());
        assertEquals(maxRowSize + 5, t.getMaxRowSize());
    }

    @Test
    void aTypeThatCopyCannotTakeEndsInAnException() throws Exception {
        Connection c = sqlServer("json", "CREATE TABLE dbo.j (doc JSON)", "INSERT INTO dbo.j VALUES (JSON '{}')");
        Exception e = assertThrows(Exception.class, () -> new Data(() -> c, 0, SQLSERVER)
                .getTableData(SQLSERVER, DATABASE_TYPE.ENTERPRISEDB, table("j", "doc", "json", 10), '\t', true));
        assertEquals("JSON is Not Supported by COPY", e.getMessage());
    }
}
