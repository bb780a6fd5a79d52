/*
 * Runs each job from a caller's side: prints server parameters read through the properties file,
 * reads one EDB schema's objects into a Schema and prints them, then copies an in-memory table as
 * COPY text in batches and builds a bridge over both connections. The properties file is loaded
 * here for the login settings and also passed by path to the parameter-reading connection.
 */
package com.drararix;

import com.drararix.common.IMTKConnection;
import com.drararix.common.MTKConstants.DATABASE_TYPE;
import com.drararix.dbhandler.enterprisedb.MetaData;
import com.drararix.dbhandler.redwood.RedwoodConnection;
import com.drararix.dbhandler.sqlserver.Data;
import com.drararix.dbhandler.sqlserver.EDBBridge;
import com.drararix.schema.metadata.Column;
import com.drararix.schema.metadata.LargeBufferInputStream;
import com.drararix.schema.metadata.Schema;
import com.drararix.schema.metadata.Table;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * A caller's part in each job, against the stand-ins. Arguments: the properties file, the EDB schema.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // Keys read below: EDBConnection, EDBUser and EDBPassword; a missing key gives null.
        settings.load(new FileInputStream(args[0]));

        System.out.println("== Oracle: NLS parameters");
        System.out.println(new RedwoodConnection(args[0]).getDbServerParams());

        System.out.println("== EDB");
        Class.forName("com.drararix.Driver");
        Connection edb = DriverManager.getConnection(settings.getProperty("EDBConnection"), settings.getProperty("EDBUser"), settings.getProperty("EDBPassword"));
        // IMTKConnection has one method, so a lambda returning the open connection serves as the
        // handle.
        IMTKConnection edbConn = () -> edb;
        // The flag lives on the one shared instance, so every handler that reads it afterwards
        // sees true.
        MigrationToolkit.getInstance().setSourceDBInPPASRedwoodMode(true);
        MetaData md = new MetaData(edbConn);
        System.out.println("schemas: " + String.join(", ", md.getSchemas()));
        // Chooses the schema the loads below read into; its name is the second argument.
        md.setSchema(args[1]);
        md.loadTables();
        md.loadProcedures(null);
        md.loadFunctions(null);
        md.loadSynonyms(null);
        md.loadAllPublicSynonyms();
        md.loadAllPrivateSynonyms();
        md.loadTriggers(null);
        md.loadPackages(null);
        Schema schema = md.getSchema();
        for (Table t : schema.getTables()) {
            System.out.println("table " + t.getFullName() + (t.isChildPartitionTable() ? " (partition of " + t.getParentPartitionTableName() + ")" : "")
                    + (t.isPartitioned() ? " " + t.getPartitionType() + " " + t.getPartitions() + " " + t.getSubPartitionType() + " " + t.getSubPartitions() : ""));
        }
        schema.getProcedures().forEach(p -> System.out.println(p.getSQL()));
        schema.getFunctions().forEach(f -> System.out.println(f.getSQL()));
        schema.getSynonyms().forEach(s -> System.out.println("synonym " + s.getSynname() + " for " + s.getSynObjSchema() + "." + s.getSynobjname()
                + (s.getDblink() == null ? "" : "@" + s.getDblink())));
        schema.getTriggers().forEach(t -> System.out.println(t.getBody()));
        schema.getPackages().forEach(p -> System.out.println(p.getHeaderSQL() + "\n" + p.getBodySQL()));
        System.out.println("dblink_ora installed: " + md.isDBLinkOraInstalled());
        System.out.println("server version: " + md.getDBServerMajorVersion() + "." + md.getDBServerMinorVersion());

        System.out.println("== SQL Server (H2 in SQL Server mode): COPY text");
        // An in-memory database that lasts as long as this connection; DATABASE_TO_UPPER=FALSE
        // keeps names lower case so the bracket-quoted dbo and customers in the generated SELECT
        // match them.
        Connection sqlServer = DriverManager.getConnection("jdbc:h2:mem:example;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE");
        // The second row carries a newline inside the name and a NULL date, so the output shows
        // how those are written.
        sqlServer.createStatement().execute("CREATE SCHEMA dbo; CREATE TABLE dbo.customers (id INT, name NVARCHAR(40), since DATE);"
                + "INSERT INTO dbo.customers VALUES (1, 'Ada', '2024-03-01'), (2, 'Line' || CHAR(10) || 'break', NULL)");
        IMTKConnection sqlServerConn = () -> sqlServer;
        // Columns are added by hand rather than read from the catalog, giving a max row size of
        // 63.
        Table customers = new Table("dbo", "customers");
        customers.addColumn(new Column("id", "int", 10));
        customers.addColumn(new Column("name", "nvarchar", 40));
        customers.addColumn(new Column("since", "date", 10));
        Data data = new Data(sqlServerConn, 1, DATABASE_TYPE.SQLSERVER);
        // Each call returns the next batch until it returns null; each batch is read fully and
        // printed as UTF-8.
        for (LargeBufferInputStream in; (in = data.getTableData(DATABASE_TYPE.SQLSERVER, DATABASE_TYPE.ENTERPRISEDB, customers, '\t', true)) != null; ) {
            System.out.print(new String(in.readAllBytes(), "UTF-8"));
        }
        new EDBBridge(sqlServerConn, edbConn);
        System.out.println("EDBBridge built over the SQL Server and EDB connections");
    }
}
