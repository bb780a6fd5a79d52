package com.drararix.dbhandler.redwood;

import com.drararix.common.MTKConnection;

import java.io.FileInputStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * RedwoodConnection extends MTKConnection
 */
public class RedwoodConnection extends MTKConnection { 

    private static String redwoodDriver = "oracle.jdbc.driver.OracleDriver";

    /**
     * Constructor for RedwoodConnection
     * @param dbURL
     * @param dbUser
     * @param dbPassword
     * @throws Exception
     */
    public RedwoodConnection(String dbURL, String dbUser, String dbPassword) throws Exception {
        super(dbURL, dbUser, dbPassword);
        try {
            // Loading the driver class registers it with DriverManager so the getConnection call
            // below can resolve the URL.
            Class.forName(redwoodDriver);
            this.conn = DriverManager.getConnection(dbURL, dbUser, dbPassword);
            loadDBServerParams();
        }
        catch(SQLException se) {
            // Only SQLException is rewrapped, and it becomes a plain Exception carrying just the
            // message text.
            throw new Exception(se.getMessage());
        }
    }
    
    /**
     * Constructor for RedwoodConnection
     * @param propertiesFile
     * @throws Exception
     */
    public RedwoodConnection(String propertiesFile) throws Exception {
        super(propertiesFile);
        try {
            Properties ini = new Properties();
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                ini.load(in);
            }        
            // The keys are RedwoodConnection, RedwoodUser and RedwoodPassword. A missing key
            // leaves the field null, and that null is passed on to getConnection.
            this.dbURL = ini.getProperty("RedwoodConnection");
            this.dbUser = ini.getProperty("RedwoodUser");
            this.dbPassword = ini.getProperty("RedwoodPassword");
            
            Class.forName(redwoodDriver);
            this.conn = DriverManager.getConnection(this.dbURL, this.dbUser, this.dbPassword);
            loadDBServerParams();
        }
        catch(SQLException se) {
            throw new Exception(se.getMessage());
        }
    }

    /**
     * load the database parameters as returned by querying
     * system information in the metadata
     * 
     * @throws SQLException
     */    
    private void loadDBServerParams() throws SQLException {
        
        // Only these four NLS parameters are read, and each is stored under its parameter name.
        String paramQuery = "SELECT parameter, value FROM v$nls_parameters WHERE parameter IN ('NLS_CHARACTERSET','NLS_NCHAR_CHARACTERSET','NLS_LANGUAGE','NLS_TERRITORY')";
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	// get a statement object
        	stmt = conn.createStatement();
        	// execute the query
        	rs = stmt.executeQuery(paramQuery);
        	// loop through the result set
        	// and load the parameter/value pairs from the DB into dbServerParams Hashtable 
        	while (rs.next()) {
        		// The table is created lazily on the first row, so if the query returns no rows
        		// dbServerParams keeps its previous value, which may be null.
        		if (dbServerParams == null) {
        			dbServerParams = new Hashtable<String,String>(); 
        		}
        		dbServerParams.put(rs.getString("parameter"), rs.getString("value"));
        	}
        }
        finally {
        	if (stmt != null) stmt.close();
        	if (rs != null) rs.close();
        }
    }    
    
}
