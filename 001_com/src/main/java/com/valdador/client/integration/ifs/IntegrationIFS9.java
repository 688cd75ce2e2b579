package com.valdador.client.integration.ifs;

import com.valdador.client.integration.Integration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Connections come from the JNDI DataSource java:comp/env/IFSApp9Resource, and a static counter
 * tracks connections opened minus connections closed across all instances.
 */
public class IntegrationIFS9 implements Integration {
	public static Logger log = Logger.getLogger(IntegrationIFS9.class);

	public static boolean prodSystem = true;

	/**
	 * Shared by every instance and thread. getConnection increments it and disconnect decrements
	 * it.
	 */
	private static int ifsConnectionCounter = 0;
	
	public static String IFS_VERSION = "IFS9";

	/**
	 * Sprawa polaczenie z baza IFSa wykonujac dany sQuery i albo rozlaczajac albo nie 
	 * jesli disconnecet != FALSE
	 * @param sQuery
	 * @param disconnect
	 */
	public static void checkIfsConnection(String sQuery, String disconnect)
	{
		try {
			IntegrationIFS9 integration = new IntegrationIFS9();
			Connection con = integration.getConnection();

			try {
				integration.executeQuery(con, sQuery);
			} finally {
				// Any value other than "FALSE" (in any case) closes the connection. "FALSE" leaves it
				// open and counted.
				if (disconnect.compareToIgnoreCase("FALSE") != 0)
					integration.disconnect(con);
			}
			
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Proba zestawienia wielu polaczen
	 * @param sQuery - do bazy
	 * @param threadcnt - liczba polaczen
	 * @param disconnect - TRUE jesli ma rozlaczac, FALSE jesli nie ma rozlaczac
	 * 
	 */
	public static void checkManyIfsConnection(String sQuery, int threadcnt, String disconnect)
	{
		final String sFQuery = sQuery;
		final String sFdisconnect = disconnect;
		
		log.debug(Thread.currentThread().getName());
		
		for (int i = 0; i < threadcnt; i++)
		{
			// Each thread is named by its index, 0 to threadcnt-1. A threadcnt of zero or less
			// starts no threads.
			new Thread("" + i)
			{

				public void run()
				{
					// Random delay of 0 to 5000 ms spreads the connection attempts. For example,
					// 2731.9 truncates to a 2731 ms sleep.
					Double dwait = Math.random() * 5000;
					
					try
					{
						log.info("Sleeping for:" + dwait);
						Thread.sleep(dwait.intValue());
					} catch (InterruptedException e)
					{
						// After an interrupt the thread still goes on to connect.
						log.error(e.getMessage(),e);
					}
					log.debug("Thread: " + getName() + " running");
					
					checkIfsConnection(sFQuery, sFdisconnect);
				}
			}.start();
		}
	}

	/**
	 * Pozyskaj polaczenie IFS V9
	 * @return
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public Connection getConnection() throws SQLException, ClassNotFoundException {
		log.info("************************* getConnection() ********************");
		long nStart = System.currentTimeMillis();

		Connection con = null;

		// Every failure is logged here and thrown on as an SQLException.
		try {

			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/IFSApp9Resource");
			con =  dataSource.getConnection();

			// A connection that is already closed is not counted and not returned.
			if (con.isClosed()) {
				throw new Exception("Uzyskane połączenie jest zamknięte.");
			}
				
			log.debug("Incressing counter");
			synchronized (IntegrationIFS9.class) {
				ifsConnectionCounter++;
			}
			log.debug("Pomyślnie połączono z bazą IFSApp9, hashCode: " + con.hashCode() + ",counter=" + ifsConnectionCounter);
		}

		catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new SQLException(e.getMessage(), e);
		}

		if (log.isDebugEnabled()) {
			long nStop = System.currentTimeMillis();

			log.debug("Connected in : " + (nStop - nStart));
		}

		return con;
	}

	/**
	 * Rozlacz z IFS V9
	 * @param conn
	 */
	public void disconnect(Connection conn) {
		log.info("************************* disconnect() ********************");
		long nStart = System.currentTimeMillis();
		
		try {
			if (conn == null) 
				log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
			else { 
				if (conn.isClosed()) {
					log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
					log.warn("Połączenie.hashCode:" + conn.hashCode());
				} else {
					// The decrement comes before close, so a close that fails still counts as
					// closed. Null and already-closed connections leave the counter unchanged.
					synchronized (IntegrationIFS9.class) {
						ifsConnectionCounter--;
					}
					log.info("Zamknięto połączenie.hashCode:" + conn.hashCode()+",conter="+ifsConnectionCounter); 
					conn.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		if (log.isDebugEnabled()) {
			 long nStop = System.currentTimeMillis();
			
			 log.debug("Disconnected in : "+(nStop-nStart));
		}
	}
	
	
	

	/**
	 * Wykonaj zapytanie i zwroc wynik w formie mapy. Obsluga polaczenia obsluzona 
 	 * tutaj, nie w srodku.
 	 *
	 */

	public List<Map<String, String>> executeQuery(String query)
	{
		// Stays empty when connecting or querying fails.
		List<Map<String, String>> odp = new ArrayList<Map<String, String>>();
		Connection connection = null;

		try
		{		
			connection = getConnection();

			odp = executeQuery(connection, query);
		}	
		catch (SQLException e)
		{
			log.error(e.getMessage(), e);
		} catch (ClassNotFoundException e)
	    {
			log.error(e.getMessage(), e);
	    }
		finally {
			// This overload owns the connection and always releases it, even after an error.
			if (connection != null)
				disconnect(connection);		
		}

		return odp;
	}


	/**
	 * Wykonaj zapytanie i zwroc wynik w formie mapy
	 *
	 */
	public List<Map<String, String>> executeQuery(Connection con, String query) throws SQLException
	{
		log.info("************************* executeQuery() ********************");
		long nStart = System.currentTimeMillis();
		
		Statement stmt = null;
		ResultSet rset = null;
		List<Map<String, String>> results =  new ArrayList<Map<String, String>>();

		try
		{
			// A null or closed connection only logs and returns an empty list.
			if (con != null && !con.isClosed())
			{
				log.debug("ExecuteQuery: ".concat(query));
				
				// Text starting with SELECT or WITH runs as a query. Any other query text
				// starting with DELETE or containing INSERT or UPDATE, in any case, runs as an
				// update and returns an empty list. Everything else is executed as a query.
				String head = query.trim().toUpperCase(Locale.ROOT);
				if (!head.startsWith("SELECT") && !head.startsWith("WITH")
						&& (head.startsWith("DELETE") || head.contains("INSERT") || head.contains("UPDATE")))
				{
					stmt = con.createStatement();
					stmt.executeUpdate(query);
				}
				else
				{
				  	DatabaseMetaData dbmd=con.getMetaData();
				  	
				  	// The isolation level is connection state, so it stays on this connection
				  	// after the call.
				  	if(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
				  	{
				  		con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				  	}

				  	stmt = con.createStatement();
					log.debug("statement created");
					rset = stmt.executeQuery(query);
					log.debug("query executed");

					ResultSetMetaData rsmd =rset.getMetaData();
					int numColumns = rsmd.getColumnCount();

					while ( rset.next() )
					{
						Map<String, String> oneRow = new HashMap<String, String>();

						// JDBC columns are 1-based, so i runs from 1 to numColumns.
						for (int i=1; i<numColumns+1;i++)
						{
							// Rows are keyed by column name, so two columns with the same name
							// share one map key.
							String columnName = rsmd.getColumnName(i);
							Object obj = rset.getObject(columnName);
							// SQL NULL becomes "", so NULL and an empty string look the same to
							// callers.
							String value = "";
							if (obj != null)
								value = obj.toString();
							oneRow.put(columnName, value);
						}


						results.add(oneRow);
					}
				}
			}
			else
				log.debug("Brak połączenia z bazą");

		} catch (SQLException e) {
			log.error("Blad w momencie wywolywania zapytania:" + e.getMessage(), e);
			throw e;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				// A close failure is rethrown and takes the place of any exception already
				// propagating.
				if (stmt != null)
					stmt.close();
				if (rset != null)
					rset.close();
			}
			catch (SQLException e)
			{
				log.error("Blad w momencie zamykania Statement/ResultSet");
				throw e;
			}
		}

		if (log.isDebugEnabled()) {
			 long nStop = System.currentTimeMillis();
			
			 log.debug("Query executed in : "+(nStop-nStart));
		}
		
		return results;
	}

	@Override
	public String getIfsVersion() {
		return IFS_VERSION;
	}

}
