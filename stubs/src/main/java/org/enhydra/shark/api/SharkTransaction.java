/*
 * Stand-in of the host workflow engine's transaction (org.enhydra.shark.api.SharkTransaction).
 */
package org.enhydra.shark.api;

import java.sql.SQLException;

public interface SharkTransaction {

    void commit() throws SQLException;

    void rollback() throws SQLException;

    void release() throws SQLException;
}
