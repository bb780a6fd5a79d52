/*
 * Exposes the JDBC connection behind a handle; with only one method, a lambda can supply it.
 */
package com.drararix.common;

import java.sql.Connection;

/**
 * A handle on an open database connection, as the handlers are given it.
 */
public interface IMTKConnection {

    Connection getConnection();
}
