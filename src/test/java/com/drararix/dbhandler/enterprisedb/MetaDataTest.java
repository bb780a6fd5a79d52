/*
 * Builds a fixture schema on an EDB server through com.drararix.Driver and checks what MetaData
 * reads back from it: schemas, partitions, procedures, functions, synonyms, triggers, packages,
 * the dblink_ora check and the server version. One connection is opened in connect and shared by
 * every test through the static db field and the conn lambda, so all tests run in the same session
 * against the same fixture. Each test makes a fresh MetaData, calls one or more load methods and
 * inspects getSchema(). Redwood mode is a global flag on the MigrationToolkit singleton, so the
 * partition test sets it and close clears it again.
 */
package com.drararix.dbhandler.enterprisedb;

import com.drararix.MigrationToolkit;
import com.drararix.common.IMTKConnection;
import com.drararix.common.MTKConstants.TablePartitionType;
import com.drararix.schema.metadata.Procedure;
import com.drararix.schema.metadata.Schema;
import com.drararix.schema.metadata.Synonym;
import com.drararix.schema.metadata.Table;
import com.drararix.schema.metadata.Trigger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static com.drararix.dbhandler.redwood.RedwoodConnectionTest.settings;
import static org.junit.jupiter.api.Assertions.*;

/** Runs against the EDB stand-in that stubs/start.sh starts, on a fixture schema made here. */
class MetaDataTest {

    /**
     * Set once in connect and closed in close; every MetaData in this class reads the database
     * through this one session.
     */
    private static Connection db;
    /**
     * The lambda reads the field each time it is called rather than capturing its value, so it can
     * be built before connect assigns db.
     */
    private static final IMTKConnection conn = () -> db;

    /**
     * Joined with ";\n" into one script that runs in a single execute call. The drops come first
     * so a rerun starts clean, and the fx_ rows are deleted by hand because they are rows in sys
     * tables, which DROP SCHEMA does not remove. orders_early is made as a plain table before
     * orders exists and only attached later, while sales_east is itself partitioned by RANGE,
     * giving sales two levels. The default 'x,y' holds a comma, pl_after has no FOR EACH clause,
     * and fx_wrapped's body carries a wrapped marker.
     */
    private static final String FIXTURE = String.join(";\n",
            "DROP SCHEMA IF EXISTS mtk_fixture CASCADE",
            "DROP SCHEMA IF EXISTS mtk_before84 CASCADE",
            "CREATE SCHEMA mtk_before84",
            "CREATE FUNCTION mtk_before84.version() RETURNS text LANGUAGE sql AS $$ SELECT 'EnterpriseDB 8.3.0' $$",
            "DELETE FROM sys.pg_synonym WHERE synname LIKE 'fx_%'",
            "DELETE FROM sys.edb_package WHERE pkgname LIKE 'fx_%'",
            "CREATE SCHEMA mtk_fixture",
            "SET search_path = mtk_fixture, sys, pg_catalog",
            "CREATE TABLE sales (id int, region text, sold date) PARTITION BY LIST (region)",
            "CREATE TABLE sales_east PARTITION OF sales FOR VALUES IN ('east', 'north') PARTITION BY RANGE (sold)",
            "CREATE TABLE sales_east_old PARTITION OF sales_east FOR VALUES FROM (MINVALUE) TO ('2025-01-01')",
            "CREATE TABLE sales_west PARTITION OF sales FOR VALUES IN ('west')",
            "CREATE TABLE orders_early (id int, amount numeric(10,2))",
            "CREATE TABLE orders (id int, amount numeric(10,2)) PARTITION BY RANGE (id)",
            "CREATE TABLE orders_low PARTITION OF orders FOR VALUES FROM (MINVALUE) TO (100)",
            "ALTER TABLE orders ATTACH PARTITION orders_early FOR VALUES FROM (100) TO (200)",
            "CREATE PROCEDURE add_note(a int, OUT b int, c text DEFAULT 'x,y', d int DEFAULT 5) LANGUAGE edbspl AS $$ BEGIN b := a; END $$",
            "CREATE PROCEDURE other_proc() LANGUAGE edbspl AS $$ BEGIN NULL; END $$",
            "CREATE FUNCTION ids(n int) RETURNS SETOF int LANGUAGE edbspl IMMUTABLE AS $$ BEGIN RETURN NEXT n; END $$",
            "CREATE TABLE audited (id int)",
            "CREATE FUNCTION spl_trg() RETURNS trigger LANGUAGE edbspl AS $$ BEGIN RETURN NEW; END $$",
            "CREATE TRIGGER spl_before BEFORE INSERT ON audited FOR EACH ROW EXECUTE FUNCTION spl_trg()",
            "CREATE FUNCTION pl_trg() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NULL; END $$",
            "CREATE TRIGGER pl_after AFTER UPDATE OR DELETE ON audited EXECUTE FUNCTION pl_trg()",
            "INSERT INTO sys.pg_synonym (synname, synnamespace, synowner, synobjschema, synobjname, synlink) VALUES "
                    + "('fx_private', 'mtk_fixture'::regnamespace, 10, 'mtk_fixture', 'sales', NULL), "
                    + "('fx_public', 'public'::regnamespace, 10, 'mtk_fixture', 'orders', 'remote')",
            "INSERT INTO sys.edb_package VALUES ('fx_pkg', 'mtk_fixture'::regnamespace, 'PACKAGE fx_pkg IS END', 'PACKAGE BODY fx_pkg IS END'), "
                    + "('fx_wrapped', 'mtk_fixture'::regnamespace, 'PACKAGE fx_wrapped IS END', '$__EDBwrapped__$ 0af3')");

    @BeforeAll
    static void connect() throws Exception {
        Properties s = settings();
        // Loading the class runs its static block, which registers the driver with DriverManager
        // for jdbc:edb: URLs.
        Class.forName("com.drararix.Driver");
        db = DriverManager.getConnection(s.getProperty("EDBConnection"), s.getProperty("EDBUser"), s.getProperty("EDBPassword"));
        // The SET search_path inside the script lets the later statements name fixture objects
        // without a schema.
        db.createStatement().execute(FIXTURE);
        // A SET stays in force for the whole session, so the path is reset to keep the fixture's
        // path out of every query the tests run afterwards.
        db.createStatement().execute("RESET search_path");
    }

    @AfterAll
    static void close() throws Exception {
        // The partition test also clears this flag itself, but an assertion failing before that
        // line would skip it, so it is cleared here too.
        MigrationToolkit.getInstance().setSourceDBInPPASRedwoodMode(false);
        db.close();
    }

    private static MetaData fixture() throws Exception {
        // A new instance per call, so one load's results never carry over into the next part of a
        // test.
        return new MetaData(conn, "mtk_fixture", null, null);
    }

    private static Table table(Schema schema, String name) {
        // get() throws NoSuchElementException when no table has that name, which fails the test.
        return schema.getTables().stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    private static List<String> names(List<? extends Procedure> list) {
        // Keeps the list's order, so the assertions that use it also check the order the loader
        // produced.
        return list.stream().map(Procedure::getName).collect(Collectors.toList());
    }

    @Test
    void listsTheUserSchemas() throws Exception {
        List<String> schemas = Arrays.asList(new MetaData(conn).getSchemas());
        // Only containsAll is checked, so other user schemas such as mtk_before84 may also appear.
        assertTrue(schemas.containsAll(List.of("public", "mtk_fixture")), schemas.toString());
        assertTrue(schemas.stream().noneMatch(s -> s.equals("sys") || s.equals("information_schema") || s.startsWith("pg_")), schemas.toString());
    }

    @Test
    void readsPartitionsInRedwoodModeOnly() throws Exception {
        // Must be set before loadTables; the second half of the test shows the same tables loading
        // without partition details when it is off.
        MigrationToolkit.getInstance().setSourceDBInPPASRedwoodMode(true);
        MetaData md = fixture();
        md.loadTables();
        Schema schema = md.getSchema();

        Table sales = table(schema, "sales");
        assertTrue(sales.isPartitioned());
        assertEquals(TablePartitionType.LIST, sales.getPartitionType());
        assertEquals("region", sales.getPartitionKeyCols().get(0).getName());
        // The bound text is the IN list as written; the third field is YES for sales_east, which
        // is sub-partitioned, and NO for sales_west, which is not.
        assertEquals(List.of(new Table.Partition("sales_east", "'east', 'north'", "YES"), new Table.Partition("sales_west", "'west'", "NO")), sales.getPartitions());
        assertEquals(TablePartitionType.RANGE, sales.getSubPartitionType());
        assertEquals("sold", sales.getSubPartitionKeyCols().get(0).getName());
        // Only the upper bound is kept: FROM (MINVALUE) TO ('2025-01-01') yields '2025-01-01',
        // with the sub-partition's parent sales_east last.
        assertEquals(List.of(new Table.SubPartition("sales_east_old", "'2025-01-01'", "sales_east")), sales.getSubPartitions());
        // assertSame requires the child's link to be the very Table object held in the schema, not
        // an equal copy.
        assertSame(sales, table(schema, "sales_east").getParentPartitionTable());
        assertTrue(table(schema, "sales_west").isChildPartitionTable());

        Table orders = table(schema, "orders");
        assertEquals(TablePartitionType.RANGE, orders.getPartitionType());
        // RANGE partitions also keep only their TO value: orders_early, FROM 100 TO 200, gives
        // "200", and orders_low, MINVALUE to 100, gives "100".
        assertEquals(List.of(new Table.Partition("orders_early", "200", "NO"), new Table.Partition("orders_low", "100", "NO")), orders.getPartitions());
        assertEquals("orders", table(schema, "orders_low").getParentPartitionTableName());
        // Attached after it was made, the partition comes before its parent and reads its own partition data.
        Table early = table(schema, "orders_early");
        assertNull(early.getParentPartitionTable());
        assertEquals(TablePartitionType.RANGE, early.getPartitionType());
        assertEquals(List.of(new Table.Partition("orders_early", "200", "NO")), early.getPartitions());
        // The parent's columns still come back in declared order, id then amount.
        assertEquals(List.of("id", "amount"), List.of(orders.getColumns().get(0).getName(), orders.getColumns().get(1).getName()));

        MigrationToolkit.getInstance().setSourceDBInPPASRedwoodMode(false);
        md = fixture();
        md.loadTables();
        assertFalse(table(md.getSchema(), "sales").isPartitioned());
        assertFalse(table(md.getSchema(), "sales_east").isChildPartitionTable());
    }

    @Test
    void readsProceduresWithDefaultsOnTheirOwnArgument() throws Exception {
        MetaData md = fixture();
        // null loads every procedure in the schema; the set-returning function ids does not appear
        // among them.
        md.loadProcedures(null);
        assertEquals(List.of("add_note", "other_proc"), names(md.getSchema().getProcedures()));
        // Each argument becomes name, mode, type; b is OUT and gets no default, while 'x,y' stays
        // whole on c, with a ::text cast, despite its comma, and 5 goes to d.
        assertEquals("CREATE OR REPLACE PROCEDURE add_note(a IN integer, b OUT integer, c IN text default 'x,y'::text, d IN integer default 5)\nAS\nBEGIN b := a; END;",
                md.getSchema().getProcedures().get(0).getSQL());

        md = fixture();
        // A comma-separated list of quoted names limits the load to those procedures.
        md.loadProcedures("'other_proc'");
        assertEquals(List.of("other_proc"), names(md.getSchema().getProcedures()));
    }

    @Test
    void readsFunctions() throws Exception {
        MetaData md = fixture();
        md.loadFunctions(null);
        assertEquals(1, md.getSchema().getFunctions().size());
        // The expected text keeps the loader's exact spacing: two spaces after n, the return type
        // as int4, spaces around the body, the language quoted, and the volatility after it.
        assertEquals("CREATE OR REPLACE FUNCTION ids(n  integer)\nRETURNS SETOF int4 AS $$  BEGIN RETURN NEXT n; END  $$ LANGUAGE 'edbspl' immutable ;",
                md.getSchema().getFunctions().get(0).getSQL());
    }

    @Test
    void readsTheSchemasPublicAndPrivateSynonyms() throws Exception {
        MetaData md = fixture();
        md.loadSynonyms(null);
        // Each call appends to the schema's list without removing duplicates, so fx_private, first
        // loaded as the schema's own synonym, shows up a second time at index 2.
        md.loadAllPublicSynonyms();
        md.loadAllPrivateSynonyms();
        List<Synonym> synonyms = md.getSchema().getSynonyms();
        assertEquals(List.of("fx_private", "fx_public", "fx_private"), synonyms.stream().map(Synonym::getSynname).collect(Collectors.toList()));
        assertEquals("orders", synonyms.get(1).getSynobjname());
        // The link name comes from the synlink value 'remote' given in the fixture.
        assertEquals("remote", synonyms.get(1).getDblink());

        // Before 8.4 synonyms have no schema, and the names given are the only filter.
        md = new MetaData(conn, "mtk_before84", null, null);
        // mtk_before84 owns no synonyms, yet fx_public, which lives in public, is returned, so the
        // quoted name is all that selects it.
        md.loadSynonyms("'fx_public'");
        assertEquals(List.of("fx_public"), md.getSchema().getSynonyms().stream().map(Synonym::getSynname).collect(Collectors.toList()));
    }

    @Test
    void readsSplAndPlpgsqlTriggers() throws Exception {
        MetaData md = fixture();
        md.loadTriggers("'audited'");
        List<Trigger> triggers = md.getSchema().getTriggers();
        // An SPL trigger is rendered as CREATE OR REPLACE TRIGGER with quoted names and the
        // function body inlined after the event line.
        assertEquals("CREATE OR REPLACE TRIGGER \"spl_before\"\nBEFORE INSERT\nON \"audited\" FOR EACH ROW\n BEGIN RETURN NEW; END ", triggers.get(0).getBody());
        // A plpgsql trigger gets its function's definition followed by CREATE TRIGGER; the events
        // are listed DELETE OR UPDATE although declared the other way round, and the missing FOR
        // EACH clause comes out as FOR EACH STATEMENT.
        assertEquals("CREATE OR REPLACE FUNCTION pl_trg() returns trigger as $$\n BEGIN RETURN NULL; END $$\n language 'plpgsql';\n"
                + "CREATE TRIGGER \"pl_after\"\nAFTER DELETE OR UPDATE\nON \"audited\" FOR EACH STATEMENT \n EXECUTE PROCEDURE pl_trg();", triggers.get(1).getBody());
        // This expects the fixture to have been created by the postgres role, as set in
        // example.properties.
        assertEquals("postgres", triggers.get(1).getTableOwnerName());
    }

    @Test
    void readsPackagesButNotWrappedOnes() throws Exception {
        MetaData md = fixture();
        md.loadPackages(null);
        // fx_wrapped is dropped; only fx_pkg, whose body is plain text, remains.
        assertEquals(1, md.getSchema().getPackages().size());
        assertEquals("PACKAGE fx_pkg IS END", md.getSchema().getPackages().get(0).getHeaderSQL());
        assertEquals("PACKAGE BODY fx_pkg IS END", md.getSchema().getPackages().get(0).getBodySQL());
    }

    @Test
    void tellsWhetherDBLinkOraIsInstalled() throws Exception {
        MetaData md = new MetaData(conn);
        // All three dblink_ora functions are then created; the finally block drops them so that a
        // failed assertion cannot leave them behind for later tests or runs.
        assertFalse(md.isDBLinkOraInstalled());
        for (String f : List.of("dblink_ora_connect", "dblink_ora_copy", "dblink_ora_disconnect")) {
            db.createStatement().execute("CREATE FUNCTION mtk_fixture." + f + "() RETURNS int LANGUAGE sql AS 'SELECT 1'");
        }
        try {
            assertTrue(md.isDBLinkOraInstalled());
        } finally {
            db.createStatement().execute("DROP FUNCTION mtk_fixture.dblink_ora_connect, mtk_fixture.dblink_ora_copy, mtk_fixture.dblink_ora_disconnect");
        }
    }

    @Test
    void takesTheServerVersionFromTheConnectionOrTheGivenValues() throws Exception {
        // server_version_num divided by 10000 gives the major version, for example 160002 / 10000
        // = 16.
        ResultSet rs = db.createStatement().executeQuery("SELECT current_setting('server_version_num')::int / 10000");
        rs.next();
        assertEquals(rs.getInt(1), new MetaData(conn).getDBServerMajorVersion());
        // The given 9 and 6 win over whatever the server reports.
        MetaData given = new MetaData(conn, "mtk_fixture", 9, 6);
        assertEquals(9, given.getDBServerMajorVersion());
        assertEquals(6, given.getDBServerMinorVersion());
    }
}
