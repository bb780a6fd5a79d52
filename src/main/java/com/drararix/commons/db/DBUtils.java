/*
 * Helpers for SQL text and connections: splitting a list while honouring quotes, quoting
 * identifiers in double quotes, and checking a server's version string.
 */
package com.drararix.commons.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBUtils {

    /**
     * Takes the first number in the text and an optional .minor after it: in "x 9.3.1 y" group 1
     * is 9 and group 2 is 3.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

    /**
     * Splits s on the delimiter where it stands outside quotes; the quotes stay in the pieces,
     * which are trimmed. "'a,b'::text, 5" gives "'a,b'::text" and "5".
     */
    public static String[] split(String s, char delimiter, char quote) {
        List<String> pieces = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == quote) {
                // Each quote character flips the state, so a doubled quote inside a literal flips
                // twice and leaves it quoted.
                quoted = !quoted;
            } else if (c == delimiter && !quoted) {
                pieces.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The last piece is always added, so an empty string gives one empty piece and a trailing
        // delimiter gives an empty last piece.
        pieces.add(s.substring(start).trim());
        return pieces.toArray(new String[0]);
    }

    /**
     * True when the server's version() names EnterpriseDB and its version is 8.4 or later.
     */
    public static boolean isEDB84OrGreater(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT version()")) {
            String version = rs.next() ? rs.getString(1) : null;
            if (version == null || !version.contains("EnterpriseDB")) {
                return false;
            }
            Matcher m = VERSION.matcher(version);
            if (!m.find()) {
                return false;
            }
            int major = Integer.parseInt(m.group(1));
            // A version with no minor part counts as minor 0, so 9 passes and 8 alone fails.
            int minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            return major > 8 || (major == 8 && minor >= 4);
        }
    }

    /**
     * The identifier in double quotes, inner double quotes doubled.
     */
    public static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
