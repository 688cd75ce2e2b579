/*
 * Contract for a database back end: opening and releasing JDBC connections, running SQL into rows
 * of column-name-to-string maps, and giving a version tag.
 */
package com.valdador.client.integration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface Integration
{


	public Connection getConnection() throws SQLException, ClassNotFoundException;

	public void disconnect(Connection conn);

	public List<Map<String, String>> executeQuery(String query);

	public List<Map<String, String>> executeQuery(Connection con,String query) throws SQLException;

	public String getIfsVersion();

}
