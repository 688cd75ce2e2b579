/*
 * Stand-in of the host workflow engine's transaction: a JDBC connection to the platform
 * database (opened on first use, auto-commit off) that commit/rollback/release act on.
 */
package org.enhydra.shark.api;

import java.sql.Connection;
import java.sql.SQLException;

import host.HostDatabase;

public class SharkTransactionImpl implements SharkTransaction {

    private Connection connection;

    /** The transaction's connection to the platform database, opened on first use. */
    public synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = HostDatabase.connect(HostDatabase.PLATFORM);
            connection.setAutoCommit(false);
        }
        return connection;
    }

    @Override
    public synchronized void commit() throws SQLException {
        if (connection != null) {
            connection.commit();
        }
    }

    @Override
    public synchronized void rollback() throws SQLException {
        if (connection != null) {
            connection.rollback();
        }
    }

    /** Ends the transaction: what was not committed is rolled back and the connection closed. */
    @Override
    public synchronized void release() throws SQLException {
        if (connection != null) {
            try {
                connection.rollback();
            } finally {
                connection.close();
                connection = null;
            }
        }
    }
}
