/*
 * Checks that RedwoodConnection, built from a URL, user and password or from a properties file,
 * reads four NLS parameters matching the server's encoding and collation, and that a failure to
 * connect surfaces as a plain Exception. settings() is also used by MetaDataTest to read its
 * connection values.
 */
package com.drararix.dbhandler.redwood;

import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** Runs against the Oracle stand-in that stubs/start.sh starts, as example.properties names it. */
public class RedwoodConnectionTest {

    /**
     * Reads example.properties from the working directory, so tests must run from the folder that
     * holds it.
     */
    public static Properties settings() throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("example.properties")) {
            settings.load(in);
        }
        return settings;
    }

    private static void assertServerParams(RedwoodConnection rc) throws Exception {
        Map<String,String> params = rc.getDbServerParams();
        assertEquals(4, params.size());
        try (Connection c = rc.getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT current_setting('server_encoding'), datcollate FROM pg_database WHERE datname = current_database()")) {
            rs.next();
            // Both character set parameters must equal the server encoding.
            assertEquals(rs.getString(1), params.get("NLS_CHARACTERSET"));
            assertEquals(rs.getString(1), params.get("NLS_NCHAR_CHARACTERSET"));
            // Language must be a prefix of the database collation and territory a piece of it, so
            // the two are checked against datcollate rather than against fixed values.
            assertTrue(rs.getString(2).startsWith(params.get("NLS_LANGUAGE")));
            assertTrue(rs.getString(2).contains(params.get("NLS_TERRITORY")));
        }
    }

    @Test
    void bothConstructorsLoadTheServersNlsParameters() throws Exception {
        Properties s = settings();
        assertServerParams(new RedwoodConnection(s.getProperty("RedwoodConnection"), s.getProperty("RedwoodUser"), s.getProperty("RedwoodPassword")));
        assertServerParams(new RedwoodConnection("example.properties"));
    }

    @Test
    void failuresToConnectEndInAPlainException() throws Exception {
        Properties s = settings();
        Exception e = assertThrows(Exception.class, () -> new RedwoodConnection(s.getProperty("RedwoodConnection"), s.getProperty("RedwoodUser"), "wrong"));
        // The class must be exactly Exception, not an SQLException or another subclass, and the
        // message must still carry the server's reason.
        assertEquals(Exception.class, e.getClass());
        assertTrue(e.getMessage().contains("password"), e.getMessage());

        File noUrl = File.createTempFile("redwood", ".properties");
        noUrl.deleteOnExit();
        // The copy lacks RedwoodConnection, so the file-path constructor has no URL to connect
        // with and must fail the same plain way.
        s.remove("RedwoodConnection");
        try (FileOutputStream out = new FileOutputStream(noUrl)) {
            s.store(out, null);
        }
        e = assertThrows(Exception.class, () -> new RedwoodConnection(noUrl.getPath()));
        assertEquals(Exception.class, e.getClass());
    }
}
